/*
 * Holds the result of a backend call. It can carry text, a RowSet, an arbitrary object, a list of
 * messages or a Throwable, plus a success flag and the last message sequence id. Each constructor
 * fills one payload. isOK starts true and changes only through the Throwable constructors or the
 * (text, isOK) constructor. setObject returns this, so it can be chained after construction.
 */
package com.alvitra.sdo.operation;

import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.rowset.RowSet;

import java.util.ArrayList;
import java.util.List;

public class SLResponse extends CloneableDataObject {

    //String Event ID: e.sys.sl.Response
    public static final String EVENT_ID="e.sys.sl.Response";

    private String text=null;
    private RowSet rowSet=null;
    private Throwable exception=null;
    private boolean isOK=true;
    private Object object=null;
    /**
     * Stays null until a list is passed in or addMessage runs, so callers of getMessages must
     * handle null.
     */
    private List<String> messages=null;

    private SLMessageSequenceId lastMessageSequenceId;

    public SLResponse() {
    }

    public SLResponse(String text) {
        this.text=text;
    }

    public SLResponse(RowSet rowSet) {
        this.rowSet=rowSet;
    }

    public SLResponse(Throwable exception) {
        this.exception=exception;
        isOK=false;
    }

    public SLResponse(String text, boolean isOK) {
        this.text=text;
        this.isOK=isOK;
    }

    public SLResponse(List<String> messages) {
        this.messages=messages;
    }

    /**
     * Delegates to the Throwable constructor first, so isOK is false before the text is set.
     */
    public SLResponse(String text, Throwable exception) {
        this(exception);
        this.text=text;
    }

    public RowSet getRowSet() {
        return rowSet;
    }

    public void setRowSet(RowSet rowSet) {
        this.rowSet = rowSet;
    }

    public Object getObject() {
        return object;
    }

    public SLResponse setObject(Object object) {
        this.object = object;
        return this;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Throwable getException() {
        return exception;
    }

    public boolean isOK() {
        return isOK;
    }

    public List<String> getMessages() {
        return messages;
    }

    public void setMessages(List<String> messages) {
        this.messages = messages;
    }

    /**
     * Creates an ArrayList on the first call. A list handed in through the constructor or
     * setMessages is used as it is and receives the added message.
     */
    public void addMessage(String message) {
        if (messages==null) {
            messages=new ArrayList<String>();
        }
        messages.add(message);
    }

    /**
     * Returns the class constant, so every response reports the same event id.
     */
    public String getEventId() {
        return EVENT_ID;
    }

    public void setLastMessageSequenceId(SLMessageSequenceId lastMessageSequenceId) {
        this.lastMessageSequenceId = lastMessageSequenceId;
    }

    public SLMessageSequenceId getLastMessageSequenceId() {
        return lastMessageSequenceId;
    }
}
