/*
 * Pairs a users bind and a groups bind of ACLs. The getters recreate a null bind and return the
 * live object, so edits through them change this context, and clone copies both deeply.
 */
package com.alvitra.sef.dropbox.sdo;

import com.alvitra.sdo.CloneableObject;

public class DropBoxACLContext implements CloneableObject
{
    private DropBoxACLBind users = new DropBoxACLBind();
    private DropBoxACLBind groups = new DropBoxACLBind();

    public DropBoxACLContext()
    {
    }

    public DropBoxACLBind getUsers()
    {
        if (users == null)
        {
            users = new DropBoxACLBind();
        }
        return users;
    }

    public DropBoxACLContext setUsers(DropBoxACLBind users)
    {
        this.users = users;
        return this;
    }

    public DropBoxACLBind getGroups()
    {
        if (groups == null)
        {
            groups = new DropBoxACLBind();
        }
        return groups;
    }

    public DropBoxACLContext setGroups(DropBoxACLBind groups)
    {
        this.groups = groups;
        return this;
    }

    @Override
    public DropBoxACLContext clone()
    {
        DropBoxACLContext clone = new DropBoxACLContext();
        // A null bind in the source becomes an empty one in the clone rather than staying null.
        clone.users = this.users != null ? this.users.clone() : new DropBoxACLBind();
        clone.groups = this.groups != null ? this.groups.clone() : new DropBoxACLBind();
        return clone;
    }
}
