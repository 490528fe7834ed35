/*
 * Handles values of java.util.Set, registering "set" and the Set interface name as its semantic
 * type name and class. A value converts only if its declared type passes the shared type check and
 * the value really is a Set; it is then returned as the same object. canConvert uses that same
 * check at validation time.
 */
package com.alvitra.sef.evtrigger.function.types;

import com.alvitra.sef.evtrigger.function.TriggerFunctionException;

import java.util.Set;

public class SetType extends AbstractObjectType<Set<?>>
{
    protected SetType()
    {
        super(Types.SET);
        setSemanticTypeName(getType().getName());
        setSemanticTypeClassName(Set.class.getName());
    }

    public Set<?> convertValue(Object value, Type<?> valueType)
        throws ValueConversionException
    {
        if (value == null)
        {
            return null;
        }

        // Both conditions are required: a Set value declared as, say, a list type is still
        // rejected.
        if (canConvertInternal(valueType) && value instanceof Set<?>)
        {
            return (Set<?>)value;
        }

        throw valueConversionException(value, valueType, null);
    }

    public void canConvert(Type<?> fromType)
        throws TypeConversionException
    {
        if (! canConvertInternal(fromType))
        {
            throw typeConversionException(fromType, this);
        }
    }

    /**
     * Null passes. SET passes, as does an object type whose real type is unknown or is SET;
     * everything else fails.
     */
    private boolean canConvertInternal(Type<?> fromType)
    {
        if (fromType.getType() == Types.NULLTYPE)
        {
            return true;
        }
        else if (fromType.getType() != Types.SET && ! (fromType.getType() == Types.OBJECT && (((ObjectType)fromType).getRealType() == null || ((ObjectType)fromType).getRealType().getType() == Types.SET)))
        {
            return false;
        }

        return true;
    }

    /**
     * Has no body, so iteration over a set is accepted for every element type.
     */
    public void validateIterate(Type<?> type)
        throws TriggerFunctionException
    {
        ;
    }
}
