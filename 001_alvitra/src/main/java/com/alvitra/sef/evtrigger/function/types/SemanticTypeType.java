/*
 * Checks that a value is an instance of the Java class configured as this semantic type's class,
 * and decides which declared types may flow into it. convertValue loads that class by name on each
 * call, through the runtime's class loader chain while the runtime is active and through the
 * thread's context class loader otherwise. The value is then returned unchanged if it is an
 * instance of that class. canConvert uses a separate type-only check for validation.
 */
package com.alvitra.sef.evtrigger.function.types;

import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.RuntimeState;

public class SemanticTypeType extends AbstractObjectType<Object>
{
    protected SemanticTypeType()
    {
        super(Types.SEMANTIC_TYPE);
    }

    public Object convertValue(Object value, Type<?> valueType)
        throws ValueConversionException
    {
        if (value == null)
        {
            return null;
        }
        Class<?> thisClass = null;
        try
        {
            // The loader is chosen per call, so the same class name can resolve differently
            // depending on whether the runtime is active.
            if (RuntimeState.isActive())
            {
                thisClass = ClassUtils.loadClass(getSemanticTypeClassName(), RuntimeContext.getInstance().getSystemClassLoaderChain());
            }
            else
            {
                thisClass = ClassUtils.loadClass(getSemanticTypeClassName(), Thread.currentThread().getContextClassLoader());
            }
        }
        catch (ClassNotFoundException exception)
        {
            // A class name that can't be resolved is reported as a failure to convert this value,
            // with the lookup failure as the cause.
            throw valueConversionException(value, valueType, exception);
        }

        // Passes for the class itself and for any subclass or implementation of it; the value is
        // never copied or wrapped.
        if (thisClass != value.getClass() && ! thisClass.isAssignableFrom(value.getClass()))
        {
            throw valueConversionException(value, valueType, null);
        }

        return value;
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
     * Null sources pass. Object sources whose real type is unknown pass, because nothing can be
     * checked until run time. Object sources with a known real type pass only if it is a semantic
     * type with the same class name. Any other source passes only if its kind is SEMANTIC_TYPE,
     * without a class name comparison.
     */
    private boolean canConvertInternal(Type<?> fromType)
    {
        if (fromType.getType() == Types.NULLTYPE)
        {
            return true;
        }
        else if (fromType.getType() == Types.OBJECT)
        {
            // The cast relies on every OBJECT-kind type being an ObjectType instance.
            ObjectType fromObjectType = (ObjectType)fromType;
            Type<?> realFromObjectType = fromObjectType.getRealType();

            if (realFromObjectType != null)
            {
                if (realFromObjectType.getType() != Types.SEMANTIC_TYPE || ! getSemanticTypeClassName().equals(((AbstractObjectType)realFromObjectType).getSemanticTypeClassName()))
                {
                    return false;
                }
            }
        }
        else
        {
            if (fromType.getType() != Types.SEMANTIC_TYPE)
            {
                return false;
            }
        }

        return true;
    }
}
