package com.alvitra.ds.rights;

import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.schema.DataspaceSchema;
import com.alvitra.ds.schema.SchemaObject;
import org.hsqldb.lib.Collection;
import org.hsqldb.lib.HashMappedList;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the grantees of a dataspace store, the users and the roles, by name, and grants and
 * revokes their rights.
 * <p>
 * Two roles always exist: PUBLIC, whose rights every grantee holds, and DBA, which makes its
 * holders administrators.
 */
public class GranteeManager {

    static final String PUBLIC_ROLE_NAME = "PUBLIC";

    static final String DBA_ROLE_NAME = "DBA";

    private final DataspaceStore store;

    /** The grantees by name. */
    private final HashMappedList map = new HashMappedList();

    private final Grantee publicRole;

    private final Grantee dbaRole;

    public GranteeManager(DataspaceStore store) {

        this.store = store;

        publicRole = addRole(store.nameManager.newObjectName(PUBLIC_ROLE_NAME, false,
                SchemaObject.GRANTEE));
        dbaRole = addRole(store.nameManager.newObjectName(DBA_ROLE_NAME, false,
                SchemaObject.GRANTEE));

        dbaRole.setAdminDirect(true);
    }

    /**
     * Returns the grantee of the given name. A fabric user that is not known yet is looked up
     * through the user manager.
     *
     * @throws com.alvitra.ds.DataspaceException when there is no such user or role
     */
    public Grantee get(String name) {

        Grantee grantee;

        synchronized (map) {
            grantee = (Grantee) map.get(name);
        }

        if (grantee == null) {
            grantee = store.userManager.get(name);
        }

        return grantee;
    }

    /**
     * Returns the grantee of the given name, or null.
     */
    public Grantee find(String name) {

        synchronized (map) {
            return (Grantee) map.get(name);
        }
    }

    /**
     * Returns every grantee: the roles and the users of the fabric.
     */
    public Collection getGrantees() {

        store.userManager.addFabricUsers();

        synchronized (map) {
            HashMappedList copy = new HashMappedList();

            for (int i = 0; i < map.size(); i++) {
                copy.add(map.getKey(i), map.get(i));
            }

            return copy.values();
        }
    }

    public Grantee getPublicRole() {
        return publicRole;
    }

    /**
     * Creates a role of the given name.
     */
    public Grantee addRole(NameManager.ObjectName name) {

        synchronized (map) {
            if (map.containsKey(name.name)) {
                throw com.alvitra.ds.error.Error.error(4003, name.name);
            }

            Grantee role = new Grantee(name, this, true);

            map.add(name.name, role);

            return role;
        }
    }

    /**
     * Drops a role; its holders lose it.
     */
    public void dropRole(String name) {

        Grantee role = find(name);

        if (role == null || !role.isRole() || role == publicRole || role == dbaRole) {
            throw com.alvitra.ds.error.Error.error(4003, name);
        }

        synchronized (map) {
            map.remove(name);

            for (int i = 0; i < map.size(); i++) {
                ((Grantee) map.get(i)).revokeRole(role);
            }
        }
    }

    void addGrantee(Grantee grantee) {

        synchronized (map) {
            map.put(grantee.getObjectName().name, grantee);
        }
    }

    /**
     * Gives the grantee the right on the object.
     */
    public void grant(String granteeName, SchemaObject object, Right right, Grantee grantor) {
        get(granteeName).grant(object.getObjectName(), right, grantor);
    }

    /**
     * Takes the right on the object away from the grantee.
     */
    public void revoke(String granteeName, SchemaObject object, Right right, Grantee grantor) {
        get(granteeName).revoke(object.getObjectName(), right, grantor);
    }

    /**
     * Gives the grantee the role.
     */
    public void grant(String granteeName, String roleName) {

        Grantee role = find(roleName);

        if (role == null || !role.isRole()) {
            throw com.alvitra.ds.error.Error.error(4003, roleName);
        }

        get(granteeName).grantRole(role);
    }

    /**
     * Takes the role away from the grantee.
     */
    public void revoke(String granteeName, String roleName) {

        Grantee role = find(roleName);

        if (role != null) {
            get(granteeName).revokeRole(role);
        }
    }

    /**
     * Forgets every right on the named object, when the object is dropped.
     */
    public void removeDbObject(NameManager.ObjectName name) {

        synchronized (map) {
            for (int i = 0; i < map.size(); i++) {
                ((Grantee) map.get(i)).removeDbObject(name);
            }
        }
    }

    /**
     * Returns the statements that create the roles and grant the rights, for the script.
     */
    public String[] getSQLArray() {

        List<String> list = new ArrayList<>();

        synchronized (map) {
            for (int i = 0; i < map.size(); i++) {
                Grantee grantee = (Grantee) map.get(i);

                if (grantee.isRole() && grantee != publicRole && grantee != dbaRole) {
                    list.add(grantee.getSQL());
                }
            }

            for (int i = 0; i < map.size(); i++) {
                ((Grantee) map.get(i)).addRightsSQL(list);
            }
        }

        return list.toArray(new String[0]);
    }

    /**
     * Returns the name of the dataspace, or null when there is none.
     */
    NameManager.ObjectName getSchemaName(String name) {

        DataspaceSchema schema = store.schemaManager.findSchema(name);

        return schema == null ? null
                              : schema.getObjectName();
    }

    NameManager.ObjectName getDefaultSchemaName() {
        return store.schemaManager.getDefaultSchemaHsqlName();
    }

}
