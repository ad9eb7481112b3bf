package com.teltatec.adapter.idp;

import com.teltatec.sdk.AuthnAdapterResponse;
import com.teltatec.sdk.IdpAuthenticationAdapterV2;
import com.teltatec.sdk.api.authn.AuthnApiPlugin;
import com.teltatec.sdk.api.authn.spec.PluginApiSpec;
import com.teltatec.sdk.locale.LanguagePackMessages;
import com.teltatec.sdk.locale.LocaleUtil;
import com.teltatec.sdk.template.TemplateRendererUtil;
import com.teltatec.sdk.template.TemplateRendererUtilException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.attribute.AttributeValue;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.conf.Row;
import org.sourceid.saml20.adapter.conf.Table;
import org.sourceid.saml20.adapter.gui.AdapterConfigurationGuiDescriptor;
import org.sourceid.saml20.adapter.gui.CheckBoxFieldDescriptor;
import org.sourceid.saml20.adapter.gui.TableDescriptor;
import org.sourceid.saml20.adapter.gui.TextFieldDescriptor;
import org.sourceid.saml20.adapter.gui.validation.impl.RequiredFieldValidator;
import org.sourceid.saml20.adapter.idp.authn.AuthnPolicy;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthnAdapterDescriptor;

public class PingDirectoryProvisionerAdapter implements IdpAuthenticationAdapterV2, AuthnApiPlugin
{
	// Logging
	private static final Logger log = LogManager
	    .getLogger(PingDirectoryProvisionerAdapter.class);

	// Field names used for configuration
	private static final String USERNAME = "username";
	private static final String FORM_TEMPLATE_NAME_FIELD = "HTML Form Template Name";
	private static final String DENY_TEMPLATE_NAME_FIELD = "Deny Template Name";
	private static final String PINGDIR_REST_API = "PingDirectory REST API Host";
	private static final String PINGDIR_ADMIN_ID = "PingDirectory Admin Account for REST API";
	private static final String PINGDIR_ADMIN_PWD = "PingDirectory Admin Password for REST API";
	private static final String PINGDIR_CONTAINER = "PingDirectory Container";
	private static final String APRROVE_POLICY = "Approve Policy";
	
	private  static final  String ATTR_MAPPING = "Attribute Mapping";
	private static final String ATTR_INCOMING = "Incoming Attribute";
	private static final String ATTR_DIRECTORY = "Directory Attribute";
	private static final String MUTLI_VAL = "Directory Attribute Multi";
	private static final String ATTR_PRIMARY = "Unique Attribute Mapping";
	// Adapter descriptor
	private IdpAuthnAdapterDescriptor descriptor = null;
	// Plugin configuration
	private Configuration configuration = null;
	private Set<String> extendedAttr = null;
	private String url = null;
	private String baCreds = null;
	private String pdContainer = null;
	private String policyAprroveFlag= null;

	private List<Map<String, String>> attrMappings = new ArrayList<Map<String, String>>();
	private Table attrMappingTable = null;
	
	public PingDirectoryProvisionerAdapter()
	{
		AdapterConfigurationGuiDescriptor configurationGuiDescriptor = new AdapterConfigurationGuiDescriptor(
		    "PingDirectory Provisioner Adapter");

		// Build the configuration GUI
		TextFieldDescriptor formTemplateConfig = new TextFieldDescriptor(FORM_TEMPLATE_NAME_FIELD,
		    "HTML template (in <pf_home>/server/default/conf/template) to render for attribute collection. The default value is provisioner.form.template.html.");
		formTemplateConfig.setDefaultValue("provisioner.form.template.html");
		formTemplateConfig.addValidator(new RequiredFieldValidator());

		TextFieldDescriptor denyTemplateConfig = new TextFieldDescriptor(DENY_TEMPLATE_NAME_FIELD,
		    "HTML template (in <pf_home>/server/default/conf/template) to render when a user's identity could not be verified. The default value is deny.form.template.html.");
		denyTemplateConfig.setDefaultValue("deny.form.template.html");
		denyTemplateConfig.addValidator(new RequiredFieldValidator());

		TextFieldDescriptor hostConfig = new TextFieldDescriptor(PINGDIR_REST_API,
		    "Endpoint URL of the PingDirectory server and port for the REST API");
		hostConfig.addValidator(new RequiredFieldValidator());

		TextFieldDescriptor adminIDConfig = new TextFieldDescriptor(PINGDIR_ADMIN_ID,
		    "Administrator account ID used for Basic Auth to REST API");
		adminIDConfig.addValidator(new RequiredFieldValidator());

		TextFieldDescriptor adminPWDConfig = new TextFieldDescriptor(PINGDIR_ADMIN_PWD,
		    "Administrator account password used for Basic Auth to REST API", true);
		adminPWDConfig.addValidator(new RequiredFieldValidator());
		
		TextFieldDescriptor pdContainConfig = new TextFieldDescriptor(PINGDIR_CONTAINER,
			    "PingDirectory Container that the account will be provisioned to");
		pdContainConfig.addValidator(new RequiredFieldValidator());
		
		TextFieldDescriptor apprFlgContainConfig = new TextFieldDescriptor(APRROVE_POLICY,
			    "Text string to match from IDDW response on policyDecision to signal successful identity proofing");
		apprFlgContainConfig.setDefaultValue("approve");
		apprFlgContainConfig.addValidator(new RequiredFieldValidator());
		
		configurationGuiDescriptor.addField(hostConfig);
		configurationGuiDescriptor.addField(adminIDConfig);
		configurationGuiDescriptor.addField(adminPWDConfig);
		configurationGuiDescriptor.addField(pdContainConfig);
		
		// Mapping Attributes
		TableDescriptor attrMapTable = new TableDescriptor(ATTR_MAPPING,
			    "Map incoming attributes to directory attributes");
		configurationGuiDescriptor.addTable(attrMapTable);
		
		TextFieldDescriptor attrIncomingField = new TextFieldDescriptor(ATTR_INCOMING,
			    "Name of incoming attribute");
		attrMapTable.addRowField(attrIncomingField);
		TextFieldDescriptor attrDirectoryField = new TextFieldDescriptor(ATTR_DIRECTORY,
			    "Directory attribute name");
		attrMapTable.addRowField(attrDirectoryField);
		CheckBoxFieldDescriptor attrPrimary = new CheckBoxFieldDescriptor(ATTR_PRIMARY,
			    "Unique directory attribute mapping");
		attrPrimary.setDefaultValue(false);
		attrMapTable.addRowField(attrPrimary);
		
		CheckBoxFieldDescriptor attrMultiVal = new CheckBoxFieldDescriptor(MUTLI_VAL,
			    "Is directory attribute multi-valued");
		attrMultiVal.setDefaultValue(false);
		attrMapTable.addRowField(attrMultiVal);
		
		// Done with mapped attributes
		
		configurationGuiDescriptor.addField(formTemplateConfig);
		configurationGuiDescriptor.addField(denyTemplateConfig);
		configurationGuiDescriptor.addField(apprFlgContainConfig);
		
		Set<String> attributeContract = new HashSet<String>();
		attributeContract.add(USERNAME); // always use 'username'

		descriptor = new IdpAuthnAdapterDescriptor(this, "PingDirectory Provisioner Adapter", attributeContract, true,
		    configurationGuiDescriptor, false);
	}

	public void configure(Configuration config)
	{
		this.configuration = config;
		this.url = configuration.getFieldValue(PINGDIR_REST_API);
		this.baCreds = configuration.getFieldValue(PINGDIR_ADMIN_ID) + ":"
				+ configuration.getFieldValue(PINGDIR_ADMIN_PWD);
		this.pdContainer = configuration.getFieldValue(PINGDIR_CONTAINER);
		this.policyAprroveFlag = configuration.getFieldValue(APRROVE_POLICY);
		this.extendedAttr = config.getAdditionalAttrNames(); // For extra attributes
		this.attrMappingTable = config.getTable(ATTR_MAPPING);
		
	}

	@Override
	public IdpAuthnAdapterDescriptor getAdapterDescriptor()
	{
		return this.descriptor;
	}

	@Override
	public AuthnAdapterResponse lookupAuthN(HttpServletRequest req, HttpServletResponse resp,
			Map<String, Object> inParameters) throws AuthnAdapterException, IOException
	{
		AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();

		// Attributes passed on by the chained adapter
		@SuppressWarnings("unchecked")
		Map<String, Object> attrContract = (Map<String, Object>) inParameters
		    .get("com.teltatec.adapter.input.parameter.chained.attributes");


		// Request Payload into PingDirectory
		JSONObject inputObj = new JSONObject();
		String dnEntry = null;
		String primaryAttr = null;
		List<Row> attrMappingRow = attrMappingTable.getRows();
		// Dynamic attribute mapping
		for(int i = 0; i < attrMappingRow.size(); i++) 
		{
			String incomingAttr = attrMappingRow.get(i).getFieldValue(ATTR_INCOMING);
			String directoryAttr = attrMappingRow.get(i).getFieldValue(ATTR_DIRECTORY);
			Boolean isPrimaryIdentifier = attrMappingRow.get(i).getBooleanFieldValue(ATTR_PRIMARY);
			Boolean isMultiValue = attrMappingRow.get(i).getBooleanFieldValue(MUTLI_VAL);
			
			// Value of the incoming attribute
			AttributeValue directoryAttrValue = (AttributeValue) attrContract.get(incomingAttr);
			
			log.info("Incoming Attribute Name: " + incomingAttr );
			log.info("Direcory Attribute Name: " + directoryAttr );
			log.info("Direcory Attribute Value: " + directoryAttrValue );
			log.info("Is Multi Valued: " + isMultiValue);
			
			// An incoming attribute the chained adapter did not pass is left out of the entry
			if(directoryAttrValue == null)
			{
				continue;
			}
			
			if(!isMultiValue)
			{
				inputObj.put(directoryAttr, directoryAttrValue.toString());
			}
			else
			{
				JSONArray objArray = new JSONArray();
				objArray.addAll(directoryAttrValue.getValues());
				inputObj.put(directoryAttr, objArray);
			}
			
			// constructing full dnEntry
			if(isPrimaryIdentifier)
			{
		    	dnEntry = directoryAttr + "=" +  encodeRdnValue(directoryAttrValue.toString()) + "," + this.pdContainer;
		    	primaryAttr = directoryAttrValue.toString();
			}
			
		}

		Map<String, Object> attributeMap = new HashMap<String, Object>();

		// PUT into PingDirectory
		log.info("Input JSON for REST API :: "+ inputObj.toJSONString());
		ClientResponse response = doPut(inputObj.toJSONString(), dnEntry);
		log.info("Response for REST API :: "+ response.getJsonResponse());
		
		// Provisioned only when the REST API answers 2xx (status 0: the call itself failed)
		if (response.getStatus() / 100 != 2)
		{
			authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
			return authnAdapterResponse;
		}
		
		attributeMap.put(USERNAME, primaryAttr);

		attributeMap.put("org.sourceid.saml20.adapter.idp.authn.authnInst",
				System.currentTimeMillis());

		authnAdapterResponse.setAttributeMap(attributeMap);
		authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.SUCCESS);

		return authnAdapterResponse;
	}

	private void renderForm(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> inParameters)
	    throws AuthnAdapterException
	{
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("extendedAttr", extendedAttr);
		params.put("resumePath", inParameters.get(IN_PARAMETER_NAME_RESUME_PATH));
		params.put("submit", "pf.submit");
		params.put("cancel", "pf.cancel");
		
		// Pass messages
		Locale userLocale = LocaleUtil.getUserLocale(req);
		LanguagePackMessages lpm = new LanguagePackMessages("provisioner-form-template", userLocale);
		params.put("pluginTemplateMessages", lpm);
		
		try
		{
			TemplateRendererUtil.render(req, resp, this.configuration.getFieldValue(FORM_TEMPLATE_NAME_FIELD), params);
		}
		catch (TemplateRendererUtilException e)
		{
			throw new AuthnAdapterException(e);
		}
	}

	private void renderFormDeny(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> inParameters)
	    throws AuthnAdapterException
	{
		Map<String, Object> params = new HashMap<String, Object>();
		// Pass messages
		Locale userLocale = LocaleUtil.getUserLocale(req);
		LanguagePackMessages lpm = new LanguagePackMessages("provisioner-form-template", userLocale);
		params.put("pluginTemplateMessages", lpm);
		
		try
		{
			TemplateRendererUtil.render(req, resp, this.configuration.getFieldValue(DENY_TEMPLATE_NAME_FIELD), params);
		}
		catch (TemplateRendererUtilException e)
		{
			throw new AuthnAdapterException(e);
		}
	}

	public boolean logoutAuthN(Map authnIdentifiers, HttpServletRequest req, HttpServletResponse resp,
	    String resumePath) throws AuthnAdapterException, IOException
	{
		return true;
	}

	public Map<String, Object> getAdapterInfo()
	{
		return null;
	}

	// Older lookupAuthN variant; not supported by this adapter.
	@Deprecated
	public Map lookupAuthN(HttpServletRequest req, HttpServletResponse resp, String partnerSpEntityId, AuthnPolicy authnPolicy,
	    String resumePath) throws AuthnAdapterException, IOException
	{
		throw new UnsupportedOperationException();
	}

	// Escapes an RDN attribute value (RFC 4514) and percent-encodes it for use in the URL path
	private static String encodeRdnValue(String value) throws IOException
	{
		StringBuilder escaped = new StringBuilder();
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if (c == '\\' || c == ',' || c == '+' || c == '"' || c == '<' || c == '>' || c == ';' || c == '='
			    || (i == 0 && (c == '#' || c == ' ')) || (i == value.length() - 1 && c == ' '))
			{
				escaped.append('\\').append(c);
			}
			else if (c == '\u0000')
			{
				escaped.append("\\00");
			}
			else
			{
				escaped.append(c);
			}
		}
		return URLEncoder.encode(escaped.toString(), "UTF-8").replace("+", "%20");
	}

	// Sends the JSON payload to the REST API using Basic Auth and collects the response body; status 0
	// when the call fails
	private ClientResponse doPut(String json, String dnEntry)
	{
		ClientResponse clientResponse = new ClientResponse();
		try
		{
			log.info("Connecting to: " + this.url + dnEntry);
			URL endpoint = new URL(this.url + dnEntry);
			HttpURLConnection con = (HttpURLConnection) endpoint.openConnection();
			con.setDoOutput(true);
			con.setDoInput(true);
			con.setRequestProperty("Content-Type", "application/json");
			con.setRequestProperty("Accept", "application/json");
			con.setRequestMethod("PUT");
			byte[] credBytes = baCreds.getBytes();
			con.setRequestProperty("Authorization", "Basic " + new String(Base64.encodeBase64(credBytes)));
			OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream(), "utf-8");
			wr.write(json);
			wr.flush();

			// read what the PUT request returns
			StringBuilder sb = new StringBuilder();
			int responseCode = con.getResponseCode();
			clientResponse.setStatus(responseCode);
			if (responseCode == HttpURLConnection.HTTP_OK)
			{
				BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
				String line = null;
				while ((line = br.readLine()) != null)
				{
					sb.append(line + "\n");
				}

			}
			else if (con.getErrorStream() != null)
			{
				BufferedReader br = new BufferedReader(new InputStreamReader(con.getErrorStream(), "utf-8"));
				String line = null;
				while ((line = br.readLine()) != null)
				{
					sb.append(line + "\n");
				}
			}
			clientResponse.setJsonResponse(sb.toString());
			con.disconnect();
		}
		catch (Exception e)
		{
			log.error(e.getMessage());
			e.printStackTrace();
		}
		return clientResponse;

	}

	@Override
	public PluginApiSpec getApiSpec() {
		return null;
	}
}
