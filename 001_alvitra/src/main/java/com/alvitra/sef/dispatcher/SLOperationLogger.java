/*
 * Routes log messages of session operations through a per-thread context that holds the session, a
 * message sequence counter and a silence flag. invokeWithLoggerWrap installs a fresh context
 * before running a callback and removes it afterwards, after copying the counter into the
 * response. Each log call first writes the trimmed text to a Logger or to Trace. Then, while
 * holding a lock on the context, it increments the counter and raises an SLMessage for the
 * session. No context, a context without a session, or silence mode turns every log call into a
 * no-op, and invokeSilently sets that flag for the length of one supplier.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.Logger;
import com.alvitra.Trace;
import com.alvitra.lib.utils.Utils;
import com.alvitra.sdo.operation.SLMessage;
import com.alvitra.sdo.operation.SLMessageSequenceId;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.slex.AbstractDSLProvider;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.UnsupportedRequestException;

import java.util.function.Supplier;

public class SLOperationLogger {

    /**
     * State for one logging scope; a context may be shared by several threads through
     * setCurrentContext, which is why log locks on it.
     */
    public static class SLOperationLoggerContext {

        private MFSession session;
        private SLMessageSequenceId messageSequenceId;
        /**
         * When true, log drops both the local output and the raised SLMessage.
         */
        private boolean silenceMode;

        public SLOperationLoggerContext(MFSession session) {
            this.session = session;
            this.messageSequenceId = new SLMessageSequenceId();
            this.silenceMode = false;
        }
    }

    public static interface SLOperationLoggerCallback {
        SLResponse call() throws Throwable;
    }

    /**
     * Each thread sees only its own context, so code running on a thread that never called
     * setCurrentSession or setCurrentContext logs nothing.
     */
    private static ThreadLocal<SLOperationLoggerContext> currentContext = new ThreadLocal<>();

    public static void setCurrentSession(MFSession session) {
        currentContext.set(new SLOperationLoggerContext(session));
    }

    public static void setCurrentContext(SLOperationLoggerContext context) {
        currentContext.set(context);
    }

    /**
     * Compares by reference, so the slot is cleared only if the current context was built for this
     * very session instance; any other context is left in place.
     */
    public static void unsetCurrentSession(MFSession session) {
        SLOperationLoggerContext sloc = currentContext.get();
        if (sloc != null && sloc.session == session) {
            currentContext.set(null);
        }
    }

    public static SLOperationLoggerContext getCurrentContext() {
        return currentContext.get();
    }

    /**
     * Returns the live counter held by the context, which later log calls keep incrementing; null
     * when no context is installed.
     */
    public static SLMessageSequenceId getCurrentMessageCounter() {
        SLOperationLoggerContext sloc = currentContext.get();
        if (sloc != null) {
            return sloc.messageSequenceId;
        }
        return null;
    }

    /**
     * Has no effect without a context, so silence cannot be switched on before a session is set.
     */
    public static void setSilenceMode(boolean silence) {
        SLOperationLoggerContext sloc = currentContext.get();
        if (sloc != null) {
            sloc.silenceMode = silence;
        }
    }

    public static boolean getSilenceMode() {
        SLOperationLoggerContext sloc = currentContext.get();
        if (sloc != null) {
            return sloc.silenceMode;
        }
        return false;
    }

    public static void log(Object caller, String message) {
        // Reads the calling thread's context and logs at DEBUG level with no Logger, so local
        // output goes to Trace under the caller.
        log(caller, currentContext.get(), message);
    }

    public static void log(String message) {
        log(null, message);
    }

    public static void logDebug(Object caller, String message) {
        // Uses the caller as the Logger when it implements Logger; otherwise output falls back to
        // Trace under the caller, or is skipped when caller is null.
        log(caller, Trace.Level.DEBUG, (caller instanceof Logger ? (Logger) caller : null), message);
    }

    public static void logInfo(Object caller, String message) {
        log(caller, Trace.Level.INFO, (caller instanceof Logger ? (Logger) caller : null), message);
    }

    public static void logError(Object caller, String message) {
        log(caller, Trace.Level.ERROR, (caller instanceof Logger ? (Logger) caller : null), message);
    }

    public static void logDebug(Object caller, Logger logger, String message) {
        log(caller, Trace.Level.DEBUG, logger, message);
    }

    public static void logInfo(Object caller, Logger logger, String message) {
        log(caller, Trace.Level.INFO, logger, message);
    }

    public static void logError(Object caller, Logger logger, String message) {
        log(caller, Trace.Level.ERROR, logger, message);
    }


    public static void log(Object caller, Trace.Level traceLevel, Logger logger, String message) {
        log(caller, traceLevel, logger, currentContext.get(), message);
    }

    public static void log(Object caller, SLOperationLoggerContext sloc, String message) {
        log(caller, Trace.Level.DEBUG, null, sloc, message);
    }

    /**
     * The check runs before any output, so a skipped call neither writes locally nor advances the
     * counter.
     */
    public static void log(Object caller, Trace.Level traceLevel, Logger logger, SLOperationLoggerContext sloc, String message) {
        if (sloc == null || sloc.session == null || sloc.silenceMode) {
            return;
        }
        // Local output uses the trimmed text, but the SLMessage below carries the message as
        // passed; with both logger and caller null, only the SLMessage is produced.
        if (logger != null) {
            logger.log(traceLevel, message.trim());
        } else if (caller != null) {
            Trace.log(caller, traceLevel, message.trim());
        }
        try {
            // Locking the context keeps each increment paired with its own raised message, so two
            // threads sharing a context cannot both raise the same sequence value.
            synchronized (sloc) {
                if (sloc.messageSequenceId != null) {
                    sloc.messageSequenceId.incMessageSequenceId();
                }
                SLMessage slMessage = new SLMessage(message, sloc.session);
                slMessage.setMessageSequenceId(sloc.messageSequenceId);
                AbstractOperation.raiseSLMessage(slMessage);
            }
        } catch (Throwable e) {
            // Failures while building or raising the message are traced and swallowed, so logging
            // never breaks the operation being logged.
            Trace.logException(SLOperationLogger.class, e, false);
        }
    }

    /**
     * Wraps one operation: the callback's result, or a response built from its failure, is
     * returned, and the callback's exceptions never reach the caller.
     */
    public static SLResponse invokeWithLoggerWrap(MFSession session, SLOperationLoggerCallback callback, boolean convertExceptionToFullBlockUtf) {
        SLResponse response = null;
        setCurrentSession(session);
        try {
            response = callback.call();
        }catch(UnsupportedRequestException e) {
            // Unsupported requests become a response without the WARNING trace written for other
            // failures.
            response = new SLResponse(e);
        }catch(Throwable e) {
            Trace.logDebug(AbstractDSLProvider.class, "WARNING: " + e.toString());

            // With the flag set, the failure becomes a plain text response holding the formatted
            // exception and its distinct causes; otherwise the exception itself is wrapped.
            response = (convertExceptionToFullBlockUtf)?
                    new SLResponse(Utils.formatExceptionWithUnrepeatedCauses(e), false):
                    new SLResponse(e);
        } finally {
            if(response != null) {
                // The counter must be read before unsetCurrentSession, which clears the context;
                // response is null only when the callback returned null.
                SLMessageSequenceId messageCounter = SLOperationLogger.getCurrentMessageCounter();
                if(messageCounter != null) {
                    response.setLastMessageSequenceId(messageCounter);
                }
            }
            unsetCurrentSession(session);
        }
        return response;
    }


    /**
     * Run callback in silence mode of SLOperationLogger. the callback can imply
     * several SLEX CLI commands, so their output will not be logged via
     * SLOperationLogger
     */
    public static <T> T invokeSilently(Supplier<T> callback) {
        // Saves the prior flag and restores it in finally, so a thrown exception cannot leave the
        // thread silenced; nesting works because each level restores its own saved value.
        boolean oldMode = getSilenceMode();
        setSilenceMode(true);
        try {
            return callback.get();
        } finally {
            setSilenceMode(oldMode);
        }
    }

}
