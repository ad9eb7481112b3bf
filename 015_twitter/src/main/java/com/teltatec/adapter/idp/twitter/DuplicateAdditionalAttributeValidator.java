/*
 * Rejects the whole configuration when two rows of the additional-attributes table resolve to the
 * same attribute name. A row's name is its selected value if present, otherwise its typed value.
 * The first repeat found stops validation, and the message names that attribute.
 */
package com.teltatec.adapter.idp.twitter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.conf.Row;
import org.sourceid.saml20.adapter.conf.Table;
import org.sourceid.saml20.adapter.gui.validation.ConfigurationValidator;
import org.sourceid.saml20.adapter.gui.validation.ValidationException;

public class DuplicateAdditionalAttributeValidator implements ConfigurationValidator{

	@SuppressWarnings("unchecked")
	@Override
	public void validate(Configuration configuration) throws ValidationException {
		
		// Used only as a set of names already seen, so key and value are the same string.
		Map<String, String> currentAttributes = new HashMap<String, String>();		
		Table table = configuration.getTable(Constants.TABLE_NAME_ADDITIONAL_ATTRIBUTES);
		List<Row> rows = table.getRows();
		
		for(Row r : rows)
		{
			String selectedAttribute = r.getFieldValue(Constants.FIELD_NAME_ATTRIBUTE);
			String attribute;
			if(!StringUtils.isEmpty(selectedAttribute))
			{
				attribute = selectedAttribute;
			} else {
				attribute = r.getFieldValue(Constants.FIELD_NAME_ADDITIONAL_ATTRIBUTE);
			}

			// Example: one row selecting "name" and a later row typing "name" clash here. Two rows
			// with both fields empty also clash on the same empty value.
			if(!currentAttributes.containsKey(attribute))
			{
				currentAttributes.put(attribute, attribute);
			} else {
				throw new ValidationException(attribute + " is already in your list of attributes.");
			}
		}

	}

}
