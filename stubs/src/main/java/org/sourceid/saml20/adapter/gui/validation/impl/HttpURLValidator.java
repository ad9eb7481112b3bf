/* Stand-in for the host server's SDK: refuses a value that is not an http or https URL. */
package org.sourceid.saml20.adapter.gui.validation.impl;

import java.net.URI;

import org.sourceid.saml20.adapter.conf.Field;
import org.sourceid.saml20.adapter.gui.validation.FieldValidator;
import org.sourceid.saml20.adapter.gui.validation.ValidationException;

public class HttpURLValidator implements FieldValidator {
    private static final long serialVersionUID = 1L;

    public void validate(Field field) throws ValidationException {
        check(field, "http", "https");
    }

    static void check(Field field, String... schemes) throws ValidationException {
        String value = field.getValue() == null ? "" : field.getValue().trim();
        try {
            URI uri = new URI(value);
            for (String scheme : schemes) {
                if (scheme.equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null) {
                    return;
                }
            }
        } catch (Exception e) {
            // refused below
        }
        throw new ValidationException(field.getName() + ": '" + value + "' is not a valid "
                + String.join(" or ", schemes) + " URL");
    }
}
