package com.alvitra.ds.error;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.result.Result;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Makes the exceptions of the dataspace engine from error codes.
 * <p>
 * The codes, and the SQL state of each, are listed in error-messages.properties beside this
 * class. An entry reads {@code code=STATE message}; "$$" in a message marks where an added value
 * goes, and values with no mark of their own are appended. An entry without a message takes the
 * text of its SQL state class. The exception carries the code as a negative number.
 */
public final class Error {

    /** The code of an error that has no code of its own. */
    public static final int GENERAL_ERROR = 458;

    private static final String MESSAGE_FILE = "error-messages.properties";
    private static final String UNKNOWN_STATE = "S1000";
    private static final String PLACEHOLDER = "$$";
    private static final String CLASS_KEY_PREFIX = "class.";

    private static final Properties messages = loadMessages();

    private Error() {}

    private static Properties loadMessages() {

        Properties properties = new Properties();

        try (InputStream in = Error.class.getResourceAsStream(MESSAGE_FILE)) {
            if (in == null) {
                Trace.logError(Error.class, "Error message table " + MESSAGE_FILE + " not found.");
            } else {
                properties.load(in);
            }
        } catch (IOException exception) {
            Trace.logException(Error.class, exception, true);
        }

        return properties;
    }

    public static DataspaceException error(int code) {
        return error(null, code, 0, null);
    }

    public static DataspaceException error(int code, String add) {
        return error(null, code, 0, new Object[] { add });
    }

    public static DataspaceException error(int code, Object[] add) {
        return error(null, code, 0, add);
    }

    /**
     * The cause becomes the cause of the exception and its text is added to the message.
     */
    public static DataspaceException error(int code, Throwable t) {
        return error(t, code, 0, new Object[] { t.toString() });
    }

    /**
     * Makes the exception of the given code. A sub code other than 0 names the entry whose
     * message, with the added values, follows the message of the code.
     */
    public static DataspaceException error(Throwable t, int code, int subCode, Object[] add) {

        String message = getMessageText(code);

        if (subCode != 0) {
            message = message + ": " + getMessageText(subCode);
        }

        message = insert(message, add);

        return new DataspaceException(t, message, getStateString(code), -code);
    }

    /**
     * Makes the exception of an error result.
     */
    public static DataspaceException error(Result result) {
        return new DataspaceException(result);
    }

    /**
     * Makes the exception of a fault inside the engine, such as an operation that a class does
     * not support; the added text names the class.
     */
    public static DataspaceException runtimeError(int code, String add) {
        return error(code, add);
    }

    /**
     * Makes the exception of a comparison between a value of the named type and a value of
     * another type.
     */
    public static DataspaceException incompatibleComparisonTypesError(String typeName,
            Object value) {

        String valueType = value == null ? "null" : value.getClass().getName();

        return error(5562, typeName + " compared with " + valueType);
    }

    /**
     * Returns the message of the code, without added values.
     */
    public static String getMessage(int code) {
        return insert(getMessageText(code), null);
    }

    /**
     * Returns the SQL state of the code, or of its negative.
     */
    public static String getStateString(int code) {

        String entry = messages.getProperty(String.valueOf(Math.abs(code)));

        if (entry == null || entry.length() < 5) {
            return UNKNOWN_STATE;
        }

        return entry.substring(0, 5);
    }

    private static String getMessageText(int code) {

        String entry = messages.getProperty(String.valueOf(code));

        if (entry == null) {
            return "error " + code;
        }

        String text = entry.length() > 5 ? entry.substring(5).trim() : "";

        if (text.isEmpty()) {
            text = messages.getProperty(CLASS_KEY_PREFIX + entry.substring(0, 2),
                                        "error " + code);
        }

        return text;
    }

    /**
     * Puts the values in the places marked in the message, in order, and appends the values left
     * over. Marks left without a value are dropped.
     */
    private static String insert(String message, Object[] add) {

        StringBuilder sb    = new StringBuilder(message.length() + 32);
        int           pos   = 0;
        int           index = 0;

        for (int mark = message.indexOf(PLACEHOLDER); mark >= 0;
                mark = message.indexOf(PLACEHOLDER, pos)) {
            sb.append(message, pos, mark);

            if (add != null && index < add.length) {
                sb.append(add[index++]);
            }

            pos = mark + PLACEHOLDER.length();
        }

        sb.append(message.substring(pos));

        if (add != null && index < add.length) {
            sb.append(": ");

            for (int i = index; i < add.length; i++) {
                if (i > index) {
                    sb.append(", ");
                }

                sb.append(add[i]);
            }
        }

        return sb.toString();
    }
}
