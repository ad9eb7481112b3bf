/* Stand-in for the host server's SDK: checks a whole configuration. */
package org.sourceid.saml20.adapter.gui.validation;

import java.io.Serializable;

import org.sourceid.saml20.adapter.conf.Configuration;

public interface ConfigurationValidator extends Serializable {
    void validate(Configuration configuration) throws ValidationException;
}
