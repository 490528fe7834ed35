package com.alvitra.sdo.event;

import com.alvitra.sdo.EventAnnotation;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SDOFormatException;
import com.alvitra.sdo.SDOPropertyException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sef.utils.Utils;

import java.sql.Timestamp;
import java.util.HashMap;

/**
 * The <code>LogEvent</code> class holds the timestamp and the contents of a log message.
 *
 * <p>Two fields can be annotated: the timestamp (in the form of milliseconds, SDR path
 * <code>//logTimestampMillis</code>) and the log message (SDR path <code>//logMessage</code>).
 */
public class LogEvent extends AbstractMutableEvent implements EventDatagram{        
    /**
     * Defaults to 0 and the message to null until set; both live in fields rather than properties,
     * so equals and doAnnotate read them directly.
     */
    protected long logTimestampMillis;
    protected String logMessage;    

    /**
     * Creates an empty event.
     */
    protected LogEvent(){
        super();
    }

    /**
     * Creates an event with the given id.
     */
    protected LogEvent(String id) throws SDOFormatException{
        super(id);
    }  

    /**
     * Set the timestamp of the log message.
     *
     * @param logTimestamp The timestamp when the log message was created.
     * @throws SecurityViolationException If writing is not allowed.
     */
    public void setLogTimestamp(Timestamp logTimestamp) throws SecurityViolationException{
        assertState();
        assertWriteAccess();

        // Only milliseconds are kept, so nanoseconds beyond the millisecond in the Timestamp are
        // dropped; a null argument throws NullPointerException.
        this.logTimestampMillis = logTimestamp.getTime();
    }

    /**
     * Retrieve the timestamp of the log message as a Timestamp.
     *
     * @return The Timestamp.
     * @throws SecurityViolationException If reading is not allowed.
     */
    public Timestamp getLogTimestamp() throws SecurityViolationException{
        assertReadAccess();

        // A new Timestamp is built on each call, so changing the returned object does not change
        // the event.
        return new Timestamp(this.logTimestampMillis);
    }

    /**
     * Set the timestamp of the log message in milliseconds.
     *
     * @param logTimestampMillis The timestamp in milliseconds when the log message was created.
     * @throws SecurityViolationException If writing is not allowed.
     */
    public void setLogTimestampMillis(long logTimestampMillis) throws SecurityViolationException{
        assertState();
        assertWriteAccess();

        this.logTimestampMillis = logTimestampMillis;
    }

    /**
     * Retrieve number of milliseconds that represents the date-time of the log message.
     *
     * @return The number of milliseconds of the log message.
     * @throws SecurityViolationException If reading is not allowed.
     */
    public long getLogTimestampMillis() throws SecurityViolationException{
        assertReadAccess();

        return this.logTimestampMillis;
    }

    /**
     * Set the log message.
     *
     * @param logMessage The log message contents.
     * @throws SecurityViolationException If writing is not allowed.
     */
    public void setLogMessage(String logMessage) throws SecurityViolationException{
        assertState();
        assertWriteAccess();

        this.logMessage = logMessage;
    }

    /**
     * Retrieve the log message.
     * @return The log message as a String.
     * @throws SecurityViolationException If reading is not allowed.
     */
    public String getLogMessage() throws SecurityViolationException{
        assertReadAccess();

        return this.logMessage;
    }

    /**
     * The <code>LogEvent</code> does not define any acknowledgement data.
     *
     * @return A <code>null</code> value.
     */
    @Override
    protected Object getAcknowledgementData() throws SecurityViolationException, SDOException{
        return null;
    }

    /**
     * Only these three paths resolve; any other path throws SDOPropertyException because LogEvent
     * has no nested data.
     */
    @Override
    protected Class getPropertyClass(String sdrPath) throws SDOPropertyException{
        Class result;
        if (sdrPath.equals("//logTimestamp")){
            result = Timestamp.class;
        } else if (sdrPath.equals("//logTimestampMillis")){
            // Reported as String although the field is a long; doAnnotate passes the long value.
            result = String.class;
        } else if (sdrPath.equals("//logMessage")){
            result = String.class;
        } else {
            throw new SDOPropertyException(getInvalidSDRPathMessage(sdrPath));
        }

        return result;
    }

    /**
     * Sets the annotated properties from the two annotatable fields of <code>LogEvent</code>.
     *
     * @throws SDOException If there is any exception setting the values.
     */
    @Override
    protected void doAnnotate() throws SDOException{
        // Paths other than the two handled below, including "//logTimestamp", are passed over
        // without setting a property.
        HashMap<String, EventAnnotation> annotations = this.getAnnotations();

        if (annotations != null){
            for (EventAnnotation annotation : annotations.values() ){
                if (annotation.getSDRPath().equals("//logTimestampMillis")){
                    setAnnotatedProperty(annotation.getPropertyName(), this.logTimestampMillis);
                } else if (annotation.getSDRPath().equals("//logMessage")){
                    setAnnotatedProperty(annotation.getPropertyName(), this.logMessage);
                }
            }
        }
    }

    /**
     * Compares the timestamp and the message to determine if two <code>LogEvent</code>
     * instances have identical values.
     *
     * @param obj The reference object with which to compare.
     * @return True if equal, false otherwise.
     */
    @Override
    public boolean equals(Object obj){
        // A null message is equal only to another null message, and the timestamps are compared as
        // exact millisecond values.
        return (this == obj) || (obj instanceof LogEvent && super.equals(obj)
                && this.logTimestampMillis == ((LogEvent)obj).logTimestampMillis
                && Utils.equalsNullSafe(this.logMessage, ((LogEvent)obj).logMessage));
    }
}
