/*
 * Holds an ordered list of arbitrary values for scripts. delete, append and appendAll check
 * FacetsUtils.isUpdateStatementLevel2(): when it is true they change a fresh copy and return it,
 * leaving the receiver untouched; otherwise they change the receiver and return it, so calls chain
 * either way. The add, remove, addAll and removeAll overrides only delegate to ArrayList so they
 * can carry the script annotations, and they always change the receiver.
 */
package com.alvitra.cli.ds.collection;

import com.alvitra.ds.stable.rplmethod.IsMethod;
import com.alvitra.ds.stable.rplmethod.RPLMethod;
import com.alvitra.ds.types.FacetsUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Aspects extends ArrayList<Object>
{
    public Aspects()
    {
        super();
    }

    /**
     * Shallow copy: the element objects are shared with the given list, and a null list fails in
     * the ArrayList constructor.
     */
    public Aspects(List aspects)
    {
        super(aspects);
    }

    @RPLMethod(description = "Behaviour is different depending on context.\n" +
            "In assigment statement: deletes value from this Aspects object.\n" +
            "In UPDATE statement: creates new Aspects which is copy of current Aspects and with deleted specified value.",
            samples = "myAspect.delete('myvalue')")
    @IsMethod
    public Aspects delete(Object value)
    {
        // In an update context the stored list stays as it was; remove drops only the first equal
        // element, so delete(a) on [a, b, a] gives [b, a].
        if(FacetsUtils.isUpdateStatementLevel2())
        {
            Aspects aspects = new Aspects(this);
            aspects.remove(value);
            return aspects;
        }
        // value is typed Object, so this calls remove(Object) and never remove(int): delete(1)
        // removes an element equal to 1, not the element at index 1.
        super.remove(value);
        return this;
    }

    @RPLMethod(description = "Behaviour is different depending on context.\n" +
            "In assigment statement: adds value to this Aspects object.\n" +
            "In UPDATE statement: creates new Aspects which is copy of current Aspects and with added specified value.",
            samples = "myAspect.append('myvalue')")
    @IsMethod
    public Aspects append(Object value)
    {
        if(FacetsUtils.isUpdateStatementLevel2())
        {
            Aspects aspects = new Aspects(this);
            aspects.add(value);
            return aspects;
        }
        super.add(value);
        return this;
    }

    @RPLMethod(description = "Behaviour is different depending on context.\n" +
            "In assigment statement: adds values to this Aspects object.\n" +
            "In UPDATE statement: creates new Aspects which is copy of current Aspects and with added specified values.",
            samples = "myAspect.appendAll(valuesList)")
    @IsMethod
    public Aspects appendAll(List values)
    {
        // addAll appends the values in their iteration order after the existing elements, and
        // duplicates are kept.
        if(FacetsUtils.isUpdateStatementLevel2())
        {
            Aspects aspects = new Aspects(this);
            aspects.addAll(values);
            return aspects;
        }
        super.addAll(values);
        return this;
    }

    @Override
    @RPLMethod(description = "Adds specified value to this Aspects object.")
    @IsMethod
    public boolean add(Object value)
    {
        return super.add(value);
    }

    @Override
    @RPLMethod(description = "Removes specified value from this Aspects object.")
    @IsMethod
    public boolean remove(Object value)
    {
        return super.remove(value);
    }

    @Override
    @RPLMethod(description = "Adds values to this Aspects object.")
    @IsMethod
    public boolean addAll(Collection values)
    {
        return super.addAll(values);
    }
    
    @Override
    @RPLMethod(description = "Removes specified values from this Aspects object.")
    @IsMethod
    public boolean removeAll(Collection values)
    {
        return super.removeAll(values);
    }

}
