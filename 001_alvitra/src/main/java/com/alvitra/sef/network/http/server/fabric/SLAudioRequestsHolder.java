/*
 * Buffers audio data that an HTTP client posts, keeping one in-memory buffer per stream id, and
 * lets fabric-side SLAudioMessage reads drain it. open registers an empty buffer for a stream id.
 * hold appends each request body to that buffer and answers with a JSON flag telling whether the
 * stream is open. read moves bytes from the buffer into a message, and close removes one stream or
 * all of them. Each buffer is locked while it is written or drained, so appends and reads on the
 * same stream do not interleave.
 */
package com.alvitra.sef.network.http.server.fabric;

import com.alvitra.Trace;
import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.sdo.operation.SLAudioMessage;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletResponse;

public class SLAudioRequestsHolder {
    public static final String UNIQUE_STREAM_ID = "uniqueStreamId";
    public static final String SL_SESSION_NAME = "slSessionName";
    public static final String EVENT_UNIQUE_ID = "eventUniqueId";
    public static final String ATTRIBUTE_AUDIO_SL_SESSION_ID = "audioSLSessionId";
    public static final String ATTRIBUTE_URL = "url";
    public static final int READ_BUFFER_SIZE = 16 * 1024;

    private HTTPServerFabricConnectionImpl connection;
    private Map<String, ByteArrayOutputStream> activeStreams = new ConcurrentHashMap<>();

    public SLAudioRequestsHolder(HTTPServerFabricConnectionImpl connection) {
        this.connection = connection;
    }

    /**
     * Returns true if request is hold.
     * false - if request does not have mandatory parameters.
     */
    public boolean hold(FabricHTTPRequest url, HttpServletResponse response) throws FabricConnectionException {
        String uniqueStreamId = url.getParameter(UNIQUE_STREAM_ID);
        String slSessionName = url.getParameter(SL_SESSION_NAME);
        String uniqueId = url.getParameter(EVENT_UNIQUE_ID);

        // A request that lacks any of the three parameters, or has an empty one, is not handled
        // here and false is returned.
        if (uniqueStreamId == null || uniqueStreamId.length() == 0 ||
                slSessionName == null || slSessionName.length() == 0 ||
                uniqueId == null || uniqueId.length() == 0) {
            return false;
        }
        try {
            Trace.logInfo(this, uniqueStreamId + ": audio data received, length: ...");
            ByteArrayOutputStream activeStream = activeStreams.get(uniqueStreamId);
            if (activeStream != null) {
                synchronized (activeStream) {
                    try {
                        // A failed copy is only logged, and the client still receives streamIsOk
                        // true.
                        FileIOUtils.copy(url.getRequest().getInputStream(), activeStream);
                    } catch (UtilitiesException e) {
                        Trace.logInfo(this, uniqueStreamId + ": failed to copy data");
                        Trace.logException(this, e, true);
                    }
                }
                response.getOutputStream().write("{\"streamIsOk\": true}".getBytes());
            } else {
                Trace.logInfo(this, uniqueStreamId + ": audio data stream is closed. Return error to frontend.");
                // Data posted for an unknown or closed stream is left unread, and the client
                // receives streamIsOk false.
                response.getOutputStream().write("{\"streamIsOk\": false}".getBytes());
            }
            response.flushBuffer();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // True is returned whenever the parameters are present, even if writing the response
        // raised an IOException.
        return true;
    }

    public void open(SLAudioMessage message) throws Exception {
        Trace.logInfo(this, message.getUniqueStreamId() + ": opening stream");
        // putIfAbsent keeps an existing buffer, so opening an already open stream does not discard
        // data that has not been read yet.
        activeStreams.putIfAbsent(message.getUniqueStreamId(), new ByteArrayOutputStream());
    }

    public void read(SLAudioMessage message) throws Exception {
        ByteArrayOutputStream activeStream = activeStreams.get(message.getUniqueStreamId());
        if (activeStream != null) {
            // Move part of bytes from activeStream to message bytes.
            byte[] bytes;
            synchronized (activeStream) {
                bytes = activeStream.toByteArray();
                activeStream.reset();
                // Example: with 40000 bytes buffered and a requested length of 20000, 20000
                // exceeds 16384, so newLength is 16384 * 1 = 16384; the message gets 16384 bytes
                // and 23616 stay buffered. A request for 5000 takes exactly 5000.
                if (bytes.length > message.getLength()) {
                    // Remaining bytes stay in activeStream; lengths above READ_BUFFER_SIZE are rounded down to a multiple of it.
                    int newLength = message.getLength() > READ_BUFFER_SIZE ? READ_BUFFER_SIZE * (message.getLength() / READ_BUFFER_SIZE) : message.getLength();
                    activeStream.write(bytes, newLength, bytes.length - newLength);
                    bytes = Arrays.copyOf(bytes, newLength);
                }
                // The message length becomes the number of bytes actually delivered, which is zero
                // if nothing has arrived since the last read.
                message.setBytes(bytes);
                message.setLength(bytes.length);
            }
        } else {
            Trace.logError(this, message.getUniqueStreamId() + ": error failed, stream is closed");
            throw new Exception("Stream is closed.");
        }
    }

    public void close(SLAudioMessage message) throws Exception {
        Trace.logInfo(this, message.getUniqueStreamId() + ": closing stream");
        // Removing the buffer drops any unread bytes; later hold calls for this id answer
        // streamIsOk false and read throws.
        activeStreams.remove(message.getUniqueStreamId());
    }

    public void close() {
        Trace.logInfo(this, "Closing all active audio stream: " + activeStreams.keySet());
        activeStreams.clear();
    }
}
