/* Stand-in for the host server's SDK: refuses a value that is not a host name. */
package org.sourceid.saml20.adapter.gui.validation.impl;

import org.sourceid.saml20.adapter.conf.Field;
import org.sourceid.saml20.adapter.gui.validation.FieldValidator;
import org.sourceid.saml20.adapter.gui.validation.ValidationException;

public class HostnameValidator implements FieldValidator {
    private static final long serialVersionUID = 1L;
    private static final String LABEL = "[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?";

    public void validate(Field field) throws ValidationException {
        String value = field.getValue() == null ? "" : field.getValue().trim();
        if (!value.matches(LABEL + "(\\." + LABEL + ")*(:[0-9]{1,5})?")) {
            throw new ValidationException(field.getName() + ": '" + value + "' is not a valid host name");
        }
    }
}
