/* Stand-in for the host server's SDK: checks one table row. */
package org.sourceid.saml20.adapter.gui.validation;

import java.io.Serializable;

import org.sourceid.saml20.adapter.conf.FieldList;

public interface RowValidator extends Serializable {
    void validate(FieldList fieldsInRow) throws ValidationException;
}
