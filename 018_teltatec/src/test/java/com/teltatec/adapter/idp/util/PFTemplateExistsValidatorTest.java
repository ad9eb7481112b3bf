/*
 * Runs both file validators through the host's check of a settings set. The template field must
 * name a file in server/default/conf/template below server.root, and the file field a path below
 * server.root itself. A valid pair passes first. Then a missing template and then a bare file name
 * each must be refused with the full missing path.
 */
package com.teltatec.adapter.idp.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sourceid.saml20.adapter.gui.AdapterConfigurationGuiDescriptor;
import org.sourceid.saml20.adapter.gui.TextFieldDescriptor;
import org.sourceid.saml20.adapter.gui.validation.ValidationException;

import stubs.Host;

class PFTemplateExistsValidatorTest {

	@Test
	void hostRefusesSettingsNamingAMissingTemplateOrFile(@TempDir Path root) throws Exception {
		Files.createDirectories(root.resolve("server/default/conf/template"));
		Files.writeString(root.resolve("server/default/conf/template/form.html"), "<html></html>");
		// The expected messages start with this root, so it has to be set before the first
		// Host.check; it stays set for the rest of the JVM.
		System.setProperty("server.root", root.toString());
		TextFieldDescriptor template = new TextFieldDescriptor("Template", "");
		template.addValidator(new PFTemplateExistsValidator());
		TextFieldDescriptor file = new TextFieldDescriptor("File", "");
		file.addValidator(new PFFileExistsValidator());
		AdapterConfigurationGuiDescriptor gui = new AdapterConfigurationGuiDescriptor("");
		gui.addField(template);
		gui.addField(file);
		Properties settings = new Properties();
		settings.setProperty("field.Template", "form.html");
		settings.setProperty("field.File", "server/default/conf/template/form.html");
		Host.check(gui, settings);

		settings.setProperty("field.Template", "missing.html");
		assertEquals("File [" + root + File.separator + "server/default/conf/template" + File.separator + "missing.html] not found",
			    assertThrows(ValidationException.class, () -> Host.check(gui, settings)).getMessage());
		settings.setProperty("field.Template", "form.html");
		// form.html exists only inside the template folder, so as a bare file path it must not be
		// found.
		settings.setProperty("field.File", "form.html");
		assertEquals("File [" + root + File.separator + "form.html] not found",
			    assertThrows(ValidationException.class, () -> Host.check(gui, settings)).getMessage());
	}
}
