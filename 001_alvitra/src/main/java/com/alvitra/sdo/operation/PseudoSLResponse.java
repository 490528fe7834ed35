/*
 * Adds no state to SLResponse; only its distinct event id sets it apart.
 */
package com.alvitra.sdo.operation;

public final class PseudoSLResponse extends SLResponse {
    public final static String EVENT_ID = "e.sys.sl.PseudoResponse";

    @Override
    public String getEventId() {
        return PseudoSLResponse.EVENT_ID;
    }
}
