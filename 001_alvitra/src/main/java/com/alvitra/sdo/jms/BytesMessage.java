package com.alvitra.sdo.jms;

import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SDORuntimeException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.sys.Bytes;
import com.alvitra.sef.exchange.FabricAddress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

/**
 * JMS bytes message: a body of uninterpreted bytes, written and read as a data stream. The body is
 * write-only until reset() is called or the message is raised; after that it is read-only.
 */
public class BytesMessage extends Message implements javax.jms.BytesMessage
{
    /**
     * The written bytes; replaced, never changed in place, when writing completes.
     */
    private Bytes body = new Bytes(new byte[0]);

    /**
     * True once writing has completed and the body can be read.
     */
    private boolean readOnly = false;

    /**
     * Reading position over the body, created on the first read.
     */
    private transient DataInputStream input = null;

    /**
     * Write buffer, created on the first write and moved into the body by reset().
     */
    private transient ByteArrayOutputStream outputBytes = null;
    private transient DataOutputStream output = null;

    /** Default / Initialization constructor - for factory only. */
    protected BytesMessage()
    {
        super();
    }

    /**
     * Returns the number of bytes in the body; the body must be read-only.
     */
    public long getBodyLength() throws JMSException
    {
        checkReadable();
        return body.getBytes().length;
    }

    public boolean readBoolean() throws JMSException
    {
        return read(DataInputStream::readBoolean);
    }

    public byte readByte() throws JMSException
    {
        return read(DataInputStream::readByte);
    }

    public int readUnsignedByte() throws JMSException
    {
        return read(DataInputStream::readUnsignedByte);
    }

    public short readShort() throws JMSException
    {
        return read(DataInputStream::readShort);
    }

    public int readUnsignedShort() throws JMSException
    {
        return read(DataInputStream::readUnsignedShort);
    }

    public char readChar() throws JMSException
    {
        return read(DataInputStream::readChar);
    }

    public int readInt() throws JMSException
    {
        return read(DataInputStream::readInt);
    }

    public long readLong() throws JMSException
    {
        return read(DataInputStream::readLong);
    }

    public float readFloat() throws JMSException
    {
        return read(DataInputStream::readFloat);
    }

    public double readDouble() throws JMSException
    {
        return read(DataInputStream::readDouble);
    }

    public String readUTF() throws JMSException
    {
        return read(in -> in.readUTF());
    }

    public int readBytes(byte[] value) throws JMSException
    {
        return readBytes(value, value.length);
    }

    /**
     * Reads up to length bytes into value; returns -1 when the body is exhausted.
     */
    public int readBytes(byte[] value, int length) throws JMSException
    {
        return read(in ->
        {
            if (in.available() == 0)
            {
                return -1;
            }
            int count = Math.min(length, in.available());
            in.readFully(value, 0, count);
            return count;
        });
    }

    public void writeBoolean(boolean value) throws JMSException
    {
        write(out -> out.writeBoolean(value));
    }

    public void writeByte(byte value) throws JMSException
    {
        write(out -> out.writeByte(value));
    }

    public void writeShort(short value) throws JMSException
    {
        write(out -> out.writeShort(value));
    }

    public void writeChar(char value) throws JMSException
    {
        write(out -> out.writeChar(value));
    }

    public void writeInt(int value) throws JMSException
    {
        write(out -> out.writeInt(value));
    }

    public void writeLong(long value) throws JMSException
    {
        write(out -> out.writeLong(value));
    }

    public void writeFloat(float value) throws JMSException
    {
        write(out -> out.writeFloat(value));
    }

    public void writeDouble(double value) throws JMSException
    {
        write(out -> out.writeDouble(value));
    }

    public void writeUTF(String value) throws JMSException
    {
        write(out -> out.writeUTF(value));
    }

    public void writeBytes(byte[] value) throws JMSException
    {
        writeBytes(value, 0, value.length);
    }

    public void writeBytes(byte[] value, int offset, int length) throws JMSException
    {
        write(out -> out.write(value, offset, length));
    }

    /**
     * Writes a boxed primitive, a String (as UTF) or a byte array; any other type is rejected.
     */
    public void writeObject(Object value) throws JMSException
    {
        if (value instanceof Boolean)
        {
            writeBoolean((Boolean)value);
        }
        else if (value instanceof Byte)
        {
            writeByte((Byte)value);
        }
        else if (value instanceof Short)
        {
            writeShort((Short)value);
        }
        else if (value instanceof Character)
        {
            writeChar((Character)value);
        }
        else if (value instanceof Integer)
        {
            writeInt((Integer)value);
        }
        else if (value instanceof Long)
        {
            writeLong((Long)value);
        }
        else if (value instanceof Float)
        {
            writeFloat((Float)value);
        }
        else if (value instanceof Double)
        {
            writeDouble((Double)value);
        }
        else if (value instanceof String)
        {
            writeUTF((String)value);
        }
        else if (value instanceof byte[])
        {
            writeBytes((byte[])value);
        }
        else
        {
            throw new MessageFormatException("Invalid object type '" + value.getClass().getName()
                    + "' for bytes message.");
        }
    }

    /**
     * Completes writing: the written bytes become the body, which is read-only from its first byte.
     * On a read-only body this only rewinds reading.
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
     * The copy reads the body from its first byte.
     */
    @Override
    public synchronized BytesMessage clone()
    {
        BytesMessage result = (BytesMessage)super.clone();
        result.input = null;
        return result;
    }

    /**
     * Gives this message a write buffer of its own, so writes after cloning do not reach the clone.
     */
    @Override
    protected void doCloneData() throws SDOException
    {
        if (output != null)
        {
            ByteArrayOutputStream outputBytesClone = new ByteArrayOutputStream();
            outputBytesClone.writeBytes(outputBytes.toByteArray());
            outputBytes = outputBytesClone;
            output = new DataOutputStream(outputBytesClone);
        }
    }

    private synchronized void doReset()
    {
        if (output != null)
        {
            body = new Bytes(outputBytes.toByteArray());
        }
        input = null;
        output = null;
        outputBytes = null;
        readOnly = true;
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
        if (!readOnly)
        {
            throw new MessageNotReadableException("Bytes message body is write-only until reset.");
        }
    }

    private synchronized <T> T read(BodyReader<T> reader) throws JMSException
    {
        checkReadable();
        if (input == null)
        {
            input = new DataInputStream(new ByteArrayInputStream(body.getBytes()));
        }
        try
        {
            return reader.read(input);
        }
        catch(EOFException eofexc)
        {
            throw new MessageEOFException("Unexpected end of bytes message body.");
        }
        catch(IOException ioexc)
        {
            throw new JMSException(ioexc.getMessage());
        }
    }

    private synchronized void write(BodyWriter writer) throws JMSException
    {
        try
        {
            assertState();
            assertWriteAccess();
            if (readOnly)
            {
                throw new MessageNotWriteableException("Bytes message body is read-only.");
            }
            if (output == null)
            {
                outputBytes = new ByteArrayOutputStream();
                output = new DataOutputStream(outputBytes);
            }
            else
            {
                // The buffer may be shared with a clone of this message.
                cloneData();
            }
            writer.write(output);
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
        catch(IOException ioexc)
        {
            throw new JMSException(ioexc.getMessage());
        }
    }

    private interface BodyReader<T>
    {
        T read(DataInputStream input) throws IOException;
    }

    private interface BodyWriter
    {
        void write(DataOutputStream output) throws IOException;
    }
}
