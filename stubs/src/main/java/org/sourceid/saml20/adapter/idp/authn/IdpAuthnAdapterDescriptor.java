/* Stand-in for the host server's SDK: an adapter's type, attribute contract and configuration screen. */
package org.sourceid.saml20.adapter.idp.authn;

import java.util.Set;

import org.sourceid.saml20.adapter.gui.AdapterConfigurationGuiDescriptor;

public class IdpAuthnAdapterDescriptor {
    private final IdpAuthenticationAdapter adapter;
    private final String type;
    private final Set<String> attributeContract;
    private final boolean supportsExtendedContract;
    private final AdapterConfigurationGuiDescriptor guiDescriptor;
    private final boolean supportsSessionState;
    private final String version;

    public IdpAuthnAdapterDescriptor(IdpAuthenticationAdapter adapter, String type, Set<String> attributeContract,
            boolean supportsExtendedContract, AdapterConfigurationGuiDescriptor guiDescriptor,
            boolean supportsSessionState) {
        this(adapter, type, attributeContract, supportsExtendedContract, guiDescriptor, supportsSessionState, null);
    }

    public IdpAuthnAdapterDescriptor(IdpAuthenticationAdapter adapter, String type, Set<String> attributeContract,
            boolean supportsExtendedContract, AdapterConfigurationGuiDescriptor guiDescriptor,
            boolean supportsSessionState, String version) {
        this.adapter = adapter;
        this.type = type;
        this.attributeContract = attributeContract;
        this.supportsExtendedContract = supportsExtendedContract;
        this.guiDescriptor = guiDescriptor;
        this.supportsSessionState = supportsSessionState;
        this.version = version;
    }

    public IdpAuthenticationAdapter getAdapter() {
        return adapter;
    }

    public String getType() {
        return type;
    }

    public Set<String> getAttributeContractSet() {
        return attributeContract;
    }

    public boolean isSupportsExtendedContract() {
        return supportsExtendedContract;
    }

    public AdapterConfigurationGuiDescriptor getGuiDescriptor() {
        return guiDescriptor;
    }

    public boolean isSupportsSessionState() {
        return supportsSessionState;
    }

    public String getVersion() {
        return version;
    }
}
