/*
 * Contract for a listener that receives advisory event datagrams and reports its own name.
 */
package com.alvitra.runtime.listeners;

import com.alvitra.sdo.AdvisoryEventDatagram;

public interface RuntimeAdvisoryListener {
    void onEvent(AdvisoryEventDatagram advisoryEvent);
    String getListenerName();
}
