/*
 * Checks one row of the additional-attribute table so that exactly one of its first two fields, a
 * selected value or a typed value, is filled in. A row list with no fields passes without checks.
 */
package com.teltatec.adapter.idp.twitter;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.sourceid.saml20.adapter.conf.Field;
import org.sourceid.saml20.adapter.conf.FieldList;
import org.sourceid.saml20.adapter.gui.validation.RowValidator;
import org.sourceid.saml20.adapter.gui.validation.ValidationException;

public class AdditionalAttributeValidator implements RowValidator {

	@Override
	@SuppressWarnings("unchecked")
	public void validate(FieldList fieldsInRow) throws ValidationException {
		
		if(!fieldsInRow.getFields().isEmpty())
		{
			List<Field> fields = fieldsInRow.getFields();
			// The first field is the select box and the second the free text field. Both must be
			// present once the list is non-empty.
			Field selectField = fields.get(0);
			Field textField = fields.get(1);
			String selectedValue = selectField.getValue();
			String textValue = textField.getValue();
			
			// Empty means null or zero length, so a value of only spaces counts as filled in.
			if(StringUtils.isEmpty(selectedValue) && StringUtils.isEmpty(textValue))
			{
				throw new ValidationException("You must specify a value");
			} 
			
			if(!StringUtils.isEmpty(selectedValue) && !StringUtils.isEmpty(textValue))
			{
				throw new ValidationException("You can either select a value or specify one in the text field");
			}
		}

	}
}
