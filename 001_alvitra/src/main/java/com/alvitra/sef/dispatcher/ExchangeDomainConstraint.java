package com.alvitra.sef.dispatcher;

import com.alvitra.lib.dispatcher.DomainConstraint;
import com.alvitra.sef.moderator.DomainConstraintReference;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Set;

/**
 * This class represents a domain constraint applied on the data dimension.
 */
class ExchangeDomainConstraint extends DomainConstraint implements ExchangeDataConstraint
{
    /**
     * Transient, so it is not serialized and stays null after deserialization until bind is called
     * again.
     */
    transient FabricDomainConstraintImpl fabricImpl;

    /**
     * Constructs an instance of this fabric domain constraint.
     * 
     * @param name The name of this domain constraint.
     * @param description The description associated with this domain constraint.
     * @param values The set of values which, together, constitute this domain constraint.
     */
    ExchangeDomainConstraint(String name,
                             String description,
                             Set<Object> values)
    {
        super(name, description, values);
    }

    /**
     * Get the database table name associated with this {@link DomainConstraint}.
     * 
     * @return the database table name
     */
    public String getTableName()
    {
        return "DOMAIN_CONSTRAINTS";
    }

    void bind(FabricDomainConstraintImpl fabricImpl)
    {
        this.fabricImpl = fabricImpl;
    }

    DomainConstraintReference getReference()
    {
        // Throws NullPointerException if bind has not been called yet.
        return fabricImpl.reference;
    }

    /**
     * Applies the description and value changes held by the given updater.
     * 
     * @return true if anything was changed
     */
    @SuppressWarnings("unchecked")
    public synchronized boolean update(AbstractFabricDataConstraint.Updater abstractUpdater)
    {
        // Only a FabricDomainConstraintImpl.Updater is accepted; any other updater type fails with
        // ClassCastException.
        FabricDomainConstraintImpl.Updater updater = (FabricDomainConstraintImpl.Updater)abstractUpdater;
        boolean result = false;
        // A null description means no change. Additions run before removals, so a value in both
        // lists ends up removed. Returns true whenever a list is non-empty, even if no value
        // changed.
        if (updater.description != null)
        {
            setDescription(updater.description);
            result = true;
        }
        if (!updater.addedValues.isEmpty())
        {
            for (Object value: updater.addedValues)
                addValue(value);
            result = true;
        }
        if (!updater.removedValues.isEmpty())
        {
            for (Object value: updater.removedValues)
                removeValue(value);
            result = true;
        }
        return result;
    }

    void addValue(Object value)
    {
        // Values of any type not listed here, and null, are ignored without error.
        if (value instanceof String)
            addStringValue((String)value);
        else if (value instanceof Byte)
            addByteValue((Byte)value);
        else if (value instanceof Short)
            addShortValue((Short)value);
        else if (value instanceof Integer)
            addIntValue((Integer)value);
        else if (value instanceof Long)
            addLongValue((Long)value);
        else if (value instanceof Float)
            addFloatValue((Float)value);
        else if (value instanceof Double)
            addDoubleValue((Double)value);
        else if (value instanceof BigDecimal)
            addBigDecimalValue((BigDecimal)value);
        else if (value instanceof Date)
            addDateValue((Date)value);
    }

    void removeValue(Object value)
    {
        // Values of any type not listed here, and null, are ignored without error.
        if (value instanceof String)
            removeStringValue((String)value);
        else if (value instanceof Byte)
            removeByteValue((Byte)value);
        else if (value instanceof Short)
            removeShortValue((Short)value);
        else if (value instanceof Integer)
            removeIntValue((Integer)value);
        else if (value instanceof Long)
            removeLongValue((Long)value);
        else if (value instanceof Float)
            removeFloatValue((Float)value);
        else if (value instanceof Double)
            removeDoubleValue((Double)value);
        else if (value instanceof BigDecimal)
            removeBigDecimalValue((BigDecimal)value);
        else if (value instanceof Date)
            removeDateValue((Date)value);
    }
}
