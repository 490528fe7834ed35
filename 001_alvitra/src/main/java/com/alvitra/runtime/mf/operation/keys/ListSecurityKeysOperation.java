/*
 * Implements LIST SECURITY KEYS, which returns one row per visible key with its metadata, never
 * the key material itself. convertDslToSl captures the ALL flag and an optional username from the
 * shared owned-by modifier. invoke defaults the username to the caller and rejects
 * non-administrators who ask for another user's keys. It then filters the whole key store and
 * builds the row set.
 */
package com.alvitra.runtime.mf.operation.keys;

import com.alvitra.Trace;
import com.alvitra.runtime.mf.operation.http.ListWebApplicationsOperation;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dispatcher.AbstractSecurityKeysOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

import java.sql.SQLException;

public class ListSecurityKeysOperation extends AbstractSecurityKeysOperation {

    // P U B L I C . F I E L D S

    public static final String NAME = "list security keys";

    // P U B L I C . C O N S T R U C T O R S

    public ListSecurityKeysOperation() {
        createDSLSyntax(NAME);

        syntax.setAction("LIST SECURITY KEYS");
        syntax.addModifier(new ListWebApplicationsOperation.AllOwnedByModifier());

        syntax.setDescription("Returns list of security keys. " + ListWebApplicationsOperation.AllOwnedByModifier.getDescription("security keys"));
    }

    // P U B L I C . M E T H O D S

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        // username is null when the owned-by part is omitted; invoke then falls back to the
        // session owner.
        return new Definition(statement.getModifier("ALL").isPresent(),
                              statement.getParameter("username").getValue());
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        Definition definition = (Definition) statement;

        // Without an explicit user, the listing shows the caller's own keys.
        if (definition.username == null)
            definition.username = session.getOwnerName();

        // The comparison ignores case, so a non-administrator may name themselves in any letter
        // case.
        if (!session.getOwner().isAdministrator() && definition.username != null && !definition.username.equalsIgnoreCase(session.getOwnerName()))
            throw new Exception("Non admin user can only see its own security keys.");

        RowSet rs = new RowSet(new RowMetaData()
                .addColumn("Name", String.class)
                .addColumn("UUID", String.class)
                .addColumn("Algorithm", String.class)
                .addColumn("Owner", String.class)
                .addColumn("Is Public", String.class)
                .addColumn("Created At", String.class)
                .addColumn("Secret Key", String.class)
                .addColumn("Private Key", String.class)
                .addColumn("Public Key", String.class)
        );

        // A key is listed if it belongs to the target user, or if ALL was given and the caller is
        // an administrator or the key is public. For example, a non-administrator using ALL sees
        // their own keys plus every public key, while an administrator using ALL sees every key.
        getSecurityKeyStore().listEntries().stream()
                .filter(
                    entry -> (definition.all &&
                                (session.getOwner().isAdministrator() || entry.isPublic()))
                                || definition.username.equalsIgnoreCase(entry.getOwnerName()))
                .forEach(entry -> {
                    try {
                        // For the three key columns, only presence is reported, as "xxx" or
                        // "none", so no secret, private or public key bytes ever enter the result.
                        rs.addToRowSet(new Object[]{
                                entry.getName(),
                                entry.getUUID(),
                                entry.getAlgorithm().toString(),
                                entry.getOwnerName(),
                                entry.isPublic(),
                                formatDateMillis(entry.getCreatedAt()),
                                entry.isSecretKeyPresent() ? "xxx" : "none",
                                entry.isPrivateKeyPresent() ? "xxx" : "none",
                                entry.isPublicKeyPresent() ? "xxx" : "none"
                        });
                    }
                    catch (SQLException e) {
                        // A row that fails to be added is logged and skipped; the remaining keys
                        // are still listed.
                        Trace.logException(this, e, true);
                    }
                });

        return new SLResponse(rs);
    }

    // P U B L I C . C L A S S E S

    public static class Definition extends AbstractSLStatement {

        boolean all = false;
        String username;

        public Definition(boolean all, String username) {
            super(NAME);

            this.all = all;
            this.username = username;
        }
    }

}
