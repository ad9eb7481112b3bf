/*
 * Runs sync plugins through a sync server against an in-memory destination directory and inspects
 * the entries left there. The lookup tests build a filter from a pattern, search under a base and
 * copy one attribute of the match into the destination entry's manager attribute. The failure
 * switches decide whether a failed lookup only leaves manager unset or stops the entry's sync. The
 * last test runs a destination that prints each fetch, create, modify and delete it receives.
 */
package com.teltatec.sync.destination;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.LDAPException;

import stubs.sync.SyncServer;

class SyncPluginsTest {

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	private InMemoryDirectoryServer lookup(String filter, String... switches) throws Exception {
		// The two empty slots at the end hold up to two switches; copyOf then cuts the array to
		// the eight fixed arguments plus the switches given, and a third switch would not fit.
		String[] args = {"--attribute", "manager", "--lookup-base", "ou=People,dc=example,dc=com",
				"--lookup-attribute", "entryDN", "--lookup-filter", filter, "", ""};
		System.arraycopy(switches, 0, args, 8, switches.length);
		return SyncServer.run(Path.of("sync-attribute-lookup.properties"),
				java.util.Arrays.copyOf(args, 8 + switches.length), new PrintStream(out));
	}

	private String manager(InMemoryDirectoryServer destination, String uid) throws Exception {
		return destination.getEntry("uid=" + uid + ",ou=People,dc=example,dc=com", "manager").getAttributeValue("manager");
	}

	@Test
	void fillsTheAttributeOnlyFromASingleMatch() throws Exception {
		InMemoryDirectoryServer destination = lookup("(cn={managerCn})");
		// Only jdoe's pattern yields a single match, so only jdoe gets a manager; the others stay
		// without one but are still synced.
		assertEquals("uid=jsmith,ou=people,dc=example,dc=com", manager(destination, "jdoe"));
		assertNull(manager(destination, "rroe"));
		assertNull(manager(destination, "mmoe"));
	}

	@Test
	void expandsFromTheSourceEntryAndAbortsOnFailureWhenSwitchedOn() throws Exception {
		// Here the filter takes managerName from the source entry, and with the abort switch a
		// failed lookup stops that entry's sync, so rroe and mmoe are never created.
		InMemoryDirectoryServer destination = lookup("(cn={managerName})",
				"--use-source-entry-to-generate-lookup-filter", "--abort-sync-on-lookup-failure");
		assertEquals("uid=jsmith,ou=people,dc=example,dc=com", manager(destination, "jdoe"));
		assertNull(destination.getEntry("uid=rroe,ou=People,dc=example,dc=com"));
		assertNull(destination.getEntry("uid=mmoe,ou=People,dc=example,dc=com"));
	}

	@Test
	void missingValuesTakeTheFailurePath() throws Exception {
		// A pattern value that the entry lacks counts as a failed lookup and leaves manager unset;
		// in the second run the lookup attribute is mail and, with abort on, jdoe is not created.
		InMemoryDirectoryServer destination = lookup("(cn={departmentNumber})");
		assertNull(manager(destination, "jdoe"));
		destination = SyncServer.run(Path.of("sync-attribute-lookup.properties"), new String[] {"--attribute", "manager",
				"--lookup-base", "ou=People,dc=example,dc=com", "--lookup-attribute", "mail", "--lookup-filter",
				"(cn={managerCn})", "--abort-sync-on-lookup-failure"}, new PrintStream(out));
		assertNull(destination.getEntry("uid=jdoe,ou=People,dc=example,dc=com"));
	}

	@Test
	void refusesAPatternTheServerCannotConstruct() {
		// An unbalanced brace in the pattern must make the run throw an LDAPException.
		assertThrows(LDAPException.class, () -> lookup("(cn={managerCn)"));
	}

	@Test
	void devNullFetchesBackTheEntryAndAcceptsChanges() throws Exception {
		InMemoryDirectoryServer destination = SyncServer.run(Path.of("sync-devnull.properties"), new String[0],
				new PrintStream(out));
		String printed = out.toString();
		// The printed lines show the fetch returning the entry, then create, modify and delete
		// accepted in that order, while the destination directory keeps nothing.
		assertTrue(printed.contains("fetch uid=jdoe,ou=People,dc=example,dc=com: [Entry(dn='uid=jdoe,ou=People,dc=example,dc=com'"), printed);
		assertTrue(printed.contains("create uid=jdoe,ou=People,dc=example,dc=com: accepted\nmodify uid=jdoe,ou=People,dc=example,dc=com: accepted\n"
				+ "delete uid=jdoe,ou=People,dc=example,dc=com: accepted"), printed);
		assertNull(destination.getEntry("uid=jdoe,ou=People,dc=example,dc=com"));
	}
}
