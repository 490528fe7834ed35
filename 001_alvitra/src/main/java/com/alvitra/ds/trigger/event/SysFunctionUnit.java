/*
 * Implements the "sys" function unit of the trigger expression language as a set of named entries,
 * each supplying metadata, a parameter descriptor array, a return-type rule and a getResult
 * evaluation. The constructor registers the entries with the FunctionUnit base, which later calls
 * getResult with the session and the evaluated arguments. lookup turns a name string into a
 * wrapper for a dataspace, service, runtime, server or dropbox, chosen by the caller's declared
 * type. query and get send SLANG text through a thread-bound lexicon processor, a per-session
 * system SLANG session or a shared SDS session, then convert the response.
 * useCurrentDataspaceSession sets the session flag that picks between the last two routes, and a
 * static map exposes the calling dataspace session by SLANG session name while a request runs.
 */
package com.alvitra.ds.trigger.event;

import com.alvitra.Trace;
import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.cli.service.ServiceAccessor;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.schema.procedure.FunctionUnitCall;
import com.alvitra.ds.schema.server.ServerObject;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.session.SessionData;
import com.alvitra.ds.types.DataspaceType;
import com.alvitra.ds.types.DataspaceTypeWrapper;
import com.alvitra.ds.types.DropboxType;
import com.alvitra.ds.types.DropboxTypeWrapper;
import com.alvitra.ds.types.RuntimeType;
import com.alvitra.ds.types.RuntimeTypeWrapper;
import com.alvitra.ds.types.ServerType;
import com.alvitra.ds.types.ServerTypeWrapper;
import com.alvitra.ds.types.ServiceType;
import com.alvitra.ds.types.ServiceTypeWrapper;
import com.alvitra.ds.types.Type;
import com.alvitra.ds.types.Types;
import com.alvitra.lib.utils.MacroProcessor;
import com.alvitra.lib.utils.SQLType;
import com.alvitra.lib.utils.Utils;
import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dataspace.DataspaceManager;
import com.alvitra.sef.dispatcher.AbstractDataspaceComponent;
import com.alvitra.sef.dispatcher.AccessorParentSessionLink;
import com.alvitra.sef.dropbox.DropBoxFileSystem;
import com.alvitra.sef.dropbox.DropBoxUtils;
import com.alvitra.sef.evtrigger.function.expression.function.FunctionMetaData;
import com.alvitra.sef.evtrigger.function.expression.function.FunctionsUnitType;
import com.alvitra.sef.evtrigger.function.expression.function.SysFunctionsUnit;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;
import com.alvitra.slex.AbstractLexiconProcessor;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.slang.SLSession;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;

public class SysFunctionUnit extends FunctionUnit {
    /**
     * Reflective handle to NetworkInterface.getByIndex(int), resolved once when the class loads;
     * it stays null if the lookup fails, and getHostname with a numeric argument then throws.
     */
    private static Method GET_BY_INDEX_METHOD;


    static {
        try {
            // Integer.TYPE selects the int-parameter overload, and setAccessible allows the call
            // when the method is not public; any failure here, including access being refused, is
            // only logged so class loading still succeeds.
            GET_BY_INDEX_METHOD = NetworkInterface.class.getDeclaredMethod("getByIndex", Integer.TYPE);
            if (GET_BY_INDEX_METHOD != null) {
                GET_BY_INDEX_METHOD.setAccessible(true);
            }

        } catch (Exception e) {
            Trace.logError(GetHostnameEntry.class, "Initialization of NetworkInterface.getByIndex method failed. Cause: " + e);

        }

    }

    /**
     * Registers each sys entry with the base unit under the SYS unit type; an entry not added here
     * cannot be called through this unit.
     */
    SysFunctionUnit() {
        super(FunctionsUnitType.SYS);

        addEntry(new LookupEntry());
        addEntry(new GetGlobalVariableEntry());
        addEntry(new GetSystemVariableEntry());
        addEntry(new GetHostnameEntry());
        addEntry(new GetTypeEntry());
        addEntry(new QueryEntry());
        addEntry(new GetEntry());
        addEntry(new GetNodeNameEntry());
        addEntry(new ShutdownEntry());
        addEntry(new UseCurrentDataspaceSessionEntry());


    }

    /**
     * Common base for every entry in this unit; it adds nothing to AbstractFunctionUnitEntry.
     */
    abstract static class AbstractSysFunctionUnitEntry extends AbstractFunctionUnitEntry {

    }

    /**
     * Resolves a textual component reference into a live wrapper. The kind of target is not parsed
     * from the string but taken from the data type of the enclosing FunctionUnitCall, so the same
     * name can produce different wrappers depending on the declared left-side type.
     */
    public class LookupEntry extends AbstractSysFunctionUnitEntry {
        @Override
        public FunctionMetaData getMetaData() {
            return SysFunctionsUnit.LookupFunction.metadata;
        }

        @Override
        public String getName() {
            return "lookup";
        }

        @Override
        public short[] getParameters() {
            return new short[]{786, 788, 772};
        }

        /**
         * The declared return type is the generic Object parameter type; the concrete wrapper
         * class is only decided at run time in getResult.
         */
        @Override
        public Type resolveReturnDataType(final Session session, final Expression[] children) {
            return Types.getParameterSQLType(session, Object.class);
        }

        @Override
        public Object getResult(final Session session, FunctionUnitCall parent,
                                final Object[] args, Expression[] children) {
            // ModeratorUtils splits the name into node, component type and component name, and the
            // square brackets around the name are stripped, so "[x]" and "x" resolve the same.
            String name = checkArgumentType(args, 0, String.class);
            String nodeName = ModeratorUtils.extractNodeName(name);
            String componentType = ModeratorUtils.extractComponentNameType(name);
            String componentName = ModeratorUtils.extractComponentNameName(name);
            componentName = StringUtils.strip(componentName, "[]");

            // The current dataspace's schema component provides the accessor pool used by the
            // dataspace, service and runtime branches.
            AbstractDataspaceComponent dataspace = session.dataspaceStore.schemaManager.findSchema(session.currentDataspace.name);
            Type type = null;
            if (parent != null) {
                type = parent.getDataType();
            }
            // Without a parent call there is no declared type to dispatch on, so lookup fails
            // instead of guessing a kind.
            if (type == null) {
                throw new DataspaceException("Unable to resolve '" + name + "' component type. ");
            }
            if (type instanceof DataspaceType) {
                if (componentType == null || componentName == null) {
                    throw new DataspaceException("Invalid dataspace name '" + name + "' specified.");
                }
                DataspaceAccessor dataspaceAccessor = null;
                com.alvitra.cli.ds.DataspaceType dsType = null;
                try {
                    // The type segment is upper-cased before valueOf, so matching is
                    // case-insensitive; an unknown type becomes a DataspaceException instead of an
                    // IllegalArgumentException reaching the caller.
                    dsType = com.alvitra.cli.ds.DataspaceType.valueOf(componentType.toUpperCase());
                } catch (IllegalArgumentException e) {
                    throw new DataspaceException("Invalid dataspace type '" + componentType + "' specified. ");
                }
                try {
                    // The accessor is created for the session's user, linked to the calling
                    // session and given its request timeout; a failure in any of these steps is
                    // wrapped in an error that names the full reference.
                    dataspaceAccessor = dataspace.getAccessorsPool().createDataspaceAccessor(nodeName, dsType,
                            componentName, session.getUsername());
                    ((AccessorParentSessionLink) dataspaceAccessor).setParentSession(session);
                    dataspaceAccessor.setRequestTimeout(session.getRequestTimeout());
                } catch (Exception e) {
                    throw new DataspaceException("Unable to get reference to dataspace '" + name + "'. " +
                            Utils.formatException(e), e);
                }
                // The wrapper receives a supplier that yields the calling session, not the session
                // object itself.
                return new DataspaceTypeWrapper(dataspaceAccessor, () -> session);


            } else if (type instanceof ServiceType) {
                if (componentType == null || componentName == null) {
                    throw new DataspaceException("Invalid service name '" + name + "' specified.");
                }
                ServiceAccessor serviceAccessor = null;
                try {
                    serviceAccessor = dataspace.getAccessorsPool().createServiceAccessor(nodeName, componentType,
                            componentName);
                    ((AccessorParentSessionLink) serviceAccessor).setParentSession(session);
                    serviceAccessor.setRequestTimeout(session.getRequestTimeout());
                } catch (Exception e) {
                    throw new DataspaceException("Unable to get reference to service '" + name + "'. " +
                            Utils.formatException(e), e);
                }
                return new ServiceTypeWrapper(serviceAccessor);
            } else if (type instanceof RuntimeType) {
                // A bare runtime name arrives as componentName with no node or type segment; it is
                // reused as the node name so that the SLANG session targets that node.
                if ((nodeName == null) && (componentType == null) && (componentName != null)) { // case <runtime name>node
                    nodeName = componentName;
                }
                SLSession slSession = null;
                try {
                    // Runtime sessions are opened over the dataspace's system connection, not as
                    // the calling user.
                    slSession = dataspace.getAccessorsPool().createSLSession(dataspace.getSystemConnection(), nodeName);
                } catch (Exception e) {
                    throw new DataspaceException("Unable to get reference to runtime '" + nodeName + "'. " +
                            Utils.formatException(e), e);
                }
                return new RuntimeTypeWrapper(slSession);
            } else if (type instanceof ServerType) {
                // Servers are only looked up in the local schema manager, so any node segment is
                // rejected.
                if (nodeName != null) {
                    throw new DataspaceException("It is not allowed to get reference to the server in another node.");
                }
                // When no type segment is given, the current dataspace name is used as the schema
                // scope for the server lookup.
                if (componentType == null) {
                    componentType = session.currentDataspace.name;
                }
                // The schema object found is cast to ServerObject; a null result means no such
                // server and becomes a "not found" error.
                ServerObject serverObject = (ServerObject) session.dataspaceStore.schemaManager.getSchemaObject(componentName, componentType, 27);
                if (serverObject == null) {
                    throw new DataspaceException("Server '" + name + "' not found.");

                }

                return new ServerTypeWrapper(serverObject, session);
            } else if (type instanceof DropboxType) {
                if (nodeName != null && ! nodeName.equalsIgnoreCase("dropbox")) {
                    throw new DataspaceException("Invalid DropBox reference. Should be just DropBox name or in format dropbox://<dropbox name>.");
                }
                // A DropBox URL is built from the component name with an empty second argument and
                // passed in as a one-element array.
                DropBoxFileSystem dropbox = SessionData.createDropBoxFileSystem(session, new String[]{DropBoxUtils.getDropBoxURL(componentName,"")});
                return new DropboxTypeWrapper(dropbox, session);
            } else {
                throw new DataspaceException("Unable to resolve component '" + name + "' type. ");
            }

        }


    }

    /**
     * Resolves a variable from the process environment first, then from the node's global variable
     * factory. Any exception is logged and null is returned, so a failure looks the same to the
     * caller as an unset variable.
     */
    class GetGlobalVariableEntry extends AbstractSysFunctionUnitEntry {
        @Override
        public FunctionMetaData getMetaData() {
            return SysFunctionsUnit.GetGlobalVariableFunction.metadata;
        }

        @Override
        public String getName() {
            return "getGlobalVariable";
        }

        @Override
        public short[] getParameters() {
            return new short[]{786, 788, 772};
        }

        @Override
        public Type resolveReturnDataType(final Session session, final Expression[] children) {
            return Type.STRING;
        }

        @Override
        public Object getResult(final Session session, final Object[] args, Expression[] children) {
            String variableName = checkArgumentType(args, 0, String.class);
            String returnValue = null;
            try {
                // The environment takes precedence; a blank environment value counts as unset and
                // falls through to the global variable factory.
                returnValue = getSystemVariable(variableName);
                if (returnValue == null) {
                    returnValue = DataspaceManager.getContext().getGlobalVariableFactory().getVariable(variableName);
                }
                return returnValue;
            } catch (Exception e) {
                Trace.logError(this, "Unable to resolve '" + variableName + "' global variable.");
            }
            return null;

        }

        /**
         * Only the first dot is replaced with an underscore, for example "db.host.name" becomes
         * "db_host.name" before System.getenv is called.
         */
        private String getSystemVariable(String variableName) {
            int pos = variableName.indexOf(".");

            if (pos != -1) {
                variableName = variableName.substring(0, pos) + "_" + variableName.substring(pos + 1);
            }
            String value = System.getenv(variableName);
            // A value made only of whitespace is treated as absent, so the global factory gets a
            // chance to supply it.
            if (value != null && value.trim().length() == 0) {
                value = null;
            }
            return value;
        }
    }

    /**
     * Reads a JVM system property through System.getProperty, not an environment variable; returns
     * null when the property is not set.
     */
    class GetSystemVariableEntry extends AbstractSysFunctionUnitEntry {
        @Override
        public FunctionMetaData getMetaData() {
            return SysFunctionsUnit.GetSystemVariableFunction.metadata;
        }

        @Override
        public String getName() {
            return "getSystemVariable";
        }

        @Override
        public short[] getParameters() {
            return new short[]{786, 788, 772};
        }

        @Override
        public Type resolveReturnDataType(final Session session, final Expression[] children) {
            return Type.STRING;
        }

        @Override
        public Object getResult(final Session session, final Object[] args, Expression[] children) {
            String variableName = checkArgumentType(args, 0, String.class);
            return System.getProperty(variableName);
        }
    }

    /**
     * Reports a type name for its single argument: the semantic type name when one is registered,
     * otherwise the Java class name.
     */
    class GetTypeEntry extends AbstractSysFunctionUnitEntry {
        @Override
        public FunctionMetaData getMetaData() {
            return SysFunctionsUnit.GetTypeFunction.metadata;
        }

        @Override
        public String getName() {
            return "getType";
        }

        @Override
        public short[] getParameters() {
            return new short[]{786, 788, 772};
        }

        @Override
        public Type resolveReturnDataType(final Session session, final Expression[] children) {
            return Type.STRING;
        }

        @Override
        public Object getResult(final Session session, final Object[] args, Expression[] children) {
            Object objectForCheck = args[0];
            // The argument arrives in SQL form; the argument expression's own data type converts
            // it to its Java form so that the class lookup sees the actual object. If the child
            // has no data type, the raw value is used unchanged.
            Type dataType = children[0].getDataType();
            if (dataType != null) {
                objectForCheck = dataType.convertSQLToJava(session, objectForCheck);
            }
            // A value that is null after conversion yields the literal "unassigned" rather than
            // null.
            if (objectForCheck == null) {
                return "unassigned";
            }
            // Classes known to the session's semantic type cache map to their semantic name;
            // anything else returns the fully qualified class name, for example
            // "java.lang.Integer".
            SemanticType type = session.sessionContext.typeAnalyzer.getSemanticTypeCache().lookupSemanticClass(objectForCheck.getClass());
            if (type != null) {
                return type.getTypeName();
            }
            return objectForCheck.getClass().getName();
        }
    }

    /**
     * With a numeric first argument, returns an IP address string of the network interface with
     * that index; otherwise returns the "hostname" system property.
     */
    class GetHostnameEntry extends AbstractSysFunctionUnitEntry {
        @Override
        public FunctionMetaData getMetaData() {
            return SysFunctionsUnit.GetHostnameFunction.metadata;
        }

        @Override
        public String getName() {
            return "getHostname";
        }

        @Override
        public short[] getParameters() {
            return new short[]{786, 842, 1, 788, 772};
        }

        @Override
        public Type resolveReturnDataType(final Session session, final Expression[] children) {
            return Type.STRING;
        }

        @Override
        public Object getResult(final Session session, final Object[] args, Expression[] children) {

            String result = null;
            // A missing or non-numeric argument goes to the system property branch, so
            // getHostname("eth0") behaves as if called with no argument.
            if (args.length > 0 && args[0] instanceof Number ) {
                // Fractional numbers are truncated by intValue, for example 2.7 selects interface
                // index 2.
                int interfaceIndex = ((Number) args[0]).intValue();
                if (GET_BY_INDEX_METHOD == null) {
                    throw new DataspaceException("Obtaining interface with index '"+interfaceIndex+"' failed. Cause: NetworkInterface.getByIndex method not initialized.");

                }
                NetworkInterface nic;
                try {
                    // getByIndex is static, so invoke gets a null target; a reflection error is
                    // replaced by a generic message that does not include the cause.
                    nic = (NetworkInterface) GET_BY_INDEX_METHOD.invoke(null, interfaceIndex);
                } catch (Exception e) {
                    throw new DataspaceException("Obtaining interface with index '"+interfaceIndex+"'. failed.");
                }
                if (nic == null) {
                    throw new DataspaceException("Interface with index '"+interfaceIndex+"' does not exist.");
                }
                Enumeration<InetAddress> enu = nic.getInetAddresses();
                // The loop stops at the first address the interface lists; which address that is
                // depends on the enumeration order the platform returns.
                while (result == null && enu.hasMoreElements()) {
                    InetAddress addr = enu.nextElement();
                    result = addr.getHostAddress();
                }
                // An interface without addresses is logged and null is returned rather than an
                // exception.
                if (result == null) {
                    Trace.logError(this, "Interface with index "+interfaceIndex+" '"+nic.getDisplayName()+"' does not have inet addresses.");
                }
            } else {
                result = System.getProperty("hostname");
            }

            return result;

        }
    }

    /**
     * Shared base for query and get: expands macros in the query text, sends it through one of
     * three SLANG routes, rejects error responses and hands successful ones to the subclass
     * converter.
     */
    public static abstract class AbstractGetQueryEntry extends AbstractSysFunctionUnitEntry {
        /**
         * Per-thread override: while a lexicon processor is bound to the current thread, queries
         * run through it together with the paired MFSession instead of any SLANG session.
         */
        private  static ThreadLocal<AbstractLexiconProcessor> lexiconProcessorThreadLocal = new ThreadLocal<>();
        private  static ThreadLocal<MFSession> mfSessionThreadLocal = new ThreadLocal<>();
        //key - sysSLSession Name, value - current dataspace session
        private static Map<String, Session> dataspaceSessionForSysQuery = new ConcurrentHashMap<>();

        /**
         * Binds only if nothing is bound yet and returns true when this call did the binding. The
         * caller that got true owns the binding and must reset it, while nested callers get false
         * and leave the outer binding in place.
         */
        public static boolean setLexiconProcessorIfNotSet(final AbstractLexiconProcessor lexiconProcessor, final MFSession mfSession) {
            if (lexiconProcessorThreadLocal.get() != null) {
                return false;
            }
            lexiconProcessorThreadLocal.set(lexiconProcessor);
            mfSessionThreadLocal.set(mfSession);
            return true;
        }

        /**
         * Clears both thread-locals together; if this is skipped, a reused thread keeps routing
         * later queries through the stale processor.
         */
        public static void resetServiceLexiconProcessor() {
            lexiconProcessorThreadLocal.set(null);
            mfSessionThreadLocal.set(null);
        }

        /**
         * Entries are keyed by SLANG session name; a second put under the same name replaces the
         * earlier session.
         */
        public static void setDataspaceSessionForSysQuery(String sessionName, Session session) {
            dataspaceSessionForSysQuery.put(sessionName, session);
        }

        public static void resetDataspaceSessionForSysQuery(String sessionName) {
            dataspaceSessionForSysQuery.remove(sessionName);
        }

        /**
         * Returns the session published by getResult for this SLANG session name, or null outside
         * the span of that request.
         */
        public static Session getDataspaceSessionForSysQuery(String sessionName) {
            return dataspaceSessionForSysQuery.get(sessionName);
        }
        /**
         * Shared SDS SLANG session held by this entry instance; it is created and replaced only
         * inside the synchronized checkSLSession.
         */
        SLSession slSession = null;

        /**
         * One MacroProcessor per entry instance, reused for every call.
         */
        MacroProcessor processor = new MacroProcessor();


        @Override
        public short[] getParameters() {
            return new short[]{786, 788, 772};
        }

        @Override
        public Type resolveReturnDataType(final Session session, final Expression[] children) {
            return Types.getParameterSQLType(session, Object.class);
        }
        @Override
        public Object getResult(final Session session, FunctionUnitCall parent,
                                final Object[] args, Expression[] children) {
            String query = checkArgumentType(args, 0, String.class);
            // Macros are expanded before logging and execution, so the debug line shows the text
            // that is actually sent.
            String temp = processor.process(query);

            Trace.logDebug(this, "Executing SLANG operation '{}'", temp);

            try {
                SLResponse slResponse = null;
                // Route priority: the thread-bound processor first, then the session's own system
                // SLANG session when the session opted in, otherwise the entry's shared SDS
                // session.
                if (lexiconProcessorThreadLocal.get() != null) {
                    slResponse = lexiconProcessorThreadLocal.get().invoke(temp, mfSessionThreadLocal.get(), 0L);
                } else {
                    if (session.isUseCurrentDataspaceSessionInSysQuery()) {
                        // The per-session SLANG session is created on first use over the SDS
                        // system connection and cached on the session for later calls.
                        if (session.slSessionForSysQuery == null ) {
                            session.slSessionForSysQuery = session.dataspaceStore.schemaManager.findSchema("SDS").getSystemConnection().createSLSession();
                        }
                        try {
                            // The calling session is published under the SLANG session's name only
                            // while the request runs; the finally block removes it even when
                            // slangRequest throws.
                            setDataspaceSessionForSysQuery(session.slSessionForSysQuery.getName(), session);
                            slResponse = session.slSessionForSysQuery.slangRequest(temp, 0L);
                        } finally {
                            resetDataspaceSessionForSysQuery(session.slSessionForSysQuery.getName());
                        }
                    } else {
                        slResponse = checkSLSession(session).slangRequest(temp, 0L);
                    }
                }
                // A response that is not OK becomes a DataspaceException, using the carried
                // exception when there is one and the response text otherwise.
                if (!slResponse.isOK()) {
                    throw (slResponse.getException() != null) ? new DataspaceException(slResponse.getException()) : new DataspaceException(slResponse.getText());
                }
                return convertSLResponse(session, parent, slResponse);
            } catch (Exception e) {
                // Every failure, including the error thrown just above, is wrapped again with a
                // message that collapses repeated causes.
                throw new DataspaceException(Utils.formatExceptionWithUnrepeatedCauses(e));
            }

        }
        /**
         * Subclasses turn a successful response into the function's value; parent carries the
         * expected result type.
         */
        protected abstract Object convertSLResponse(final Session session, FunctionUnitCall parent, final SLResponse slResponse) throws SQLException, SerializerException;

        /**
         * Synchronized because the entry instance and its slSession field are shared between
         * calls; a session that is no longer open is dropped and replaced by a new one on the next
         * call.
         */
        private synchronized SLSession checkSLSession(Session session) {
            if (slSession != null) {
                if (! slSession.isOpened()) {
                    slSession = null;
                }
            }

            if (slSession == null) {
                try {
                    AbstractDataspaceComponent dataspace = session.dataspaceStore.schemaManager.findSchema("SDS");
                    slSession = dataspace.getSystemConnection().createSLSession();
                } catch (Exception e) {
                    throw new DataspaceException("Creation of SLANG session failed.", e);
                }
            }
            return slSession;
        }


    }

    /**
     * Sets the session flag read by AbstractGetQueryEntry.getResult to choose between the
     * per-session and the shared SDS SLANG session, and returns whatever the session setter
     * returns.
     */
    static class UseCurrentDataspaceSessionEntry extends AbstractSysFunctionUnitEntry {
        /**
         * Metadata is built here in the class rather than taken from SysFunctionsUnit as the other
         * entries do.
         */
        public static final FunctionMetaData metadata = createMetaData();

        private static FunctionMetaData createMetaData() {
            return new FunctionMetaData("useCurrentDataspaceSession",
                    TypeFactory.BOOLEAN,
                    FunctionMetaData.Arguments.builder()
                            .add("value", TypeFactory.BOOLEAN, "use current dataspace session or not ")
                            .build(),
                    "Sets use current dataspace or not for sys.query and sys.get operations.\n" +
                            "Returns previous value. By default SDS dataspace session is used in sys.query.");
        }

        @Override
        public FunctionMetaData getMetaData() {
            return metadata;
        }
        @Override
        public String getName() {
            return "useCurrentDataspaceSession";
        }

        @Override
        public short[] getParameters() {
            return new short[]{786, 788, 772};
        }

        @Override
        public Type resolveReturnDataType(final Session session, final Expression[] children) {
            return Types.getParameterSQLType(session, Boolean.class);
        }
        @Override
        public Object getResult(final Session session, FunctionUnitCall parent,
                                final Object[] args, Expression[] children) {
            Boolean value = checkArgumentType(args, 0, Boolean.class);
            return session.setUseCurrentDataspaceSessionInSysQuery(value);
        }
    }

    /**
     * Runs SLANG text and returns a RowSet in every successful case.
     */
    static class QueryEntry extends AbstractGetQueryEntry {
        public static final FunctionMetaData metadata = createMetaData();

        private static FunctionMetaData createMetaData() {
            return new FunctionMetaData("query",
                    TypeFactory.createSemanticTypeType(RowSet.class.getSimpleName(), RowSet.class.getName()),
                    FunctionMetaData.Arguments.builder()
                            .add("query", TypeFactory.STRING, "slang query or semicolon delimited queries ")
                            .build(),
                    "Executes slang query(queries) in parent(runtime or service) context in system session.\n" +
                            "If parent slang session doesn't then new system slang session is created. By default dataspace session in system slang session points to SDS.\n" +
                            "To have dataspace session which points to the current dataspace session execute sys.useCurrentDataspaceSession(true).\n" +
                            "RowSet result of last query returned.\n" +
                            "If result is error result exception thrown. If result is not RowSet then RowSet with one column " +
                            "Response and one row returned.\nIf left side operand type is not RowSet then result is tried to be cast " +
                            "to left side type.");

        }

        @Override
        public FunctionMetaData getMetaData() {
            return metadata;
        }
        @Override
        public String getName() {
            return "query";
        }



        @Override
        protected Object convertSLResponse(final Session session, FunctionUnitCall parent,final SLResponse slResponse) throws SQLException {
            RowSet rowSet = null;
            // A RowSet in the response is returned as is. Otherwise a one-column "Response" RowSet
            // is built with a single row that holds the text, or "OK" when there is no text; for
            // example a response with text "done" gives one row ["done"].
            if (slResponse.getRowSet() != null) {
                rowSet = slResponse.getRowSet();
            }  else {
                RowMetaData meta = new RowMetaData();
                meta.addColumn("Response", SQLType.STRING);
                rowSet = new RowSet(meta);
                if (slResponse.getText() != null) {
                    rowSet.addToRowSet(new Object[]{slResponse.getText()});
                } else {
                    rowSet.addToRowSet(new Object[]{"OK"});
                }
            }
            return rowSet;
        }
    }

    /**
     * Runs SLANG text and returns the most specific value in the response, guided by the class the
     * parent call expects.
     */
    public static class GetEntry extends AbstractGetQueryEntry {
        public static final FunctionMetaData metadata = createMetaData();

        private static FunctionMetaData createMetaData() {
            return new FunctionMetaData("get",
                    TypeFactory.createSemanticTypeType("object", Object.class.getName()),
                    FunctionMetaData.Arguments.builder()
                            .add("query", TypeFactory.STRING, "slang query or semicolon delimited queries ")
                            .build(),
                    "Executes slang query(queries) in parent(runtime or service) context in system session.\n" +
                            "If parent slang session doesn't then new system slang session is created. By default dataspace session in system slang session points to SDS.\n" +
                            "To have dataspace session which points to the current dataspace session execute sys.useCurrentDataspaceSession(true).\n" +
                            "Returns the object depending on return value of the last query:\n" +
                            "   - if value is object this object is returned\n" +
                            "   - if value is RowSet with one row and one column the object from first row and first column is returned\n" +
                            "   - if there is a string object it is tried to be deserialized to left side object type\n" +
                            "   - if the is a RowSet with more than one row or more than one column this RowSet is returned\n" +
                            "If result is error result exception thrown.");
        }

        @Override
        public FunctionMetaData getMetaData() {
            return metadata;
        }

        @Override
        public String getName() {
            return "get";
        }

        @Override
        public short[] getParameters() {
            return new short[]{786, 788, 772};
        }

        @Override
        protected Object convertSLResponse(final Session session, FunctionUnitCall parent, final SLResponse slResponse) throws SQLException, SerializerException {
            // An object carried in the response is returned outright, whatever the expected class
            // is.
            if (slResponse.getObject() != null) {
                return slResponse.getObject();
            }
            Class clazz = null;
            // The expected class comes from the parent call's data type; null means there is no
            // target and lets the deserializers choose.
            if (parent != null  && parent.getDataType() != null) {
                clazz = parent.getDataType().getInternalClass(session);
            }
            return convertSLResponseTextOrRowSet(clazz, slResponse);

        }
        /**
         * Text takes priority over a RowSet. With a RowSet: an expected class of RowSet returns it
         * whole, a 1x1 set returns its single cell (deserialized if it is a String), a one-column
         * set with no rows returns null, and any other shape returns the RowSet.
         */
        public static Object convertSLResponseTextOrRowSet(Class clazz, final SLResponse slResponse) throws SerializerException, SQLException {
            { //asText
                if (slResponse.getText() != null) {
                    return deserializeText(clazz, slResponse.getText());

                }
            }
            if (slResponse.getRowSet() != null) {
                RowSet rowSet = slResponse.getRowSet(); {
                    if (clazz == RowSet.class) {
                        return rowSet;
                    }
                }
                if (rowSet.getMeta().getColumnCount() == 1) {
                    if (rowSet.getRowCount() == 1) {
                        // next() moves the cursor onto the only row before getObject reads column
                        // 1, which is 1-based.
                        rowSet.next();
                        Object o =  rowSet.getObject(1);
                        if (o instanceof String) {
                            return deserializeText(clazz, (String) o);
                        }
                        return o;
                    } else if (rowSet.getRowCount() == 0) {
                        // Only the one-column shape maps to null; an empty set with two columns is
                        // returned as the RowSet itself.
                        return null;
                    }
                }
                return rowSet;
            }
            return null;
        }

        /**
         * A String target gets the text untouched; otherwise the first non-blank character picks
         * the format: '<' means XML, anything else is treated as JSON.
         */
        public static Object deserializeText(Class<?> clazz, String text) throws SerializerException {
            if (clazz == String.class) {
                return text;
            }
            if (text.trim().startsWith("<")) {
                return deserializeTextXml(clazz, text);
            } else {
                return deserializeTextJson(clazz, text);
            }
        }

        public static Object deserializeTextXml(Class<?> clazz, String text) throws SerializerException {
            XSerializer serializer = DataspaceStore.getContext().getXSerializer();
            // Without a target class, untyped XML deserialization is returned directly and its
            // exceptions propagate to the caller.
            if (clazz == null || clazz == Object.class) {
                return serializer.deserialize(text);
            }
            try {
                // Untyped deserialization is tried first, and a null or compatible result is kept;
                // an incompatible result or any error leads to a second deserialization with the
                // target class.
                Object result = serializer.deserialize(text);
                if (result == null || clazz.isAssignableFrom(result.getClass())) {
                    return result;

                } else {
                    return serializer.deserialize(clazz, text);
                }
            } catch (Exception ex) {
                return serializer.deserialize(clazz, text);
            }
        }

        public static Object deserializeTextJson(Class<?> clazz, String text) throws SerializerException {
            // Untyped JSON path: three serializers are tried in turn, the dataspace JSON
            // serializer, then REST without root, then REST with root. A Map from the first two
            // counts as a miss, so a later serializer may produce a typed object.
            if (clazz == null || clazz == Object.class) {
                Object result = null;
                // a Map result counts as a failed attempt, so the next serializer is tried
                try {
                    result = DataspaceStore.getContext().getJSONSerializer().deserialize(text);
                    if (result instanceof Map) {
                        // This throw only moves control into the catch so the next serializer is
                        // tried; its message is never shown.
                        throw new Exception("fake");
                    }
                    return result;
                } catch (Exception ex) {
                    try {
                        Object result1 = HTTPUtils.getJsonSerializerForRestNoRoot().deserialize(text);
                        if (result1 instanceof Map) {
                            if (result == null) {
                                result1 = result;
                            }
                            throw new Exception("fake");
                        }
                        return result1;
                    } catch (Exception ex2) {
                    	try {
                    		return HTTPUtils.getJsonSerializerForRest().deserialize(text);
                    	} catch (Exception ex3) {
                            // If the later attempts also fail, the result from the first
                            // serializer is returned instead of the last error.
                            if (result != null) {
                                return result;
                            }
                            throw ex3;
                    	}
                    }

                }



            }
            // Typed path: the same three serializers in the same order, each given the target
            // class; only the last serializer's exception reaches the caller.
            try {
                return DataspaceStore.getContext().getJSONSerializer().deserialize(clazz, text);
            } catch (Exception ex) {
                try {
                    return  HTTPUtils.getJsonSerializerForRestNoRoot().deserialize(clazz, text);
                } catch (Exception ex2) {
                    return  HTTPUtils.getJsonSerializerForRest().deserialize(clazz, text);
                }
            }

        }
    }

    /**
     * Returns the name of the current DataspaceManager context and uses no arguments.
     */
    class GetNodeNameEntry extends AbstractSysFunctionUnitEntry {
        @Override
        public FunctionMetaData getMetaData() {
            return SysFunctionsUnit.GetGlobalVariableFunction.metadata;
        }

        @Override
        public String getName() {
            return "getNodeName";
        }

        @Override
        public short[] getParameters() {
            return new short[]{786, 772};
        }

        @Override
        public Type resolveReturnDataType(final Session session, final Expression[] children) {
            return Type.STRING;
        }

        @Override
        public Object getResult(final Session session, final Object[] args, Expression[] children) {
            return DataspaceManager.getContext().getName();
        }
    }

    /**
     * Returns null at once, while the shutdown runs on a separate thread so the evaluating thread
     * is not the one that runs RuntimeContext.shutdown.
     */
    class ShutdownEntry extends AbstractSysFunctionUnitEntry {
        @Override
        public FunctionMetaData getMetaData() {
            return new FunctionMetaData("shutdown", TypeFactory.VOIDTYPE , "Shutdown current node.");
        }

        @Override
        public String getName() {
            return "shutdown";
        }

        @Override
        public short[] getParameters() {
            return new short[]{786, 772};
        }

        @Override
        public Type resolveReturnDataType(final Session session, final Expression[] children) {
            return Type.OTHER;
        }

        @Override
        public Object getResult(final Session session, final Object[] args, Expression[] children) {
            Executors.newSingleThreadExecutor().execute(() -> RuntimeContext.getInstance().shutdown());
            return null;
        }
    }


}
