/*
 * Holds string-keyed values in insertion order for scripts. delete, set, setAll, deleteAll and
 * sortByValues always return a new map and leave the receiver alone, while put either copies or
 * writes in place depending on FacetsUtils.isUpdateStatementLevel2(). Copies are shallow, so
 * values are shared with the original, and keys() and values() return detached snapshots.
 */
package com.alvitra.cli.ds.collection;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.stable.rplmethod.IsMethod;
import com.alvitra.ds.stable.rplmethod.RPLMethod;
import com.alvitra.ds.stable.rplmethod.RPLMethodHidden;
import com.alvitra.ds.types.FacetsUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

public class Facets extends LinkedHashMap<String, Object>
{
    public Facets()
    {
        super();
    }

    /**
     * java.util.Map is written out because in this package the simple name Map means the package's
     * own Map interface.
     */
    public Facets(java.util.Map facet)
    {
        super(facet);
    }

    /**
     * The keys are copied in insertion order, so removing from the returned set leaves this map's
     * entries in place.
     */
    public FacetsKeys keys()
    {
        return new FacetsKeys(keySet());
    }

    /**
     * Replaces LinkedHashMap's live view with a copied list, so later map changes are not
     * reflected and edits to the list do not reach the map.
     */
    @Override
    public FacetsValues values()
    {
        return new FacetsValues(super.values());
    }
    
    @RPLMethod(description = "Creates new Facets which is copy of current Facets and with deleted specified key.\n" +
            "Can be used in UPDATE statement.", 
            samples = "facets newFacet = myfacet.delete('mykey')")
    @IsMethod
    public Facets delete(String key)
    {
        Facets facets = new Facets(this);
        facets.remove(key);
        return facets;
    }

    /**
     * Covariant override of Map.put that returns this map or the copy instead of the previous
     * value; outside an update context an existing key keeps its position and takes the new value.
     */
    @Override
    @RPLMethod(description = "Behaviour is different depending on context.\n" +
            "In assigment statement: updates value for specified key in this Facets object and return old value associated with this key.\n" +
            "In UPDATE statement: creates new Facets which is copy of current Facets and with updated value for specified key. ", 
            samples = "facets newFacet = myfacet.put('mykey', 'myvalue')")
    @IsMethod
    public Facets put(String key, Object value)
    {
        if(FacetsUtils.isUpdateStatementLevel2())
        {
            return set(key, value);
        }
        super.put(key,value);
        return this;
    }

    @Override
    @RPLMethod(description = "Updates values for specified keys in this Facets object.\n" +
            "Cannot be used in UPDATE statement.",
            samples = "myfacet.putAll({a: 1, b: 'qwe',})")
    @IsMethod
    public void putAll(java.util.Map facet)
    {
        super.putAll(facet);
    }

    @RPLMethod(description = "Creates new Facets which is copy of current Facets and with updated value for specified key.\n" +
            "Can be used in UPDATE statement.",
            samples = "facets newFacet = myfacet.set('mykey', 'myvalue')")
    @IsMethod
    public Facets set(String key, Object value)
    {
        Facets facets = new Facets(this);
        // putInternal goes straight to LinkedHashMap.put; calling put here would, in an update
        // context, go back into set and recurse without end.
        facets.putInternal(key, value);
        return facets;
    }

    @RPLMethod(description = "Creates new Facets which is copy of current Facets and with updated values from provided Map.\n" +
            "Can be used in UPDATE statement.",
            samples = {
                "facets newFacet = myfacet.setAll(frommap)",
                "facets newFacet = myfacet.setAll(new facets({mykey: 'myvalue', anotherkey: 123}))"
            })
    @IsMethod
    public Facets setAll(java.util.Map facet)
    {
        Facets facets = new Facets(this);
        // This is the in-place putAll, applied to the copy only; keys already present keep their
        // position with the new value, and new keys follow them.
        facets.putAll(facet);
        return facets;
    }

    public Facets deleteAll()
    {
        return new Facets();
    }

    @RPLMethod(description = "Creates new Facets which is copy of current Facets with entries sorted by value.",
        samples = {"facets newFacet = myfacet.sortByValues('asc')",
                    "facets newFacet = myfacet.sortByValues('ascending')",
                    "facets newFacet = myfacet.sortByValues('desc')",
                    "facets newFacet = myfacet.sortByValues('descending')"
                      })
    @IsMethod
    public Facets sortByValues(String direction)
    {
        // Null is rejected before toLowerCase; matching ignores case, so 'DESC' becomes 'desc' and
        // selects -1, and an unknown word is reported in lowercase.
        if (direction == null)
            throw new DataspaceException("Direction is null.");

        direction = direction.toLowerCase();
        if (direction.equals("asc") || direction.equals("ascending"))
            return sortByValuesInternal(1);
        else if (direction.equals("desc") || direction.equals("descending"))
            return sortByValuesInternal(-1);
        else
            throw new DataspaceException("Invalid direction '" + direction + "' should be one of {asc | ascending | desc | descending}.");

    }

    /**
     * direction is 1 or -1 and scales each comparison: {a: 3, b: 1, c: 2} sorts to b, c, a with 1
     * and to a, c, b with -1.
     */
    private Facets sortByValuesInternal(int direction)
    {
        Facets facets = new Facets();
        List<java.util.Map.Entry<String, Object>> entriesList = new ArrayList<>(entrySet());
        entriesList.sort((e1, e2) ->
        {
            // Values of unrelated Comparable types, such as a String against an Integer, make
            // compareTo throw ClassCastException.
            if (e1.getValue() instanceof Comparable)
            {
                return direction * ((Comparable<Object>) e1.getValue()).compareTo(e2.getValue());
            }

            // If only e2's value is Comparable, the comparison runs from its side and is negated
            // to keep the sign for e1 against e2; if neither is, the pair counts as equal and the
            // stable List.sort keeps their order.
            if (e2.getValue() instanceof Comparable)
            {
                return - direction * ((Comparable<Object>) e2.getValue()).compareTo(e1.getValue());
            }
            return 0;
        });

        entriesList.forEach(entry -> facets.put(entry.getKey(), entry.getValue()));

        return facets;
    }


    @Override
    public String toString()
    {
        return super.toString();
    }
    
    private void putInternal(String key, Object value)
    {
        super.put(key,value);
    }
    
    //Hidden LinkedHashMap methods
    
    @RPLMethodHidden
    @Override
    public void replaceAll(BiFunction<? super String, ? super Object, ?> function)
    {
        super.replaceAll(function);
    }

    @RPLMethodHidden
    @Override
    public Object computeIfAbsent(String key, Function<? super String, ?> mappingFunction)
    {
        return super.computeIfAbsent(key, mappingFunction);
    }

    @RPLMethodHidden
    @Override
    public Object computeIfPresent(String key, BiFunction<? super String, ? super Object, ?> remappingFunction)
    {
        return super.computeIfPresent(key, remappingFunction);
    }

    @RPLMethodHidden
    @Override
    public Object compute(String key, BiFunction<? super String, ? super Object, ?> remappingFunction)
    {
        return super.compute(key, remappingFunction);
    }

    @RPLMethodHidden
    @Override
    public Object merge(String key, Object value, BiFunction<? super Object, ? super Object, ?> remappingFunction)
    {
        return super.merge(key, value, remappingFunction);
    }

    /**
     * super.clone yields a shallow copy whose runtime class is Facets, sharing keys and values
     * with this map.
     */
    @RPLMethodHidden
    @Override
    public Object clone()
    {
        return super.clone();
    }
}
