/* Stand-in for the host server's SDK: everything an adapter's configuration screen holds. */
package org.sourceid.saml20.adapter.gui;

import java.util.ArrayList;
import java.util.List;

import org.sourceid.saml20.adapter.gui.validation.ConfigurationValidator;

public class AdapterConfigurationGuiDescriptor {
    private String description;
    private final List<FieldDescriptor> fields = new ArrayList<>();
    private final List<FieldDescriptor> advancedFields = new ArrayList<>();
    private final List<TableDescriptor> tables = new ArrayList<>();
    private final List<ActionDescriptor> actions = new ArrayList<>();
    private final List<ConfigurationValidator> validators = new ArrayList<>();

    public AdapterConfigurationGuiDescriptor() {
    }

    public AdapterConfigurationGuiDescriptor(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void addField(FieldDescriptor field) {
        fields.add(field);
    }

    public void addAdvancedField(FieldDescriptor field) {
        advancedFields.add(field);
    }

    public void addTable(TableDescriptor table) {
        tables.add(table);
    }

    public void addAction(ActionDescriptor action) {
        actions.add(action);
    }

    public void addValidator(ConfigurationValidator validator) {
        validators.add(validator);
    }

    public List<FieldDescriptor> getFields() {
        return fields;
    }

    public List<FieldDescriptor> getAdvancedFields() {
        return advancedFields;
    }

    public List<TableDescriptor> getTables() {
        return tables;
    }

    public List<ActionDescriptor> getActions() {
        return actions;
    }

    public List<ConfigurationValidator> getValidators() {
        return validators;
    }
}
