/*
 * ArrayList of values; the Collection constructor copies its argument into a new, detached list.
 */
package com.alvitra.cli.ds.collection;

import java.util.ArrayList;
import java.util.Collection;

public class FacetsValues extends ArrayList<Object>
{

    public FacetsValues()
    {
        super();
    }

    public FacetsValues(Collection<?> c)
    {
        super(c);
    }

}
