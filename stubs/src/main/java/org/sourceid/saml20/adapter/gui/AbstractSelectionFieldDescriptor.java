/* Stand-in for the host server's SDK: a field whose value is one of a list of options. */
package org.sourceid.saml20.adapter.gui;

import java.util.ArrayList;
import java.util.List;

import org.sourceid.saml20.adapter.gui.validation.ValidationException;

public abstract class AbstractSelectionFieldDescriptor extends FieldDescriptor {
    private final List<OptionValue> options = new ArrayList<>();

    protected AbstractSelectionFieldDescriptor(String name, String description, String[] options) {
        super(name, description);
        for (String option : options) {
            this.options.add(new OptionValue(option, option));
        }
    }

    protected AbstractSelectionFieldDescriptor(String name, String description, List<OptionValue> options) {
        super(name, description);
        this.options.addAll(options);
    }

    public List<OptionValue> getOptionValues() {
        return options;
    }

    @Override
    public void validate(org.sourceid.saml20.adapter.conf.Field field) throws ValidationException {
        String value = field.getValue();
        if (value != null && !value.isEmpty()
                && options.stream().noneMatch(o -> value.equals(o.getValue()))) {
            throw new ValidationException(getName() + ": '" + value + "' is not one of the options");
        }
        super.validate(field);
    }

    public static class OptionValue {
        private final String name;
        private final String value;

        public OptionValue(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
}
