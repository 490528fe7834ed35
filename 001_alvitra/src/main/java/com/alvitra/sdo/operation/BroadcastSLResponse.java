/*
 * Carries a broadcast's results as an ordered list of node-name and value pairs, plus a prefix
 * string, and reports its own event id so listeners can tell it from other responses.
 */
package com.alvitra.sdo.operation;

import com.alvitra.lib.utils.Pair;

import java.util.ArrayList;
import java.util.List;

public final class BroadcastSLResponse extends SLResponse {

    public final static String EVENT_ID = "e.sys.sl.BroadcastResponse";

    private String prefix;
    /**
     * Stays null until the first addValue, so getValues returns null when no result was added.
     */
    private List<Pair<String, Object>> values = null; // <Node, Result>

    public BroadcastSLResponse() {
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    /**
     * Synchronized so concurrent adds do not race on creating the list.
     */
    public synchronized void addValue(String nodeName, Object value) {
        if (values == null) {
            values = new ArrayList<>();
        }

        values.add(new Pair<>(nodeName, value));
    }

    public List<Pair<String, Object>> getValues() {
        return values;
    }

    @Override
    public String getEventId() {
        return BroadcastSLResponse.EVENT_ID;
    }
}
