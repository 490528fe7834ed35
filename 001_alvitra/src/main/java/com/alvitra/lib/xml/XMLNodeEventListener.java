package com.alvitra.lib.xml;

/**
 * XMLNode event listener.
 */
public interface XMLNodeEventListener {

    /**
     * Get XML node path event handler is listening for.
     *
     * @return XML node path.
     */
    String getXPath();


    /**
     * Get XML node event id.
     *
     * @return Event id.
     */
    String getEventId();


    /**
     * XML node data callback method.
     *
     * @param  xmlNode XML Node with data.
     */
    void onData(XMLNode xmlNode);

}
