/*
 * Checks that a configuration field names an existing file or directory, and rejects the value
 * otherwise. validate passes the raw field value to fileExists, which subclasses also call with
 * their own prefixed paths. When the path is missing, it logs the file's properties at debug level
 * and then throws a ValidationException that names the path.
 */
package com.teltatec.adapter.idp.util;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.sourceid.saml20.adapter.conf.Field;
import org.sourceid.saml20.adapter.gui.validation.FieldValidator;
import org.sourceid.saml20.adapter.gui.validation.ValidationException;

public class FileExistsValidator implements FieldValidator {

    private final Log log  = LogFactory.getLog(getClass());
    
    public void validate(Field field) throws ValidationException {

        this.fileExists(field.getValue());
    }

    void fileExists(String filePath) throws ValidationException {
        
        // A relative path resolves against the process working directory, so the same value can
        // pass or fail depending on where the server was started.
        File file = new File(filePath);
        // exists() is also true for directories, so a directory path passes this check.
        if(! file.exists()){
            log.debug("Information about File: " + file);
            
            log.debug("   exists   " + file.exists());
            log.debug("   isFile   " + file.isFile());
            log.debug("   isDir    " + file.isDirectory());
            log.debug("   isAbs    " + file.isAbsolute());
            log.debug("   isHidden " + file.isHidden());
            
            log.debug("   abs path " + file.getAbsolutePath());
            log.debug("   path     " + file.getPath());
            log.debug("   name     " + file.getName());
            
            throw new ValidationException("File ["+ filePath +"] not found");
        }    
    }
    
}
