package com.alvitra.lib.utils;

import com.alvitra.repository.types.AbstractSemanticFactory;
import com.alvitra.sef.scheduler.SchedulerException;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The Utils class contains numerous static helper functions.
 */
public class Utils extends AbstractSemanticFactory {
    static final int MSECS_PER_SECOND = 1000;
    static final int MSECS_PER_MINUTE = 60 * MSECS_PER_SECOND;
    static final int MSECS_PER_HOUR = 60 * MSECS_PER_MINUTE;

    /**
     * Returns true if both parameters are null, or if the first parameter's equals function returns
     * true when called with the second parameter.
     * @param object1 the first object
     * @param object2 the second object
     * @return if both objects are null or equal
     */
    public static boolean equalsNullSafe(Object object1, Object object2) {
        // Relies on object1.equals being symmetric; the argument order decides whose equals runs.
        return object1 == null ? object2 == null : object2 != null && object1.equals(object2);
    }

    /**
     * Checks if the two collections are both null or equal.
     * @param list1 the first collection
     * @param list2 the second collection
     * @param <T> the list's item type
     * @return if the collections are both null or equal
     */
    public static <T> boolean equalsNullSafe(Collection<T> list1, Collection<T> list2) {
        // Both null gives true, one null gives false. Otherwise items are compared in iteration
        // order, so two sets with the same items may still differ when their orders differ.
        return list1 == null ? list2 == null : list2 != null && equals(list1, list2);
    }

    /**
     * Checks if all the list's items compare equal with corresponding items in the other list.
     * @param list1 the first collection
     * @param list2 the second collection
     * @param <T> the list's item type
     * @return if all the items compare equal
     */
    public static <T> boolean equals(Collection<T> list1, Collection<T> list2) {
        // Sizes are checked first, so the two iterators always run out together and iter2.next()
        // cannot run past its end.
        if (list1.size() == list2.size()) {
            Iterator<T> iter1 = list1.iterator();
            Iterator<T> iter2 = list2.iterator();
            while (iter1.hasNext()) {
                // Items are compared with the null-safe form, so null items at the same position
                // count as equal.
                if (!equalsNullSafe(iter1.next(), iter2.next())) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Compares the items of the two lists (the passed-in and the varargs) to determine if all of
     * them are equals.
     * @param list1 the first list
     * @param list2 the second list
     * @return whether the two lists compare equal
     */
    public static <T> boolean equals(Collection<T> list1, T ... list2) {
        // Passing no varargs compares against an empty list, which is true only for an empty
        // list1.
        return equals(list1, Arrays.asList(list2));
    }

    /**
     * Returns true if both parameters are null, or if the first parameter's equals function returns
     * true when called with the second parameter.
     * @param map1 the first map
     * @param map2 the second map
     * @param <Key> the map's key type
     * @param <Value> the map's value type
     * @return if both maps are null or equal
     */
    public static <Key, Value> boolean equalsNullSafe(Map<Key, Value> map1, Map<Key, Value> map2) {
        // Entry sets are compared in iteration order, so for hash maps the result can depend on
        // insertion order as well as content.
        return map1 == null ? map2 == null :
                map2 != null && equalsNullSafe(map1.entrySet(), map2.entrySet());
    }

    /**
     * Checks whether a collection is empty.
     * @param list the collection to test
     * @param <T> the list's item type
     * @return true if the collection is null or empty
     */
    public static <T> boolean isEmpty(Collection<T> list) {
        return list == null || list.isEmpty();
    }

    /**
     * Sleeps the current thread, given in a wrapped-up manner which throws no exceptions. Note:
     * this function bubbles upward notice of the thread interruption.
     * @param timeout milliseconds to sleep
     * @return true if the sleep completed, false if the thread was interrupted
     */
    public static boolean sleep(long timeout) {
        return doSleep(timeout, true);
    }

    /**
     * Sleeps the current thread, given in a wrapped-up manner which throws no exceptions. Note:
     * this function suppresses notice of the thread interruption.
     * @param timeout milliseconds to sleep
     * @return true if the sleep completed, false if the thread was interrupted
     */
    public static boolean sleepNoInterrupt(long timeout) {
        return doSleep(timeout, false);
    }

    /**
     * Sleeps the current thread for the specified timeout in milliseconds. Returns false if the
     * sleep was interrupted, re-setting the interrupted flag when requested.
     */
    private static boolean doSleep(long timeout, boolean interrupt) {
        try {
            // Zero or negative timeouts skip sleeping and count as a completed sleep.
            if (timeout > 0) {
                Thread.sleep(timeout);
            }
            return true;
        }
        catch (InterruptedException e) {
            if (interrupt) {
                // Catching InterruptedException clears the thread's interrupted flag. It is set
                // again here so callers further up can still see the interrupt.
                Thread.currentThread().interrupt();
            }
            return false;
        }
    }

    /**
     * Returns a string form of the exception and all it's causes. Each level in the cause ladder
     * is separated by a space.
     * @param cause the source exception
     */
    public static String formatException(Throwable cause) {
        StringBuilder messageBuilder = new StringBuilder();

        formatException(cause, " ", messageBuilder);

        return messageBuilder.toString();
    }

    /**
     * Returns a string form of the exception and all it's causes. Each level in the cause ladder
     * is separated by the given separator.
     * @param cause the source exception
     * @param separator the separator between the messages on different levels of the ladder
     */
    public static String formatException(Throwable cause, String separator) {
        StringBuilder messageBuilder = new StringBuilder();

        formatException(cause, separator, messageBuilder);

        return messageBuilder.toString();
    }

    /**
     * Adds to the given string builder a string form of the exception and all it's sub causes.
     * @param cause the source exception
     * @param separator the separator between the messages on different levels of the ladder
     * @param messageBuilder the builder to which the exception string is to be appended
     */
    public static void formatException(Throwable cause, String separator,
                                       StringBuilder messageBuilder) {
        // A null top-level message is appended as the text "null".
        messageBuilder.append(cause.getMessage());

        // Recursion stops at the first cause with a null message, so deeper causes below it are
        // never shown.
        if (cause.getCause() != null && cause.getCause().getMessage() != null) {
            messageBuilder.append(separator).append("Cause: ");
            formatException(cause.getCause(), separator, messageBuilder);
        }
    }

    /**
     * Returns a string form of the exception and all its causes, but skips causes whose messages
     * already appear in the result.
     * @param cause the source exception
     */
    public static String formatExceptionWithUnrepeatedCauses(Throwable cause) {
        return formatExceptionWithUnrepeatedCauses(cause, " ");
    }

    /**
     * Returns a string form of the exception and all its causes, but skips causes whose messages
     * already appear in the result.
     * @param cause the source exception
     * @param separator the separator between the messages on different levels of the ladder
     */
    public static String formatExceptionWithUnrepeatedCauses(Throwable cause, String separator) {
        StringBuilder messageBuilder = new StringBuilder();

        // Causes without a message fall back to toString, which gives the class name. A
        // NullPointerException with no message gets fixed wording instead.
        if (cause != null && cause.getMessage() != null) {
            messageBuilder.append(formatExceptionMessage(cause));
        } else if (cause instanceof NullPointerException) {
            messageBuilder.append("Null pointer exception.");
        } else if (cause != null) {
            messageBuilder.append(cause.toString());
        } else {
            messageBuilder.append("Null exception!");
        }

        // The self-reference test stops the walk when an exception names itself as its cause.
        while (cause != null && cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();

            // Trailing whitespace is removed and then a period is added, so each link ends as a
            // sentence, for example "Failed." before " Cause: ...".
            while (messageBuilder.length() > 0 &&
                   Character.isWhitespace(messageBuilder.charAt(messageBuilder.length() - 1))) {
                messageBuilder.setLength(messageBuilder.length() - 1);
            }

            if (messageBuilder.length() > 0 &&
                messageBuilder.charAt(messageBuilder.length() - 1) != '.') {
                messageBuilder.append(".");
            }

            String linkMessage =
                !StringUtils.isEmpty(cause.getMessage()) ? formatExceptionMessage(cause) :
                                                           cause.toString();

            // The trimmed message is searched for anywhere in the text built so far. A cause whose
            // message is already contained, even as a substring, is dropped.
            if (messageBuilder.indexOf(linkMessage.trim()) == -1) {
                messageBuilder.append(separator).append("Cause: ").append(linkMessage);
            }
        }

        return messageBuilder.toString();
    }

    /**
     * Returns the message to use for a single cause.
     */
    private static String formatExceptionMessage(Throwable link) {
        if (link instanceof SchedulerException) {
            // Scheduler errors get their code as a prefix, for example "SCH-42 message".
            return "SCH-" + ((SchedulerException)link).getErrorCode() + " " + link.getMessage();
        }

        return link.getMessage();
    }

    /**
     * Unwraps invoke exceptions to get their true underlying causes.
     * @param throwable the throwable to unwrap
     * @return throwable's unwrapped underlying cause
     */
    public static Throwable unwrapInvokeException(Throwable throwable) {
        // Recursion peels nested wrappers of either kind, for example an InvocationTargetException
        // inside an UndeclaredThrowableException. A wrapper with a null inner throwable is
        // returned as it is.
        if (throwable instanceof UndeclaredThrowableException) {
            UndeclaredThrowableException e = (UndeclaredThrowableException)throwable;
            if (e.getUndeclaredThrowable() != null) {
                return unwrapInvokeException(e.getUndeclaredThrowable());
            }
        } else if (throwable instanceof InvocationTargetException) {
            Throwable e = ((InvocationTargetException)throwable).getTargetException();
            if (e != null) {
                return unwrapInvokeException(e);
            }
        }

        return throwable;
    }

    /**
     * Returns the first causalEx in the given exception-cause stack which matches the given class.
     * Note: if multiple exceptions match the class, only the outer-most matching cause is returned.
     * @param cause the top-most exception of the exception-cause stack
     * @param causeClazz the reference class to be matched in the cause stack. Note: it must match
     *                   exactly. But if you want to find any causalEx matching the given class or
     *                   its ancestors, use getCauseAssignable instead.
     * @param <T> the retype for the class, making the class method signature to match the return
     *            type
     * @return the first causalEx matching the given class if found, null otherwise
     */
    @SuppressWarnings("unchecked")
    public static <T> T getCause(Throwable cause, Class<T> causeClazz) {
        while (cause != null) {
            // The class must be exactly equal, so a subclass of causeClazz is skipped here.
            if (cause.getClass() == causeClazz) {
                return (T)cause;
            }

            cause = cause.getCause();
        }

        return null;
    }

    /**
     * Returns the first causalEx in the given exception-cause stack which matches the given class.
     * Note: if multiple exceptions match the class, only the outer-most matching cause is
     * returned.
     * @param cause the top-most exception of the exception-cause stack
     * @param causeClazz the reference class to be matched in the cause stack. It can be matched
     *                   by the causalEx's class or by any of its ancestors.
     * @param <T> the retype for the class, making the class method signature to match the return
     *            type
     * @return the first causalEx matching the given class if found, null otherwise
     */
    @SuppressWarnings("unchecked")
    public static <T> T getCauseAssignable(Throwable cause, Class<T> causeClazz) {
        while (cause != null) {
            // Subclasses of causeClazz match too, so the outermost match may be a more specific
            // type.
            if (causeClazz.isAssignableFrom(cause.getClass())) {
                return (T)cause;
            }

            cause = cause.getCause();
        }

        return null;
    }

    /**
     * Converts a time stamp (in milliseconds) to the time string the in the format HH:mm:ss.SSS
     * @param time the timestamp
     * @return the time string
     */
    public static String toTimeString(long time) {
        StringBuilder timeStringBuilder = new StringBuilder();
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMinimumIntegerDigits(2);

        // Hours are not wrapped at 24. For example, 3723004 ms gives "01:02:03.004" and 90000000
        // ms gives "25:00:00.000".
        long hours = time / MSECS_PER_HOUR;
        timeStringBuilder.append(decimalFormat.format(hours)).append(":");
        time -= hours * MSECS_PER_HOUR;

        long minutes = time / MSECS_PER_MINUTE;
        timeStringBuilder.append(decimalFormat.format(minutes)).append(":");
        time -= minutes * MSECS_PER_MINUTE;

        long seconds = time / MSECS_PER_SECOND;
        timeStringBuilder.append(decimalFormat.format(seconds)).append(".");
        // Milliseconds are padded to three digits, so 4 ms prints as "004".
        decimalFormat.setMinimumIntegerDigits(3);
        timeStringBuilder.append(decimalFormat.format(time - seconds * MSECS_PER_SECOND));

        return timeStringBuilder.toString();
    }

    /**
     * Finds whichever is the smallest of the given integer and the given long.
     * @param threshold the threshold number
     * @param num the number to be capped by threshold
     * @return smaller of the two numbers
     */
    public static int min(int threshold, long num) {
        // A num of Integer.MAX_VALUE or more always returns threshold, so the cast to int is only
        // used on values below that.
        return num < Integer.MAX_VALUE && (int)num < threshold ? (int)num : threshold;
    }

    /**
     * Reads in all available bytes from the given input stream.
     * @param inputStream the input stream from which the bytes are read in
     * @return a byte array containing all the available bytes from the stream
     * @throws IOException if some IO error occurs during the read operation
     */
    public static byte[] readByteArray(DataInputStream inputStream) throws IOException {
        // The size comes from available(), which is the count readable without blocking, not
        // necessarily the stream's total length.
        byte[] byteArray = new byte[inputStream.available()];
        inputStream.readFully(byteArray);
        return byteArray;
    }

    /**
     * Reads four bytes from the given input stream and returns the integer formed by those 4 bytes.
     * If less than 4 bytes are available, an exception is thrown.
     * @param in the input stream from which the integer is read in
     * @return the integer formed by reading the bytes from the stream. Java integers are in 2's
     *         complemented format, and the bytes from the stream are written as big-endian integer
     *         bytes.
     * @throws IOException if an I/O error occurs.
     * @throws EOFException if this file reaches the end before reading four bytes.
     */
    public static int readInt(InputStream in) throws IOException {
        int ch1 = in.read();
        int ch2 = in.read();
        int ch3 = in.read();
        int ch4 = in.read();
        // read() returns -1 at end of stream, so OR-ing the four values is negative if any read
        // failed.
        if ((ch1 | ch2 | ch3 | ch4) < 0) {
            throw new EOFException();
        }

        // Big-endian order: bytes 01 02 03 04 give 0x01020304, which is 16909060.
        return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
    }

    /**
     * Writes the integer to the stream as big-endian integer bytes.
     * @param v the output integer
     * @throws IOException if an I/O error occurs.
     */
    public static void writeInt(int v, OutputStream out) throws IOException {
        // Writes the most significant byte first, the same order readInt expects.
        out.write((v >>> 24) & 0xFF);
        out.write((v >>> 16) & 0xFF);
        out.write((v >>>  8) & 0xFF);
        out.write((v >>>  0) & 0xFF);
    }

    /**
     * Reads up to eight bytes from the given input stream and returns the long integer formed by
     * those 8 bytes. Bytes which could not be read are taken as zero.
     * @param in the input stream from which the long integer is read in
     * @return the long integer formed by reading the bytes from the stream. Java long integers are
     *         in 2's complemented format, and the bytes from the stream are written as big-endian
     *         long integer bytes.
     * @throws IOException if an I/O error occurs.
     */
    public static long readLong(InputStream in) throws IOException {
        byte readBuffer[] = new byte[8];
        // Bytes not filled by the read keep their initial zero, as the method doc states.
        in.read(readBuffer, 0, 8);
        // Only the first byte is left unmasked, so its sign extension carries the sign of the
        // result. The other bytes are masked to 0-255 before shifting.
        return (((long) readBuffer[0] << 56) +
                ((long) (readBuffer[1] & 255) << 48) +
                ((long) (readBuffer[2] & 255) << 40) +
                ((long) (readBuffer[3] & 255) << 32) +
                ((long) (readBuffer[4] & 255) << 24) +
                ((readBuffer[5] & 255) << 16) +
                ((readBuffer[6] & 255) <<  8) +
                ((readBuffer[7] & 255) <<  0));
    }

    /**
     * Writes the long integer to the stream as big-endian integer bytes.
     * @param v the output long integer
     * @throws IOException if an I/O error occurs.
     */
    public static void writeLong(long v, OutputStream out) throws IOException {
        // Writes the high 32 bits first so the eight bytes come out big-endian, matching readLong.
        writeInt((int)(v >>> 32), out);
        writeInt((int)v, out);
    }

    /** Hex digit lookup table for the bytesToHex method */
    private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                                               'a', 'b', 'c', 'd', 'e', 'f' };

    /**
     * Creates a String representation from the given byte array.
     * @param bytes the byte array to be converted to a string
     * @return the hexadecimal string representation of the byte array
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // The byte is sign-extended when shifted, so the mask keeps the index within 0-15. For
            // example, (byte)0xa0 gives "a0".
            hex.append(HEX_DIGITS[(b >> 4) & 0x0f]).append(HEX_DIGITS[b & 0x0f]);
        }
        return hex.toString();
    }

    /**
     * Removes from one map entries which contain the same key as an entry of some other map.
     * @param from the map whose entries are to be removed
     * @param removedValues the map which contains the keys for the entries to be removed
     * @param <TKey> the generic type for the key in the maps
     * @param <TValue> the generic type for the value in the maps
     */
    public static <TKey, TValue> Map<TKey, TValue> removeAll(Map<TKey, TValue> from,
                                                             Map<TKey, TValue> removedValues) {
        // The given map is changed in place and also returned. The values in removedValues are
        // ignored; only its keys are used.
        removedValues.keySet().forEach(from::remove);
        return from;
    }

    /**
     * Removes and re-adds all the keys in the map, thus recreating the internal map structure.
     * @param map the map being recreated
     * @param <TKey> the map's key type
     * @param <TValue> the map's value type
     */
    public static <TKey, TValue> void recreate(Map<TKey, TValue> map) {
        // The entries are copied first because entrySet is a view of the map and would be emptied
        // by clear().
        List<Map.Entry<TKey, TValue>> entries = new ArrayList<>(map.size());
        entries.addAll(map.entrySet());
        map.clear();
        for (Map.Entry<TKey, TValue> entry : entries) {
            map.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Returns a map which contains only the given key-value pair.
     * @param key the map key
     * @param value the map value
     * @param <TKey> the map's key type
     * @param <TValue> the map's value type
     * @return a map containing only the given key-value
     */
    public static <TKey, TValue> HashMap<TKey, TValue> createMap(TKey key, TValue value) {
        HashMap<TKey, TValue> result = new HashMap<>();
        result.put(key, value);
        return result;
    }
}
