package com.alvitra.sdo.jms;

import com.alvitra.sdo.IAbstractDataEvent;
import com.alvitra.sdo.MessageDatagram;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SDOFormatException;
import com.alvitra.sdo.SecurityViolationException;

import java.util.Collections;
import java.util.Enumeration;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;

/**
 * Implementation of the JMS Message class for servicing Alvitra SDO .
 */
public class Message extends IAbstractDataEvent implements MessageDatagram
{
    /**
     * Header fields held directly by this class. Timestamp and correlation ID are delegated to the
     * base event instead.
     */
    private String JMSMessageID = null;
    private Destination JMSReplyTo = null;
    private Destination JMSDestination = null;
    /**
     * This default follows JMS: messages are persistent unless they are set otherwise.
     */
    private int JMSDeliveryMode = DeliveryMode.PERSISTENT;
    private boolean JMSRedelivered = false;
    private String JMSType = null;
    /**
     * 0 means the message never expires.
     */
    private long JMSExpiration = 0;
    /**
     * 4 is the JMS default priority, on the 0 to 9 scale.
     */
    private int JMSPriority = 4;

/*

JMS additional header fields.

| JMS Defined Properties      |  Set By            | Description                             |
| JMSXUserID (string)         |  JMS provider      | Identity of the user sending a message  |
| JMSXAppID (string)          |  JMS provider      | Identity of the application sending the |
|                             |                    | message                                 |
| JMSXDeliveryCount (int)     |  JMS provider      | Number of message delivery attempts     |
| JMSXGroupID (string)        |  JMS client        | Identity of the message group to which  |
|                             |                    | this message belongs                    |
| JMSXGroupSeq (int)          |  JMS client        | Sequence number within message group    |
| JMSXProducerTXID (string)   |  JMS provider      | Transaction identifier of the producing |
|                             |                    | transaction for the message             |
| JMSXConsumerTXID (string)   |  JMS provider      | Transaction identifier of the consuming |
|                             |                    | transaction for the message             |
| JMSXRcvTimestamp (long)     |  JMS provider      | Time message delivered to consumer      |
| JMSXState (int)             |  JMS provider      | Message state: 1=WAITING,               |
|                             |                    |  2=PAST_DUE, 3=RETAINED, 4=EXPIRED      |
*/

    private String JMSXUserID = null;
    /**
     * The JMSX fields only take their defaults here; no method in this class reads or writes them.
     */
    private String JMSXAppID = null;
    private int JMSXDeliveryCount = 0;
    private String JMSXGroupID = null;
    private int JMSXGroupSeq = 0;
    private String JMSXProducerTXID = null;
    private String JMSXConsumerTXID = null;
    private long JMSXRcvTimestamp = 0;
    /**
     * 0 is not one of the state codes 1 to 4 listed above, so it marks the state as unset.
     */
    private int JMSXState = 0;

    /**
     * Default / Initialization constructor - for factory only.
     */
    protected Message()
    {
        // The JMS header fields keep their field defaults.
        super();
    }

    /**
     * Constructor from JMS message - for factory only.
     */
    protected Message(javax.jms.Message source)
    {
        // The source message is not copied; the result matches a default-constructed Message.
        super();
    }

    protected Message(String fromPersisted)
        throws SDOFormatException
    {
        // The base event rebuilds itself from the persisted string. The JMS header fields held
        // here keep their defaults.
        super(fromPersisted);
    }


    ////////////////////////////////////////////////
    ////// The message handling methods. ///////////
    ////////////////////////////////////////////////

    /** Gets the message ID.
	 * <P>The <CODE>JMSMessageID</CODE> header field contains a value that uniquely
	 * identifies each message sent by a provider.
	 * <P>When a message is sent, <CODE>JMSMessageID</CODE> can be ignored. When
	 * the <CODE>send</CODE> or <CODE>publish</CODE> method returns it contains a
	 * provider-assigned value.
	 * <P>A <CODE>JMSMessageID</CODE> is a <CODE>String</CODE> value that should
	 * function as a key for this message. The <CODE> JMS</CODE> API places no
	 * semantics on <CODE>JMSMessageID</CODE> and does not ensure that it is
	 * unique. Addtionally, since an application defined value is allowed, it need
	 * not be unique. Only the provider should set this value.  The strength of the
	 * key's uniqueness is a function of the provider implementation.
	 * <P>All <CODE> JMSMessageID</CODE> values must start with the prefix
	 * 'ID:'. Uses of <CODE>JMSMessageID</CODE> other than as a <CODE>String</CODE>
	 * value in a message selector will not be portable.
	 * @see #setJMSMessageID(String)
	 */
    public String getJMSMessageID()
    {
        return this.JMSMessageID;
    }

    /** Sets the message ID.
	 * <P>When a message is sent or published this field is set automatically by
	 * the provider on return from the send or publish method.
	 * @param id Message identifier.
	 * @see #getJMSMessageID()
	 */
    public void setJMSMessageID(String id)
    {
        this.JMSMessageID = id;
    }

    /**	Gets the message timestamp.
	 * <P>The <CODE>JMSTimestamp</CODE> header field contains the time a message
	 * was handed off to the provider to be sent. It is not the time the message
	 * was actually transmitted, because the actual send may occur later due to
	 * transactions or other client-side queueing of messages.
	 * <P>When a message is sent or published, <CODE>JMSTimestamp</CODE> is set by
	 * the provider during the send or publish method call.  All <CODE> JMSTimestamp
	 * </CODE>values must be set by the JMS provider.
	 * <P>When the message is received or consumed by the client, the field contains
	 * the same value as it had after the send or publish method returned.
	 * <P>JMS does not specify the format of the time value, allowing values to be
	 * specific to a particular JMS implementation. Consequently, clients should
	 * not assume that the <CODE>JMSTimestamp</CODE> time values reflect the actual
	 * time a message is sent or received as obtained by <CODE>
	 * System.currentTimeMAillis()</CODE> or Calendar object clients depending on
	 * their needs.
	 * @see #setJMSTimestamp(long)
	 */
    public long getJMSTimestamp()
    {
        // The timestamp is stored by the base event, so it persists and is copied along with the
        // event's own data.
        return super.getTimeStamp();
    }

   /**	Sets the message timestamp.
	 * <P>This method sets the timestamp to the value passed. It is for use by JMS
	 * providers only to set the value when a message is sent or published.
	 * <P><I>Note</I>: JMS providers are required to ignore the value set by this
	 * method. The JMS provider sends or publishes methods must set the timestamp
	 * according to the rules in the method above.
	 * @param timestamp When the message was transmitted.
	 * @see #getJMSTimestamp()
	 */
    public void setJMSTimestamp(long timestamp)
    {
        super.setTimeStamp(timestamp);
    }

	/** Gets the message correlation ID as an array of bytes.
	 * <P>Each message sent has an identifier that can be retrieved.
	 * <P>The <CODE>JMSCorrelationID</CODE> header field may hold one of the following:
	 * <UL>
	 * <LI>A provider-specific message ID
	 * <LI>An application-specific <CODE>String</CODE>
	 * <LI>A provider-native <CODE>byte[]</CODE> value
	 * </UL>
	 * <P>Since each message sent by a JMS provider is assigned a message ID value.
	 * it is convient to link the correlation ID of a message to the message ID of
	 * the original message.
	 * <P>A client at times wants to use an application-specific message ID to identify   * a series of messages.  For example, a client may want to create a notion of   * a conversation that spans several messages.
	 * <P>A <CODE> JMSCorrelationID</CODE> can hold the message ID of a message that
	 * is being referenced. A <CODE> JMSCorrelationID</CODE> may also hold an
	 * application-specific <CODE>String</CODE> value.
	 * <P>Lastly a message created with a provider-native message ID, a <CODE>byte[]
	 * </CODE> value, may be accepted. A <CODE>byte[]</CODE> value length must not
	 * exceed 1024 bytes.  Its use is intended to map JMS messages to
	 * provider-native messages.
	 * <P>This field is set by the client.
	 * @see #setJMSCorrelationIDAsBytes(byte[])
	 * @see #setJMSCorrelationID(String)
	 * @see #getJMSCorrelationID()
	 */

    public byte[] getJMSCorrelationIDAsBytes()
    {
        return super.getCorrelationIdAsBytes();
    }

	/** Sets the message correlation ID as an array of bytes.
	 * @param correlationID  The correlation ID as a byte array.
	 * @see #getJMSCorrelationIDAsBytes()
	 */

    public void setJMSCorrelationIDAsBytes(byte[] correlationID)
    {
        // The JMS limit of 1024 bytes is not checked here.
        super.setCorrelationIdAsBytes(correlationID);
    }

    /** Sets the message correlation ID using a <CODE>String</CODE> value.
	 * @param correlationID The message ID of a message being referenced.
	 * @see #getJMSCorrelationID()
	 * @see #setJMSCorrelationIDAsBytes(byte[])
	 * @see #getJMSCorrelationIDAsBytes()
	 */
    public void setJMSCorrelationID(String correlationID)
    {
        // Both correlation setters write through to the base event, so the string and byte forms
        // likely share one stored value.
        super.setCorrelationId(correlationID);
    }

	/** Gets the message correlation ID usinf a <CODE>String</CODE> value.
	 * @return the correlation ID of a message as a <CODE>String</CODE>.
	 * @see #setJMSCorrelationID(String)
	 * @see #setJMSCorrelationIDAsBytes(byte[])
	 * @see #getJMSCorrelationIDAsBytes()
	 */

    public String getJMSCorrelationID()
    {
        return super.getCorrelationId();
    }

	/** Gets the <CODE>Destination</CODE> object to which a reply to
	 * this message should be sent.
	 * <P>The <CODE>JMSReplyTo</CODE> header field contains the destination
	 * where a reply to the message should be sent.
	 * <P>The header's value must be a <CODE>Destination</CODE>.
	 * <P>The <CODE>JMSReplyTo</CODE> header field insures that the orginating
	 * message's destination was known to a reply to the messages destination.
	 * <P>This field is set by the client.
	 * @see #setJMSReplyTo(Destination)
	 */
    public Destination getJMSReplyTo()
    {
        return this.JMSReplyTo;
    }

	/** Sets the <CODE>Destination</CODE> object to which a reply to
	 * this message should be sent
	 * @see #getJMSReplyTo()
	 * @param replyTo  The destination where a reply can be sent.
	 */
    public void setJMSReplyTo(Destination replyTo)
    {
        this.JMSReplyTo = replyTo;
    }

	/** Gets the <CODE>Destination</CODE> object for this message.
	 * <P>The <CODE>JMSDestination</CODE> header field contains the destination
	 * where the message was sent.
	 * <P>When a message is sent the value of this field is ignored.  When the
	 * send or publish method return, it contains the destination where the message
	 * was sent.
	 * <P>When a message is received the value of this field is the same as it was
	 * after the send or publish method returned.
	 * <P>This field is set by the <CODE>send</CODE> or <CODE>
	 * publish</CODE> method.
	 * @see #setJMSDestination(Destination)
	 */
    public Destination getJMSDestination()
    {
        return this.JMSDestination;
    }

	/** Sets the <CODE>Destination</CODE> object for this message.
	 * @param destination Destination of the message.
	 * @see #getJMSDestination()
	 */
    public void setJMSDestination(Destination destination)
    {
        this.JMSDestination = destination;
    }

	/** Gets the <CODE>DeliveryMode</CODE> value for this message.
	 * <P>JMS providers set this field to one of <CODE>DefaultMessageSender.
	 * PERSISTENT</CODE> or <CODE>DefaultMessageSender.NON_PERSISTENT</CODE> to indicate
	 * delivery mode.
	 * <P>When a message is sent or published the delivery mode is set from the
	 * value specified. On normal completion of the send or publish method the
	 * header contains the same value as it had prior to the send or publish
	 * method call.
	 * <P>When a message is received or consumed by the client the field contains
	 * the same value as it had after the send or publish method returned.
	 * <P>This field is set by the <CODE>send</CODE> or <CODE>
	 * publish</CODE> method.
	 * @see #setJMSDeliveryMode(int)
	 */
    public int getJMSDeliveryMode()
    {
        return this.JMSDeliveryMode;
    }

	/** Sets the <CODE>DeliveryMode</CODE> value for this message. Only the provider
	 * should set this value.
	 * @param deliveryMode The delivery mode for this message.
	 * @see #getJMSDeliveryMode()
	 */
    public void setJMSDeliveryMode(int deliveryMode)
    {
        // The value is not checked against DeliveryMode constants.
        this.JMSDeliveryMode = deliveryMode;
    }

	/** Gets an indication that this message may be a redelivery.
	 * <P>If a client receives a message with the <CODE>JMSRedelivered</CODE>
	 * field set, it is likely, but not guaranteed, that this message was
	 * delivered earlier but was not acknowledged by the provider. The field's
	 * value is <CODE>false</CODE> if this message has not been used or
	 * <CODE>true</CODE> if it has.
	 * <P>This field is set by the provider.
	 * @see #setJMSRedelivered(boolean)
	 */
    public boolean getJMSRedelivered()
    {
        return this.JMSRedelivered;
    }

	/** Sets an indication that this message is being redelivered.
	 * <P>This field is for use by the provider to indicate that this message
	 * is being redelivered.
	 * @param redelivered True of the message is being redelivered.
	 * @see #getJMSRedelivered()
	 */
    public void setJMSRedelivered(boolean redelivered)
    {
        this.JMSRedelivered = redelivered;
    }

	/** Gets the message type identifier supplied by the client when the message was
	 * sent or published.
	 * <P>The <CODE>JMSType</CODE> can be ignored by a client. If not set by the client
	 * it is null.
	 * <P>It is intended to reference a message type definition within
	 * the <CODE>JMS</CODE> API. It is for use with <CODE>JMS</CODE> providers that
	 * have a method for managing message type definitions. Each message type
	 * definition should have a unique identifier.
	 * @see #setJMSType(String)
	 */
    public String getJMSType()
    {
        return this.JMSType;
    }

	/**	Sets the message type used to identify a message type definition for this
	 * message. Providers are required to provide a value for this field. If
	 * one is not supplied one should be created.
	 * @param type Type reference for the message.
	 * @see #getJMSType()
	 */
    public void setJMSType(String type)
    {
        this.JMSType = type;
    }

	/** Gets the message expiration time for this message.
	 * <P>The <CODE>JMSExpiration</CODE> field contains the value of the JMS
	 * message expiry time.
	 * <P>When the send or publish method returns the header contains the time
	 * value computed as a sum of the time-to-live value specified on the
	 * method and the GMT when the method call returned.
	 * <P>If time-to-live was specified as 0, <CODE>JMSExpiration</CODE> is set to
	 * 0 to denote that a message does not expire.
	 * <P>When a message is received, <CODE>JMSExpiration</CODE> contains the same
	 * value as it had after the send or publish method returned.
	 * <P>It is not guaranteed that the <CODE>JMSExpiration</CODE> field setting
	 * is set by the provider and it is recommended that the time-to-live be used
	 * instead.
	 * @see #setJMSExpiration(long)
	 */
    public long getJMSExpiration()
    {
        return this.JMSExpiration;
    }

	/** Sets the message expiration time for this message. The provider is
	 * not required to honor this value, but if it does not then the header
	 * is set to 0.
	 * @param expires Setting for the expiry time for this message.
	 * @see #getJMSExpiration()
	 */
    public void setJMSExpiration(long expires)
    {
        this.JMSExpiration = expires;
    }

	/** Gets the message priority level.
	 * <P>The <CODE>JMSPriority</CODE> field contains the message's priority.
	 * <P>When a message is sent or published the JMS provider sets the value
	 * from the priority setting specified in the method.
	 * <P>When a message is received or consumed by the client, the field
	 * contains the same value as it had after the send or publish
	 * methods returned. It is not guaranaed that the <CODE>JMSPriority
	 * </CODE>field is set by the provider.
	 * @see #setJMSPriority(int)
	 */
    public int getJMSPriority()
    {
        return this.JMSPriority;
    }

	/** Sets the priority level for this message. The provider is not required
	 * to honor this value, but if it does not then the header is set to 4.
	 * @param priority
	 * @see #getJMSPriority()
	 */
    public void setJMSPriority(int priority)
    {
        // The value is not checked against the JMS 0 to 9 range.
        this.JMSPriority = priority;
    }

	//////////////////////////////////////////////
	//////// Message property handling methods.
	//////////////////////////////////////////////

	/**	Returns the value of the <CODE>boolean</CODE> property with the specified
	 * name.
	 * @param name The name fo the property.
	 * @returns The <CODE>boolean</CODE> property value.
	  * @throws JMSException
	 */
    public boolean getBooleanProperty(String name) throws JMSException
    {
        // A missing property gives null, which fails the instanceof check and is reported as
        // IllegalStateException rather than JMSException. No conversion between types is done, for
        // example from a String "true".
        try
        {
            Object result = super.getEventObjectProperty(name);
            if (!(result instanceof Boolean))
            {
                // IllegalStateException is unchecked, so it passes through the catch below as is.
                throw new IllegalStateException("Specified property '"+name+"' is not boolean.");
            }
            return ((Boolean)result).booleanValue();
        }
        catch(SDOException ace)
        {
            throw new JMSException(ace.getMessage());
        }
    }

    /** Returns the value of the <CODE>byte</CODE> property with the specified name.
	 * @param name The name of the property.
	 * @returns The <CODE>byte</CODE> property value.
	 * @throws JMSException
	 */
    public byte getByteProperty(String name) throws JMSException
    {
        try
        {
            Object result = super.getEventObjectProperty(name);
            // Only an actual Byte is accepted; no conversion from Integer or String is tried.
            if (!(result instanceof Byte))
            {
                throw new IllegalStateException("Specified property '"+name+"' is not byte.");
            }
            return ((Byte)result).byteValue();
        }
        catch(SDOException ace)
        {
            throw new JMSException(ace.getMessage());
        }
    }

    /** Returns the value of the <CODE>short</CODE> proeprty with the specified name.
	 * @param name The name of the property.
	 * @returns The <CODE>short</CODE> property value.
	 * @throws JMSException
	 */
    public short getShortProperty(String name) throws JMSException
    {
        try
        {
            Object result = super.getEventObjectProperty(name);
            // A Byte property is rejected here even though it would fit in a short.
            if (!(result instanceof Short))
            {
                throw new IllegalStateException("Specified property '"+name+"' is not short.");
            }
            return ((Short)result).shortValue();
        }
        catch(SDOException ace)
        {
            throw new JMSException(ace.getMessage());
        }
    }

    /** Returns the value of the <CODE>int</CODE> property with the specified name.
	 * @param propertyName The name of the property.
	 * @returns The <CODE>int</CODE> property value.
	 * @throws JMSException
	 */
    public int getIntProperty(String propertyName) throws JMSException
    {
        try
        {
            // The result of this call is discarded and its exceptions are swallowed, so the value
            // always comes from the object lookup below.
            super.getEventIntProperty(propertyName);
        }
        catch(SDOException ignoreThat){}

        try
        {
            Object result = super.getEventObjectProperty(propertyName);
            // Only Integer is accepted; Short and Byte values fail.
            if (!(result instanceof Integer))
            {
                throw new IllegalStateException("Specified property '"+propertyName+"' is not integer.");
            }
            return ((Integer)result).intValue();
        }
        catch(SDOException ace)
        {
            throw new JMSException(ace.getMessage());
        }
    }

    /** Returns the value of the <CODE>long</CODE> property with the specified name.
	 * @param name The name of the property.
	 * @returns The <CODE>long</CODE> property value.
	 * @throws JMSException
	 */
    public long getLongProperty(String name) throws JMSException
    {
        try
        {
            Object result = super.getEventObjectProperty(name);
            // Only Long is accepted; smaller integer types fail.
            if (!(result instanceof Long))
            {
                throw new IllegalStateException("Specified property '"+name+"' is not long.");
            }
            return ((Long)result).longValue();
        }
        catch(SDOException ace)
        {
            throw new JMSException(ace.getMessage());
        }
    }

    /** Returns the value of the <CODE>float</CODE> property with the specified
	 * name.
	 * @param name The name of the property.
	 * @returns The <CODE>float </CODE> property value.
	 * @throws JMSException
	 */
    public float getFloatProperty(String name) throws JMSException
    {
        try
        {
            Object result = super.getEventObjectProperty(name);
            // Only Float is accepted.
            if (!(result instanceof Float))
            {
                throw new IllegalStateException("Specified property '"+name+"' is not float.");
            }
            return ((Float)result).floatValue();
        }
        catch(SDOException ace)
        {
            throw new JMSException(ace.getMessage());
        }
    }

    /** Returns the value of the <CODE>double</CODE> property with the specified
	 * name.
	 * @param name The name of the property.
	 * @returns The <CODE>double</CODE> property value.
	 * @throws JMSException
	 */
    public double getDoubleProperty(String name) throws JMSException
    {
        try
        {
            Object result = super.getEventObjectProperty(name);
            // Only Double is accepted; a Float value fails.
            if (!(result instanceof Double))
            {
                throw new IllegalStateException("Specified property '"+name+"' is not double.");
            }
            return ((Double)result).doubleValue();
        }
        catch(SDOException ace)
        {
            throw new JMSException(ace.getMessage());
        }
    }

	/** Returns the value of the <CODE>String</CODE> property with the specified
	 * name, null is returned if the property value is not a <CODE>String</CODE>.
	 * @param propertyName The name of the property.
	 * @returns The <CODE>String</CODE> property value.
	 * @throws JMSException
	 */
    public String getStringProperty(String propertyName) throws JMSException
    {
        try
        {
            Object result = super.getEventObjectProperty(propertyName);
            // Unlike the other getters, a missing or non-String property gives null instead of an
            // exception.
            if (!(result instanceof String))
            {
                return null;
            }
            return (String)result;
        }
        catch(SDOException ace)
        {
            throw new JMSException(ace.getMessage());
        }
    }

    /** Sets a <CODE>boolean</CODE> property value with the specified name into
	 * the message.
	 * @param name The name of the property.
	 * @param value The <CODE>boolean</CODE> property value to set.
	 * @throws JMSException
	 */
    public void setBooleanProperty(String name, boolean value) throws JMSException
    {
        try
        {
            // The primitive is autoboxed to Boolean, which the matching getter requires.
            super.setEventObjectProperty(name, value);
        }
        catch(SDOException ace)
        {
            throw new JMSException(ace.getMessage());
        }
    }

    /** Sets a <CODE>byte</CODE> property value with the specified name into
	 * the message.
	 * @param name The name of the property.
	 * @param value The <CODE>byte</CODE> property value to set.
	 * @throws JMSException
	 */
    public void setByteProperty(String name, byte value) throws JMSException
    {
        try
        {
            // Stored as Byte, so only getByteProperty or getObjectProperty can read it back.
            super.setEventObjectProperty(name, value);
        }
        catch(SDOException ace)
        {
            throw new JMSException(ace.getMessage());
        }
    }

    /** Sets a <CODE>short</CODE> property value with the specified name into
	 * the message.
	 * @param name The name of the property.
	 * @param value The <CODE>short</CODE> property value to set.
	 * @throws JMSException
	 */
    public void setShortProperty(String name, short value) throws JMSException
    {
        try
        {
            // Stored as Short, so getIntProperty rejects it.
            super.setEventObjectProperty(name, value);
        }
        catch(SDOException ace)
        {
            throw new JMSException(ace.getMessage());
        }
    }

    /** Sets a <CODE>int</CODE> property value with the specified name into
	 * the message.
	 * @param name The name of the property.
	 * @param value The <CODE>int</CODE> property value to set.
	 * @throws JMSException
	 */
    public void setIntProperty(String name, int value) throws JMSException
    {
        try
        {
            // Stored as Integer, which getIntProperty requires.
            super.setEventObjectProperty(name, value);
        }
        catch(SDOException ace)
        {
            throw new JMSException(ace.getMessage());
        }
    }

    /** Sets a <CODE>long</CODE> property value with the specified name into
	 * the message.
	 * @param name The name of the property.
	 * @param value The <CODE>long</CODE> property value to set.
	 * @throws JMSException
	 */
    public void setLongProperty(String name, long value) throws JMSException
    {
        try
        {
            // Stored as Long, so getIntProperty cannot read it.
            super.setEventObjectProperty(name, value);
        }
        catch(SDOException ace)
        {
            throw new JMSException(ace.getMessage());
        }
    }

    /** Sets a <CODE>float</CODE> property value with the specified name into
	 * the message.
	 * @param name The name of the property.
	 * @param value The <CODE>float</CODE> property value to set.
	 * @throws JMSException
	 */
    public void setFloatProperty(String name, float value) throws JMSException
    {
        try
        {
            // Stored as Float, so getDoubleProperty rejects it.
            super.setEventObjectProperty(name, value);
        }
        catch(SDOException ace)
        {
            throw new JMSException(ace.getMessage());
        }
    }

    /** Sets a <CODE>double</CODE> property value with the specified name into
	 * the message.
	 * @param name The name of the property.
	 * @param value The <CODE>double</CODE> property value to set.
	 * @throws JMSException
	 */
    public void setDoubleProperty(String name, double value) throws JMSException
    {
        try
        {
            // Stored as Double.
            super.setEventObjectProperty(name, value);
        }
        catch(SDOException ace)
        {
            throw new JMSException(ace.getMessage());
        }
    }

    /** Sets a <CODE>String</CODE> property value with the specified name into
	 * the message.
	 * @param name The name of the property.
	 * @param value The <CODE>String</CODE> property value to set.
	 * @throws JMSException
	 */
    public void setStringProperty(String name, String value) throws JMSException
    {
        try
        {
            // A null value is handed to the base event unchanged.
            super.setEventObjectProperty(name, value);
        }
        catch(SDOException ace)
        {
            throw new JMSException(ace.getMessage());
        }
    }
	/** Acknowledges all client acknowledged messages that have been received.
	 * Not supported.
	 * @throws JMSException
	 */
    public void acknowledge() throws JMSException
    {
        // Thrown unchecked rather than as the declared JMSException.
        throw new UnsupportedOperationException();
    }

    /** Clears the message body of all of its content. Not supported.
	 * @throws JMSException
	 */
    public void clearBody() throws JMSException
    {
        // Thrown unchecked rather than as the declared JMSException.
        throw new UnsupportedOperationException();
    }

    /** Clears all properties from this message.
	 * @throws JMSException
	 */
    public void clearProperties() throws JMSException
    {
        // Only properties are cleared; the JMS header fields are kept.
        super.clearEventProperties();
    }

    /** Returns true if a property with the specified property name exists.
	 * @param propertyName The name of the property.
	 * @throws JMSException
	 */
    public boolean propertyExists(String propertyName) throws JMSException
    {
        try
        {
            return super.existsEventProperty(propertyName);
        }
        catch(SDOException ace)
        {
            throw new JMSException(ace.getMessage());
        }
    }

    /** Gets an object property with the specified name.
	 * @param name The name of the property.
	 * @returns The object property value.
	 * @throws JMSException
	 */
    public Object getObjectProperty(String name) throws JMSException
    {
        try
        {
            return super.getEventObjectProperty(name);
        }
        catch(SDOException ace)
        {
            throw new JMSException(ace.getMessage());
        }
    }

    /** Returns an <CODE>Enumeration</CODE> of all the property names set in this
	 * message.
	 * @returns An <CODE>Enumeration</CODE> of all property names.
	 * @throws JMSException
	 */
    public Enumeration<String> getPropertyNames() throws JMSException
    {
        // The enumeration wraps the collection the base event returns.
        return Collections.enumeration(super.getEventPropertyNames());
    }

    /** Sets an Object property with the specified name into the message.
	 * @param name The name of the property.
	 * @value value The object property value to set.
	 * @throws JMSException
	 */
    public void setObjectProperty(String name, Object value) throws JMSException
    {
        try
        {
            // The value is stored as given, with no check that it is a JMS primitive wrapper or
            // String.
            super.setEventObjectProperty(name, value);
        }
        catch(SDOException ace)
        {
            throw new JMSException(ace.getMessage());
        }
    }

    ///////////////////////////////////////////////
    ///// The common ack method.
    ///////////////////////////////////////////////

    protected Object getAcknowledgementData()
        throws SecurityViolationException, SDOException
    {
        // Returns null, so there is no acknowledgement data.
        return null;
    }
}
