/* Stand-in for the host server's SDK: refuses a value that is not an https URL. */
package org.sourceid.saml20.adapter.gui.validation.impl;

import org.sourceid.saml20.adapter.conf.Field;
import org.sourceid.saml20.adapter.gui.validation.FieldValidator;
import org.sourceid.saml20.adapter.gui.validation.ValidationException;

public class HttpsURLValidator implements FieldValidator {
    private static final long serialVersionUID = 1L;

    public void validate(Field field) throws ValidationException {
        HttpURLValidator.check(field, "https");
    }
}
