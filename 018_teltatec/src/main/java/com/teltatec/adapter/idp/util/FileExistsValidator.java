/*
 * Rejects a configuration field whose value does not name an existing file or directory, after
 * logging the path's details at debug level. validate hands the raw value to fileExists, which is
 * package-private so that subclasses in this package can build their own paths and reuse the same
 * check.
 */
package com.teltatec.adapter.idp.util;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.sourceid.saml20.adapter.conf.Field;
import org.sourceid.saml20.adapter.gui.validation.FieldValidator;
import org.sourceid.saml20.adapter.gui.validation.ValidationException;

/**
 * Field file validator that checks to make sure the file exists on the physical file system
 */
public class FileExistsValidator implements FieldValidator {

    // Debug output about the file when it is not found
    private final Log log = LogFactory.getLog(this.getClass());

    @Override
    public void validate(Field field) throws ValidationException {
        fileExists(field.getValue());
    }


    /**
     * Relative paths resolve against the JVM's working directory. A null path makes the File
     * constructor throw NullPointerException rather than ValidationException.
     */
    void fileExists(String filePath) throws ValidationException {
        File file = new File(filePath);
        if(!file.exists()){
            log.debug("Information about File: " + file);
            log.debug("   exists   " + file.exists());
            log.debug("   isFile   " + file.isFile());
            log.debug("   isDir    " + file.isDirectory());
            log.debug("   isAbs    " + file.isAbsolute());
            log.debug("   isHidden " + file.isHidden());
            log.debug("   abs path " + file.getAbsolutePath());
            log.debug("   path     " + file.getPath());
            log.debug("   name     " + file.getName());
            throw new ValidationException("File ["+filePath+"] not found");
        }
    }
}
