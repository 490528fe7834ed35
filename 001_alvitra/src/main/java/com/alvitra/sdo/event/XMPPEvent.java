package com.alvitra.sdo.event;

import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SDOFormatException;
import com.alvitra.sdo.SDOPropertyException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sef.utils.Utils;

public final class XMPPEvent extends AbstractMutableEvent implements EventDatagram {

    public static final String MESSAGE_EVENT_ID = "event.xmpp.message";
    public static final String PRESENCE_EVENT_ID = "event.xmpp.presence";
    public static final String IQ_EVENT_ID = "event.xmpp.iq";
    public static final String TYPE_GET = "get";
    public static final String TYPE_SET = "set";
    public static final String TYPE_RESULT = "result";
    public static final String TYPE_ERROR = "error";
    public static final String TYPE_AVAILABLE = "available";
    public static final String TYPE_UNAVAILABLE = "unavailable";
    public static final String TYPE_SUBSCRIBE = "subscribe";
    public static final String TYPE_SUBSCRIBED = "subscribed";
    public static final String TYPE_UNSUBSCRIBE = "unsubscribe";
    public static final String TYPE_UNSUBSCRIBED = "unsubscribed";
    public static final String TYPE_PROBE = "probe";
    private static final String TO_PROPERTY = "to";
    private static final String FROM_PROPERTY = "from";
    private static final String TYPE_PROPERTY = "type";
    private static final String ERROR_PROPERTY = "error";
    private static final String ERROR_CODE_PROPERTY = "errorCode";
    private static final String PRIORITY_PROPERTY = "priority";
    private static final String ID_PROPERTY = "id";
    private static final String SUBJECT_PROPERTY = "subject";

    /**
     * The data of this XMPPEvent. The body is held separately from the
     * event properties.
     */
    protected String body;

    protected XMPPEvent() {
    }

    protected XMPPEvent(String id) throws SDOFormatException {
        super(id);
    }

    // XMPP property support
    public String getTo() {
        return getEventStringPropertyOrNull(TO_PROPERTY);
    }

    public void setTo(String to) {
        reset(false);
        setEventStringPropertyOrNull(TO_PROPERTY, to);
    }

    public String getFrom() {
        return getEventStringPropertyOrNull(FROM_PROPERTY);
    }

    public void setFrom(String from) {
        setEventStringPropertyOrNull(FROM_PROPERTY, from);
    }

    public String getType() {
        return getEventStringPropertyOrNull(TYPE_PROPERTY);
    }

    public void setType(String type) {
        setEventStringPropertyOrNull(TYPE_PROPERTY, type);
    }

    public String getError() {
        return getEventStringPropertyOrNull(ERROR_PROPERTY);
    }

    public void setError(String error) {
        setEventStringPropertyOrNull(ERROR_PROPERTY, error);
    }

    public int getErrorCode() {
        return getEventIntPropertyOrNeg(ERROR_CODE_PROPERTY);
    }

    public void setErrorCode(int errorCode) {
        setEventIntPropertyOrNeg(ERROR_CODE_PROPERTY, errorCode);
    }

    public int getPriority() {
        return getEventIntPropertyOrNeg(PRIORITY_PROPERTY);
    }

    public void setPriority(int priority) {
        setEventIntPropertyOrNeg(PRIORITY_PROPERTY, priority);
    }

    public String getId() {
        return getEventStringPropertyOrNull(ID_PROPERTY);
    }

    public void setId(String id) {
        setEventStringPropertyOrNull(ID_PROPERTY, id);
    }

    public String getThread() {
        return getId();
    }

    public void setThread(String thread) {
        setId(thread);
    }

    public String getSubject() {
        return getEventStringPropertyOrNull(SUBJECT_PROPERTY);
    }

    public void setSubject(String subject) {
        setEventStringPropertyOrNull(SUBJECT_PROPERTY, subject);
    }

    public String getShow() {
        return getSubject();
    }

    public void setShow(String show) {
        setSubject(show);
    }

    // body aliases
    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getStatus() {
        return getBody();
    }

    public void setStatus(String status) {
        setBody(status);
    }

    public String getData() {
        return getBody();
    }

    public void setData(String data) {
        setBody(data);
    }

    /**
     * Gets the acknowledgement data for this XMPPEvent
     */
    @Override
    protected Object getAcknowledgementData() throws SecurityViolationException, SDOException {
        return getBody();
    }

    /**
     * Returns the value of the specified event property, or null when it is
     * empty or cannot be read.
     *
     * @param name the name of the property.
     *
     * @return the value of the property.
     */
    protected String getEventStringPropertyOrNull(String name) {
        try {
            String result = getEventStringProperty(name);
            return result.isEmpty() ? null : result;
        } catch (Exception exc) {
            return null;
        }
    }

    /**
     * Sets the value of the specified event property unless the value is null.
     * Failures are ignored.
     *
     * @param name the name of the property.
     * @param value the value of the property.
     */
    protected void setEventStringPropertyOrNull(String name, String value) {
        try {
            if (value != null) {
                setEventStringProperty(name, value);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the value of the specified event property, or -1 when it cannot
     * be read.
     *
     * @param name the name of the property.
     *
     * @return the value of the property.
     */
    protected int getEventIntPropertyOrNeg(String name) {
        try {
            return getEventIntProperty(name);
        } catch (Exception exc) {
            return -1;
        }
    }

    /**
     * Sets the value of the specified event property. Failures are ignored.
     */
    protected void setEventIntPropertyOrNeg(String name, int value) {
        try {
            setEventIntProperty(name, value);
        } catch (Exception ignored) {
        }
    }

    /**
     *
     * @return a prototype instance of this class.
     */
    static XMPPEvent createPrototype() {
        try {
            XMPPEvent result = new XMPPEvent();
            result.setEventStringProperty("to", "");
            result.setEventStringProperty("from", "");
            result.setEventStringProperty("type", "");
            result.setEventStringProperty("error", "");
            result.setEventIntProperty("errorCode", -1);
            result.setEventIntProperty("priority", -1);
            result.setEventStringProperty("id", "");
            result.setEventStringProperty("subject", "");
            return result;
        } catch (Exception exception) {
            throw new RuntimeException("Creation of XMPPEvent prototype failed.", exception);
        }
    }

    /**
     * Gets the class of event body object for the specified SDR data path.
     *
     * @param sdrPath the SDR data path.
     *
     * @return the class of event body object.
     */
    @Override
    protected Class getPropertyClass(String sdrPath) throws SDOPropertyException {
        Class result;
        if (sdrPath.equals("//body")) {
            result = String.class;
        } else {
            throw new SDOPropertyException(getInvalidSDRPathMessage(sdrPath));
        }
        return result;
    }

    @Override
    public boolean equals(Object other) {
        return this == other
                || other instanceof XMPPEvent
                && super.equals(other)
                && Utils.equalsNullSafe(body, ((XMPPEvent) other).body);
    }
}
