/*
 * Walks the XML of one element from the pull parser and dispatches each child start tag to the
 * processor the server registers under the child's namespace-qualified name. Children with no
 * registered processor are skipped. A processor found this way gets the same session and context
 * and consumes its own element, so this loop only stops at the end tag of the element it started
 * on. Text and the closing tag go to hooks that do nothing here.
 */
package com.alvitra.sef.network.xmpp.server.impl;

import com.alvitra.sdo.event.XMPPEvent;
import com.alvitra.sef.network.xmpp.server.XMPPSession;
import com.alvitra.sef.network.xmpp.server.XMPPSessionProcessor;

import java.io.EOFException;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XMPPDefaultSessionProcessorImpl
        implements XMPPSessionProcessor {

    @Override
    public void process(final XMPPSession session, final Object context)
            throws Exception {

        XmlPullParser xpp = session.getInput();
        // Name of the element the parser is on at entry; the loop below ends at the first end tag
        // with this same name.
        String currentEventName = getEventName(xpp.getNamespace(), xpp.getName());

        if (context instanceof XMPPEvent) {
            String type = ((XMPPEvent) context).getType();
            // A context event of type "error" has its whole current element consumed unread.
            if ("error".equals(type)) {
                skip(session.getInput());
                return;
            }
        }

        for (int eventType = xpp.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {

            if (eventType == XmlPullParser.START_TAG) {
                processStartTag(session, context);
            }
            else if (eventType == XmlPullParser.TEXT) {
                processText(session, context);
            }
            else if (eventType == XmlPullParser.END_TAG
                    && currentEventName.equals(getEventName(xpp.getNamespace(), xpp.getName()))) {
                processEndTag(session, context);
                return;
            }
        }
    }

    public void processStartTag(final XMPPSession session, final Object context)
            throws Exception {

        XmlPullParser xpp = session.getInput();
        String eventName = getEventName(xpp.getNamespace(), xpp.getName());

        session.logDebug("Processing event [" + eventName + "]...");

        // The lookup key is "namespace:name", e.g. "jabber:client:message" for a message element
        // in the jabber:client namespace.
        XMPPSessionProcessor processor = session.getServer().getProcessor(eventName);

        if (processor != null) {
            // An EOFException from the nested processor is ignored, and other failures go to
            // session.processException only while the server runs and the session is open.
            try {
                processor.process(session, context);
            }
            catch (EOFException exception) {
            } // ignore
            catch (Exception exception) {
                if (session.getServer().isStarted() && session.isOpened()) {
                    session.processException("Processing of event [" + eventName + "] failed.", exception);
                }
            }
        }
        else {

            session.logDebug("Unable to find processor for event: " + eventName);

            // The unhandled element is consumed before the hook runs, so the caller's loop resumes
            // after its end tag.
            skip(xpp);
            onUnableToFindProcessor(session, context, eventName);
        }
    }

    public void processEndTag(final XMPPSession session, final Object context)
            throws Exception {
    }

    public void processText(final XMPPSession session, final Object context)
            throws Exception {
    }

    @SuppressWarnings("unused")
    protected void onUnableToFindProcessor(final XMPPSession session, final Object context, String eventName)
            throws Exception {
    }

    protected void skip(final XmlPullParser xpp)
            throws XmlPullParserException, IOException {

        // Consumes the element at the current start tag through its end tag, recursing on nested
        // start tags so their end tags do not stop the outer loop. For <a><b/></a>, the inner call
        // consumes </b> and the outer call stops at </a>. If the parser is not on a start tag,
        // nothing is read.
        int eventType = xpp.getEventType();
        if (eventType == XmlPullParser.START_TAG) {
            while (eventType != XmlPullParser.END_TAG) {
                eventType = xpp.next();
                if (eventType == XmlPullParser.START_TAG) {
                    skip(xpp);
                }
            }
        }
    }

    protected StringBuffer serialize(final XmlPullParser xpp)
            throws XmlPullParserException, IOException {

        // Rebuilds the current element as text, e.g. <x xmlns='ns' k='v'>hi</x>, serializing
        // nested elements recursively and appending text as the parser returns it; returns null
        // when the parser is not on a start tag.
        StringBuffer result = null;

        int eventType = xpp.getEventType();
        if (eventType == XmlPullParser.START_TAG) {

            result = getStartElementAsStringBuffer(xpp);
            String elementName = xpp.getName();

            while (eventType != XmlPullParser.END_TAG) {

                eventType = xpp.next();

                if (eventType == XmlPullParser.START_TAG) {
                    result.append(serialize(xpp));
                }
                else if (eventType == XmlPullParser.TEXT) {
                    result.append(xpp.getText());
                }
            }
            result.append("</").append(elementName).append(">");
        }

        return result;
    }

    private StringBuffer getStartElementAsStringBuffer(final XmlPullParser xpp) {

        StringBuffer result = new StringBuffer();

        String elementName = xpp.getName();
        String elementNamespace = xpp.getNamespace();

        result.append("<").append(elementName);
        if (elementNamespace != null && elementNamespace.length() > 0) {
            result.append(" xmlns='").append(elementNamespace).append("'");
        }

        // attributes
        String value, name;
        int attributeCount = xpp.getAttributeCount();
        for (int i = 0; i < attributeCount; i++) {
            value = xpp.getAttributeValue(i);
            name = xpp.getAttributeName(i);
            result.append(" ").append(name).append("='").append(value).append("'");
        }

        result.append(">");

        return result;
    }

    protected String getEventName(final String namespace, final String name) {
        // A null namespace becomes empty, so a "presence" element with no namespace maps to
        // ":presence".
        return (namespace != null ? namespace : "") + ":" + name;
    }
}
