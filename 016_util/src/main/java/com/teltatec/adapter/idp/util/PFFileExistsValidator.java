/*
 * Validates a field value as a path relative to the server root directory, reusing the parent's
 * existence check and error message.
 */
package com.teltatec.adapter.idp.util;

import com.teltatec.configservice.SysDirInfo;

import java.io.File;

import org.sourceid.config.GlobalRegistry;
import org.sourceid.saml20.adapter.conf.Field;
import org.sourceid.saml20.adapter.gui.validation.ValidationException;

public class PFFileExistsValidator extends FileExistsValidator {

    /**
     * This is computed once per validator instance, so the SysDirInfo service must already be
     * registered when the validator is constructed; the literal substring is deleted wherever it
     * occurs.
     */
    final String basePath = ((SysDirInfo) GlobalRegistry.getService(SysDirInfo.class)).getRootDir().replace("server/default/../..", "");

    
    @Override
    public void validate(Field field) throws ValidationException {
        super.fileExists(basePath + File.separator + field.getValue());
    }

}
