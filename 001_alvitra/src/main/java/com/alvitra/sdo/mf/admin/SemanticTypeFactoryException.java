/*
 * Signals a semantic type factory failure, stamping its event id and SDO prefix in init and its
 * label in getPrefix.
 */
package com.alvitra.sdo.mf.admin;

import com.alvitra.sdo.IAbstractExceptionEvent;

/**
 * Defines exception thrown when an error occurs while the framework semantic type
 * factory processes a request.
 */
public class SemanticTypeFactoryException
  extends IAbstractExceptionEvent
{
	public static final String EVENT_ID = "exception.sdo.SemanticTypeFactory";

	/**
	 * Every constructor is protected, so outside this package only subclasses can create one, and
	 * unlike the datagram factory exceptions none takes a severity.
	 */
	protected SemanticTypeFactoryException(){super();}
	protected SemanticTypeFactoryException(String msg){super(msg);}
	protected SemanticTypeFactoryException(int errorCode, String msg){super(errorCode, msg);}
	protected SemanticTypeFactoryException(int errorCode, Throwable _t){super(errorCode, _t);}
    protected SemanticTypeFactoryException(int errorCode, String msg, Throwable _t){super(errorCode, msg, _t);}

	protected void init()
	{
		this.eventId = EVENT_ID;
		errPrefix = "SDO";
	}

    @Override
    protected String getPrefix()
    {
        return "Semantic Type Factory Exception";
    }
}
