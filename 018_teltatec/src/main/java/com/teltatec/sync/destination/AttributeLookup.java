/*
 * Fills one attribute of each entry about to be created at a sync destination with values found by
 * searching that same destination. defineConfigArguments declares the settings. applyConfiguration
 * reads them into fields and compiles a value constructor for the filter pattern and a template
 * search request. initializeLDAPSyncDestinationPlugin stores the server context before calling
 * applyConfiguration, which depends on it. For each create, preCreate escapes the values of either
 * the source entry or the mapped entry, expands the pattern with them, and searches on a copy of
 * the template. It then copies the lookup attribute from a single match, or prints the failure and
 * aborts or continues as configured.
 */
package com.teltatec.sync.destination;

import com.unboundid.directory.sdk.common.types.ValueConstructor;
import com.unboundid.directory.sdk.sync.api.LDAPSyncDestinationPlugin;
import com.unboundid.directory.sdk.sync.config.LDAPSyncDestinationPluginConfig;
import com.unboundid.directory.sdk.sync.types.PreStepResult;
import com.unboundid.directory.sdk.sync.types.SyncOperation;
import com.unboundid.directory.sdk.sync.types.SyncServerContext;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPInterface;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.util.args.Argument;
import com.unboundid.util.args.ArgumentException;
import com.unboundid.util.args.ArgumentParser;
import com.unboundid.util.args.ArgumentValueValidator;
import com.unboundid.util.args.BooleanArgument;
import com.unboundid.util.args.DNArgument;
import com.unboundid.util.args.FilterArgument;
import com.unboundid.util.args.ScopeArgument;
import com.unboundid.util.args.StringArgument;

import java.util.List;

public class AttributeLookup extends LDAPSyncDestinationPlugin
{
    /**
     * Argument names, registered by defineConfigArguments and read back under the same strings in
     * applyConfiguration.
     */
    public static final String ARG_NAME_ATTRIBUTE = "attribute";
    public static final String ARG_NAME_LOOKUP_BASE = "lookup-base";
    public static final String ARG_NAME_LOOKUP_SCOPE = "lookup-scope";
    public static final String ARG_NAME_LOOKUP_FILTER = "lookup-filter";
    public static final String ARG_NAME_LOOKUP_ATTRIBUTE = "lookup-attribute";
    public static final String ARG_NAME_USE_SOURCE_ENTRY = "use-source-entry-to-generate-lookup-filter";
    public static final String ARG_NAME_ABORT_ON_FAIL = "abort-sync-on-lookup-failure";

    /**
     * Attribute that preCreate adds to the entry being created, holding the values found by the
     * lookup.
     */
    private String destinationAttribue;
    private DN lookupBaseDN;
    private SearchScope lookupScope;
    private Filter lookupFilter;
    /**
     * Only attribute requested by the lookup search; its values on the single match become the
     * values of destinationAttribue.
     */
    private String lookupAttribute;
    /**
     * Null until initializeLDAPSyncDestinationPlugin sets it, which is why the filter validator
     * skips its check while this is null.
     */
    private SyncServerContext serverContext;
    /**
     * Shared by the sync worker threads; preCreate sets the filter on its own copy on each call.
     */
    private SearchRequest lookupRequest;
    /**
     * Built from lookupFilter in applyConfiguration and used by every preCreate call to expand the
     * pattern into concrete filter strings.
     */
    private ValueConstructor lookupFilterConstructor;
    /**
     * Both are true only when the matching switch is present, and false otherwise.
     */
    private boolean useSourceEntry,abortOnFail;

    @Override
    public String getExtensionName()
    {
        return ("AttributeLookup");
    }

    @Override
    public String[] getExtensionDescription() {
        return new String[] { "This extension allows to lookup the value of an attribute at the" +
                " destination which may be useful for the purpose of maintaining referential" +
                " integrity at the destination" };
    }

    @Override
    public void toString(StringBuilder buffer) {
    }

    @Override
    public void defineConfigArguments(ArgumentParser parser) throws ArgumentException
    {
        parser.addArgument(new StringArgument(null, ARG_NAME_ATTRIBUTE, true, 1,
                "{attribute}", "The attribute type to fulfill with the lookup"));
        parser.addArgument(new DNArgument(null, ARG_NAME_LOOKUP_BASE, true, 1,
                "{base-dn}", "The base DN for the lookup at the destination"));
        // Optional, so an absent scope falls back to SUB, a search of the base entry and its whole
        // subtree.
        parser.addArgument(new ScopeArgument(null, ARG_NAME_LOOKUP_SCOPE, false,
                "{scope}", "The scope to use for the lookup at the destination", SearchScope.SUB));

        FilterArgument filterArgument = new FilterArgument(null, ARG_NAME_LOOKUP_FILTER, true, 1, "{filter}",
                "The filter to use for the lookup at the destination. This is a pattern that can use the" +
                        " curly brace notation to expand attribute values from either the destination entry" +
                        " computed by the sync class after all mappings have been applied or the source entry is" +
                        " you use the corresponding argument (" + ARG_NAME_USE_SOURCE_ENTRY +")");
        // Rejects, at configuration time, patterns the server cannot turn into a value
        // constructor, so a bad filter fails before any sync runs. The arguments are first parsed
        // before initialization hands over the server context; applyConfiguration refuses then.
        filterArgument.addValueValidator(new ArgumentValueValidator() {
            @Override
            public void validateArgumentValue(Argument argument, String filterString) throws ArgumentException {
                if (serverContext == null) {
                    return;
                }
                try {
                    serverContext.createValueConstructor(filterString);
                } catch (LDAPException e) {
                    // Rethrown as an ArgumentException so the parser reports the server's reason
                    // as an invalid argument value.
                    throw new ArgumentException(e.getMessage());
                }
            }
        });
        parser.addArgument(filterArgument);
        parser.addArgument(new StringArgument(null, ARG_NAME_LOOKUP_ATTRIBUTE, true, 1,
                "{attribute}", "The attribute type to request as part of the lookup" +
                " search request at the destination"));
        parser.addArgument(new BooleanArgument(null, ARG_NAME_USE_SOURCE_ENTRY,
                "This switch allows to use the source entry to expand the pattern for the lookup filter"));
        parser.addArgument(new BooleanArgument(null, ARG_NAME_ABORT_ON_FAIL,
                "Abort sync processing for the entry if lookup fails"));
    }

    @Override
    public ResultCode applyConfiguration(LDAPSyncDestinationPluginConfig config,
                                         ArgumentParser parser,
                                         List<String> adminActionsRequired,
                                         List<String> messages) {

        destinationAttribue = parser.getStringArgument(ARG_NAME_ATTRIBUTE).getValue();
        lookupBaseDN = parser.getDNArgument(ARG_NAME_LOOKUP_BASE).getValue();
        lookupScope = parser.getScopeArgument(ARG_NAME_LOOKUP_SCOPE).getValue();
        lookupFilter = parser.getFilterArgument(ARG_NAME_LOOKUP_FILTER).getValue();
        lookupAttribute = parser.getStringArgument(ARG_NAME_LOOKUP_ATTRIBUTE).getValue();
        useSourceEntry = parser.getBooleanArgument(ARG_NAME_USE_SOURCE_ENTRY).isPresent();
        abortOnFail = parser.getBooleanArgument(ARG_NAME_ABORT_ON_FAIL).isPresent();

        try {
            // Needs serverContext, so applyConfiguration can only succeed after initialization has
            // stored it; a failing pattern returns its result code, which initialization turns
            // into an exception.
            lookupFilterConstructor = serverContext.createValueConstructor(lookupFilter.toString());
        } catch (LDAPException e) {
            return e.getResultCode();
        }

        try {
            // The "(&)" filter matches every entry and is only a placeholder, since preCreate
            // replaces it on each copy; the request asks for just lookupAttribute.
            lookupRequest = new SearchRequest(lookupBaseDN.toString(),
                    lookupScope, "(&)", lookupAttribute);
        } catch (LDAPException e) {
            return e.getResultCode();
        }

        return ResultCode.SUCCESS;
    }

    @Override
    public void initializeLDAPSyncDestinationPlugin(SyncServerContext serverContext,
                                                    LDAPSyncDestinationPluginConfig config,
                                                    ArgumentParser parser) throws LDAPException {
        this.serverContext = serverContext;

        // The admin-action and message lists are passed as null; applyConfiguration never touches
        // them.
        ResultCode code = applyConfiguration(config, parser, null, null);
        if (!ResultCode.SUCCESS.equals(code)) {
            throw new LDAPException(code);
        }
    }

    @Override
    public PreStepResult preCreate(LDAPInterface destinationConnection,
                                   Entry entryToCreate,
                                   SyncOperation syncOperation) throws LDAPException {
        // Values are escaped before expansion, so characters such as '*' or '(' in an entry value
        // are matched literally instead of changing the filter's structure.
        List<String> filters = lookupFilterConstructor.constructValues(
                encodeFilterValues(useSourceEntry ? syncOperation.getSourceEntry() : entryToCreate));
        // No constructed value (the entry has no value for a token) is a failed lookup as well.
        if (filters.isEmpty()) {
            System.out.println(getExtensionName() + " - Could not fulfill attribute " + destinationAttribue +
                    " because the entry has no value for the lookup filter pattern.");
            return abortOnFail ? PreStepResult.ABORT_OPERATION : PreStepResult.CONTINUE;
        }
        // The copy gets the per-entry filter, leaving the shared template unchanged for other
        // threads.
        SearchRequest request = lookupRequest.duplicate();
        // Only the first constructed filter is used when the pattern expands to several.
        request.setFilter(filters.get(0));
        SearchResult lookupResult = destinationConnection.search(request);
        // Exactly one match with a value of lookupAttribute is required. Zero or several matches, or
        // one without that value, fall through to the failure path, and without abortOnFail the
        // entry is still created, just without destinationAttribue.
        if (lookupResult.getEntryCount() == 1 && lookupResult.getSearchEntries().get(0).hasAttribute(lookupAttribute)) {
            // All values are copied, so a match holding two values of lookupAttribute gives
            // destinationAttribue two values on the new entry.
            entryToCreate.addAttribute(new Attribute(destinationAttribue, lookupResult.getSearchEntries().get(0).getAttributeValues(lookupAttribute)));
        } else {
            //The lookup did not return just one result with a value, possibly none or more than one. Apply the configured failure behavior
            System.out.println(getExtensionName() + " - Could not fulfill attribute " + destinationAttribue +
                    " because the lookup did not return exactly one entry with a value of " + lookupAttribute +
                    ". (it returned " + lookupResult.getEntryCount() + ")");
            if (abortOnFail){
                return PreStepResult.ABORT_OPERATION;
            }
        }
        // Reached on success, or on failure when abortOnFail is off.
        return PreStepResult.CONTINUE;
    }

    /**
     * Returns a new entry with the same DN whose values are filter-escaped, e.g. "a*b(c)" becomes
     * "a\2ab\28c\29", leaving the input entry unmodified.
     */
    private static Entry encodeFilterValues(Entry entry) {
        if (entry == null) {
            // A missing entry, such as an absent source entry, is passed on as null to the value
            // constructor.
            return null;
        }
        Entry encodedEntry = new Entry(entry.getDN());
        for (Attribute attribute : entry.getAttributes()) {
            String[] values = attribute.getValues();
            String[] encodedValues = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                encodedValues[i] = Filter.encodeValue(values[i]);
            }
            // Attribute names, including any options, are kept as they are, so pattern tokens
            // resolve against the same names as on the original entry.
            encodedEntry.addAttribute(new Attribute(attribute.getName(), encodedValues));
        }
        return encodedEntry;
    }
}
