/*
 * Treats a field value as a file name under the template directory below the server root, and
 * checks that the file exists.
 */
package com.teltatec.adapter.idp.util;

import java.io.File;

import org.sourceid.saml20.adapter.conf.Field;
import org.sourceid.saml20.adapter.gui.validation.ValidationException;

public class PFTemplateExistsValidator extends PFFileExistsValidator {

    public static final String TEMPLATES_PATH = "server/default/conf/template";

    @Override
    public void validate(Field field) throws ValidationException {
        // For example, with basePath "/opt/pf" and value "page.html", this checks
        // "/opt/pf/server/default/conf/template/page.html" on Unix.
        super.fileExists(basePath + File.separator + TEMPLATES_PATH + File.separator + field.getValue());
    }

}
