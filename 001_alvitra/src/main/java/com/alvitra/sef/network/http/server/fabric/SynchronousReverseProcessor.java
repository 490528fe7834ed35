/*
 * Delivers server-to-client messages over a long-polled HTTP response. Producers queue messages,
 * and a request thread holds the response and flushes everything queued as a single JSON array,
 * then releases it so the client must poll again. One mutex guards the held response and its set
 * time, and waiting on it lets producers, newer hold requests and close wake the holder.
 * TimesQueue detects bursts so they are batched instead of waking the holder per message, and
 * CirqularQueue is the ring of timestamps behind it.
 */
package com.alvitra.sef.network.http.server.fabric;

import com.alvitra.Trace;
import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;

import java.util.Arrays;
import java.util.Iterator;

import javax.servlet.http.HttpServletResponse;

public class SynchronousReverseProcessor implements ReverseProcessor {
    private AsyncReverseProcessor.MessagesQueue messagesQueue;
    private final Object mutex = new Object();
    private HttpServletResponse reverseResponseStream;
    /**
     * Time the current response was stored; sendMessages uses it to drop a failed batch once a
     * stream has been held longer than three hold timeouts.
     */
    private long reverseResponseStreamSetTime;
    private TimesQueue timesQueue;
    private HTTPServerFabricConnectionImpl connection;

    private static final int MESSAGES_CHECK_TIMEOUT_MS = 1000;
    /**
     * 10 * 1024 * 1024 = 10485760 bytes of queued text; above this a burst wakes the holder at
     * once instead of leaving the batch to the next one-second poll.
     */
    private static final int MESSAGES_SIZE_LIMIT_BYTES = 10*1024*1024;

    SynchronousReverseProcessor(HTTPServerFabricConnectionImpl connection) {
        this.connection = connection;
        this.messagesQueue = new AsyncReverseProcessor.MessagesQueue();
        // Twenty slots and a 1000 ms window: posting counts as frequent when the last twenty
        // posts, the current one included, fall within one second.
        this.timesQueue = new TimesQueue(20, MESSAGES_CHECK_TIMEOUT_MS);
    }

    /**
     * Hands back the filled queue and installs an empty one, so messages posted during a send land
     * in the fresh queue rather than in the batch being written.
     */
    private AsyncReverseProcessor.MessagesQueue replaceMessagesQueue() {
        AsyncReverseProcessor.MessagesQueue result = messagesQueue;
        messagesQueue = new AsyncReverseProcessor.MessagesQueue();
        return result;
    }

    @Override
    public void sendReverseMessage(String message, boolean direct) {
        messagesQueue.add(message);
        // When messages arrive frequently, the waiting holder is woken only once the queued size exceeds the limit.
        if(direct || !timesQueue.postAndCheckIsFrequently()) {
            synchronized (mutex) {
                mutex.notifyAll();
            }
        } else {
            if(messagesQueue.getMessagesSize() > MESSAGES_SIZE_LIMIT_BYTES) {
                synchronized (mutex) {
                    // Checked again under the lock, because the holder may have swapped the queue
                    // out between the first check and acquiring the mutex.
                    if(messagesQueue.getMessagesSize() > MESSAGES_SIZE_LIMIT_BYTES)
                        mutex.notifyAll();
                }
            }
        }
    }

    @Override
    public void holdReverseConnection(FabricHTTPRequest url, HttpServletResponse response) throws FabricConnectionException {
        this.log(Trace.Level.DEBUG, "Holding HTTP reverse response stream...");
        synchronized (mutex) {
            // The whole hold runs under the mutex, and wait() below releases it so producers and
            // close can get in; a closed connection is refused with code 1011 before the stored
            // response is touched.
            if(!connection.isOpened())
                throw new FabricConnectionException(1011,
                        "Connection '" + connection.getName() + "' is not opened.");
            if(Trace.isDebugEnabled(getClass()))
                this.log(Trace.Level.DEBUG, "Set new response stream: " + response);
            reverseResponseStreamSetTime = System.currentTimeMillis();
            reverseResponseStream = response;
            // Kept to detect a newer hold replacing this one; the notifyAll below wakes any
            // earlier holder, which then sees the swap and returns.
            HttpServletResponse localReverseResponseStream = reverseResponseStream;
            mutex.notifyAll();
            try {
                // Flushes anything queued before this request arrived; on success the stream is
                // nulled and the loop below does not run.
                sendMessages();
                long startTime = System.currentTimeMillis();
                while(reverseResponseStream != null &&
                        System.currentTimeMillis()-startTime < getReverseConnectionHoldTimeout()) {
                    // Returns on notify or after one second, so the timed wait doubles as a poll
                    // and batched burst messages go out within about a second.
                    mutex.wait(MESSAGES_CHECK_TIMEOUT_MS);
                    // A newer request took over the stream, so this thread leaves without writing
                    // and the newer one delivers.
                    if (localReverseResponseStream != reverseResponseStream) return;
                    sendMessages();
                }
            } catch (Exception e) {
                if(Trace.isDebugEnabled(getClass()))
                    this.log(Trace.Level.DEBUG, "Hold stream exception: " + e.getMessage());
            }
        }
    }

    private void sendMessages() {
        synchronized (mutex) {
            if(reverseResponseStream == null || messagesQueue.count() == 0)
                return;
            AsyncReverseProcessor.MessagesQueue messagesToSend = replaceMessagesQueue();
            if(messagesToSend.count() == 0)
                return;
            try {
                // Messages are joined unquoted into one array, so each is expected to be JSON
                // already: {"a":1} and {"b":2} become [{"a":1},{"b":2}].
                StringBuilder messages = new StringBuilder("[");
                Iterator<String> iterator = messagesToSend.iterator();
                if(iterator.hasNext()) {
                    messages.append(iterator.next());
                    while(iterator.hasNext()) {
                        messages.append(",");
                        messages.append(iterator.next());
                    }
                }
                messages.append("]");
                if(Trace.isDebugEnabled(getClass()))
                    this.log(Trace.Level.DEBUG, "Sending reply using response stream: " + reverseResponseStream +
                            ", response length: " + messages.length());
                reverseResponseStream.setContentType("application/json; charset=UTF-8");
                reverseResponseStream.getOutputStream().print(messages.toString());
                reverseResponseStream.getOutputStream().flush();
                // One reply per held response: clearing it ends the holder's loop and the
                // notifyAll wakes it to notice.
                reverseResponseStream = null;
                mutex.notifyAll();
                this.log(Trace.Level.DEBUG, "Reply sent.");
            } catch (Exception e) {
                this.log(Trace.Level.ERROR, "Reply failed. Cause: " + e.getMessage());
                // After a failed write the batch is dropped when the connection is gone or stale;
                // otherwise it is prepended ahead of messages queued since the swap, keeping their
                // order for the next hold.
                if(connection.isRemoved() || !connection.isOpened() || connection.isClosed()) {
                    if(! Trace.isBroadcastEnabled(this.getClass().getName()))
                        this.log(Trace.Level.ERROR, "Connection is not opened(" + (!connection.isOpened())
                                + ") or removed(" + connection.isRemoved() + "). Clearing " + messagesToSend.count()
                                + " of size " + messagesToSend.getMessagesSize() + " bytes reverse messages.");
                }
                else if(connection.leasePeriod > 0 && System.currentTimeMillis() - reverseResponseStreamSetTime >
                        getReverseConnectionHoldTimeout()*3) {
                    // With a 60000 ms lease the hold timeout is 30000 ms, so a stream set more
                    // than 90000 ms ago makes the batch be discarded.
                    this.log(Trace.Level.ERROR, "Reverse response stream was set " +
                            (System.currentTimeMillis() - reverseResponseStreamSetTime) + " ms ago " +
                            "(limit time " + getReverseConnectionHoldTimeout()*3 + " ms). Accessed " +
                            (System.currentTimeMillis()-connection.lastAccessTime) + " ms ago " +
                            "(lease period " + connection.leasePeriod + " ms). Clearing " + messagesToSend.count() +
                            " of size " + messagesToSend.getMessagesSize() + " bytes reverse messages.");
                } else
                    messagesQueue.prepend(messagesToSend);
            }
        }
    }

    @Override
    public void close() {
        synchronized (mutex) {
            reverseResponseStream = null;
            mutex.notifyAll();
        }
    }

    private long getReverseConnectionHoldTimeout() {
        // Half the lease when one is set, e.g. 60000 ms gives 30000 ms; otherwise 30 seconds.
        return connection.leasePeriod > 0 ? connection.leasePeriod/2 : 30000;
    }

    public void log(Trace.Level level, String message) {
        this.connection.log(level, message);
    }

    public static class TimesQueue {
        private CirqularQueue<Long> queue;
        private int timeout;

        public TimesQueue(int capacity, int timeout) {
            this.queue = new CirqularQueue<Long>(capacity, (long)-1);
            this.timeout = timeout;
        }

        /**
         * Compares now with the oldest stored timestamp; until twenty posts have been made that
         * slot still holds -1, so the result is false.
         */
        public boolean postAndCheckIsFrequently() {
            long timestamp = System.currentTimeMillis();
            synchronized (this) {
                this.queue.put(timestamp);
            }
            return (timestamp - this.queue.first()) < (long)timeout;
        }
    }

    /**
     * Fixed-size ring that overwrites its oldest entry; top is the slot last written, -1 before
     * any put, and unwritten slots hold the default value.
     */
    public static class CirqularQueue<T> {
        private Object[] queue;
        private int top;
        private T defaultValue;

        public CirqularQueue(int capacity) {
            this(capacity, null);
        }

        public CirqularQueue(int capacity, T defaultValue) {
            this.queue = new Object[capacity];
            this.top = -1;
            this.defaultValue = defaultValue;
            Arrays.fill(queue, defaultValue);
        }

        public void put(T e) {
            top++;
            if(top == queue.length)
                top = 0;
            queue[top] = e;
        }

        public T last() {
            if(top == -1)
                return defaultValue;
            return (T)queue[top];
        }

        /**
         * The oldest entry is the slot after top: capacity 3 after putting a, b, c, d holds [d, b,
         * c] with top 0, so first returns b.
         */
        public T first() {
            if(top == -1)
                return defaultValue;
            int firstIndex = (top+1);
            if(firstIndex >= queue.length)
                firstIndex = 0;
            return (T)queue[firstIndex];
        }

        public int capacity() {
            return queue.length;
        }

        /**
         * Visits every slot once from oldest to newest, unwritten defaults included; for the
         * example above it yields b, c, d.
         */
        public Iterator<T> iterator() {
            return new Iterator<T>() {
                private int iteratorTop = top;
                private int iteratedCount = 0;

                @Override
                public boolean hasNext() {
                    return iteratedCount < queue.length;
                }

                @Override
                public T next() {
                    if(hasNext()) {
                        iteratedCount++;
                        iteratorTop++;
                        if(iteratorTop == queue.length)
                            iteratorTop = 0;
                        return (T) queue[iteratorTop];
                    } else
                        return defaultValue;
                }

                @Override
                public void remove() {}
            };
        }
    }
}
