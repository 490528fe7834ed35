package com.alvitra.sdo.jms;

import com.alvitra.sdo.EventPropertyValidator;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SDORuntimeException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sef.exchange.FabricAddress;

import java.util.ArrayList;
import java.util.Arrays;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

/**
 * JMS stream message: a body of typed values (boxed primitives, Strings and byte arrays) written
 * and read in sequence. The body is write-only until reset() is called or the message is raised;
 * after that it is read-only. Values are read back with the JMS conversions of
 * EventPropertyValidator.
 */
public class StreamMessage extends Message implements javax.jms.StreamMessage
{
    /**
     * The written values in order; copied before a write while shared with a clone.
     */
    private ArrayList<Object> body = new ArrayList<Object>();

    /**
     * True once writing has completed and the body can be read.
     */
    private boolean readOnly = false;

    /**
     * Index of the next value to read.
     */
    private transient int position = 0;

    /**
     * Set while a byte array value is read in parts by readBytes; bytesRead counts the bytes already
     * returned from it.
     */
    private transient boolean readingBytes = false;
    private transient int bytesRead = 0;

    /** Default / Initialization constructor - for factory only. */
    protected StreamMessage()
    {
        super();
    }

    public boolean readBoolean() throws JMSException
    {
        return read(EventPropertyValidator::checkBooleanValue);
    }

    public byte readByte() throws JMSException
    {
        return read(EventPropertyValidator::checkByteValue);
    }

    public short readShort() throws JMSException
    {
        return read(EventPropertyValidator::checkShortValue);
    }

    public char readChar() throws JMSException
    {
        return read(value ->
        {
            if (!(value instanceof Character))
            {
                throw new SDOException("Value is not a valid Character.");
            }
            return (Character)value;
        });
    }

    public int readInt() throws JMSException
    {
        return read(EventPropertyValidator::checkIntValue);
    }

    public long readLong() throws JMSException
    {
        return read(EventPropertyValidator::checkLongValue);
    }

    public float readFloat() throws JMSException
    {
        return read(EventPropertyValidator::checkFloatValue);
    }

    public double readDouble() throws JMSException
    {
        return read(EventPropertyValidator::checkDoubleValue);
    }

    /**
     * A value written as null reads as null.
     */
    public String readString() throws JMSException
    {
        return read(value -> (value != null) ? EventPropertyValidator.checkStringValue(value) : null);
    }

    /**
     * Reads a byte array value into value, in parts when it is longer: each call returns the number
     * of bytes copied, and a call that copies fewer bytes than value holds ends the array. When an
     * array ends exactly with a full buffer the next call returns -1. A null value returns -1.
     */
    public synchronized int readBytes(byte[] value) throws JMSException
    {
        Object field = next();
        if (field == null)
        {
            position++;
            return -1;
        }
        if (!(field instanceof byte[]))
        {
            throw new MessageFormatException("Value is not a valid byte_array.");
        }
        byte[] bytes = (byte[])field;
        int remaining = bytes.length - bytesRead;
        if (readingBytes && remaining == 0)
        {
            endReadingBytes();
            return -1;
        }
        int count = Math.min(value.length, remaining);
        System.arraycopy(bytes, bytesRead, value, 0, count);
        if (count < value.length)
        {
            endReadingBytes();
        }
        else
        {
            readingBytes = true;
            bytesRead += count;
        }
        return count;
    }

    /**
     * Returns the next value as written; byte arrays are copied.
     */
    public Object readObject() throws JMSException
    {
        return read(value -> (value instanceof byte[]) ? ((byte[])value).clone() : value);
    }

    public void writeBoolean(boolean value) throws JMSException
    {
        write(value);
    }

    public void writeByte(byte value) throws JMSException
    {
        write(value);
    }

    public void writeShort(short value) throws JMSException
    {
        write(value);
    }

    public void writeChar(char value) throws JMSException
    {
        write(value);
    }

    public void writeInt(int value) throws JMSException
    {
        write(value);
    }

    public void writeLong(long value) throws JMSException
    {
        write(value);
    }

    public void writeFloat(float value) throws JMSException
    {
        write(value);
    }

    public void writeDouble(double value) throws JMSException
    {
        write(value);
    }

    public void writeString(String value) throws JMSException
    {
        write(value);
    }

    /**
     * Writes a copy of the array.
     */
    public void writeBytes(byte[] value) throws JMSException
    {
        write(value.clone());
    }

    public void writeBytes(byte[] value, int offset, int length) throws JMSException
    {
        write(Arrays.copyOfRange(value, offset, offset + length));
    }

    /**
     * Accepts null, boxed primitives, Strings and byte arrays; any other type is rejected.
     */
    public void writeObject(Object value) throws JMSException
    {
        if (value != null && !(value instanceof Boolean || value instanceof Number || value instanceof Character
                || value instanceof String || value instanceof byte[]))
        {
            throw new MessageFormatException("Invalid object type '" + value.getClass().getName()
                    + "' for stream message.");
        }
        write((value instanceof byte[]) ? ((byte[])value).clone() : value);
    }

    /**
     * Completes writing: the body becomes read-only and reading starts from its first value.
     */
    public void reset() throws JMSException
    {
        try
        {
            assertReadAccess();
        }
        catch(SecurityViolationException ace)
        {
            throw new JMSException(ace.getMessage());
        }
        doReset();
    }

    /**
     * A raised message carries what was written and is read-only, as after reset().
     */
    @Override
    protected void doCoalesce(FabricAddress sourceAddress) throws SDOException
    {
        super.doCoalesce(sourceAddress);
        doReset();
    }

    /**
     * Gives this message a body of its own, so writes after cloning do not reach the clone.
     */
    @Override
    protected void doCloneReturnData()
    {
        body = new ArrayList<Object>(body);
    }

    private synchronized void doReset()
    {
        position = 0;
        readingBytes = false;
        bytesRead = 0;
        readOnly = true;
    }

    private void endReadingBytes()
    {
        position++;
        readingBytes = false;
        bytesRead = 0;
    }

    /**
     * Returns the value at the reading position without moving it.
     */
    private Object next() throws JMSException
    {
        try
        {
            assertReadAccess();
        }
        catch(SecurityViolationException ace)
        {
            throw new JMSException(ace.getMessage());
        }
        if (!readOnly)
        {
            throw new MessageNotReadableException("Stream message body is write-only until reset.");
        }
        if (position >= body.size())
        {
            throw new MessageEOFException("Unexpected end of stream message body.");
        }
        return body.get(position);
    }

    /**
     * Converts the next value; the reading position moves only when the conversion succeeds.
     */
    private synchronized <T> T read(ValueConverter<T> converter) throws JMSException
    {
        Object value = next();
        if (readingBytes)
        {
            throw new MessageFormatException("The byte array value has not been read to its end.");
        }
        try
        {
            T result = converter.convert(value);
            position++;
            return result;
        }
        catch(SDOException sdoexc)
        {
            throw new MessageFormatException(sdoexc.getMessage());
        }
    }

    private synchronized void write(Object value) throws JMSException
    {
        try
        {
            assertState();
            assertWriteAccess();
            if (readOnly)
            {
                throw new MessageNotWriteableException("Stream message body is read-only.");
            }
            // The body may be shared with a clone of this message.
            cloneData();
            body.add(value);
        }
        catch(SecurityViolationException ace)
        {
            throw new JMSException(ace.getMessage());
        }
        catch(SDOException sdoexc)
        {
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
