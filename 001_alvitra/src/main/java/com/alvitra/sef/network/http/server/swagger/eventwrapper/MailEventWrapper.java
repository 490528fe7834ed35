/*
 * Exposes a MailEvent's subject, recipients, body, content type and attachments as named fields
 * over the shared datagram fields.
 */
package com.alvitra.sef.network.http.server.swagger.eventwrapper;

import com.alvitra.sdo.event.MailEvent;

import java.util.List;

public class MailEventWrapper extends EventDatagramWrapper<MailEvent> {

    public MailEventWrapper() {
        super(MailEvent.class);

        fields.put("subject",String.class);
        // Registered as String[] for callers, while the setters below receive a List built from an
        // array or a collection.
        fields.put("to",String[].class);
        fields.put("cc",String[].class);
        fields.put("body",String.class);
        fields.put("contentType",String.class);
        fields.put("attachments", MailEvent.MailAttachment[].class);
    }

    @Override
    protected void onSetField(MailEvent event, String name, Object value) throws Exception {
        if ( name.equals("subject") ) {
            event.setSubject(convertValueTo(value,String.class));
        } else if ( name.equals("to") ) {
            event.setTo(convertValueTo(value,List.class));
        } else if ( name.equals("cc") ) {
            event.setCc(convertValueTo(value,List.class));
        } else if ( name.equals("body") ) {
            event.setBody(convertValueTo(value,String.class));
        } else if ( name.equals("contentType") ) {
            event.setContentType(convertValueTo(value,String.class));
        } else if ( name.equals("attachments") ) {
            // Each element is cast to MailAttachment, and a wrong element type fails with
            // ClassCastException, which setField wraps. Attachments are added one by one through
            // addAttachment rather than set as a whole.
            for ( Object attachment : convertValueTo(value,List.class) ) {
                event.addAttachment( (MailEvent.MailAttachment) attachment);
            }
        } else {
            super.onSetField(event,name,value);
        }
    }
}
