/* Stand-in for the host server's SDK: the description of one configuration field, its default and its validators. */
package org.sourceid.saml20.adapter.gui;

import java.util.ArrayList;
import java.util.List;

import org.sourceid.saml20.adapter.conf.Field;
import org.sourceid.saml20.adapter.gui.validation.FieldValidator;
import org.sourceid.saml20.adapter.gui.validation.ValidationException;

public abstract class FieldDescriptor {
    private final String name;
    private final String description;
    private String defaultValue;
    private final List<FieldValidator> validators = new ArrayList<>();
    private final List<Boolean> skipIfEmpty = new ArrayList<>();

    protected FieldDescriptor(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void addValidator(FieldValidator validator) {
        addValidator(validator, false);
    }

    /** With skipIfEmpty the validator only runs on a field that holds a value. */
    public void addValidator(FieldValidator validator, boolean skipIfEmpty) {
        validators.add(validator);
        this.skipIfEmpty.add(skipIfEmpty);
    }

    public void validate(Field field) throws ValidationException {
        for (int i = 0; i < validators.size(); i++) {
            boolean empty = field.getValue() == null || field.getValue().isEmpty();
            if (!(empty && skipIfEmpty.get(i))) {
                validators.get(i).validate(field);
            }
        }
    }
}
