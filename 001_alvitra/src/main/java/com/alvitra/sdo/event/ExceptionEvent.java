package com.alvitra.sdo.event;

import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ExceptionEventDatagram;
import com.alvitra.sdo.SDOPropertyException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.enums.Severity;
import com.alvitra.sef.utils.Utils;

import java.util.Arrays;

/**
* <code>ExceptionEvent</code> is a concrete class implementing <code>ExceptionEventDatagram</code> and representing an exception notification event.
* Adds fields:
* <ul>
* <li> <code>errorCode</code> (int, default = 0)</li>
* <li> <code>errorMessage</code></li>
* <li> <code>severity</code> (Severity, default = null)</li>
* <li> <code>eventSink</code></li>
* </ul>
* <b>Constructors</b>
* <ul>
* <li> <code>ExceptionEvent()</code> - default</li>
* <li> <code>ExceptionEvent(String errorMessage)</code></li>
* <li> <code>ExceptionEvent(int errorCode, String errorMessage, Severity severity)</code></li>
* </ul>
* @see ExceptionEventDatagram
*/
public final class ExceptionEvent extends AbstractMutableEvent implements EventDatagram, ExceptionEventDatagram
{
// constants
public static final java.lang.String DEFAULT_EVENT_ID = "event.exception";

// entries
protected byte[] eventSink = null;
protected int errorCode = 0;
protected String errorMessage = null;
protected Severity severity = null;


// ---
// constructor
// ---

/**
* Default constructor. No parameters defined.
*/
protected ExceptionEvent()
{
}

/**
* Constructor setting the error message.
* @param errorMessage Error message to be set.
*/
protected ExceptionEvent(String errorMessage)
{
this.errorMessage = errorMessage;
}

/**
* Constructor setting all the fields given as parameters.
* @param errorCode Error code.
* @param errorMessage Error message
* @param severity Severity.
*/
protected ExceptionEvent(int errorCode, String errorMessage, Severity severity)
{
this.errorCode = errorCode;
this.errorMessage = errorMessage;
this.severity = severity;
}



// ------
// public accessors/mutators
// ------

//--------------------------------------------------------
// Error Code methods
//--------------------------------------------------------

/**
* Set the error code as an int. Mutation.
* @param code Error code.
*/
@Override
public void setErrorCode( int code )
{
// Every mutator calls assertState before writing, while the getters read without that check.
assertState();
errorCode = code;
}//setErrorCode

/**
* Get the error code as an int. Access.
* @return The error code.
*/
@Override
public int getErrorCode()
{
return errorCode;
}//getErrorCode

/**
* Get the error code as a String. Access.
* @return The error code.
*/
@Override
public String getErrorCodeAsString()
{
// Never null: the default code 0 gives "0".
return Integer.toString(errorCode);
}//getErrorCodeAsString

//--------------------------------------------------------
// Severity methods
//--------------------------------------------------------

/**
* Set the severity. Mutation.
* @param severity Severity.
*/
@Override
public void setSeverity(Severity severity)
{
assertState();
this.severity = severity;
}//setSeverity

/**
* Get the severity. Access.
* @return The severity.
*/
@Override
public Severity getSeverity()
{
return severity;
}//getSeverity

//--------------------------------------------------------
  // Exception methods
  //--------------------------------------------------------

/**
* Set the error message. Mutation.
* @param errorMessage The error message.
*/
public void setErrorMessage(String errorMessage)
{
assertState();
this.errorMessage = errorMessage;
}//setErrorMessage

/**
* Get the error message. Access.
* @return Error message.
*/
@Override
public String getErrorMessage()
{
return errorMessage;
}//getErrorMessage

/**
* Get the eventSink value. Access.
* @return A copy of the event sink, or null if it is not set.
*/
@Override
public byte[] getEventSink()
{
// A copy is returned so callers cannot change the stored sink; the setter keeps the caller's array
// without copying it.
return (eventSink != null) ? (byte[]) eventSink.clone() : null;
}//getEventSink

/**
* Update the eventSink object. Mutation.
* @param eventSink The event sink.
*/
@Override
public void setEventSink(byte[] eventSink)
{
assertState();
this.eventSink = eventSink;
}//setEventSink


// ------
// protected getters
// ------

/**
* Used by the framework to determine if the Acknowledgement level is satisfied.
* A null tells the framework there is no data to consume.
*
* @return null.
* @throws SecurityViolationException Illegal data access security mechanism. <b>Not Thrown in ExceptionEvent implementation.</b>
*/
@Override
protected Object getAcknowledgementData()
   throws SecurityViolationException
{
// An exception event carries no payload, so there is nothing for the acknowledgement level to
// consume.
return null;
}//getAcknowledgementData


// ------
// Field Path Methods
// ------

/**
* Getter of class type corresponding to an SDR path.
*
* @param sdrPath Simple Data Object relative path.
* @return String for //errorMessage and //severity, Integer for //errorCode.
* @throws SDOPropertyException Invalid SDR path format.
*/
@Override
protected Class getPropertyClass(String sdrPath)
   throws SDOPropertyException
{
if (sdrPath.equals("//errorMessage") ||
    sdrPath.equals("//severity"))
   {
   // Severity is reported as String although the field is a Severity.
   return String.class;
   }
else if (sdrPath.equals("//errorCode"))
   {
   // The boxed Integer stands for the int errorCode.
   return Integer.class;
   }
else
   {
   throw new SDOPropertyException(getInvalidSDRPathMessage(sdrPath));
   }
}//getPropertyClass


// ------
// java.lang.Object methods
// ------

@Override
public boolean equals(Object other)
{
// The sink is compared by content, and the message and severity with a null-safe comparison, so
// two null values count as equal.
return this == other ||
         other instanceof ExceptionEvent &&
         super.equals(other) &&
         Arrays.equals(eventSink, ((ExceptionEvent)other).eventSink) &&
         errorCode == ((ExceptionEvent)other).errorCode &&
         Utils.equalsNullSafe(errorMessage, ((ExceptionEvent)other).errorMessage) &&
         Utils.equalsNullSafe(severity, ((ExceptionEvent)other).severity);
}


}//ExceptionEvent
