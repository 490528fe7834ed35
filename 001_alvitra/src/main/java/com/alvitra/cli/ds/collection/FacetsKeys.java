/*
 * Insertion-ordered String set; the Set constructor copies its argument, so the result is
 * detached.
 */
package com.alvitra.cli.ds.collection;

import java.util.LinkedHashSet;
import java.util.Set;

public class FacetsKeys extends LinkedHashSet<String>
{
    public FacetsKeys()
    {
        super();
    }

    public FacetsKeys(Set<String> keys)
    {
        super(keys);
    }
}
