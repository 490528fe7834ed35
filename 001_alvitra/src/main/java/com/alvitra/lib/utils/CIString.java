/*
 * Wraps a string so that equality, hashing and ordering ignore letter case.
 */
package com.alvitra.lib.utils;

import java.io.Serializable;

/**
 * A case-insensitive string.
 */
public class CIString implements Serializable, Comparable<CIString>
{
    private String str;

    public CIString(){ this(""); }

    public CIString(String str)
    {
        this.str = str;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof CIString && str.equalsIgnoreCase(((CIString) other).str);
    }

    /**
     * An overload, not an override: it is chosen only when the argument's static type is String.
     */
    public boolean equals(String other)
    {
        return str.equalsIgnoreCase(other);
    }

    @Override
    public int hashCode()
    {
        // Lower-casing first gives "ABC" and "abc" the same hash, matching equals.
        return str.toLowerCase().hashCode();
    }

    @Override
    public int compareTo(CIString other)
    {
        return this.str.compareToIgnoreCase(other.str);
    }

    @Override
    public String toString()
    {
        return str;
    }
}
