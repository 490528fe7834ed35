/*
 * Base of a class hierarchy that gives one uniform, name-based view of an event model. Each
 * concrete wrapper registers field names and types in fields and dispatches setField by name,
 * while subclasses can also report types that depend on a given event. setField routes through the
 * onSetField chain, where each level handles its own names and passes the rest to its parent.
 * convertValueTo turns loosely typed input, such as strings, numbers, arrays and collections, into
 * the declared field types.
 */
package com.alvitra.sef.network.http.server.swagger.eventwrapper;

import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class EventWrapper<T extends ImmutableEventDatagram> {
    /**
     * Shared by every level of the hierarchy. Base constructors run first, so common fields come
     * before a subclass's own fields in iteration order.
     */
    protected final Map<String,Class<?>> fields = new LinkedHashMap<String, Class<?>>();
    /**
     * Key under which EventWrapperFactory registers this wrapper.
     */
    private final Class<T> clazz;

    protected EventWrapper(Class<T> clazz) {
        this.clazz = clazz;
    }

    /**
     * Copies fields so that per-event additions never change the shared map. An entry from
     * onGetSpecificFields with the same name replaces the static type.
     */
    public final Map<String,Class<?>> getAllFields(T event) {
        Map<String,Class<?>> result = new LinkedHashMap<String, Class<?>>(fields);
        onGetSpecificFields(event,result);
        return result;
    }


    /**
     * Any exception from the onSetField chain is rethrown as IllegalArgumentException carrying the
     * field name, the value and the event id.
     */
    public final void setField(T event, String name, Object value) {
        try {
            onSetField(event,name,value);
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to set field '"+name+"' to value '"+value+"' for event ["+event.getEventId()+"]",e);
        }
    }

    /**
     * The per-event type wins, and the static map is used only when the subclass returns null. An
     * unknown name yields null.
     */
    public final Class<?> getFieldType(T event, String name) {
        Class<?> type = onGetSpecificFieldType(event,name);
        if ( type == null ) {
            type = fields.get(name);
        }
        return type;
    }


    public final Class<?> getModelEventClass() {
        return clazz;
    }

    abstract protected void onSetField(T event, String name, Object value) throws Exception;

    protected void onGetSpecificFields(T event, Map<String,Class<?>> result) {
    }

    protected Class<?> onGetSpecificFieldType(T event, String name) {
        return null;
    }

    /**
     * Returns null unless overridden, as EventDatagramWrapper does.
     */
    public Map<String, Property> getProperties(T event) {
        return null;
    }

    @SuppressWarnings("unchecked")
	protected final <TT> TT convertValueTo(Object value, Class<TT> clazz) {
        if ( value == null ) return null;
        if ( clazz.isAssignableFrom( value.getClass() ) ) {
            return (TT) value;
        }
        Class<?> wrapped = TypeFactory.wrapPrimitive(clazz);

        if ( wrapped == Byte.class ) {
            if ( value instanceof Number ) {
                return (TT) (Byte) ( (Number) value ).byteValue();
            } else {
                return (TT) Byte.valueOf( value.toString() );
            }
        }

        if ( wrapped == Short.class ) {
            if ( value instanceof Number ) {
                return (TT) (Short) ( (Number) value ).shortValue();
            } else {
                return (TT) Short.valueOf( value.toString() );
            }
        }

        if ( wrapped == Integer.class ) {
            if ( value instanceof Number ) {
                return (TT) (Integer) ( (Number) value ).intValue();
            } else {
                return (TT) Integer.valueOf( value.toString() );
            }
        }

        if ( wrapped == Long.class ) {
            if ( value instanceof Number ) {
                return (TT) (Long) ( (Number) value ).longValue();
            } else {
                return (TT) Long.valueOf( value.toString() );
            }
        }

        if ( wrapped == Float.class ) {
            if ( value instanceof Number ) {
                return (TT) (Float) ( (Number) value ).floatValue();
            } else {
                return (TT) Float.valueOf( value.toString() );
            }
        }

        if ( wrapped == Double.class ) {
            if ( value instanceof Number ) {
                return (TT) (Double) ( (Number) value ).doubleValue();
            } else {
                return (TT) Double.valueOf( value.toString() );
            }
        }

        if ( wrapped == BigInteger.class ) {
            if ( value instanceof Number ) {
                // longValue drops any fraction, so 2.7 becomes BigInteger 2.
                return (TT) BigInteger.valueOf( ((Number)value).longValue() );
            } else {
                return (TT) new BigInteger( value.toString() );
            }
        }

        if ( wrapped == BigDecimal.class ) {
            if ( value instanceof Number ) {
                // Goes through a double, so a BigInteger beyond double precision loses its low
                // digits.
                return (TT) BigDecimal.valueOf( ((Number)value).doubleValue() );
            } else {
                return (TT) new BigDecimal( value.toString() );
            }
        }

        if ( wrapped == Boolean.class ) {
            return (TT) Boolean.valueOf( value.toString() );
        }

        // Only a one-character string converts, so "ab" or "" throws.
        if ( wrapped == Character.class ) {
            String s = value.toString();
            if ( s.length() == 1 ) {
                return (TT) (Character) s.charAt(0);
            } else {
                throw new IllegalArgumentException("Failed to convert value '"+value+"' to char.");
            }
        }

        if ( clazz == String.class ) {
            return (TT) value.toString();
        }

        // The value is read as epoch milliseconds: 1000 or "1000" becomes a Date one second after
        // the epoch.
        if ( clazz == Date.class ) {
            Long l = convertValueTo(value,Long.class);
            return (TT) new Date(l);
        }

        // Only an array or Collection is copied into a new ArrayList. Anything else falls through
        // to the exception below.
        if ( clazz == List.class ) {
            if ( value.getClass().isArray() ) {
                List<Object> result = new ArrayList<Object>();
                for (int i=0;i< Array.getLength(value);i++ ) {
                    result.add( Array.get(value,i) );
                }
                return (TT) result;
            } else if ( value instanceof Collection ) {
                List<Object> result = new ArrayList<Object>();
                for ( Object o : (Collection)value ) {
                    result.add( o );
                }
                return (TT) result;
            }
        } else if ( clazz.isArray() ) {
            if ( value.getClass().isArray() ) {
                // Copies using the source array's component type, not the target's.
                Object result = Array.newInstance(value.getClass().getComponentType(), Array.getLength(value));
                for (int i=0;i< Array.getLength(value);i++ ) {
                    Array.set(result,i,Array.get(value,i) );
                }
                return (TT)result;
            } else if ( value instanceof Collection ) {
                // Elements are stored with Array.set, which throws if an element does not fit the
                // target component type.
                Object result = Array.newInstance(clazz.getComponentType(), ((Collection) value).size());
                int i=0;
                for ( Object o : (Collection)value ) {
                    Array.set(result,i++,o);
                }
                return (TT)result;
            }
        }

        throw new IllegalArgumentException("Failed to convert value '"+value+"' to '"+clazz+"'.");
    }

    /**
     * Holds a name, type and value. getProperties fills it with a null type.
     */
    public static class Property {
        private String name;
        private Class<?> type;
        private Object value;

        public Property(String name, Class<?> type, Object value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public Class<?> getType() {
            return type;
        }

        public Object getValue() {
            return value;
        }
    }
}
