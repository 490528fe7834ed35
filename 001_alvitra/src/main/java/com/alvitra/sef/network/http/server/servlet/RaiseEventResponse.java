/*
 * Immutable value that pairs a status string with a numeric timestamp. Both are set once in the
 * constructor and only read through the getters.
 */
package com.alvitra.sef.network.http.server.servlet;

public class RaiseEventResponse{
    private String Status;
    private long Timestamp;
    public RaiseEventResponse(String status, long timestamp){
        Status = status;
        Timestamp = timestamp;
    }


    public String getStatus() {
        return Status;
    }

    public long getTimestamp() {
        return Timestamp;
    }
}
