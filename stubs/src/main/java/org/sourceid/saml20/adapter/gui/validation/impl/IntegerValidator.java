/* Stand-in for the host server's SDK: refuses a value that is not a whole number within bounds. */
package org.sourceid.saml20.adapter.gui.validation.impl;

import org.sourceid.saml20.adapter.conf.Field;
import org.sourceid.saml20.adapter.gui.validation.FieldValidator;
import org.sourceid.saml20.adapter.gui.validation.ValidationException;

public class IntegerValidator implements FieldValidator {
    private static final long serialVersionUID = 1L;
    private final int min;
    private final int max;

    public IntegerValidator(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public void validate(Field field) throws ValidationException {
        try {
            int value = Integer.parseInt(field.getValue().trim());
            if (value >= min && value <= max) {
                return;
            }
        } catch (RuntimeException e) {
            // refused below
        }
        throw new ValidationException(field.getName() + " must be a whole number from " + min + " to " + max);
    }
}
