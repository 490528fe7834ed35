/*
 * Keeps XMPP roster entries as rows of the PRESENCE_ROSTER table, keyed by the pair of owning user
 * and contact user, and maps them to and from RosterEntry objects. Each operation builds one
 * statement as a string, escaping every value through literal(), and runs it through the inherited
 * accessor or invokeStatement. Failures are reported through checkWithException or throwException,
 * with XMPPClientException and error code 6102 as the store's error type. One shared instance is
 * created lazily by getInstance, and the public entry points are synchronized on it.
 */
package com.alvitra.runtime.mf.admin.xmpp;

import com.alvitra.cli.xmpp.XMPPClientException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.xmpp.Roster;
import com.alvitra.sdo.xmpp.RosterEntry;
import com.alvitra.sef.dispatcher.AbstractSystemStore;

import java.sql.SQLException;

public class XMPPEntityStore extends AbstractSystemStore {

	public static final String PROTOTYPE = "prototype";

	public static final String SHOW_CONFIGURATION_PANEL = "wizard.xmpp.configuration.panel.show";

	public static final String DEFAULT_OBJECT = "wizard.xmpp.default";

	public static final String XMPP_GROUP = "XMPP";

	/**
	 * Table name used in every statement below, so renaming it changes where all roster data is
	 * read and written.
	 */
	final static public String XMPP_ROSTER_TABLE_NAME = "PRESENCE_ROSTER";

	/**
	 * Double-checked creation: the outer test skips locking once the instance exists, and the
	 * inner test stops two threads that both passed the outer test from each building one.
	 */
	public static XMPPEntityStore getInstance() throws Exception {
		if (instance == null) {
			synchronized (XMPPEntityStore.class) {
				if (instance == null)
					instance = new XMPPEntityStore();
			}
		}
		return instance;
	}

	/**
	 * Lazily created shared store, set only inside getInstance.
	 */
	private static XMPPEntityStore instance = null;

	///////////////////////////////////////////////////////////////////////////

	// Roster store.

	XMPPEntityStore() throws Exception {

	}

	protected void initAccessor() throws Exception {
		// Creates the table only when the accessor has no collection of that name, so calling this
		// again against existing data leaves the rows in place.
		if (accessor.lookupCollection(XMPP_ROSTER_TABLE_NAME) == null) {
			SLResponse response = invokeStatement("CREATE PERSISTENT TABLE " + XMPP_ROSTER_TABLE_NAME
					+ "(USER_NAME varchar(255), USER_NAME_TO varchar(255), "
					+ "SUBSCRIPTION varchar(8), ROSTER_NAME varchar(255), GROUP_NAME varchar(255), "
					+ "COMPONENT_TYPE varchar(255), ASK varchar(16))");
			checkWithException(response, "Creation of table '" + XMPP_ROSTER_TABLE_NAME + "'");
		}

	}

	/**
	 * Shared by getRosterEntry and getOrCreateRosterEntry; it returns the raw response so each
	 * caller can decide what a missing row means.
	 */
	SLResponse getRosterEntryResponse(String user, String userTo) throws Exception {
		return accessor.invokeLanguageRequest(
				"SELECT * FROM " + XMPP_ROSTER_TABLE_NAME + " WHERE USER_NAME='" + literal(user) + "' AND USER_NAME_TO='"
						+ literal(userTo) + "'");
	}

	/**
	 * Doubles single quotes so a value stays inside its SQL string literal, e.g. O'Hara becomes
	 * O''Hara; a null value becomes the text "null".
	 */
	private static String literal(Object value) {
		return String.valueOf(value).replace("'", "''");
	}

	public synchronized RosterEntry getRosterEntry(String user, String userTo) throws Exception {
		SLResponse response = getRosterEntryResponse(user, userTo);
		// Treats a null response, a failed response and an empty result alike, passing each to
		// throwException with code 6102.
		if (response == null || !response.isOK() || !response.getRowSet().first())
			throwException(response, XMPPClientException.class, 6102,
					"Obtaining Roster entry <user=" + user + ", userTo=" + userTo + ">");
		// The cursor now sits on the first matching row, which the row mapper reads.
		return getRosterEntry(response.getRowSet());
	}

	public synchronized void dropRosterEntry(String user, String userTo) throws Exception {
		SLResponse response = invokeStatement(
				"DELETE FROM " + XMPP_ROSTER_TABLE_NAME + " WHERE USER_NAME='" + literal(user) + "' AND USER_NAME_TO='"
						+ literal(userTo) + "'");
		checkWithException(response, "Dropping of Roster entry <user=" + user + ", userTo=" + userTo + ">");
	}

	public synchronized void dropRoster(String user) throws Exception {
		// Deletes every entry owned by the user, whichever contact it points to.
		SLResponse response = invokeStatement("DELETE FROM " + XMPP_ROSTER_TABLE_NAME + " WHERE USER_NAME='" + literal(user) + "'");
		checkWithException(response, "Dropping of Roster <user=" + user + ">");
	}

	public synchronized void createRosterEntry(RosterEntry re) throws Exception {
		// Values follow the table's column order: user, contact, subscription, name, group,
		// component type, ask.
		SLResponse response = invokeStatement("INSERT INTO " + XMPP_ROSTER_TABLE_NAME + " VALUES('" + literal(re.getUser()) + "', '"
				+ literal(re.getUserTo()) + "', '" + literal(re.getSubscription()) + "', '" + literal(re.getName()) + "', '"
				+ literal(re.getGroup()) + "', '" + literal(re.getComponentType()) + "', '" + literal(re.getAsk()) + "')");
		checkWithException(response, "Creation of Roster entry <user=" + re.getUser() + ", userTo=" + re.getUserTo() + ">");
	}

	public synchronized RosterEntry getOrCreateRosterEntry(String user, String userTo) throws Exception {
		SLResponse response = getRosterEntryResponse(user, userTo);
		// Returns the stored entry when one exists, otherwise falls through to build and insert a
		// default one.
		if (response.isOK() && response.getRowSet() != null && response.getRowSet().first())
			return getRosterEntry(response.getRowSet());
		// Example: user "a" and contact "b" give an entry named "b" with subscription "none",
		// group "General", empty ask and type "Component_XMPP", stored before it is returned.
		RosterEntry result = new RosterEntry();
		result.setUser(user);
		result.setUserTo(userTo);
		result.setSubscription("none");
		result.setName(userTo);
		result.setGroup("General");
		result.setAsk("");
		result.setComponentType("Component_XMPP");
		createRosterEntry(result);
		return result;
	}

	public synchronized void setRosterEntry(RosterEntry re) throws Exception {
		// The user pair is used only in the WHERE clause, so this can change every field except
		// the key itself.
		SLResponse response = invokeStatement("UPDATE " + XMPP_ROSTER_TABLE_NAME + " SET SUBSCRIPTION='" + literal(re.getSubscription())
				+ "', ROSTER_NAME='" + literal(re.getName()) + "', GROUP_NAME='" + literal(re.getGroup()) + "', COMPONENT_TYPE='"
				+ literal(re.getComponentType()) + "', ASK='" + literal(re.getAsk()) + "' WHERE USER_NAME='" + literal(re.getUser())
				+ "' AND USER_NAME_TO='" + literal(re.getUserTo()) + "'");
		checkWithException(response, "Update Roster entry <user=" + re.getUser() + ", userTo=" + re.getUserTo() + ">");
	}

	public synchronized Roster getRoster(String user) throws Exception {
		SLResponse response = invokeStatement("SELECT * FROM " + XMPP_ROSTER_TABLE_NAME + " WHERE USER_NAME='" + literal(user) + "'");
		checkWithException(response, "Obtaining Roster <user=" + user + ">");
		Roster roster = new Roster();
		// Rewinds the cursor so the loop starts at the first row; an empty result gives an empty
		// Roster.
		response.getRowSet().beforeFirst();
		while (response.getRowSet().next()) {
			roster.add(getRosterEntry(response.getRowSet()));
		}
		return roster;
	}

	/**
	 * Reads the row under the cursor, so callers must position it first.
	 */
	private static RosterEntry getRosterEntry(RowSet rowset) throws SQLException {
		RosterEntry result = new RosterEntry();
		result.setUser(rowset.getObject("USER_NAME").toString());
		result.setUserTo(rowset.getObject("USER_NAME_TO").toString());
		result.setSubscription(rowset.getObject("SUBSCRIPTION").toString());
		result.setName(rowset.getObject("ROSTER_NAME").toString());
		result.setGroup(rowset.getObject("GROUP_NAME").toString());
		result.setComponentType(rowset.getObject("COMPONENT_TYPE").toString());
		result.setAsk(rowset.getObject("ASK").toString());

		return result;
	}

	protected Class getExceptionClass() {
		return XMPPClientException.class;
	}

	/**
	 * Same code that getRosterEntry passes when a lookup fails.
	 */
	protected int getErrorCode() {
		return 6102;
	}
}
