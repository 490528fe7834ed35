/*
 * Base for named security entities: the name is wrapped in a CIString at construction, this class
 * never reassigns it, and it alone drives ordering and the string form.
 */
package com.alvitra.sef.security;

import com.alvitra.lib.utils.CIString;
import com.alvitra.sdo.CloneableDataObject;

public abstract class AbstractEntity extends CloneableDataObject implements Comparable< AbstractEntity >
{
    CIString name;

    String description;

    /**
     * Marked transient, so Java serialization leaves it out and it comes back null after
     * deserialization.
     */
    transient SecurityContext securityContext;

    AbstractEntity(String name, String description)
    {
        this.name = new CIString(name);
        this.description = description;
    }

    CIString getName() { return (name); }

    String getDescription() { return (description); }

    void setDescription(String description) { this.description = description; }

    SecurityContext getSecurityContext() { return (securityContext); }

    void setSecurityContext(SecurityContext securityContext) { this.securityContext = securityContext; }

    /**
     * Copies only the description; the name, which AbstractEntityStore uses as the map key, stays
     * as it is.
     */
    void synchronize(AbstractEntity from)
    {
        description = from.description;
    }

    ///// COMPARABLE INTERFACE /////

    @Override
    public int compareTo(AbstractEntity other) { return (name.compareTo(other.name)); }

    ///// OBJECT OVERRIDES /////

    @Override
    public String toString() { return (getName().toString()); }
}
