package com.alvitra.ds.rights;

import com.alvitra.ds.AbstractDataspace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.NameManager;
import com.alvitra.sef.security.User;

/**
 * A user of the fabric, seen as a grantee of the dataspace store. The fabric's security manager
 * keeps the user; this wrapper adds the dataspace privileges and the initial dataspace.
 * <p>
 * The system user of the store wraps no fabric user; it is an administrator.
 */
public class UserWrapper extends Grantee {

    /** The fabric user, or null for the system user. */
    private User user;

    /** The dataspace a new session of this user starts in, or null for the default one. */
    private NameManager.ObjectName initialSchema;

    public UserWrapper(NameManager.ObjectName name, GranteeManager granteeManager, User user) {

        super(name, granteeManager, false);

        this.user = user;

        if (user == null) {
            setAdminDirect(true);
        }
    }

    /**
     * Returns the fabric user, or null for the system user.
     */
    public User getUser() {
        return user;
    }

    void setUser(User user) {
        this.user = user;
    }

    /**
     * Tells whether the user is an administrator: the system user, a fabric administrator or a
     * holder of an administrator role.
     */
    @Override
    public boolean isAdmin() {
        return super.isAdmin() || user == null || user.isAdministrator();
    }

    @Override
    public boolean isSudoCapable() {
        return user == null || user.isSudoCapable();
    }

    public void setInitialSchema(NameManager.ObjectName schema) {
        this.initialSchema = schema;
        changeTimestamp    = System.currentTimeMillis();
    }

    /**
     * Returns the dataspace a new session of this user starts in: the initial dataspace set for
     * the user while it still exists, or else the default dataspace of the store.
     */
    public NameManager.ObjectName getInitialOrDefaultSchema() {

        if (initialSchema != null
                && granteeManager.getSchemaName(initialSchema.name) != null) {
            return initialSchema;
        }

        return granteeManager.getDefaultSchemaName();
    }

    /**
     * Throws unless the user may connect to the dataspace: an administrator, the owner of the
     * dataspace, or a user holding a privilege on the dataspace (for example after
     * "grant use to").
     */
    public void checkAccessDataspace(AbstractDataspace dataspace) {

        if (isAdmin()) {
            return;
        }

        if (!getFullRights(dataspace).isEmpty()) {
            return;
        }

        throw new DataspaceException("User '" + granteeName.name
                                     + "' has no access to dataspace '"
                                     + dataspace.getName() + "'.");
    }
}
