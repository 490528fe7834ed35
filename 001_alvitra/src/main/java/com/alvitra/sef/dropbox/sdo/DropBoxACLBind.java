/*
 * Maps users or groups, keyed by CIString, to their DropBoxACL, creating the map lazily when it is
 * null.
 */
package com.alvitra.sef.dropbox.sdo;

import com.alvitra.lib.utils.CIString;
import com.alvitra.sdo.CloneableObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DropBoxACLBind implements CloneableObject
{
    private Map<CIString, DropBoxACL> map = new HashMap<>();

    public DropBoxACL getAcl(String userOrGroup)
    {
        if (map == null)
        {
            map = new HashMap<>();
        }

        // An unknown key yields a fresh ACL that is not stored, so changes to it are lost unless
        // passed back through setAcl.
        return map.getOrDefault(new CIString(userOrGroup), new DropBoxACL());
    }

    public DropBoxACLBind setAcl(String userOrGroup, DropBoxACL acl)
    {
        if (map == null)
        {
            map = new HashMap<>();
        }
        map.put(new CIString(userOrGroup), acl);
        return this;
    }

    public Map<CIString, DropBoxACL> getMap()
    {
        if (map == null)
        {
            map = new HashMap<>();
        }
        // New map, but the DropBoxACL values are the same instances, so editing one changes this
        // bind.
        return new HashMap<>(map);
    }

    @Override
    public DropBoxACLBind clone()
    {
        DropBoxACLBind clone = new DropBoxACLBind();
        if (this.map != null)
        {
            for (Map.Entry<CIString, DropBoxACL> entry : this.map.entrySet())
            {
                // Keys are shared; each ACL is cloned.
                clone.map.put(entry.getKey(), entry.getValue().clone());
            }
        }
        return clone;
    }

    /**
     * Drops entries whose ACL grants nothing, such as an ACL set from NONE alone.
     */
    public void removeEmptyAcls()
    {
        Iterator<Map.Entry<CIString, DropBoxACL>> iterator = map.entrySet().iterator();

        while (iterator.hasNext())
        {
            Map.Entry<CIString, DropBoxACL> entry= iterator.next();
            DropBoxACL dropBoxACL = entry.getValue();
            if (dropBoxACL.isEmpty())
            {
                iterator.remove();
            }
        }
    }
}
