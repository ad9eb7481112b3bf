package com.teltatec.adapter.idp.util;

import java.io.File;

import org.sourceid.saml20.adapter.conf.Field;
import org.sourceid.saml20.adapter.gui.validation.ValidationException;

/**
 * Field file validator that checks to make sure the file exists on the physical file system
 * prepend the TEMPLATES_PATH to the filePath passed in
 */
public class PFTemplateExistsValidator extends PFFileExistsValidator {

    // value that we add to the path -- built for templates
    public static final String TEMPLATES_PATH = "server/default/conf/template";

    @Override
    public void validate(Field field) throws ValidationException {
        // This replaces the parent's join instead of extending it. For example, "login.html"
        // checks basePath/server/default/conf/template/login.html. TEMPLATES_PATH always uses
        // forward slashes.
        fileExists(basePath + File.separator + TEMPLATES_PATH + File.separator + field.getValue());
    }

}
