/*
 * Exposes session settings to trigger and RPL expressions as a function unit: the fetch size, the
 * client/server file-session context and the request timeout. The constructor registers one entry
 * object per function. Each entry supplies static metadata, a name, a fixed SQL return type, a
 * parameter code array and a getResult that reads or writes fields on the Session passed in. The
 * getters work in any context. All four setters require isInsideFunction and throw the shared
 * notInRPLContextException otherwise, and setters taking a value check it before that RPL test.
 * Setters that take a value return the previous one, which a caller can pass back to restore it.
 */
package com.alvitra.ds.trigger.event;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.parser.statement.StatementProcedure;
import com.alvitra.ds.parser.statement.StatementRplExec;
import com.alvitra.ds.schema.event.Actor;
import com.alvitra.ds.schema.procedure.RplScript;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.Type;
import com.alvitra.sef.evtrigger.function.expression.function.FunctionMetaData;
import com.alvitra.sef.evtrigger.function.expression.function.FunctionsUnitType;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.slex.file.SLFileSessionContext;

/**
 * Various session related functions
 */
public class SessionFunctionUnit extends FunctionUnit {

    SessionFunctionUnit() {
        super(FunctionsUnitType.SESSION);
        addEntry(new GetFetchSizeEntry());
        addEntry(new SetFetchSizeEntry());

        // Session context functions
        addEntry(new IsServerContextEntry());
        addEntry(new IsClientContextEntry());
        addEntry(new SetServerContextEntry());
        addEntry(new SetClientContextEntry());

        // getting/setting timeout for sessions operation.
        addEntry(new SetTimeoutEntry());
        addEntry(new GetTimeoutEntry());
    }

    static class GetFetchSizeEntry extends AbstractFunctionUnitEntry {

        /**
         * Built once when the class initialises; getMetaData hands back this same instance on
         * every call.
         */
        public static final FunctionMetaData metadata = createMetaData();

        private static FunctionMetaData createMetaData() {
            return new FunctionMetaData(
                    "getFetchSize",
                    TypeFactory.INT,
                    "Returns current session fetch size.");
        }

        @Override
        public FunctionMetaData getMetaData() {
            return metadata;
        }

        @Override
        public String getName() {
            return "getFetchSize";
        }

        @Override
        public Type resolveReturnDataType(Session session, Expression [] params) {
            return Type.SQL_INTEGER;
        }

        @Override
        public short[] getParameters() {
            // The no-argument entries in this file return these same two codes; SetFetchSizeEntry
            // and SetTimeoutEntry insert 788 between them for their single argument.
            return new short[] { 786, 772 };
        }

        @Override
        public Object getResult(Session session, Object[] args, Expression [] nodes) {
            // Reads the session's fetch size with no RPL check, so it works from any calling
            // context.
            return session.getFetchSize();
        }

    }

    static class SetFetchSizeEntry extends AbstractFunctionUnitEntry {

        public static final FunctionMetaData metadata = createMetaData();

        private static FunctionMetaData createMetaData() {
            return new FunctionMetaData(
                    "setFetchSize",
                    TypeFactory.INT,
                    FunctionMetaData.Arguments.builder()
                            .add("fetchSize", TypeFactory.INT, "Fetch size to set.")
                            .build(),
                    "Sets current session fetch size for the current function call statement.\nShould be used in RPL context only.. Returns old fetch size.");
        }

        @Override
        public FunctionMetaData getMetaData() {
            return metadata;
        }

        @Override
        public String getName() {
            return "setFetchSize";
        }

        @Override
        public Type resolveReturnDataType(Session session, Expression [] params) {
            return Type.SQL_INTEGER;
        }

        @Override
        public short[] getParameters() {
            return new short [] { 786, 788, 772 };
        }

        @Override
        public Object getResult(Session session, Object[] args, Expression [] nodes) {
            // Check if size is specified.
            if (args != null && (args.length >= 1) && (args[0] instanceof Integer)) {
                if (!isInsideFunction(session)) {
                    throw notInRPLContextException();
                }
                Integer fetchSize = (Integer) args[0];
                int oldFetchSize = session.getFetchSize();
                // The new size goes to the statement-level setter, while the value returned is the
                // session fetch size read just before it. For example, with an old size of 100,
                // setFetchSize(500) returns 100.
                session.setStatementFetchSize(fetchSize);
                return oldFetchSize;
            }
            throw new DataspaceException("Fetch size should be specified for '"
                    + getName() + "' function unit call.");
        }

    }

    static class IsClientContextEntry extends AbstractFunctionUnitEntry {

        public static final FunctionMetaData metadata = createMetaData();

        private static FunctionMetaData createMetaData() {
            return new FunctionMetaData(
                    "isClientContext",
                    TypeFactory.BOOLEAN,
                    "Returns true if client context is set.");
        }

        @Override
        public FunctionMetaData getMetaData() {
            return metadata;
        }

        @Override
        public String getName() {
            return "isClientContext";
        }

        @Override
        public Type resolveReturnDataType(Session session, Expression [] params) {
            return Type.SQL_BOOLEAN;
        }

        @Override
        public short[] getParameters() {
            return new short[] { 786, 772 };
        }

        @Override
        public Object getResult(Session session, Object[] args, Expression [] nodes) {
            // Compares by identity against the enum constant, so a SERVER context or a null
            // context yields false.
            return session.getSLFileSessionContext() == SLFileSessionContext.CLIENT;
        }

    }

    static class IsServerContextEntry extends AbstractFunctionUnitEntry {

        public static final FunctionMetaData metadata = createMetaData();

        private static FunctionMetaData createMetaData() {
            return new FunctionMetaData(
                    "isServerContext",
                    TypeFactory.BOOLEAN,
                    "Returns true if server context is set.");
        }

        @Override
        public FunctionMetaData getMetaData() {
            return metadata;
        }

        @Override
        public String getName() {
            return "isServerContext";
        }

        @Override
        public Type resolveReturnDataType(Session session, Expression [] params) {
            return Type.SQL_BOOLEAN;
        }

        @Override
        public short[] getParameters() {
            return new short[] { 786, 772 };
        }

        @Override
        public Object getResult(Session session, Object[] args, Expression [] nodes) {
            // Mirror of isClientContext; false for CLIENT or for a null context.
            return session.getSLFileSessionContext() == SLFileSessionContext.SERVER;
        }

    }

    static class SetServerContextEntry extends AbstractFunctionUnitEntry {

        public static final FunctionMetaData metadata = createMetaData();

        private static FunctionMetaData createMetaData() {
            return new FunctionMetaData(
                    "setServerContext",
                    TypeFactory.VOIDTYPE,
                    "Sets current session context to SERVER. Should be used in RPL context only.");
        }

        @Override
        public FunctionMetaData getMetaData() {
            return metadata;
        }

        @Override
        public String getName() {
            return "setServerContext";
        }

        @Override
        public Type resolveReturnDataType(Session session, Expression [] params) {
            // SQL_ALL_TYPES pairs with the VOIDTYPE metadata, and getResult returns null.
            return Type.SQL_ALL_TYPES;
        }

        @Override
        public short[] getParameters() {
            return new short[] { 786, 772 };
        }

        @Override
        public Object getResult(Session session, Object[] args, Expression [] nodes) {
            // Changing the context is refused unless isInsideFunction reports RPL execution.
            if (!isInsideFunction(session)) {
                throw notInRPLContextException();
            }
            // Writes through setStatementSLFileSessionContext, the same statement-level kind of
            // setter used by setFetchSize, while isServerContext and isClientContext read
            // getSLFileSessionContext.
            session.setStatementSLFileSessionContext(SLFileSessionContext.SERVER);
            return null;
        }

    }

    /**
     * Shared by all four setters so the RPL-only error text is identical across them; it only
     * builds the exception, and callers throw it.
     */
    private static DataspaceException notInRPLContextException() {
        return new DataspaceException(
                "Session package settings can only be changed in RPL context.");
    }

    static class SetClientContextEntry extends AbstractFunctionUnitEntry {

        public static final FunctionMetaData metadata = createMetaData();

        private static FunctionMetaData createMetaData() {
            return new FunctionMetaData(
                    "setClientContext",
                    TypeFactory.VOIDTYPE,
                    "Sets current session context to CLIENT. Should be used in RPL context only.");
        }

        @Override
        public FunctionMetaData getMetaData() {
            return metadata;
        }

        @Override
        public String getName() {
            return "setClientContext";
        }

        @Override
        public Type resolveReturnDataType(Session session, Expression [] params) {
            return Type.SQL_ALL_TYPES;
        }

        @Override
        public short[] getParameters() {
            return new short [] { 786, 772 };
        }

        @Override
        public Object getResult(Session session, Object[] args, Expression [] nodes) {
            if (!isInsideFunction(session)) {
                throw notInRPLContextException();
            }
            // Same flow as SetServerContextEntry, with CLIENT as the value stored.
            session.setStatementSLFileSessionContext(SLFileSessionContext.CLIENT);
            return null;
        }

    }

    static class SetTimeoutEntry extends AbstractFunctionUnitEntry {

        public static final FunctionMetaData metadata = createMetaData();

        private static FunctionMetaData createMetaData() {
            return new FunctionMetaData(
                    "setTimeout",
                    TypeFactory.LONG,
                    FunctionMetaData.Arguments.builder()
                            .add("timeout", TypeFactory.LONG, "Timeout in milliseconds.")
                            .build(),
                    "Sets current session timeout. This timeout will be derived by accessors created in this session.\n" +
                            "NOTE: This is applicable for executions in RPL only. When this request is executed from SLANG or another accessor\n" +
                            "      then timeout is derived from parent slang session or accessor.\n"+
                            "      I.e. if we execute it in slang then timeout will be timeout of slang session(get reply timeout).");
        }

        @Override
        public FunctionMetaData getMetaData() {
            return metadata;
        }

        @Override
        public String getName() {
            return "setTimeout";
        }

        @Override
        public Type resolveReturnDataType(Session session, Expression[] params) {
            // Declared as Type.LONG to match the TypeFactory.LONG metadata and the long that
            // getResult returns.
            return Type.LONG;
        }

        @Override
        public short[] getParameters() {
            return new short[]{786, 788, 772};
        }

        @Override
        public Object getResult(Session session, Object[] args, Expression[] nodes) {
            // Any Number is accepted, unlike setFetchSize, which needs an Integer. An Integer 5000
            // becomes 5000L, and a Double 2.9 is truncated by longValue to 2.
            if (args != null && (args.length >= 1) && (args[0] instanceof Number)) {
                if (!isInsideFunction(session)) {
                    throw notInRPLContextException();
                }
                Long timeout = ((Number) args[0]).longValue();
                long oldTimeout = session.getRequestTimeout();
                // Unlike the fetch size and context setters, this writes through setRequestTimeout
                // rather than a statement-level setter; the old value read first is what the call
                // returns.
                session.setRequestTimeout(timeout);
                return oldTimeout;
            }
            throw new DataspaceException("Timeout should be specified for '"
                    + getName() + "' function unit call.");
        }
    }

    static class GetTimeoutEntry extends AbstractFunctionUnitEntry {

        public static final FunctionMetaData metadata = createMetaData();

        private static FunctionMetaData createMetaData() {
            return new FunctionMetaData(
                    "getTimeout",
                    TypeFactory.LONG,
                    "Returns current session timeout.");
        }

        @Override
        public FunctionMetaData getMetaData() {
            return metadata;
        }

        @Override
        public String getName() {
            return "getTimeout";
        }

        @Override
        public Type resolveReturnDataType(Session session, Expression[] params) {
            return Type.LONG;
        }

        @Override
        public short[] getParameters() {
            return new short[]{786, 772};
        }

        @Override
        public Object getResult(Session session, Object[] args, Expression[] nodes) {
            // Returns the value setRequestTimeout last stored, with no RPL check.
            return session.getRequestTimeout();
        }
    }

    /**
     * Returns true if we are executing rpl code (procedure, rpl exec statement, script or actor).
     */
    private static boolean isInsideFunction(Session session) {
        // There are two ways to qualify. Either the statement being run is a procedure or an RPL
        // exec statement, or the RPL object bound to the session context is a script or an actor.
        // A null currentStatement and a null rplObject both fail instanceof, which gives false.
        return session.sessionContext.currentStatement instanceof StatementProcedure ||
               session.sessionContext.currentStatement instanceof StatementRplExec   ||
               session.sessionContext.rplObject instanceof RplScript ||
               session.sessionContext.rplObject instanceof Actor;
    }

}
