/*
 * Keeps SL file download and upload requests suspended, so fabric-side SLFileMessage operations
 * can write to the response or read from the request body while the request stays open. hold
 * suspends a Jetty continuation for the request, stores it under a filename:session key and
 * completes the waiting event. write, read, skip, getAvailable and close then find that
 * continuation by the same key, built from the message. An entry leaves the map when its close
 * message arrives, when its hold timeout expires, or when close() completes all entries.
 */
package com.alvitra.sef.network.http.server.fabric;

import com.alvitra.Trace;
import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.sdo.operation.SLFileMessage;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.continuation.Continuation;
import org.eclipse.jetty.continuation.ContinuationListener;
import org.eclipse.jetty.continuation.ContinuationSupport;

/**
 * This class keeps information about hold requests for incoming SL file download/upload requests.
 */
public class SLFileDownloadUploadRequestsHolder {

    public static final String FILENAME = "filename";
    public static final String SL_SESSION_NAME = "slSessionName";
    public static final String EVENT_UNIQUE_ID = "eventUniqueId";
    public static final String ATTRIBUTE_FILENAME_SL_SESSION_ID = "filenameSLSEssionId";
    public static final String ATTRIBUTE_URL = "url";

    private HTTPServerFabricConnectionImpl connection;
    private Map<String, Continuation> continuations = new ConcurrentHashMap<>();

    public SLFileDownloadUploadRequestsHolder(HTTPServerFabricConnectionImpl connection) {
        this.connection = connection;
    }

    /**
     * Returns true if request is hold.
     * false - if request does not have mandatory parameters.
     */
    public boolean hold(FabricHTTPRequest url, HttpServletResponse response) throws FabricConnectionException {
        String filename = url.getParameter(FILENAME);
        String slSessionName = url.getParameter(SL_SESSION_NAME);
        String uniqueId = url.getParameter(EVENT_UNIQUE_ID);

        if (filename == null || filename.length() == 0 ||
                slSessionName == null || slSessionName.length() == 0 ||
                uniqueId == null || uniqueId.length() == 0) {
            return false;
        }
        // Example: filename report.csv in session s1 gives the key "report.csv:s1"; a second hold
        // with the same pair replaces the stored continuation.
        String filenameSLSessionId = makeFilenameSLSessionId(filename, slSessionName);
        Continuation continuation = ContinuationSupport.getContinuation(url.getRequest());
        // The timeout is the owning connection's reverse connection hold timeout, read each time a
        // request is held.
        continuation.setTimeout(getReverseConnectionHoldTimeout());
        // The listener removes the entry on timeout, so a transfer that is never closed does not
        // stay in the map.
        continuation.addContinuationListener(new ContinuationListenerImpl());
        continuation.setAttribute(ATTRIBUTE_FILENAME_SL_SESSION_ID, filenameSLSessionId);
        continuation.setAttribute(ATTRIBUTE_URL, url);
        log(Trace.Level.DEBUG, continuation, " created.");
        continuation.suspend(response);
        // The continuation is stored before the event is completed, so messages sent once the
        // waiting side resumes can find it; a non-numeric eventUniqueId makes Long.parseLong throw
        // after the request is already suspended and stored.
        continuations.put(filenameSLSessionId, continuation);
        // Complete the event that triggered this request, passing the request content length as its result.
        connection.eventCompleted(Long.parseLong(uniqueId), url.getRequest().getContentLengthLong());
        return true;
    }

    public void write(SLFileMessage message) throws Exception {
        // Messages with any other operation return here before the lookup, so a missing
        // continuation does not throw for them.
        if (message.getOperation() != SLFileMessage.FileOperation.WRITE) {
            return;
        }
        Continuation continuation = getContinuationOrThrowException(message);
        ServletResponse response = continuation.getServletResponse();
        // Bytes go straight to the suspended response's output stream; nothing here flushes them.
        response.getOutputStream().write(message.getBytes());
        log(Trace.Level.DEBUG, continuation, "write message: {}", message);
    }


    public void read(SLFileMessage message) throws Exception {
        Continuation continuation = getContinuationOrThrowException(message);
        log(Trace.Level.DEBUG, continuation, "read message: {}", message);
        // One read may return fewer bytes than requested, and the message length is overwritten
        // with the count actually read.
        byte[] bytes = new byte[(int) message.getLength()];
        HttpServletRequest request = ((FabricHTTPRequest) continuation.getAttribute(ATTRIBUTE_URL)).getRequest();
        message.setLength(request.getInputStream().read(bytes, 0, bytes.length));
        // Example: 8192 bytes requested and 3000 read trims the array to 3000 with length 3000; at
        // end of stream the length is -1 and the bytes are null.
        if (message.getLength() == -1) {
            bytes = null; // End of stream reached.
        } else if (bytes.length > message.getLength()) {
            bytes = Arrays.copyOfRange(bytes, 0, (int) message.getLength());
        }
        message.setBytes(bytes);
    }

    public void skip(SLFileMessage message) throws Exception {
        Continuation continuation = getContinuationOrThrowException(message);
        FabricHTTPRequest fabricRequest = (FabricHTTPRequest) continuation.getAttribute(ATTRIBUTE_URL);
        HttpServletRequest request = fabricRequest.getRequest();
        // skip and available report their results through the message length, so the caller reads
        // the outcome from the same message it sent.
        message.setLength(request.getInputStream().skip(message.getLength()));
    }

    public void getAvailable(SLFileMessage message) throws Exception {
        Continuation continuation = getContinuationOrThrowException(message);
        FabricHTTPRequest fabricRequest = (FabricHTTPRequest) continuation.getAttribute(ATTRIBUTE_URL);
        HttpServletRequest request = fabricRequest.getRequest();
        message.setLength(request.getInputStream().available());
    }

    public void close(SLFileMessage message) throws Exception {
        Continuation continuation = getContinuationOrThrowException(message);
        log(Trace.Level.DEBUG, continuation, "close message: {}", message);
        // Completing resumes the suspended request so its response can finish; the entry is then
        // removed, and later messages for the same key throw.
        continuation.complete();
        continuations.remove(makeFilenameSLSessionId(message));
    }

    public void close() {
        // Every held request is completed before the map is emptied.
        for (Continuation continuation : continuations.values()) {
            continuation.complete();
        }
        continuations.clear();
    }

    public boolean exists(SLFileMessage message) {
        // Unlike the other operations, this returns false for an unknown key instead of throwing.
        return continuations.get(makeFilenameSLSessionId(message)) != null;
    }

    class ContinuationListenerImpl implements ContinuationListener {

        @Override
        public void onComplete(Continuation continuation) {
            log(Trace.Level.DEBUG, continuation, " completed.");
        }

        @Override
        public void onTimeout(Continuation continuation) {
            log(Trace.Level.ERROR, continuation, " timeout expired.");
            // On timeout the request is completed and forgotten, so later messages for that file
            // fail with "Continuation not found".
            continuation.complete();
            continuations.remove(continuation.getAttribute(ATTRIBUTE_FILENAME_SL_SESSION_ID));
        }

    }

    private Continuation getContinuationOrThrowException(SLFileMessage fileMessage) throws Exception {
        Continuation continuation = continuations.get(makeFilenameSLSessionId(fileMessage));
        if (continuation == null) {
            log(Trace.Level.ERROR, "Continuation for file {} not found.", fileMessage);
            throw new Exception("Continuation not found for file " + fileMessage);
        }
        return continuation;
    }

    private String makeFilenameSLSessionId(SLFileMessage fileMessage) {
        return makeFilenameSLSessionId(fileMessage.getFilename(), fileMessage.getSLSessionName());
    }

    private String makeFilenameSLSessionId(String filename, String slSessionName) {
        return filename + ":" + slSessionName;
    }

    private long getReverseConnectionHoldTimeout() {
        return connection.getReverseConnectionHoldTimeout();
    }

    private void log(Trace.Level level, String message, Object... arguments) {
        connection.log(level, message, arguments);
    }

    private void log(Trace.Level level, Continuation continuation, String message, Object... arguments) {
        // The level check skips building the prefixed text when that level is off; the prefix
        // shows the filename:session key, or null when no continuation is given.
        if (Trace.isEnabled(connection.getClass(), level)) {
            connection.log(level, "Continuation filename " + (continuation != null ? continuation.getAttribute(ATTRIBUTE_FILENAME_SL_SESSION_ID) : null) + ", " + message, arguments);
        }
    }

}
