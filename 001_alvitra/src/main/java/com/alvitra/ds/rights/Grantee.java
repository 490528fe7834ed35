package com.alvitra.ds.rights;

import com.alvitra.ds.NameManager;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.session.Session;
import org.hsqldb.lib.HashMap;
import org.hsqldb.lib.Iterator;
import org.hsqldb.lib.OrderedHashSet;

/**
 * A user or a role of a dataspace store, with the privileges it holds on schema objects.
 * <p>
 * An administrator, and the owner of a dataspace, hold every privilege on the dataspace and its
 * objects. Any other grantee holds what was granted to it, to its roles and to PUBLIC: on an
 * object itself, or on the whole dataspace the object belongs to.
 */
public class Grantee implements SchemaObject {

    protected final NameManager.ObjectName granteeName;

    protected final GranteeManager granteeManager;

    /** Whether this grantee is a role rather than a user. */
    protected final boolean isRole;

    /** Whether this grantee holds the administrator privilege itself. */
    protected boolean isAdminDirect;

    /** The roles granted to this grantee. */
    protected final OrderedHashSet roles = new OrderedHashSet();

    /** The rights held, by the name of the object they are held on. */
    protected final HashMap directRights = new HashMap();

    /** The rights this grantee has given to others, by the name of the object. */
    protected final HashMap grantedRights = new HashMap();

    protected long changeTimestamp;

    public Grantee(NameManager.ObjectName name, GranteeManager granteeManager, boolean isRole) {
        this.granteeName    = name;
        this.granteeManager = granteeManager;
        this.isRole         = isRole;
    }

    // SchemaObject

    @Override
    public int getObjectType() {
        return SchemaObject.GRANTEE;
    }

    @Override
    public NameManager.ObjectName getObjectName() {
        return granteeName;
    }

    @Override
    public NameManager.ObjectName getSchemaName() {
        return null;
    }

    @Override
    public NameManager.ObjectName getCatalogName() {
        return null;
    }

    @Override
    public Grantee getOwner() {
        return null;
    }

    @Override
    public OrderedHashSet getReferences() {
        return new OrderedHashSet();
    }

    @Override
    public OrderedHashSet getComponents() {
        return null;
    }

    /**
     * A grantee refers to no other object, so there is nothing to resolve.
     */
    @Override
    public void compile(Session session, SchemaObject parentObject) {}

    @Override
    public String getSQL() {
        return getSQL(granteeName.statementName);
    }

    /**
     * Returns the statement that creates this role. Users come from the security manager of the
     * fabric and have no statement of their own, so null is returned for them.
     */
    @Override
    public String getSQL(String name) {

        if (!isRole) {
            return null;
        }

        return "CREATE ROLE " + name;
    }

    @Override
    public long getChangeTimestamp() {
        return changeTimestamp;
    }

    // kind of grantee

    public boolean isRole() {
        return isRole;
    }

    /**
     * Tells whether this grantee, or one of its roles, holds the administrator privilege.
     */
    public boolean isAdmin() {

        if (isAdminDirect) {
            return true;
        }

        for (int i = 0; i < roles.size(); i++) {
            if (((Grantee) roles.get(i)).isAdmin()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Tells whether this grantee may act for other users. Only users can; see UserWrapper.
     */
    public boolean isSudoCapable() {
        return false;
    }

    void setAdminDirect(boolean isAdmin) {
        this.isAdminDirect = isAdmin;
    }

    // roles

    /**
     * Returns this grantee, every role it holds directly or through other roles, and PUBLIC.
     */
    public OrderedHashSet getGranteeAndAllRolesWithPublic() {

        OrderedHashSet set = new OrderedHashSet();

        addGranteeAndRoles(set);

        if (granteeManager != null) {
            set.add(granteeManager.getPublicRole());
        }

        return set;
    }

    private void addGranteeAndRoles(OrderedHashSet set) {

        if (!set.add(this)) {
            return;
        }

        for (int i = 0; i < roles.size(); i++) {
            ((Grantee) roles.get(i)).addGranteeAndRoles(set);
        }
    }

    void grantRole(Grantee role) {
        roles.add(role);
        updateChangeTimestamp();
    }

    void revokeRole(Grantee role) {
        roles.remove(role);
        updateChangeTimestamp();
    }

    // rights held

    /**
     * Returns the rights this grantee holds itself on the object.
     */
    public OrderedHashSet getAllDirectPrivileges(SchemaObject object) {

        OrderedHashSet set  = new OrderedHashSet();
        Right          right = (Right) directRights.get(object.getObjectName());

        if (right != null) {
            set.add(right);
        }

        return set;
    }

    /**
     * Returns the rights this grantee has given to other grantees on the object.
     */
    public OrderedHashSet getAllGrantedPrivileges(SchemaObject object) {

        OrderedHashSet set  = new OrderedHashSet();
        Right          right = (Right) grantedRights.get(object.getObjectName());

        if (right != null) {
            set.add(right);
        }

        return set;
    }

    /**
     * Returns the rights that hold for every object of the dataspace: full rights when this
     * grantee owns it, and the rights granted on the dataspace itself.
     */
    public OrderedHashSet getSchemaRights(NameManager.ObjectName schema) {

        OrderedHashSet set = new OrderedHashSet();

        if (schema == null) {
            return set;
        }

        if (isOwner(schema)) {
            set.add(Right.fullRights);
        }

        Right right = (Right) directRights.get(schema);

        if (right != null) {
            set.add(right);
        }

        return set;
    }

    /**
     * Returns every right by which this grantee, its roles and PUBLIC reach the object: full
     * rights for an administrator or the owner of the object's dataspace, and otherwise the
     * rights on the object and on its dataspace.
     */
    public OrderedHashSet getFullRights(SchemaObject object) {

        OrderedHashSet set = new OrderedHashSet();

        if (isAdmin()) {
            set.add(Right.fullRights);

            return set;
        }

        NameManager.ObjectName schema  = getSchemaOf(object);
        OrderedHashSet         holders = getGranteeAndAllRolesWithPublic();

        for (int i = 0; i < holders.size(); i++) {
            Grantee holder = (Grantee) holders.get(i);

            set.addAll(holder.getAllDirectPrivileges(object));

            if (schema != object.getObjectName()) {
                set.addAll(holder.getSchemaRights(schema));
            } else if (holder.isOwner(schema)) {
                set.add(Right.fullRights);
            }
        }

        return set;
    }

    /**
     * Returns the one right that sums all the rights by which the object is reached.
     */
    public Right getEffectiveRight(SchemaObject object) {

        OrderedHashSet rights = getFullRights(object);
        Right          result = new Right();

        for (int i = 0; i < rights.size(); i++) {
            result.add((Right) rights.get(i));
        }

        return result;
    }

    /**
     * Returns the names of the columns of the table that may be selected, or null when every
     * column may be.
     */
    public OrderedHashSet getSelectColumnSet(Table table) {

        Right right = getEffectiveRight(table);

        if (right.canAccessFully(1)) {
            return null;
        }

        OrderedHashSet set     = new OrderedHashSet();
        OrderedHashSet columns = right.getColumnSet(1);

        if (columns != null) {
            set.addAll(columns);
        }

        return set;
    }

    /**
     * Returns the names of the columns of the table whose names may be shown, the columns with
     * any privilege on them, or null when every column may be shown.
     */
    public OrderedHashSet getDisclosableFields(Table table) {

        Right right = getEffectiveRight(table);

        if (right.canAccessFully(1) || right.canAccessFully(4)
                || right.canAccessFully(8)) {
            return null;
        }

        OrderedHashSet set = new OrderedHashSet();

        addColumns(set, right.getColumnSet(1));
        addColumns(set, right.getColumnSet(4));
        addColumns(set, right.getColumnSet(8));

        return set;
    }

    // checks

    /**
     * Throws when this grantee may not use the object (a server, a type, a sequence).
     */
    public void checkUsage(SchemaObject object) {

        if (!getEffectiveRight(object).canAccess(16)) {
            throw com.alvitra.ds.error.Error.error(5501,
                    object.getObjectName().getSchemaQualifiedStatementName());
        }
    }

    /**
     * Throws when this grantee may not delete rows of the table.
     */
    public void checkDelete(Table table) {

        if (!getEffectiveRight(table).canAccessFully(2)) {
            throw com.alvitra.ds.error.Error.error(5501,
                    table.getObjectName().getSchemaQualifiedStatementName());
        }
    }

    /**
     * Throws unless this grantee may create, change and drop objects of the dataspace and grant
     * rights on them: an administrator, the owner of the dataspace, or a grantee with full
     * rights on it.
     */
    public void checkSchemaUpdateOrGrantRights(String schemaName) {

        if (!hasSchemaUpdateOrGrantRights(schemaName)) {
            throw com.alvitra.ds.error.Error.error(5501, schemaName);
        }
    }

    public boolean hasSchemaUpdateOrGrantRights(String schemaName) {

        if (isAdmin()) {
            return true;
        }

        NameManager.ObjectName schema = granteeManager.getSchemaName(schemaName);

        if (schema == null) {
            return false;
        }

        OrderedHashSet holders = getGranteeAndAllRolesWithPublic();

        for (int i = 0; i < holders.size(); i++) {
            Grantee holder = (Grantee) holders.get(i);

            if (holder.isOwner(schema)) {
                return true;
            }

            Right right = (Right) holder.directRights.get(schema);

            if (right != null && right.isFull()) {
                return true;
            }
        }

        return false;
    }

    // granting

    /**
     * Adds the right to those this grantee holds on the named object, as given by the grantor.
     */
    void grant(NameManager.ObjectName objectName, Right right, Grantee grantor) {

        Right held = (Right) directRights.get(objectName);

        if (held == null) {
            held         = new Right();
            held.grantee = this;
            held.grantor = grantor;

            directRights.put(objectName, held);
        }

        held.add(right);

        if (grantor != null) {
            Right given = (Right) grantor.grantedRights.get(objectName);

            if (given == null) {
                given         = new Right();
                given.grantee = this;
                given.grantor = grantor;

                grantor.grantedRights.put(objectName, given);
            }

            given.add(right);
        }

        updateChangeTimestamp();
    }

    /**
     * Takes the right away from those this grantee holds on the named object.
     */
    void revoke(NameManager.ObjectName objectName, Right right, Grantee grantor) {

        Right held = (Right) directRights.get(objectName);

        if (held != null) {
            held.remove(right);

            if (held.isEmpty()) {
                directRights.remove(objectName);
            }
        }

        if (grantor != null) {
            Right given = (Right) grantor.grantedRights.get(objectName);

            if (given != null) {
                given.remove(right);

                if (given.isEmpty()) {
                    grantor.grantedRights.remove(objectName);
                }
            }
        }

        updateChangeTimestamp();
    }

    /**
     * Forgets every right on the named object, when the object is dropped.
     */
    void removeDbObject(NameManager.ObjectName objectName) {
        directRights.remove(objectName);
        grantedRights.remove(objectName);
    }

    /**
     * Returns a GRANT statement for each right this grantee holds, to write into the script.
     */
    void addRightsSQL(java.util.List<String> list) {

        Iterator it = directRights.keySet().iterator();

        while (it.hasNext()) {
            NameManager.ObjectName name  = (NameManager.ObjectName) it.next();
            Right                  right = (Right) directRights.get(name);

            if (right.isEmpty()) {
                continue;
            }

            StringBuilder sb = new StringBuilder(64);

            sb.append("GRANT ").append(right.getActionsSQL()).append(" ON ");

            if (name.type == SchemaObject.SCHEMA) {
                sb.append("DATASPACE ").append(name.statementName);
            } else {
                sb.append(name.getSchemaQualifiedStatementName());
            }

            sb.append(" TO ").append(granteeName.statementName);
            list.add(sb.toString());
        }

        for (int i = 0; i < roles.size(); i++) {
            list.add("GRANT " + ((Grantee) roles.get(i)).granteeName.statementName + " TO "
                     + granteeName.statementName);
        }
    }

    /**
     * Tells whether this grantee owns the dataspace.
     */
    protected boolean isOwner(NameManager.ObjectName schema) {

        Grantee owner = schema.owner;

        return owner != null && owner.granteeName.name.equals(granteeName.name);
    }

    private static NameManager.ObjectName getSchemaOf(SchemaObject object) {

        if (object.getObjectType() == SchemaObject.SCHEMA) {
            return object.getObjectName();
        }

        NameManager.ObjectName schema = object.getSchemaName();

        return schema != null ? schema
                              : object.getObjectName().schema;
    }

    private static void addColumns(OrderedHashSet set, OrderedHashSet columns) {

        if (columns != null) {
            set.addAll(columns);
        }
    }

    private void updateChangeTimestamp() {
        changeTimestamp = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return granteeName.name;
    }
}
