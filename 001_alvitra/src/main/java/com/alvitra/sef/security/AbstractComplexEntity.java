/*
 * Extends AbstractEntity with a set of member names held as CIString values and a validity flag.
 * Lookups by plain string wrap the name in a CIString first, so matching follows CIString
 * equality. Readers get copies or sorted string lists, while synchronize adopts another entity's
 * state.
 */
package com.alvitra.sef.security;

import com.alvitra.lib.utils.CIString;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

abstract class AbstractComplexEntity extends AbstractEntity
{
    HashSet< CIString > members = new HashSet< CIString >();

    boolean valid = true;

    AbstractComplexEntity(String name, String description)
    {
        super(name, description);
    }

    /**
     * Returns false when an equal member is already present, since the set ignores duplicates.
     */
    boolean addMember(CIString memberName) { return (members.add(memberName)); }

    boolean removeMember(CIString memberName) { return (members.remove(memberName)); }

    boolean removeMember(String memberName) { return (removeMember(new CIString(memberName))); }

    boolean hasMember(String memberName) { return (hasMember(new CIString(memberName))); }

    boolean hasMember(CIString memberName) { return (members.contains(memberName)); }

    boolean hasMembers() { return (!members.isEmpty()); }

    /**
     * Returns a new set, so callers can change it without touching this entity's members.
     */
    Set< CIString > getMembers() { return (new HashSet< CIString >(members)); }

    List< String > listMembers()
    {
        return (members.stream().
                            map(CIString::toString).
                            sorted().
                            collect(Collectors.toList()));
    }

    boolean isValid() { return (valid); }

    void setValid() { valid = true; }

    void setInvalid() { valid = false; }

    @Override
    void synchronize(AbstractEntity from)
    {
        super.synchronize(from);

        // Assigns the other entity's set object itself, so afterwards both entities share one
        // member set.
        members = ((AbstractComplexEntity)from).members;
        valid = ((AbstractComplexEntity)from).valid;
    }

    //Returns a clone with its own copy of the member set.
    @Override
    public AbstractComplexEntity clone()
    {
        AbstractComplexEntity result = (AbstractComplexEntity)super.clone();
        result.members = (members != null ? (HashSet<CIString>)members.clone() : null);
        return (result);
    }
}
