package com.alvitra.ds.rights;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.sef.security.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands out the grantee of each fabric user. The users themselves are kept by the security
 * manager of the fabric; a wrapper is made for a user the first time the store meets it and is
 * kept, with the user's dataspace privileges, for the life of the store.
 */
public class UserManager {

    /** Name of the system user of the store. */
    public static final String SYSTEM_USER_NAME = "SYS";

    private final DataspaceStore store;

    private final GranteeManager granteeManager;

    /** The wrappers by user name. */
    private final Map<String, UserWrapper> users = new HashMap<>();

    private final UserWrapper sysUser;

    public UserManager(DataspaceStore store, GranteeManager granteeManager) {

        this.store          = store;
        this.granteeManager = granteeManager;
        this.sysUser = new UserWrapper(store.nameManager.newObjectName(SYSTEM_USER_NAME, false,
                SchemaObject.GRANTEE), granteeManager, null);

        granteeManager.addGrantee(sysUser);
    }

    /**
     * Returns the system user, an administrator that stands for no fabric user.
     */
    public UserWrapper getSysUser() {
        return sysUser;
    }

    /**
     * Returns the grantee of the fabric user. A null user is the system user.
     */
    public synchronized UserWrapper get(User user) {

        if (user == null) {
            return sysUser;
        }

        String      name    = user.getName().toString();
        UserWrapper wrapper = users.get(name);

        if (wrapper == null) {
            wrapper = new UserWrapper(store.nameManager.newObjectName(name, true,
                    SchemaObject.GRANTEE), granteeManager, user);

            // the runtime's own principal owns the system dataspaces and runs its work
            if (name.equals(getRuntimePrincipal())) {
                wrapper.setAdminDirect(true);
            }

            users.put(name, wrapper);
            granteeManager.addGrantee(wrapper);
        } else {

            // the security manager may hand a newer copy of the user
            wrapper.setUser(user);
        }

        return wrapper;
    }

    /**
     * Returns the grantee of the named fabric user.
     *
     * @throws com.alvitra.ds.DataspaceException when the fabric has no such user
     */
    public UserWrapper get(String name) {

        if (SYSTEM_USER_NAME.equals(name)) {
            return sysUser;
        }

        User user;

        try {
            user = DataspaceStore.getContext().getSecurityManager().lookupUser(name);
        } catch (Exception e) {
            throw com.alvitra.ds.error.Error.error(4001, name);
        }

        if (user == null) {
            throw com.alvitra.ds.error.Error.error(4001, name);
        }

        return get(user);
    }

    private static String getRuntimePrincipal() {

        try {
            return DataspaceStore.getContext().getDeploymentDescriptor().getSecurityPrincipal();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Makes sure every user of the fabric has its grantee.
     */
    void addFabricUsers() {

        List<User> list;

        try {
            list = DataspaceStore.getContext().getSecurityManager().getUsers();
        } catch (Exception e) {
            Trace.logError(this, "Unable to list the users of the fabric: " + e.getMessage());

            return;
        }

        for (User user : list) {
            get(user);
        }
    }

}
