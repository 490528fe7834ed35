package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.lib.utils.Utils;
import com.alvitra.sdo.operation.SLAudioMessage;
import com.alvitra.slex.slang.SLMessageListener;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

/**
 * Serves SLAudioMessage requests on the side that owns the sound input: an OPEN_FOR_READ opens
 * and starts a capture line for the stream, READ returns the captured bytes and CLOSE_READING
 * closes the line. Streams are kept by their unique stream id and locked to the SL session that
 * opened them.
 */
public class SLAudioMessageProcessor
{
    private static class AudioStreamDescriptor
    {
        String uniqueStreamId;
        String mfSessionId;
        TargetDataLine line;

        AudioStreamDescriptor(String uniqueStreamId, String mfSessionId)
        {
            this.uniqueStreamId = uniqueStreamId;
            this.mfSessionId = mfSessionId;
        }

        /**
         * Opens the line in the requested format; without a format the line's default format is
         * used.
         */
        void open(AudioFormat audioFormat, boolean debug) throws IOException
        {
            logDebug("Opening audio stream " + this.uniqueStreamId + " in format " + audioFormat + "...", debug);
            try {
                if (audioFormat != null) {
                    this.line = AudioSystem.getTargetDataLine(audioFormat);
                    this.line.open(audioFormat);
                } else {
                    this.line = (TargetDataLine) AudioSystem.getLine(new Line.Info(TargetDataLine.class));
                    this.line.open();
                }
                this.line.start();
            } catch (LineUnavailableException | IllegalArgumentException exception) {
                close();
                throw new IOException("Opening audio stream '" + this.uniqueStreamId + "' failed.", exception);
            }
        }

        /**
         * Reads up to length bytes, rounded down to whole frames but at least one frame; -1 once
         * the line is closed.
         */
        byte[] read(int length)
        {
            if (!this.line.isOpen()) {
                return null;
            }
            int frameSize = Math.max(this.line.getFormat().getFrameSize(), 1);
            int size = Math.max(length - length % frameSize, frameSize);
            byte[] bytes = new byte[size];
            int read = this.line.read(bytes, 0, size);
            return read < size ? Arrays.copyOf(bytes, read) : bytes;
        }

        void close()
        {
            if (this.line != null) {
                this.line.stop();
                this.line.close();
                this.line = null;
            }
        }
    }

    private boolean debug;
    private Map<String, AudioStreamDescriptor> streams = new HashMap<String, AudioStreamDescriptor>();
    private SLMessageListener slMessageListener = null;
    private Map<String, SLMessageListener> slMessageListeners = new ConcurrentHashMap<String, SLMessageListener>();

    public SLAudioMessageProcessor()
    {
        this(true);
    }

    SLAudioMessageProcessor(boolean debug)
    {
        this.debug = debug;
    }

    public synchronized void close()
    {
        for (AudioStreamDescriptor stream : this.streams.values()) {
            stream.close();
        }
        this.streams.clear();
    }

    public synchronized void close(String mfSessionId)
    {
        for (Iterator<AudioStreamDescriptor> it = this.streams.values().iterator(); it.hasNext(); ) {
            AudioStreamDescriptor descriptor = it.next();
            if (descriptor.mfSessionId != null && descriptor.mfSessionId.equals(mfSessionId)) {
                descriptor.close();
                it.remove();
            }
        }
    }

    public synchronized SLAudioMessage process(SLAudioMessage request) throws IOException
    {
        SLAudioMessage response = new SLAudioMessage();
        response.setOperation(request.getOperation());
        response.setComponentName(request.getComponentName());
        response.setSLSessionName(request.getSLSessionName());
        response.setUniqueStreamId(request.getUniqueStreamId());
        response.setAudioFormat(request.getAudioFormat());
        response.setLength(request.getLength());
        response.setVerbose(request.isVerbose());
        logDebug("Audio operation '" + request + "' received.");

        AudioStreamDescriptor descriptor = this.streams.get(request.getUniqueStreamId());
        if (descriptor != null && !Utils.equalsNullSafe(descriptor.mfSessionId, request.getSLSessionName())) {
            String errorMessage = "Audio stream '" + request.getUniqueStreamId() + "' locked by session '" + descriptor.mfSessionId +
                "' but not '" + request.getSLSessionName() + "'. Close first session first.";
            Trace.logError(this, errorMessage);
            throw new IOException(errorMessage);
        }

        switch (request.getOperation()) {
            case OPEN_FOR_READ: {
                if (descriptor != null) {
                    throw new IOException("Audio stream '" + request.getUniqueStreamId() + "' is already opened.");
                }
                descriptor = new AudioStreamDescriptor(request.getUniqueStreamId(), request.getSLSessionName());
                descriptor.open(request.getAudioFormat(), this.debug);
                this.streams.put(descriptor.uniqueStreamId, descriptor);

                response.setAudioFormat(descriptor.line.getFormat());
                raiseSLMessage(response);
                break;
            }
            case READ: {
                if (descriptor == null) {
                    throw new IOException("Audio stream '" + request.getUniqueStreamId() + "' is not opened for reading.");
                }
                byte[] bytes = descriptor.read(request.getLength());
                response.setBytes(bytes);
                response.setLength(bytes != null ? bytes.length : -1);
                if (bytes != null && bytes.length > 0) {
                    raiseSLMessage(response);
                }
                break;
            }
            case CLOSE_READING: {
                if (descriptor != null) {
                    descriptor.close();
                    this.streams.remove(descriptor.uniqueStreamId);
                }
                raiseSLMessage(response);
                break;
            }
        }

        logDebug("Returning response '" + response + "'...");

        return response;
    }

    public void setSLMessageListener(SLMessageListener slMessageListener)
    {
        this.slMessageListener = slMessageListener;
    }

    public void addSLMessageListener(String mfSessionId, SLMessageListener slMessageListener)
    {
        this.slMessageListeners.put(mfSessionId, slMessageListener);
    }

    public void removeSLMessageListener(String mfSessionId)
    {
        this.slMessageListeners.remove(mfSessionId);
    }

    private void raiseSLMessage(SLAudioMessage slAudioMessage)
    {
        if (slAudioMessage.isVerbose()) {
            if (slAudioMessage.getSLSessionName() != null) {
                SLMessageListener slMessageListener = this.slMessageListeners.get(slAudioMessage.getSLSessionName());
                if (slMessageListener != null) {
                    slMessageListener.onMessage(slAudioMessage);
                }
            }
            if (this.slMessageListener != null) {
                this.slMessageListener.onMessage(slAudioMessage);
            }
        }
    }

    private void logDebug(String debug)
    {
        logDebug(debug, this.debug);
    }

    private static void logDebug(String debug, boolean debugEnabled)
    {
        if (debugEnabled) {
            Trace.logDebug(SLAudioMessageProcessor.class, debug);
        }
    }
}
