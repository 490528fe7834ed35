/*
 * Answers the XMPP server's questions about domains, users, vCards and rosters by delegating.
 * Domain, user, password and vCard calls go to the security manager of the runtime context given
 * at construction. Roster calls go to the shared instance of the admin-side XMPPEntityStore. No
 * state is kept besides that context, and close() releases nothing.
 */
package com.alvitra.sef.network.xmpp.server.impl;

import com.alvitra.Trace;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.vcard.vCard;
import com.alvitra.sdo.xmpp.Roster;
import com.alvitra.sdo.xmpp.RosterEntry;
import com.alvitra.sef.network.xmpp.acceptor.XMPPAcceptor;
import com.alvitra.sef.network.xmpp.server.XMPPEntityStore;
import com.alvitra.sef.security.Organization;
import com.alvitra.sef.security.User;

public class XMPPEntityStoreImpl implements XMPPEntityStore {

    private RuntimeContext context;

    public XMPPEntityStoreImpl(RuntimeContext context) {
        this.context = context;
    }

    @Override
    public void close() {
    }

    @Override
    public String getDomain() {
        // The context domain is returned lower-cased, so "Example.ORG" becomes "example.org".
        return context.getDomain().toLowerCase();
    }

    @Override
    public boolean existsDomain(String domain)
            throws Exception {

        com.alvitra.sef.security.SecurityManager securityManager = context.getSecurityManager();
        for (Organization organization : securityManager.getOrganizations()) {
            // Organization domains are compared with equals, so the match is case-sensitive and a
            // domain that differs from an organization's only in case is reported as absent.
            if (organization.getDomain().equals(domain)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public User lookupUser(String userName)
            throws Exception {

        // A user is returned only if it exists and belongs to the "XMPP" group; otherwise the
        // reason is logged and null is returned, so callers must check for null.
        User user = context.getSecurityManager().lookupUser(userName);

        if (user == null) {
            // Logged under XMPPAcceptor as the source class, not this one.
            Trace.logError(XMPPAcceptor.class, "User '" + userName + "' does not exist.");
            return null;
        }

        if (!user.isMemberOf("XMPP")) {
            Trace.logError(XMPPAcceptor.class, "User '" + userName + "' is not member of 'XMPP' group.");
            return null;
        }

        return user;
    }

    @Override
    public void dropUser(String userName)
            throws Exception {
        context.getSecurityManager().dropUser(userName);
    }

    @Override
    public void changeUserPassword(String userName, String oldPassword, String newPassword)
            throws Exception {
        context.getSecurityManager().changePassword(userName, oldPassword, newPassword);
    }

    @Override
    public vCard getVCard(String userName)
            throws Exception {
        return context.getSecurityManager().getVCard(userName);
    }

    @Override
    public void setVCard(String userName, vCard vcard)
            throws Exception {
        context.getSecurityManager().setVCard(userName, vcard);
    }

    @Override
    public RosterEntry getRosterEntry(String user, String userTo)
            throws Exception {
        // Each roster call fetches the singleton again instead of holding it in a field.
        return com.alvitra.runtime.mf.admin.xmpp.XMPPEntityStore.getInstance().getRosterEntry(user, userTo);
    }

    @Override
    public RosterEntry getRosterEntryOrNull(String user, String userTo) {
        try {
            // Any exception from the lookup, including a store failure, becomes null, so null does
            // not separate an absent entry from an error.
            return getRosterEntry(user, userTo);
        }
        catch (Exception exception) {
            return null;
        }
    }

    @Override
    public void dropRosterEntry(String user, String userTo)
            throws Exception {
        com.alvitra.runtime.mf.admin.xmpp.XMPPEntityStore.getInstance().dropRosterEntry(user, userTo);
    }

    @Override
    public void createRosterEntry(RosterEntry re)
            throws Exception {
        com.alvitra.runtime.mf.admin.xmpp.XMPPEntityStore.getInstance().createRosterEntry(re);
    }

    @Override
    public RosterEntry getOrCreateRosterEntry(String user, String userTo)
            throws Exception {
        return com.alvitra.runtime.mf.admin.xmpp.XMPPEntityStore.getInstance().getOrCreateRosterEntry(user, userTo);
    }

    @Override
    public void setRosterEntry(RosterEntry re)
            throws Exception {
        com.alvitra.runtime.mf.admin.xmpp.XMPPEntityStore.getInstance().setRosterEntry(re);
    }

    @Override
    public Roster getRoster(String user)
            throws Exception {
        return com.alvitra.runtime.mf.admin.xmpp.XMPPEntityStore.getInstance().getRoster(user);
    }
}
