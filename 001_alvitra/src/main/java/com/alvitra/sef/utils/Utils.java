/*
 * Static helpers for the fabric layer: they cover precondition checks, a trimmed mean, byte-array
 * formatting, directory and cache-tree creation, object file I/O through serializers, null-aware
 * equality, guarded binding of event prototypes, and OS-specific process and path lookups.
 * Overloads form chains in which the shorter forms fill in defaults and delegate to the fullest
 * form. Those defaults are the XSerializerFactory singleton, its default serializer, and a class's
 * simple name. Each bind method checks the connection for the event id before it registers a
 * prototype through SDOUtils and binds a producer. The kill and lookup commands are picked once,
 * when the class is initialized.
 */
package com.alvitra.sef.utils;

import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.JVM;
import com.alvitra.omf.FactoryManagerException;
import com.alvitra.omf.java.JSerializer;
import com.alvitra.omf.serializer.Serializer;
import com.alvitra.omf.serializer.TextSerializer;
import com.alvitra.omf.xml.XSerializerFactory;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.sdo.AdvisoryEventDatagram;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ExceptionEventDatagram;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.DeltaEvent;
import com.alvitra.sdo.event.OpaqueEvent;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sdo.utils.SDOUtils;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.FabricException;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Extending the library Utils lets callers reach its static helpers through this class name as
 * well.
 */
public class Utils extends com.alvitra.lib.utils.Utils {

    // CHECK

    public static void check(boolean condition, Exception exception) throws Exception {
        // The exception object is built by the caller before the check runs, even when the
        // condition holds, and it is thrown unchanged; callers must therefore handle the broad
        // Exception type.
        if(!condition) throw exception;
    }

    public static void check(boolean condition, String exceptionMessage) throws FabricException {
        if(!condition) throw new FabricException(exceptionMessage);
    }

    public static void checkParameter(boolean condition, String parameterName, String reason) throws FabricException {
        // The resulting message reads "Wrong parameter 'name': reason", built by
        // WrongParameterException's public two-argument constructor.
        if(!condition) throw new WrongParameterException(parameterName, reason);
    }

    // MATH

    public static<TValue extends Number> double mean(List<TValue> values) {
        // The sum is a double, so an empty list gives 0.0 / 0 = NaN rather than an exception; for
        // example, [1, 2, 6] gives 9.0 / 3 = 3.0.
        return values.stream().mapToDouble(Number::doubleValue).sum() / (values.size());
    }

    /**
     * Gives a trimmed mean: with three or more values, one minimum and one maximum are dropped.
     * For example, [5, 1, 9, 3] sorts to [1, 3, 5, 9], and subList(1, 3) leaves [3, 5], for 4.0.
     * With two or fewer values it returns the plain mean.
     */
    public static<TValue extends Number & Comparable> double calculateMeanValue(List<TValue> values) {
        // With more than two values the smallest and the largest one are left out.
        if(values.size() > 2) {
            // The list is sorted as a copy, so the caller's list keeps its order.
            List<TValue> valuesCopy = new ArrayList<TValue>(values);
            Collections.sort(valuesCopy);
            // values.size() equals the copy's size, so the sublist excludes exactly the first and
            // last sorted elements.
            return mean(valuesCopy.subList(1, values.size() - 1));
        }
        return mean(values);
    }

    // STRING

    public static String toString(byte[] bytes, String delimiter) {
        // A null array yields null, not an empty string.
        return (bytes != null) ? Utils.toString(bytes, bytes.length, delimiter) : null;
    }

    public static String toString(byte[] bytes, int bytesNumber, String delimiter) {
        if(bytes == null)
            return null;

        StringBuffer buffer = new StringBuffer();
        // Both bounds apply, so a count above the array length stops at the array's end, while
        // zero or a negative count gives "". Bytes print as signed decimals: {1, -2} with ","
        // becomes "1,-2".
        for(int i = 0; i < bytesNumber && i < bytes.length; i++) {
            if(i > 0) buffer.append(delimiter);
            buffer.append(bytes[i]);
        }
        return buffer.toString();
    }

    // FILES

    public static File createDirectory(File directory) {
        // mkdirs also creates missing parents; its result is not checked, so the same File comes
        // back whether or not creation succeeded.
        if(!directory.exists()) directory.mkdirs();
        return directory;
    }

    public static File createDirectory(String directoryName) {
        return createDirectory(new File(directoryName));
    }

    public static File createDirectory(File rootDirectory, String directoryName) {
        // The root is created first, then the named child beneath it.
        createDirectory(rootDirectory);
        return createDirectory(new File(rootDirectory, directoryName));
    }

    public static File createTFCache(File rootDirectory) {
        // A null root places the cache relative to the working directory.
        File tfcacheDirectory = (rootDirectory != null) ? new File(rootDirectory, ".tfcache") : new File(".tfcache");

        createDirectory(tfcacheDirectory);
        createDirectory(tfcacheDirectory, "artifacts");
        createDirectory(tfcacheDirectory, "clients");
        createDirectory(tfcacheDirectory, "ext");
        createDirectory(tfcacheDirectory, "globals");
        createDirectory(tfcacheDirectory, "jdbc");
        createDirectory(tfcacheDirectory, "lib");
        // A slash-separated name creates both levels in one mkdirs call.
        createDirectory(tfcacheDirectory, "objects/sys");
        createDirectory(tfcacheDirectory, "pkg");
        createDirectory(tfcacheDirectory, "services");
        createDirectory(tfcacheDirectory, "transports");
        createDirectory(tfcacheDirectory, "types");

        return tfcacheDirectory;
    }

    public static File createTFCache(String rootDirectoryName) {
        return createTFCache(new File(rootDirectoryName));
    }

    // MODEL

    public static void addAlias(Class aliasedClass) throws FactoryManagerException {
        addAlias(aliasedClass, XSerializerFactory.getInstance());
    }

    public static void addAlias(Class aliasedClass, XSerializerFactory xFactory) throws FactoryManagerException {
        // The alias is the class's simple name, so com.example.Foo is aliased as "Foo".
        addAlias(aliasedClass.getSimpleName(), aliasedClass, xFactory);
    }

    public static void addAlias(String alias, Class aliasedClass) throws FactoryManagerException {
        addAlias(alias, aliasedClass, XSerializerFactory.getInstance());
    }

    public static void addAlias(String alias, Class aliasedClass, XSerializerFactory xFactory) throws FactoryManagerException {
        // An alias that is already registered is left as it is, even when it points to another
        // class, so repeated calls do nothing and raise no error.
        if(!xFactory.isAliased(alias)) {
            // The alias maps to the fully qualified class name, and the interface flag mirrors the
            // class.
            SemanticType type = new SemanticType(alias, aliasedClass.getName());
            type.setInterface(aliasedClass.isInterface());
            type.setDescription("Generated (transient) alias definition.");
            xFactory.alias(type);
        }
    }

    // SERIALIZATION

    public static Object readObjectFromXML(String filename) throws FabricException {
        return readObject(filename, XSerializerFactory.getInstance().getDefaultSerializer());
    }

    public static Object readObjectFromXML(String filename, DataInputStream stream) throws FabricException {
        return readObject(filename, stream, XSerializerFactory.getInstance().getDefaultSerializer());
    }

    public static Object readObject(String filename, Serializer serializer) throws FabricException {
        try {
            // The whole file is read into memory and passed to the serializer in one call.
            return serializer.deserialize(FileIOUtils.getFileContent(new File(filename)));
        }
        catch (Exception exception) {
            // When the caught exception's cause is FileNotFoundException, a specific "not found"
            // error wraps that cause; any other failure is wrapped as a general read error.
            if(exception.getCause() instanceof FileNotFoundException)
                throw new FabricException("File '" + filename + "' not found.", exception.getCause());
            else
                throw new FabricException("Reading object from file '" + filename + "' failed.", exception);
        }
    }

    /**
     * The file name is used only in the error message, and the stream is not closed here, so the
     * caller keeps ownership of it.
     */
    public static Object readObject(String filename, DataInputStream stream, Serializer serializer) throws FabricException {
        try {
            return serializer.deserialize(stream);
        }
        catch (Exception exception) {
            throw new FabricException("Reading object from file '" + filename + "' failed.", exception);
        }
    }

    public static void writeObjectToXML(Object object, String filename) throws FabricException {
        FileOutputStream stream = null;
        try {
            // Opening the stream creates the file or truncates an existing one.
            stream = new FileOutputStream(filename);
            // Serialization failures come back already wrapped as FabricException, which is not an
            // IOException, so they pass through the catch below unchanged.
            writeObjectToXML(object, filename, stream);
            // Closing here lets a close failure surface as FabricException; the finally block
            // closes again on error paths and ignores any failure there.
            stream.close();
        }
        catch (IOException exception) {
            throw new FabricException("Writing object to file '" + filename + "' failed.", exception);
        }
        finally {
            try { if(stream != null) stream.close(); } catch(IOException e) {}
        }
    }

    public static void writeObjectToXML(Object object, String filename, FileOutputStream stream) throws FabricException {
        try {
            // The serializer's text is encoded with the platform default charset.
            stream.write(XSerializerFactory.getInstance().getDefaultSerializer().serialize(object).getBytes());
        }
        catch (Exception exception) {
            throw new FabricException("Writing object to file '" + filename + "' failed.", exception);
        }
    }

    public static void writeObject(Object object, String filename, Serializer serializer) throws FabricException {
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(filename);
            writeObject(object, filename, stream, serializer);
            stream.close();
        }
        catch (IOException exception) {
            throw new FabricException("Writing object to file '" + filename + "' failed.", exception);
        }
        finally {
            try { if(stream != null) stream.close(); } catch(IOException e) {}
        }
    }

    public static void writeObject(Object object, String filename, FileOutputStream stream, Serializer serializer) throws FabricException {
        try {
            // A JSerializer supplies bytes directly; any other serializer is cast to
            // TextSerializer, and if it is neither kind the ClassCastException is caught and
            // wrapped below.
            stream.write((serializer instanceof JSerializer) ? ((JSerializer)serializer).serialize(object) : ((TextSerializer)serializer).serialize(object).getBytes());
        }
        catch (Exception exception) {
            throw new FabricException("Writing object to file '" + filename + "' failed.", exception);
        }
    }

    // EQUALITY

    public static boolean equals(Object object1, Object object2) {
        // Two nulls are equal, and one null against a non-null is unequal; otherwise
        // object1.equals decides.
        return (object1 != null) ? (object2 != null && object1.equals(object2)) : (object2 == null);
    }

    public static boolean equalsIgnoreCase(String str1, String str2) {
        // The null rules match equals above; non-null strings compare ignoring case.
        return (str1 != null) ? (str2 != null && str1.equalsIgnoreCase(str2)) : (str2 == null);
    }

    // PROTOTYPES

    public static void bindAdvisoryPrototype(String model, String eventId, FabricConnection connection) throws DatagramFactoryException, FabricConnectionException, FabricEventDispatcherException {
        // The bound-id check makes repeat calls no-ops; for a new id the prototype is registered
        // before the producer is bound, and the other bind methods keep this same order.
        if(!connection.isBoundEventId(eventId)) {
            SDOUtils.addAdvisoryPrototype(model, eventId);
            connection.bindProducerFor(eventId);
        }
    }

    /**
     * The supplied datagram is used as the prototype, instead of one built from a model name.
     */
    public static void bindAdvisoryPrototype(String eventId, AdvisoryEventDatagram event, FabricConnection connection) throws DatagramFactoryException, FabricConnectionException, FabricEventDispatcherException {
        if(!connection.isBoundEventId(eventId)) {
            SDOUtils.addAdvisoryPrototype(eventId, event);
            connection.bindProducerFor(eventId);
        }
    }

    public static void bindEventPrototype(String model, String eventId, FabricConnection connection) throws DatagramFactoryException, FabricConnectionException, FabricEventDispatcherException {
        if(!connection.isBoundEventId(eventId)) {
            SDOUtils.addEventPrototype(model, eventId);
            connection.bindProducerFor(eventId);
        }
    }

    public static void bindEventPrototype(String eventId, EventDatagram event, FabricConnection connection) throws DatagramFactoryException, FabricConnectionException, FabricEventDispatcherException {
        if(!connection.isBoundEventId(eventId)) {
            SDOUtils.addEventPrototype(eventId, event);
            connection.bindProducerFor(eventId);
        }
    }

    /**
     * The data, delta and opaque variants below each take either a type name, a data object or a
     * ready event as the prototype source.
     */
    public static void bindDataEventPrototype(String eventId, String dataType, FabricConnection connection) throws DatagramFactoryException, FabricConnectionException, FabricEventDispatcherException {
        if(!connection.isBoundEventId(eventId)) {
            SDOUtils.addDataEventPrototype(eventId, dataType);
            connection.bindProducerFor(eventId);
        }
    }

    public static void bindDataEventPrototype(String eventId, CloneableDataObject data, FabricConnection connection) throws DatagramFactoryException, FabricConnectionException, FabricEventDispatcherException {
        if(!connection.isBoundEventId(eventId)) {
            SDOUtils.addDataEventPrototype(eventId, data);
            connection.bindProducerFor(eventId);
        }
    }

    public static void bindDataEventPrototype(String eventId, DataEvent event, FabricConnection connection) throws DatagramFactoryException, FabricConnectionException, FabricEventDispatcherException {
        if(!connection.isBoundEventId(eventId)) {
            SDOUtils.addDataEventPrototype(eventId, event);
            connection.bindProducerFor(eventId);
        }
    }

    public static void bindDeltaEventPrototype(String eventId, String dataType, FabricConnection connection) throws DatagramFactoryException, FabricConnectionException, FabricEventDispatcherException {
        if(!connection.isBoundEventId(eventId)) {
            SDOUtils.addDeltaEventPrototype(eventId, dataType);
            connection.bindProducerFor(eventId);
        }
    }

    public static void bindDeltaEventPrototype(String eventId, CloneableDataObject data, FabricConnection connection) throws DatagramFactoryException, FabricConnectionException, FabricEventDispatcherException {
        if(!connection.isBoundEventId(eventId)) {
            SDOUtils.addDeltaEventPrototype(eventId, data);
            connection.bindProducerFor(eventId);
        }
    }

    public static void bindDeltaEventPrototype(String eventId, DeltaEvent event, FabricConnection connection) throws DatagramFactoryException, FabricConnectionException, FabricEventDispatcherException {
        if(!connection.isBoundEventId(eventId)) {
            SDOUtils.addDeltaEventPrototype(eventId, event);
            connection.bindProducerFor(eventId);
        }
    }

    public static void bindOpaqueEventPrototype(String eventId, String dataType, FabricConnection connection) throws DatagramFactoryException, FabricConnectionException, FabricEventDispatcherException {
        if(!connection.isBoundEventId(eventId)) {
            SDOUtils.addOpaqueEventPrototype(eventId, dataType);
            connection.bindProducerFor(eventId);
        }
    }

    public static void bindOpaqueEventPrototype(String eventId, CloneableDataObject data, FabricConnection connection) throws DatagramFactoryException, FabricConnectionException, FabricEventDispatcherException {
        if(!connection.isBoundEventId(eventId)) {
            SDOUtils.addOpaqueEventPrototype(eventId, data);
            connection.bindProducerFor(eventId);
        }
    }

    public static void bindOpaqueEventPrototype(String eventId, OpaqueEvent event, FabricConnection connection) throws DatagramFactoryException, FabricConnectionException, FabricEventDispatcherException {
        if(!connection.isBoundEventId(eventId)) {
            SDOUtils.addOpaqueEventPrototype(eventId, event);
            connection.bindProducerFor(eventId);
        }
    }

    /**
     * Exception prototypes follow the same guard, built either from a model name or from a
     * supplied datagram.
     */
    public static void bindExceptionPrototype(String model, String eventId, FabricConnection connection) throws DatagramFactoryException, FabricConnectionException, FabricEventDispatcherException {
        if(!connection.isBoundEventId(eventId)) {
            SDOUtils.addExceptionPrototype(model, eventId);
            connection.bindProducerFor(eventId);
        }
    }

    public static void bindExceptionPrototype(String eventId, ExceptionEventDatagram event, FabricConnection connection) throws DatagramFactoryException, FabricConnectionException, FabricEventDispatcherException {
        if(!connection.isBoundEventId(eventId)) {
            SDOUtils.addExceptionPrototype(eventId, event);
            connection.bindProducerFor(eventId);
        }
    }

    // LAMBDAS

    public interface Runnable {
        /**
         * Unlike java.lang.Runnable and the java.util.function types, these interfaces declare
         * Exception, so lambdas passed to them may throw checked exceptions.
         */
        void run() throws Exception;
    }

    public interface Supplier<T> {
        T get() throws Exception;
    }

    public interface Function<T, R> {
        R apply(T source) throws Exception;
    }

    public interface Consumer<T> {
        void accept(T source) throws Exception;
    }

    // PROCESS

    private static final String KILL_COMMAND = JVM.isWindowsOS() ? "taskkill /F /PID " : "kill -9 ";

    public static void killProcess(long pid) throws Exception {
        // waitFor blocks until the kill command exits, but its exit code is ignored, so a failed
        // kill is not reported.
        Runtime.getRuntime().exec(KILL_COMMAND + pid).waitFor();
    }

    // FILE SYSTEM

    private static final String WHERE_COMMAND = JVM.isWindowsOS() ? "where " : "which ";

    /**
     * Returns the canonical directory that holds the first match the lookup prints, not the
     * executable itself: "/usr/bin/java" gives "/usr/bin". It returns null on no output, a
     * non-file path or any error.
     */
    public static String getExecutablePath(String command) {
        try {
            Process process = Runtime.getRuntime().exec(WHERE_COMMAND + command);
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                // Only the first output line is read, so if the lookup lists several matches, only
                // the first is used.
                String exePath = in.readLine();
                if (exePath != null && !exePath.isEmpty()) {
                    File exeFile = new File(exePath);
                    return exeFile.isFile() ? exeFile.getParentFile().getCanonicalPath() : null;
                }
            }
        } catch (Throwable ignored) {}

        // Reached when the lookup printed nothing usable or any step threw.
        return null;
    }
}
