/*
 * Carries an event's correlation id as bytes, together with its group id, key and reply-to
 * address. It can be built from an EventIdentity, and cloning gives it its own copy of the id
 * bytes.
 */
package com.alvitra.sdo.utils;

import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.service.osf.eim.EventIdentity;

public class EIMObject extends CloneableDataObject {

    private byte[] correlationId;
    private String eventGroupId;
    private String eventKey;
    private String replyTo;

    public EIMObject(){}

    public EIMObject(byte[] correlationId, String eventGroupId, String eventKey, String replyTo){
        this.correlationId = correlationId;
        this.eventGroupId = eventGroupId;
        this.eventKey = eventKey;
        this.replyTo = replyTo;
    }

    public EIMObject(EventIdentity eventIdentity, String replyTo){
        // Stores the identity's byte array itself, not a copy.
        this(eventIdentity.correlationId, eventIdentity.eventGroupId, eventIdentity.eventKey, replyTo);
    }

    /**
     * Returns the internal array, so writes into it change this object.
     */
    public byte[] getCorrelationId() {
        return correlationId;
    }

    public void setCorrelationId(String correlationId) {
        // String.getBytes() with no argument uses the platform default charset, so the same string
        // can give different bytes on differently configured machines.
        this.correlationId = correlationId!=null?correlationId.getBytes():null;
    }

    public void setCorrelationIdAsBytes(byte[] correlationId) {
        this.correlationId = correlationId;
    }

    public String getEventGroupId() {
        return eventGroupId;
    }

    public void setEventGroupId(String group) {
        this.eventGroupId = group;
    }

    public String getEventKey() {
        return eventKey;
    }

    public void setEventKey(String key) {
        this.eventKey = key;
    }

    public String getReplyTo() {
        return replyTo;
    }

    @Override
    public EIMObject clone(){
        EIMObject eimOb = (EIMObject) super.clone();
        // Copies the byte array so the clone and this object do not share it; the strings are
        // immutable and need no copy.
        eimOb.correlationId = correlationId!=null?correlationId.clone():null;
        return eimOb;
    }

}
