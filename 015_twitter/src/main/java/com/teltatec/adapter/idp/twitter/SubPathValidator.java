package com.teltatec.adapter.idp.twitter;

import org.sourceid.saml20.adapter.conf.Field;
import org.sourceid.saml20.adapter.gui.validation.FieldValidator;
import org.sourceid.saml20.adapter.gui.validation.ValidationException;

/**
 * Accepts a path below /ext such as "/twitter-authn": it starts with "/", has no empty, "." or
 * ".." segment, no trailing "/", and no scheme, host, query, fragment or white space. The handler
 * is registered under the value as entered, while the callback URL uses it without trailing
 * slashes, so both must be the same path.
 */
public class SubPathValidator implements FieldValidator {

	private static final long serialVersionUID = 1L;

	public void validate(Field field) throws ValidationException {
		String value = field.getValue();
		if ((value == null) || !value.matches("(/[^/?#\\s]+)+")
				|| value.matches(".*/\\.\\.?(/.*)?")) {
			throw new ValidationException(field.getName()
					+ " must be a sub-path such as /twitter-authn, not '" + value + "'.");
		}
	}
}
