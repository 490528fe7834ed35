/*
 * Keeps a map message's body in a HashMap and passes every typed getter and setter through two
 * helpers. get checks read access, then hands the stored value (null when absent) to a converter;
 * a converter's SDOException becomes a MessageFormatException that names the item. put checks
 * state and write access and calls cloneData before changing the map, because a clone may still
 * share it. There is no read-only or write-only phase, so reads and writes may be mixed in any
 * order. Byte arrays are copied both on the way in and on the way out.
 */
package com.alvitra.sdo.jms;

import com.alvitra.sdo.EventPropertyValidator;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SDORuntimeException;
import com.alvitra.sdo.SecurityViolationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;

/**
 * JMS map message: a body of name-value pairs whose values are boxed primitives, Strings or byte
 * arrays. Values are read back with the JMS conversions of EventPropertyValidator, as MapEvent
 * does.
 */
public class MapMessage extends Message implements javax.jms.MapMessage
{
    /**
     * The body; copied before a write while it is shared with a clone.
     */
    private HashMap<String, Object> map = new HashMap<String, Object>();

    /** Default / Initialization constructor - for factory only. */
    protected MapMessage()
    {
        super();
    }

    public boolean getBoolean(String name) throws JMSException
    {
        return get(name, EventPropertyValidator::checkBooleanValue);
    }

    public byte getByte(String name) throws JMSException
    {
        return get(name, EventPropertyValidator::checkByteValue);
    }

    public short getShort(String name) throws JMSException
    {
        return get(name, EventPropertyValidator::checkShortValue);
    }

    public char getChar(String name) throws JMSException
    {
        return get(name, value ->
        {
            // Only a stored Character converts; there is no conversion from String. An absent item
            // is null, fails this test and gives a MessageFormatException.
            if (!(value instanceof Character))
            {
                throw new SDOException("Property is not a valid Character.");
            }
            return (Character)value;
        });
    }

    public int getInt(String name) throws JMSException
    {
        return get(name, EventPropertyValidator::checkIntValue);
    }

    public long getLong(String name) throws JMSException
    {
        return get(name, EventPropertyValidator::checkLongValue);
    }

    public float getFloat(String name) throws JMSException
    {
        return get(name, EventPropertyValidator::checkFloatValue);
    }

    public double getDouble(String name) throws JMSException
    {
        return get(name, EventPropertyValidator::checkDoubleValue);
    }

    /**
     * An absent value and a value set as null both give null.
     */
    public String getString(String name) throws JMSException
    {
        return get(name, value -> (value != null) ? EventPropertyValidator.checkStringValue(value) : null);
    }

    /**
     * Returns a copy of the byte array value, or null.
     */
    public byte[] getBytes(String name) throws JMSException
    {
        return get(name, value ->
        {
            if (value != null && !(value instanceof byte[]))
            {
                throw new SDOException("Property is not a valid byte_array.");
            }
            // The caller gets its own copy, so changing the returned array cannot alter the body.
            return (value != null) ? ((byte[])value).clone() : null;
        });
    }

    public Object getObject(String name) throws JMSException
    {
        // An absent item gives null. Byte arrays are copied, as in getBytes, and every other value
        // is returned as stored.
        return get(name, value -> (value instanceof byte[]) ? ((byte[])value).clone() : value);
    }

    public Enumeration getMapNames() throws JMSException
    {
        checkReadable();
        // The key set is copied into a list, so the enumeration is a snapshot: later puts neither
        // show up in it nor break it.
        return Collections.enumeration(new ArrayList<String>(map.keySet()));
    }

    public boolean itemExists(String name) throws JMSException
    {
        checkReadable();
        // This is true for a name set to null as well, although getString and getBytes give null
        // for both.
        return map.containsKey(name);
    }

    public void setBoolean(String name, boolean value) throws JMSException
    {
        // The value is autoboxed and stored as a Boolean; a typed getter converts it back later.
        put(name, value);
    }

    public void setByte(String name, byte value) throws JMSException
    {
        put(name, value);
    }

    public void setShort(String name, short value) throws JMSException
    {
        put(name, value);
    }

    public void setChar(String name, char value) throws JMSException
    {
        put(name, value);
    }

    public void setInt(String name, int value) throws JMSException
    {
        put(name, value);
    }

    public void setLong(String name, long value) throws JMSException
    {
        put(name, value);
    }

    public void setFloat(String name, float value) throws JMSException
    {
        put(name, value);
    }

    public void setDouble(String name, double value) throws JMSException
    {
        put(name, value);
    }

    public void setString(String name, String value) throws JMSException
    {
        put(name, value);
    }

    /**
     * Stores a copy of the array.
     */
    public void setBytes(String name, byte[] value) throws JMSException
    {
        put(name, (value != null) ? value.clone() : null);
    }

    public void setBytes(String name, byte[] value, int offset, int length) throws JMSException
    {
        // For example, offset 2 and length 3 store a copy of value[2], value[3] and value[4].
        put(name, Arrays.copyOfRange(value, offset, offset + length));
    }

    /**
     * Accepts null, boxed primitives, Strings and byte arrays; any other type is rejected.
     */
    public void setObject(String name, Object value) throws JMSException
    {
        // Null passes this check and is stored as a null value under the name.
        if (value != null && !(value instanceof Boolean || value instanceof Number || value instanceof Character
                || value instanceof String || value instanceof byte[]))
        {
            throw new MessageFormatException("Invalid object type '" + value.getClass().getName()
                    + "' for map message.");
        }
        // The array is copied, as in setBytes, so later changes by the caller do not reach the
        // body.
        put(name, (value instanceof byte[]) ? ((byte[])value).clone() : value);
    }

    /**
     * Gives this message a map of its own, so writes after cloning do not reach the clone.
     */
    @Override
    protected void doCloneReturnData()
    {
        // The copy is shallow, so stored byte arrays stay shared. That holds because no method
        // changes a stored array or hands one out without copying it.
        map = new HashMap<String, Object>(map);
    }

    private void checkReadable() throws JMSException
    {
        try
        {
            assertReadAccess();
        }
        catch(SecurityViolationException ace)
        {
            throw new JMSException(ace.getMessage());
        }
    }

    private <T> T get(String name, ValueConverter<T> converter) throws JMSException
    {
        // Reading needs only read access; unlike the stream and bytes messages, there is no
        // readOnly flag to check.
        checkReadable();
        try
        {
            return converter.convert(map.get(name));
        }
        catch(SDOException sdoexc)
        {
            // For example, getChar on an Integer item "x" fails with "Map item 'x': Property is
            // not a valid Character."
            throw new MessageFormatException("Map item '" + name + "': " + sdoexc.getMessage());
        }
    }

    /**
     * Synchronized so that the copy in cloneData and the put that follows it happen as one step
     * when writers run concurrently.
     */
    private synchronized void put(String name, Object value) throws JMSException
    {
        try
        {
            assertState();
            assertWriteAccess();
            // The map may be shared with a clone of this message.
            cloneData();
            // A repeated name replaces the earlier value, whatever its type.
            map.put(name, value);
        }
        catch(SecurityViolationException ace)
        {
            throw new JMSException(ace.getMessage());
        }
        catch(SDOException sdoexc)
        {
            // Failures from assertState, assertWriteAccess or cloneData reach the caller as a
            // plain JMSException with the same message.
            throw new JMSException(sdoexc.getMessage());
        }
        catch(SDORuntimeException srexc)
        {
            throw new JMSException(srexc.getMessage());
        }
    }

    private interface ValueConverter<T>
    {
        T convert(Object value) throws SDOException;
    }
}
