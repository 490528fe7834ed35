/*
 * JMS object-message type built on the SDO Message, which supplies all its headers and properties.
 */
package com.alvitra.sdo.jms;

import java.io.Serializable;

import javax.jms.JMSException;

public class ObjectMessage extends Message implements javax.jms.ObjectMessage
{
    public Serializable getObject() throws JMSException {return null;}
    public void setObject(Serializable anObject) throws JMSException {}
}
