/*
 * Carries an exception raised during replication, together with a formatted message, the full
 * stack trace text and a comment about repetition. fillFromException sets all four fields in one
 * call from a Throwable and an optional cache entry. The individual setters allow the same fields
 * to be set one by one.
 */
package com.alvitra.sdo.advisory;

import com.alvitra.ds.replication.MessagesExpirationCache;
import com.alvitra.tools.log.monitor.Utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ReplicationExceptionAdvisory extends AbstractReplicationAdvisory {
    public final static String EVENT_ID = "advisory.replication.Exception";
    private Throwable exception;
    private String comment;
    private String exceptionStackTrace;
    private String exceptionMessage;

    public ReplicationExceptionAdvisory() {
        super(EVENT_ID);
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }


    public void setExceptionStackTrace(String exceptionStackTrace) {
        this.exceptionStackTrace = exceptionStackTrace;
    }

    public String getExceptionStackTrace() {
        return exceptionStackTrace;
    }

    public void setExceptionMessage(String exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    /**
     * Renders the stack trace into a StringWriter through a PrintWriter and stores that text,
     * while the message comes from Utils.formatExceptionWithUnrepeatedCauses. A null messageInfo
     * gives an empty comment rather than null. A null exception throws NullPointerException at
     * printStackTrace before any field is set.
     */
    public void fillFromException(Throwable exception, MessagesExpirationCache.MessageInfo messageInfo) {

        String repeatedInfo = messageInfo != null ? messageInfo.getRepeatedInfo() : "";

        StringWriter stringWriter = new StringWriter();
        exception.printStackTrace(new PrintWriter(stringWriter));
        stringWriter.toString();

        setException(exception);
        setExceptionMessage(Utils.formatExceptionWithUnrepeatedCauses(exception));
        setExceptionStackTrace(stringWriter.toString());
        setComment(repeatedInfo);
    }
}
