/*
 * Carries the status of a backend operation: message text, a severity type, an optional Throwable,
 * the component and session names it came from, and an optional sequence id. Public constructors
 * take the names directly or read them from an MFSession through init. The boolean forms map true
 * to INFO and false to ERROR. isOK works from the type alone, so a WARNING message does not count
 * as OK.
 */
package com.alvitra.sdo.operation;

import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.slex.MFSession;

/**
 * Class contains execution (backend operation) status.
 * Provides information is operation ended successfully or not.
 * You can use method isOK() to determine the status.
 * Success/failure status is set by constructor parameter.
 * <p>
 * As well it provides execution message.
 * Optionally you can get exception (Throwable) if exception is cause of backend processing failure.
 */
public class SLMessage extends CloneableDataObject {

    //String Event ID: e.sys.sl.Message
    public static final String EVENT_ID="e.sys.sl.Message";

    public enum Type {
        INFO,
        WARNING,
        ERROR
    }

    private String text;
    /**
     * Defaults to INFO, so the no-argument constructor builds a message that isOK reports as
     * successful.
     */
    private Type type=Type.INFO;

    private Throwable exception;

    private String componentName;
    private String slSessionName;
    private SLMessageSequenceId messageSequenceId;

    /**
     * Leaves text, exception, names and sequence id null and the type INFO; the setters can fill
     * the names later.
     */
    public SLMessage() {}

    /**
     * Has no type or flag argument, so the message is INFO.
     */
    public SLMessage(String text, String componentName, String slSessionName) {
        this(text, true);
        init(componentName, slSessionName);
    }

    public SLMessage (String text, boolean isOK, String componentName, String slSessionName) {
        this(text, isOK);
        init(componentName, slSessionName);
    }

    /**
     * For example, isOK false gives an ERROR message tagged with the session's component and
     * session names.
     */
    public SLMessage(String text, boolean isOK, MFSession session) {
        this(text, isOK?Type.INFO:Type.ERROR, session);
    }

    public SLMessage(String text, Type type, MFSession session) {
        this(text, type);
        init(session);
    }

    public SLMessage(String text, MFSession session) {
        this(text, true, session);
    }

    private SLMessage(String text, boolean isOK){
        this(text, isOK?Type.INFO:Type.ERROR);
    }

    private SLMessage(String text, Type type){
        this.text=text;
        this.type=type;
    }

    /**
     * Text stays null here, so getText and toString show null; the failure details live in the
     * Throwable.
     */
    public SLMessage(Throwable exception, MFSession session) {
        this.exception=exception;
        this.type=Type.ERROR;
        init(session);
    }

    /**
     * Copies content from another message but takes the names from the given session, not from the
     * source. The same SLMessageSequenceId object is shared, not duplicated.
     */
    public SLMessage(SLMessage message, MFSession session) {
        this.text=message.text;
        this.type=message.type;
        this.exception=message.exception;
        this.messageSequenceId=message.messageSequenceId;
        init(session);
    }

    /**
     * Reads both names from the session at construction; later changes to the session are not
     * reflected.
     */
    private void init(MFSession session) {
        init(session.getComponentName(), session.getSLSessionName());
    }

    private void init(String componentName, String slSessionName) {
        this.componentName=componentName;
        this.slSessionName=slSessionName;
    }

    public String getText() {
        return text;
    }

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public String getSLSessionName() {
        return slSessionName;
    }

    public void setSLSessionName(String slSessionName) {
        this.slSessionName = slSessionName;
    }

    public Type getType() {
        return type;
    }

    public Throwable getException() {
        return exception;
    }

    /**
     * Only INFO counts as success; WARNING and ERROR both return false.
     */
    public boolean isOK() {
        return type==Type.INFO;
    }

    public void setMessageSequenceId(SLMessageSequenceId messageSequenceId) {
        this.messageSequenceId = messageSequenceId;
    }

    public SLMessageSequenceId getMessageSequenceId() {
        return messageSequenceId;
    }

    @Override
    public String toString() {
        // Leaves out the type, the exception and the sequence id.
        return "SLMessage("+text+", "+componentName+", "+slSessionName+")";
    }
}
