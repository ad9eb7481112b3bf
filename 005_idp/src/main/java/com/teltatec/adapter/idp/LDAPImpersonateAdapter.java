/*
 * Lets members of configured LDAP groups pick another directory user to act as during an
 * identity-provider login, and reports the chosen username, or their own, under a single contract
 * attribute. The constructor only describes the admin configuration screen. configure must run
 * before any lookup, because it loads the search, return and group tables, the search settings and
 * the LDAP data source that every lookup uses. Each lookupAuthN call reads a session value and the
 * posted form action, then either succeeds at once, resolves a selected DN through getBaseObject,
 * or renders a search or result page and stays in progress. isAllowedMember decides eligibility by
 * finding the user's DN and testing it against each configured group's member attribute.
 */
package com.teltatec.adapter.idp;

import com.teltatec.access.DataSourceAccessor;
import com.teltatec.sdk.AuthnAdapterResponse;
import com.teltatec.sdk.AuthnAdapterResponse.AUTHN_STATUS;
import com.teltatec.sdk.IdpAuthenticationAdapterV2;
import com.teltatec.sdk.template.TemplateRendererUtil;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.axis.utils.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.conf.Row;
import org.sourceid.saml20.adapter.conf.Table;
import org.sourceid.saml20.adapter.gui.AdapterConfigurationGuiDescriptor;
import org.sourceid.saml20.adapter.gui.LdapDatastoreFieldDescriptor;
import org.sourceid.saml20.adapter.gui.SelectFieldDescriptor;
import org.sourceid.saml20.adapter.gui.TableDescriptor;
import org.sourceid.saml20.adapter.gui.TextFieldDescriptor;
import org.sourceid.saml20.adapter.gui.validation.impl.IntegerValidator;
import org.sourceid.saml20.adapter.gui.validation.impl.RequiredFieldValidator;
import org.sourceid.saml20.adapter.idp.authn.AuthnPolicy;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthnAdapterDescriptor;
import org.sourceid.saml20.adapter.state.SessionStateSupport;
import org.sourceid.saml20.domain.LdapDataSource;
import org.sourceid.saml20.domain.datasource.info.LdapInfo;
import org.sourceid.util.log.AttributeMap;

public class LDAPImpersonateAdapter implements IdpAuthenticationAdapterV2 {

    /**
     * Maps the scope names offered in the configuration select field to the integer scope codes
     * passed to getAttributesOfMatchingObjects: ONELEVEL carries 1 and SUBTREE carries 2.
     */
    private enum SearchScope {
        ONELEVEL(1, "ONELEVEL"),
        SUBTREE(2, "SUBTREE");
        
        final int scope;
        final String scopeStr;
        
        SearchScope(int scope, String scopeStr) {
            this.scope = scope;
            this.scopeStr = scopeStr;
        }
        
        public int getScope() {
            return this.scope;
        }
        
        public String getScopeStr() {
            return this.scopeStr;
        }
        
        /**
         * Resolves a stored scope name to its enum value; any unrecognised string falls back to
         * ONELEVEL, while a null argument throws NullPointerException because a String switch
         * dereferences its operand.
         */
        public static SearchScope GetSearchScope(String scopeStr) {
            switch (scopeStr) {
                case "ONELEVEL" : return ONELEVEL;
                case "SUBTREE" : return SUBTREE;
                default : return SearchScope.ONELEVEL;
            }
        }
    }
    
    /**
     * Session storage for the final username. Once a non-empty value is stored under
     * SESSION_IMPERSONATE_USERNAME, later lookups in the same session succeed with it and never
     * show the form again.
     */
    private SessionStateSupport session = new SessionStateSupport();
    
    private static final String SESSION_IMPERSONATE_USERNAME = "SESSION_IMPERSONATE_USERNAME";

    /**
     * The only attribute name in the adapter contract; every SUCCESS path in lookupAuthN puts the
     * final username under this key.
     */
    private static final String RETURNATTR_USERKEY = "impersonatedUsername";
    
    /**
     * Prefix for search form field names: a search attribute "cn" is read from the request
     * parameter "HTML_SEARCHFIELD_cn", and the same key is echoed back to the template in
     * searchParams.
     */
    private static final String HTML_SEARCHFIELD_PREFIX = "HTML_SEARCHFIELD_";
    
    /**
     * The select field's options are built from the enum's own strings, so any stored choice maps
     * back through GetSearchScope to the intended scope.
     */
    private static final String searchScopes[] = {
        SearchScope.ONELEVEL.getScopeStr(),
        SearchScope.SUBTREE.getScopeStr()
    };
    
    private static final String DefaultSearchScope = searchScopes[0];
    
    private static final int DefaultMaxSearch = 5;
    
    /**
     * Upper bound for the IntegerValidator on the search limit field, which accepts 1 to 10;
     * DefaultMaxSearch applies only until configure reads the configured limit.
     */
    private static final int MAX_SEARCH = 10;
    
    /**
     * The logger.
     */
    private final Log log = LogFactory.getLog(this.getClass());

    /** * Constants defining each of the fields */
    private static final String CONFIG_USERNAME_ATTR = "Username Attribute";
    private static final String CONFIG_USERNAME_ATTR_LABEL = "Username attribute used to identify the logged in user.";

    private static final String CONFIG_GROUPMEMBER_ATTR = "Group Member Attribute";
    private static final String CONFIG_GROUPMEMBER_ATTR_LABEL = "Group member attribute on the group object.";

    private static final String CONFIG_ALLOWEDGROUP_ATTR = "Group DN";
    private static final String CONFIG_ALLOWEDGROUP_ATTR_LABEL = "Group DN where users need to be a member of to impersonate users.";

    private static final String CONFIG_TABLE_ALLOWEDGROUP = "Impersonate Groups Configuration";
    private static final String CONFIG_LDAPDS = "Ldap Datastore";

    private static final String CONFIG_SEARCH_ATTR_NAME = "Search Attribute";
    private static final String CONFIG_SEARCH_ATTR_LABEL = "Search Label";

    private static final String CONFIG_TABLE_SEARCH = "Search Users Configuration";

    private static final String CONFIG_RETURN_ATTR_NAME = "Return Attribute";
    private static final String CONFIG_RETURN_ATTR_LABEL = "Return Label";
    
    private static final String CONFIG_BASE_DN = "Ldap Base DN";
    private static final String CONFIG_BASE_DN_LABEL = "LDAP Base search DN";

    private static final String CONFIG_TABLE_RETURN = "Return User Attributes Configuration";
    
    private static final String CONFIG_SEARCH_SCOPE = "Search Scope";
    private static final String CONFIG_SEARCH_SCOPE_LABEL = "Search Scope";
    
    private static final String CONFIG_SEARCH_LIMIT = "Search Limit";
    private static final String CONFIG_SEARCH_LIMIT_LABEL = "Maximum number of results returned.";
    
    /**
     * Filled in configure from the group table, in row order; isAllowedMember tests the groups in
     * this order and stops at the first match.
     */
    private String[] allowedGroups = null;
    private String usernameAttribute = "";
    /**
     * Maps each group DN string to the attribute on that group holding member DNs. If two rows
     * share a DN, the later row's attribute is kept for both entries in allowedGroups.
     */
    private HashMap<String, String> groupMemberAttributes = new HashMap<>();
    /**
     * Whole rows are kept so the templates can show each attribute's label next to its field or
     * column.
     */
    private List<Row> searchAttributeRows = null;
    private List<Row> returnAttributeRows = null;
    /**
     * Attribute names only, in return table row order, requested for every user search result.
     */
    private String[] returnAttributes = null;
    private String ldapJndiName = "";
    private String ldapBaseDN = "";
    private String searchScope = DefaultSearchScope;
    private int maxResults = DefaultMaxSearch;
    /**
     * Built once in configure from the selected data store; every LDAP call in this class goes
     * through it.
     */
    private LdapDataSource ldapDataSource = null;

    /**
     * Description in the GUI.
     */
    private final IdpAuthnAdapterDescriptor descriptor;

    /**
     * The adapter constructor.
     * <p>
     * The constructor builds the administrative GUI that is generated within
     * PingFederate and prompts for the impersonate groups, the search and
     * return attributes and the LDAP search settings.
     * <p>
     * The GUI field name is used as an identifier within the configuration
     * framework. Subsequent access to the field value from within the configure
     * method looks like <code>configuration.getFieldValue(CONFIG_BASE_DN)</code>
     */
    public LDAPImpersonateAdapter() {

        // Group Configuration
        RequiredFieldValidator requiredFieldValidator = new RequiredFieldValidator();

        // Each group row pairs a group DN with the member attribute of that group; the member
        // attribute defaults to "member".
        TextFieldDescriptor cfgAllowedGroups = new TextFieldDescriptor(
                CONFIG_ALLOWEDGROUP_ATTR, CONFIG_ALLOWEDGROUP_ATTR_LABEL);
        cfgAllowedGroups.addValidator(requiredFieldValidator);

        TextFieldDescriptor cfgAllowedGroupsMemberAttr = new TextFieldDescriptor(CONFIG_GROUPMEMBER_ATTR,
                CONFIG_GROUPMEMBER_ATTR_LABEL);
        cfgAllowedGroupsMemberAttr.addValidator(requiredFieldValidator);
        cfgAllowedGroupsMemberAttr.setDefaultValue("member");

        TableDescriptor tdAllowedGroups = new TableDescriptor(
                CONFIG_TABLE_ALLOWEDGROUP, "Impersonate groups");
        tdAllowedGroups.addRowField(cfgAllowedGroups);
        tdAllowedGroups.addRowField(cfgAllowedGroupsMemberAttr);
        
        // Search Users Configuration
        // Search Configuration Table
        TextFieldDescriptor cfgSearchAttribute = new TextFieldDescriptor(
                CONFIG_SEARCH_ATTR_NAME, "LDAP user attribute to search with");
        cfgSearchAttribute.addValidator(requiredFieldValidator);
        TextFieldDescriptor cfgSearchLabel = new TextFieldDescriptor(
                CONFIG_SEARCH_ATTR_LABEL, "Attribute label for search attribute");
        cfgSearchLabel.addValidator(requiredFieldValidator);

        TableDescriptor tdSearch = new TableDescriptor(CONFIG_TABLE_SEARCH,
                "Search attributes to present");
        tdSearch.addRowField(cfgSearchAttribute);
        tdSearch.addRowField(cfgSearchLabel);
        
        // Return User Attributes Configuration
        // Return Attributes Configuration Table
        TextFieldDescriptor cfgReturnAttribute = new TextFieldDescriptor(
                CONFIG_RETURN_ATTR_NAME, "LDAP return attributes to display");
        cfgReturnAttribute.addValidator(requiredFieldValidator);
        TextFieldDescriptor cfgReturnLabel = new TextFieldDescriptor(
                CONFIG_RETURN_ATTR_LABEL, "Attribute label for returned attribute");
        cfgReturnLabel.addValidator(requiredFieldValidator);
        
        TableDescriptor tdReturn = new TableDescriptor(CONFIG_TABLE_RETURN,
                "Search attributes to present");
        tdReturn.addRowField(cfgReturnAttribute);
        tdReturn.addRowField(cfgReturnLabel);
        
        // Username Attribute
        TextFieldDescriptor usernameDescriptor = new TextFieldDescriptor(
                CONFIG_USERNAME_ATTR, CONFIG_USERNAME_ATTR_LABEL);
        usernameDescriptor.addValidator(requiredFieldValidator);
        
        // LDAP Base DN
        TextFieldDescriptor ldapBaseDNDescriptor = new TextFieldDescriptor(CONFIG_BASE_DN, CONFIG_BASE_DN_LABEL);
        ldapBaseDNDescriptor.addValidator(requiredFieldValidator);
        
        // LDAP Datastore
        LdapDatastoreFieldDescriptor ldapFieldDescriptor = 
                new LdapDatastoreFieldDescriptor(CONFIG_LDAPDS, "Search LDAP Datastore");
        ldapFieldDescriptor.addValidator(requiredFieldValidator);
        
        // LDAP Scope
        SelectFieldDescriptor ldapScopeDescriptor = new SelectFieldDescriptor(
                CONFIG_SEARCH_SCOPE, CONFIG_SEARCH_SCOPE_LABEL, searchScopes);
        ldapScopeDescriptor.addValidator(requiredFieldValidator);
        ldapScopeDescriptor.setDefaultValue(DefaultSearchScope);
        
        // LDAP Search Limit
        TextFieldDescriptor maxSearchResultsDescriptor = new TextFieldDescriptor(
                CONFIG_SEARCH_LIMIT, CONFIG_SEARCH_LIMIT_LABEL);
        // Restricts the limit to 1..MAX_SEARCH; together with the required validator, an empty or
        // out-of-range limit is not accepted, so getIntFieldValue in configure sees a valid
        // number.
        maxSearchResultsDescriptor.addValidator(
                new IntegerValidator(1, MAX_SEARCH));
        maxSearchResultsDescriptor.addValidator(requiredFieldValidator);

        // Generate the GUI
        AdapterConfigurationGuiDescriptor guiDescriptor = new AdapterConfigurationGuiDescriptor(
                "Set the details of the impersonate LDAP search");

        guiDescriptor.addTable(tdAllowedGroups);
        guiDescriptor.addTable(tdSearch);
        guiDescriptor.addTable(tdReturn);
        
        guiDescriptor.addField(usernameDescriptor);
        guiDescriptor.addField(ldapBaseDNDescriptor);
        guiDescriptor.addField(ldapFieldDescriptor);
        guiDescriptor.addField(ldapScopeDescriptor);
        guiDescriptor.addField(maxSearchResultsDescriptor);
        
        // The contract holds only impersonatedUsername, matching the single key that lookupAuthN
        // places in the attribute map.
        Set<String> contract = new HashSet<>();
        contract.add(RETURNATTR_USERKEY);
        descriptor = new IdpAuthnAdapterDescriptor(this,
                "LDAP Impersonate User Adapter", contract, false, guiDescriptor, false); 
    }

    @Override
    public IdpAuthnAdapterDescriptor getAdapterDescriptor() {
        return descriptor;
    }

    @Override
    public boolean logoutAuthN(Map authnIdentifiers, HttpServletRequest req, HttpServletResponse resp,
            String resumePath) throws AuthnAdapterException, IOException {
        // Holds no logout state of its own and reports logout as complete without touching the
        // stored session value.
        return true;
    }

    /**
     * Copies every configured value into fields and builds the data source. A lookup relies on all
     * of them, so configure has to finish before the first lookupAuthN.
     */
    public void configure(Configuration configuration) {
        
        Table searchAttributeTable = configuration
                .getTable(CONFIG_TABLE_SEARCH);
        this.searchAttributeRows = searchAttributeTable.getRows();
        
        Table returnAttributeTable = configuration
                .getTable(CONFIG_TABLE_RETURN);
        this.returnAttributeRows = returnAttributeTable.getRows();
        
        this.returnAttributes = new String[this.returnAttributeRows.size()];
        // Extracts attribute names in row order; for example, rows (mail, Email) and (cn, Name)
        // give {"mail", "cn"}.
        for(int count = 0; count < returnAttributeTable.getRows().size(); count++) {
            Row row = returnAttributeTable.getRows().get(count);
            this.returnAttributes[count] = row.getFieldValue(CONFIG_RETURN_ATTR_NAME);
        }
        
        this.ldapJndiName = configuration.getFieldValue(CONFIG_LDAPDS);
        // Resolves the data store id once. An unknown id, or any other failure, is rethrown as
        // IllegalStateException with the original as cause, after the stack trace is printed.
        try {
            this.ldapDataSource = getLdapDataSource(this.ldapJndiName);
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException(e.getMessage(), e);
        }
        
        this.ldapBaseDN = configuration.getFieldValue(CONFIG_BASE_DN);
        this.searchScope = configuration.getFieldValue(CONFIG_SEARCH_SCOPE);
        // The validators limit this value to the range 1..10; it becomes the size limit of the
        // user search.
        this.maxResults = configuration.getIntFieldValue(CONFIG_SEARCH_LIMIT);

        this.usernameAttribute = configuration
                .getFieldValue(CONFIG_USERNAME_ATTR);

        Table allowedGroupsTable = configuration
                .getTable(CONFIG_TABLE_ALLOWEDGROUP);
        List<Row> allowedGroupRows = allowedGroupsTable.getRows();

        this.allowedGroups = new String[allowedGroupRows.size()];

        // Each row adds its group DN to allowedGroups and a DN-to-member-attribute entry to the
        // map. isAllowedMember later looks up the map with the same DN string.
        for (int count = 0; count < allowedGroupRows.size(); count++) {
            Row row = allowedGroupRows.get(count);
            this.allowedGroups[count] = row
                    .getFieldValue(CONFIG_ALLOWEDGROUP_ATTR);
            String allowedGroupMemberAttr = row
                        .getFieldValue(CONFIG_GROUPMEMBER_ATTR);
            this.groupMemberAttributes.put(allowedGroups[count], allowedGroupMemberAttr);
        }
    }

    public Map<String, Object> getAdapterInfo() {
        return null;
    }

    /**
     * Called repeatedly during one login. Each call either writes a page and returns IN_PROGRESS,
     * or returns SUCCESS or FAILURE with the attribute map. Branch order matters: a stored session
     * value wins, then SKIP, then SELECT_USER, then non-members, and eligible members without a
     * choice get the search flow.
     */
    public AuthnAdapterResponse lookupAuthN(HttpServletRequest req,
            HttpServletResponse resp, Map<String, Object> inParameters)
            throws AuthnAdapterException, IOException {
        
        // A missing input parameter becomes an empty string rather than null, so the later string
        // handling and LDAP filters never receive null.
        String username = inParameters.get("com.teltatec.adapter.input.parameter.userid") != null ?
                inParameters.get("com.teltatec.adapter.input.parameter.userid").toString() : "";

        // The resume path is passed to the templates as the form action, so submitted forms post
        // back into this login flow.
        String resumePath = inParameters.get("com.teltatec.adapter.input.parameter.resume.path") != null ?
                inParameters.get("com.teltatec.adapter.input.parameter.resume.path").toString() : "";
                
        if(log.isDebugEnabled()) log.debug("Username: " + username);

        AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();
        // IN_PROGRESS is the default, and only the branches that render a template leave it
        // unchanged.
        authnAdapterResponse.setAuthnStatus(AUTHN_STATUS.IN_PROGRESS);
        
        HashMap<String, Object> attributes = new HashMap<>();
        
        // get actions passed from the form
        String action = req.getParameter("ACTION_IMPERSONATE");
        String selectedUser = req.getParameter("SELECTED_USERNAME");

        // check session flag
        Object sessionUser = session.getAttribute(SESSION_IMPERSONATE_USERNAME, req, resp);
        if (sessionUser != null && !((String)sessionUser).equals("")) {
            // user impersonate has already been set
            if(log.isDebugEnabled()) {
                log.debug("User impersonation already set:" + (String)sessionUser);
            }
            attributes.put(RETURNATTR_USERKEY, (String)sessionUser);
            authnAdapterResponse.setAuthnStatus(AUTHN_STATUS.SUCCESS);
        }
        else if (action != null && action.equals("SKIP")) {
            // if user is cancelling impersonation
            if (log.isDebugEnabled()) {
                log.debug("Impersonation cancelled by user:" + username);
            }
            session.setAttribute(
                    SESSION_IMPERSONATE_USERNAME, username, req, resp, true);
            attributes.put(RETURNATTR_USERKEY, username);
            authnAdapterResponse.setAuthnStatus(AUTHN_STATUS.SUCCESS);
        }
        else if (action != null && action.equals("SELECT_USER") && !StringUtils.isEmpty(selectedUser)
                && this.isAllowedMember(username)) {
            // if user has chosen an eligible member to impersonate
            List<AttributeMap> searchResults = getBaseObject(selectedUser, "", new String[]{usernameAttribute});
            
            // Exactly one entry is required. A null or empty result yields FAILURE with an empty
            // attribute map and nothing stored in the session.
            if (searchResults != null && searchResults.size() == 1) {
                String usernameValue = searchResults.get(0).getSingleValue(this.usernameAttribute);
                attributes.put(RETURNATTR_USERKEY, usernameValue);
                session.setAttribute(
                        SESSION_IMPERSONATE_USERNAME, usernameValue, req, resp, true);
                if(log.isDebugEnabled()) {
                    log.debug(String.format("%s impersonating %s", username, usernameValue));
                }
                authnAdapterResponse.setAuthnStatus(AUTHN_STATUS.SUCCESS);
            }
            else {
                log.error("Could not locate the person to impersonate. Please check configuration.");
                authnAdapterResponse.setAuthnStatus(AUTHN_STATUS.FAILURE);
            }
        }
        else if (!this.isAllowedMember(username)) {
            // if user is not a member of impersonate groups
            attributes.put(RETURNATTR_USERKEY, username);
            authnAdapterResponse.setAuthnStatus(AUTHN_STATUS.SUCCESS);
        }
        else { // compile search and display
            String searchFilter = "";
            Map<String, Object> params = new HashMap<>();
            Map<String, String> searchParams = new HashMap<>();
            boolean hasIllegalChar = false;
            
            // Builds one equality term per filled field, using the raw untrimmed value. Example:
            // rows cn and mail with cn="smi*" and mail blank give "(cn=smi*)", and searchParams
            // maps both field names, mail to "".
            for (Row row : searchAttributeRows) {
                String searchAttr = row.getFieldValue(CONFIG_SEARCH_ATTR_NAME);
                String htmlParameter = HTML_SEARCHFIELD_PREFIX + searchAttr;
                String searchValue = req.getParameter(htmlParameter);
                // Every row is checked, even blank ones; a null value counts as legal.
                boolean isIllegalSearchAttribute = hasIllegalCharacters(searchValue, username);
                
                if (isIllegalSearchAttribute) hasIllegalChar = true;
                if (searchValue != null && !searchValue.trim().equals("")) {
                    searchParams.put(htmlParameter, searchValue);
                    searchFilter += String.format("(%s=%s)", searchAttr, searchValue);
                }
                else {
                    searchParams.put(htmlParameter, "");
                }
            }
            
            // The template model. searchParams lets the form refill what the user typed.
            params.put("searchRows", searchAttributeRows);
            params.put("searchParams", searchParams);
            params.put("returnAttributes", returnAttributeRows);
            params.put("action", resumePath);
            
            // Shows the plain form when nothing has been entered or the user asks to revise. With
            // REVISE_SEARCH and filled fields, the form is shown prefilled from searchParams
            // instead of running the search.
            if (!hasIllegalChar
                    && (searchFilter.trim().equals("")
                        || (action != null && action.equals("REVISE_SEARCH")))) {
                // no search entered yet, or the user is revising the search
                
                if(log.isDebugEnabled()) log.debug("");
                TemplateRendererUtil.render(
                        req, resp, "html.form.impersonate.user.html", params);
            }
            else if (hasIllegalChar) {
                // An illegal character re-renders the form with an error and sends nothing to
                // LDAP.
                params.put("errorMessage", "Search contains illegal characters. Please alter search and try again.");
                TemplateRendererUtil.render(
                        req, resp, "html.form.impersonate.user.html", params);
            }
            else {
                // else search and return results
                searchFilter = String.format("(&%s)", searchFilter);

                try {
                    // Searches below the configured base DN with the configured scope and return
                    // attributes, capped at maxResults entries.
                    List<AttributeMap> searchResults = this.ldapDataSource.getAttributesOfMatchingObjects(
                            this.ldapBaseDN, 
                            searchFilter, 
                            SearchScope.GetSearchScope(this.searchScope).getScope(), 
                            this.returnAttributes, 
                            this.maxResults);
                    
                    // No hits sends the user back to the search form with a message; otherwise the
                    // selection page receives the entries as userList.
                    if(searchResults.size() == 0) {
                        params.put("errorMessage", "Search returned no results. Please refine search and try again.");
                        TemplateRendererUtil.render(
                                req, resp, "html.form.impersonate.user.html", params);
                    }
                    else {
                        params.put("userList", searchResults);
                        TemplateRendererUtil.render(
                            req, resp, "html.form.impersonate.user.select.html", params);
                    }
                }
                catch(NamingException e) {
                    // Every NamingException from this search reaches the user as the
                    // too-many-results message, whatever its cause.
                    params.put("errorMessage", "Search returned too many results. Please refine search and try again.");
                    TemplateRendererUtil.render(
                            req, resp, "html.form.impersonate.user.html", params);
                }
            }
        }
        
        // The map is set on every path; it is empty when a page was rendered or the selection
        // failed.
        authnAdapterResponse.setAttributeMap(attributes);
        return authnAdapterResponse;
    }
    
    /**
     * Fetches one entry by DN. It splits the DN into its first RDN and its parent, then searches
     * one level below the parent for that RDN, optionally ANDed with extraFilter, with a limit of
     * 1. Returns null on a parse or search failure, otherwise a list that may be empty.
     */
    private List<AttributeMap> getBaseObject(String objectDn, String extraFilter, String[] returnAttributes) {
        DN objectName;
        try {
            objectName = new DN(objectDn);
        }
        catch(LDAPException e) {
            log.error(e);
            return null;
        }
        // Uses only the first attribute of the RDN, so "cn=a+uid=b,ou=x" searches for cn=a.
        // Filter.encodeValue escapes characters such as '(' ')' '*' and '\' in the value.
        String objectNaming 
                = objectName.getRDN().getAttributeNames()[0] + "=" + Filter.encodeValue(objectName.getRDN().getAttributeValues()[0]);
        String objectContainer
                = objectName.getParentString();
        // For "cn=Admins,ou=Groups,dc=ex" the container is "ou=Groups,dc=ex" and the filter is
        // "(&(cn=Admins))".
        String searchFilter =  String.format("(&(%s))", objectNaming);
        
        if (!StringUtils.isEmpty(extraFilter)) {
            // extraFilter must be a bare "attr=value" term, because this line adds its
            // parentheses; isAllowedMember passes it in that form.
            searchFilter = String.format("(&(%s)(%s))", objectNaming, extraFilter);
        }
        
        if (log.isDebugEnabled()) {
            log.debug(String.format("Object lookup [%s] with filter [%s]", objectDn, searchFilter));
        }
        
        try {
            return this.ldapDataSource.getAttributesOfMatchingObjects(
                    objectContainer, 
                    searchFilter, 
                    SearchScope.ONELEVEL.scope, 
                    returnAttributes, 
                    1);
        }
        catch(NamingException e) {
            log.error(e);
         return null;
        } 
    }
    
    /**
     * Works in two stages. First it finds the user by the username attribute under the base DN
     * with the configured scope; then it asks each allowed group, through getBaseObject, whether
     * its member attribute holds that user's DN.
     */
    private boolean isAllowedMember(String username) {
        String searchUserFilter = String.format("(%s=%s)", this.usernameAttribute, username);
        List<AttributeMap> userSearchResults = null;
        
        try {
            // The limit of 2 lets a duplicate username show up as a second hit, which the size
            // check below then rejects.
            userSearchResults = this.ldapDataSource.getAttributesOfMatchingObjects(
                    this.ldapBaseDN, 
                    searchUserFilter, 
                    SearchScope.GetSearchScope(this.searchScope).scope, 
                    null, 
                    2);
        }
        catch(NamingException e) {
            log.error(e);
            return false;
        }
        
        // Zero hits and two hits are both rejected, and both are logged as ambiguous.
        if(userSearchResults.size() != 1) {
            log.error("Ambiguous results returned for user filter: " + searchUserFilter);
            return false;
        }
        // The eligibility test depends on the search result carrying the user's DN under the
        // "Subject DN" key.
        if(!userSearchResults.get(0).containsKey("Subject DN")) {
            log.error("User lookup returned no Subject DN for user filter: " + searchUserFilter);
            return false;
        }
        
        String userDn = userSearchResults.get(0).getSingleValue("Subject DN");

        for (String groupDn : this.allowedGroups) {
            List<AttributeMap> searchResults = null;
            // escaped plus signs in the DN are replaced with a wildcard
            String memberFilter = String.format("%s=%s", 
                this.groupMemberAttributes.get(groupDn), Filter.encodeValue(userDn).replace("\\5c+", "*")); 

            searchResults = getBaseObject(groupDn, memberFilter, null);
            // The first group whose lookup returns an entry grants access; a null result from a
            // failed lookup counts as no match and the loop moves on.
            if (searchResults != null && searchResults.size() > 0) return true;
        }
        
        log.info(String.format("%s attempted the impersonate feature, but was disallowed", username));
        return false;
    }
    
    /**
     * Returns true for values containing '(' ')' '\' or '/', or a NUL character, and false for
     * null. Characters such as '*' and '=' pass, so wildcard searches like "smi*" remain possible.
     */
    private boolean hasIllegalCharacters(String value, String username) {
        // check if the value is null
        if (value == null) return false;
        
        // check for illegal characters
        if (value.indexOf('(') > -1
                || value.indexOf(')') > -1
                || value.indexOf('\\') > -1
                || value.indexOf('/') > -1) {
            
            if (log.isDebugEnabled()) {
                log.debug("User entered illegal characters when searching for users to impersonate: " + username);
            }
            return true;
        }
        
        // check for null character injection
        if (value.indexOf('\0') > -1
                || value.indexOf(00) > -1) {

            // A NUL character is logged at error level with the username, unlike the other
            // characters, which are logged only at debug level.
            log.error("Security Alert! User injected NULL character to the search: " + username);
            return true;
        }
        
        return false;
    }
    
    /**
     * Builds a data source from the stored settings for this id, copying the host, principal,
     * credentials and SSL flag. An unknown id throws, and configure wraps that as
     * IllegalStateException.
     */
    private LdapDataSource getLdapDataSource(String ldapID) throws Exception {
        DataSourceAccessor accessor = new DataSourceAccessor();
        LdapInfo ldapInfo = accessor.getLdapInfo(ldapID);
        if (ldapInfo == null) {
            throw new Exception("Configured LDAP does not exist in the system");
        }

        LdapDataSource ldapDS = new LdapDataSource();
        ldapDS.setId(ldapID);
        ldapDS.setHost(ldapInfo.getHost());
        ldapDS.setPrincipal(ldapInfo.getPrincipal());
        ldapDS.setCredentials(ldapInfo.getCredentials());
        ldapDS.setUseSSL(ldapInfo.isUseSSL());
        
        return ldapDS;
    }

    public Map lookupAuthN(HttpServletRequest req,
            HttpServletResponse resp, String partnerSpEntityId,
            AuthnPolicy authnPolicy, String resumePath)
            throws AuthnAdapterException, IOException {
        // This overload, which takes a partner entity id and a policy, always throws; all logins
        // go through the variant that takes an inParameters map.
        throw new UnsupportedOperationException();
    }
    
}
