/*
 * Defines the built-in "sys" functions of the trigger expression language as nested expression
 * classes and registers them in one unit. Each function class builds a static metadata object
 * (name, result type, arguments, help text), passes it to its superclass, and overrides
 * onEvaluate. onEvaluate reads the already evaluated arguments from argumentsValues and wraps its
 * result with makeExpressionResult or a ReadOnlyValueAccessor. The lookup and get functions read
 * the parent expression's result type, so the same call yields different results depending on the
 * variable it is assigned to. The query and get functions share a base that splits a
 * semicolon-separated string, runs each part in order through the context's session and converts
 * only the last response.
 */
package com.alvitra.sef.evtrigger.function.expression.function;

import com.alvitra.Trace;
import com.alvitra.ds.trigger.event.SysFunctionUnit;
import com.alvitra.lib.utils.SQLType;
import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.accessor.ReadOnlyValueAccessor;
import com.alvitra.sef.evtrigger.function.accessor.ValueAccessor;
import com.alvitra.sef.evtrigger.function.expression.AbstractExpression;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.expression.operation.AssignmentOperationExpression;
import com.alvitra.sef.evtrigger.function.types.Type;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.sef.evtrigger.function.types.Types;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;

public class SysFunctionsUnit extends AbstractFunctionsUnit {

    SysFunctionsUnit() {
        super(FunctionsUnitType.SYS);
        registerFunction(LookupFunction.class);
        registerFunction(GetGlobalVariableFunction.class);
        registerFunction(SetGlobalVariableFunction.class);
        registerFunction(GetSystemVariableFunction.class);
        registerFunction(GetHostnameFunction.class);
        registerFunction(QueryFunction.class);
        registerFunction(GetFunction.class);
        registerFunction(GetTypeFunction.class);
    }

    public static class LookupFunction extends AbstractFunctionExpression {

        /**
         * Built once when the class is initialized and shared by every instance through the
         * constructor below.
         */
        public static final FunctionMetaData metadata = createMetaData();

        private static FunctionMetaData createMetaData() {
            return new FunctionMetaData(
                    "lookup",
                    TypeFactory.createObjectType(),
                    FunctionMetaData.Arguments.builder().
                            add("name", TypeFactory.STRING,
                                    "name of Service or Dataspace in format <NodeName>://<Type>.<Name>, " +
                                    "NodeName and Type are optional").
                            build(),
                    "Finds and returns reference to Dataspace/Service component with specified name.\n" +
                    "Type of this component depends on variable type in assignment operation.\n" +
                    "If Dataspace accessor is request then new dataspace session to specified dataspace will be created internally."
            );
        }

        LookupFunction() {
            super(metadata);
        }

        /**
         * Picks the functions unit from the parent expression's declared result type and gives it
         * the name unchanged: DATASPACE gives a DataspaceFunctionsUnit with that dataspace name,
         * SERVICE a ServiceFunctionsUnit, and RUNTIME a RuntimeFunctionsUnit with that node name.
         * Any other type returns null, and the caller turns that into an error.
         */
        public static FunctionsUnit createFunctionUnit(AbstractExpression parentExpression, String name) {
            FunctionsUnit result = null;
            if(parentExpression.getResultType().getType() == Types.DATASPACE) {
                result = new DataspaceFunctionsUnit();
                ((DataspaceFunctionsUnit)result).setDataspaceName(name);
            } else if(parentExpression.getResultType().getType() == Types.SERVICE) {
                result = new ServiceFunctionsUnit();
                ((ServiceFunctionsUnit)result).setServiceName(name);
            } else if(parentExpression.getResultType().getType() == Types.RUNTIME) {
                result = new RuntimeFunctionsUnit();
                ((RuntimeFunctionsUnit)result).setNodeName(name);
            }
            return result;
        }


        @Override
        protected ValueAccessor onEvaluate(TriggerFunctionContext functionContext) throws ExpressionExecutionException {
            // The name is not parsed here; resolving the optional node and type parts is left to
            // the created unit.
            String name = (String) argumentsValues.get(0).value;
            FunctionsUnit functions = createFunctionUnit(getParentExpression(), name);
            // Null means the assignment target is not a dataspace, service or runtime variable.
            if(functions == null) {
                throw new ExpressionExecutionException(
                        "Invalid type " + getParentExpression().getResultType() +
                        ". Dataspace, Service and Runtime are allowed only.", this);
            }
            // The accessor is typed with the parent's result type, so the assignment receives a
            // value of the type it declared.
            return new ReadOnlyValueAccessor(functions, getParentExpression().getResultType());
        }

        @Override
        public void validate(TriggerFunctionContext functionContext) throws ExpressionExecutionException {
            super.validate(functionContext);
            // Only an AssignmentOperationExpression parent is accepted; with no parent or any
            // other kind of parent, control falls through to the final throw.
            if(getParentExpression() != null && getParentExpression() instanceof AssignmentOperationExpression) {
                Type<?> parentType = getParentExpression().getResultType();
                if(parentType != null &&
                   (parentType.getType() == Types.DATASPACE ||
                    parentType.getType() == Types.SERVICE ||
                    parentType.getType() == Types.RUNTIME)) {
                    // A valid target type ends validation without an error; it is the only path
                    // that returns normally.
                    return;
                }
                // parentType can still be null at this point, in which case the message shows
                // "null" as the type.
                throw new ExpressionExecutionException("Cannot cast to " + parentType +
                        ". Dataspace, Service and Runtime are allowed only.", this);
            }
            throw new ExpressionExecutionException(
                    "sys.lookup() function should be called inside assignment operation or cast operation.",
                    this);
        }
    }

    public static class GetGlobalVariableFunction extends AbstractFunctionExpression {

        public static final FunctionMetaData metadata = createMetaData();

        private static FunctionMetaData createMetaData() {
            return new FunctionMetaData(
                    "getGlobalVariable",
                    TypeFactory.STRING,
                    FunctionMetaData.Arguments.builder().
                            add("name", TypeFactory.STRING, "name of global variable in format [PoolName].[VariableName].").
                            build(),
                    "Returns a value of global variable, or null if such variable does not exist."
            );
        }

        GetGlobalVariableFunction() {
            super(metadata);
        }

        @Override
        protected ValueAccessor onEvaluate(TriggerFunctionContext functionContext) throws ExpressionExecutionException {
            // Rejects a null name before the cast, so getVariable is never called with null.
            checkArgumentNotNull(0);
            String varName = (String) argumentsValues.get(0).value;
            String value = null;
            try {
                // Any failure while resolving is logged and swallowed, so the caller gets a null
                // result, the same as for a variable that does not exist. Only the name is written
                // to the log.
                value = RuntimeContext.getInstance().getGlobalVariableFactory().getVariable(varName);
            } catch (Exception e) {
                Trace.logError(this, "Unable to resolve '" + varName + "' global variable.");
            }
            // A null value still produces an expression result rather than an exception.
            return makeExpressionResult(value);
        }

        @Override
        public void validate(TriggerFunctionContext functionContext) throws ExpressionExecutionException {
            // Adds no checks beyond the superclass.
            super.validate(functionContext);
        }

    }

    public static class SetGlobalVariableFunction extends AbstractFunctionExpression {

        public static final FunctionMetaData metadata = createMetaData();

        private static FunctionMetaData createMetaData() {
            return new FunctionMetaData(
                    "setGlobalVariable",
                    TypeFactory.BOOLEAN,
                    FunctionMetaData.Arguments.builder().
                            add("name", TypeFactory.STRING, "name of global variable in format [PoolName].[VariableName]").
                            add("value", TypeFactory.STRING, "value of global variable").
                            build(),
                    "Sets a value of system variable. Returns true if set was success, false otherwise."
            );
        }

        SetGlobalVariableFunction() {
            super(metadata);
        }

        @Override
        protected ValueAccessor onEvaluate(TriggerFunctionContext functionContext) throws ExpressionExecutionException {
            // Only the name is checked; the value argument may be null and is passed to
            // setVariable as is.
            checkArgumentNotNull(0);
            String varName = (String) argumentsValues.get(0).value;
            String varValue = (String) argumentsValues.get(1).value;
            try {
                // The result is true only when setVariable returns normally. Any exception is
                // logged with its stack trace and turned into a false result instead of an
                // expression error.
                RuntimeContext.getInstance().getGlobalVariableFactory().setVariable(varName, varValue);
            } catch (Exception e) {
                Trace.logError(this, "Unable to set '" + varName + "' global variable.");
                Trace.logException(this, e, false);
                return makeExpressionResult(false);
            }
            return makeExpressionResult(true);
        }

        @Override
        public void validate(TriggerFunctionContext functionContext) throws ExpressionExecutionException {
            super.validate(functionContext);
        }
    }

    public static class GetSystemVariableFunction extends AbstractFunctionExpression {

        public static final FunctionMetaData metadata = createMetaData();

        private static FunctionMetaData createMetaData() {
            return new FunctionMetaData(
                    "getSystemVariable",
                    TypeFactory.STRING,
                    FunctionMetaData.Arguments.builder().
                            add("name", TypeFactory.STRING, "name of system variable").
                            build(),
                    "Returns a value of system variable, or null if such variable does not exist."
            );
        }

        GetSystemVariableFunction() {
            super(metadata);
        }

        @Override
        protected ValueAccessor onEvaluate(TriggerFunctionContext functionContext) throws ExpressionExecutionException {
            checkArgumentNotNull(0);
            String varName = (String) argumentsValues.get(0).value;
            // Reads a JVM system property, not an environment variable, and returns null when it
            // is not set. An empty name makes System.getProperty throw IllegalArgumentException,
            // which is not caught here.
            String value = System.getProperty(varName);
            return makeExpressionResult(value);
        }

        @Override
        public void validate(TriggerFunctionContext functionContext) throws ExpressionExecutionException {
            super.validate(functionContext);
        }

    }


    public static class GetHostnameFunction extends AbstractFunctionExpression {

        /**
         * Holds the reflectively found NetworkInterface.getByIndex(int). It stays null if the
         * lookup fails, and onEvaluate checks for that before each indexed call.
         */
        private static Method GET_BY_INDEX_METHOD;
        static {
            // Look up NetworkInterface.getByIndex reflectively and make it accessible.
            try {
                // If this lookup throws, the error is logged and the field stays null. Only the
                // indexed form of getHostname is affected; the no-argument form still reads the
                // property.
                GET_BY_INDEX_METHOD = NetworkInterface.class.getDeclaredMethod("getByIndex", int.class);
                if(GET_BY_INDEX_METHOD != null) {
                    GET_BY_INDEX_METHOD.setAccessible(true);
                }

            } catch (Exception e) {
                Trace.logError(GetHostnameFunction.class,
                        "Initialization of NetworkInterface.getByIndex method failed. Cause: " + e);
            }
        }

        /**
         * Declared after the static block, so the method lookup runs before the metadata is built.
         */
        public static final FunctionMetaData metadata = createMetaData();

        private static FunctionMetaData createMetaData() {
            return new FunctionMetaData(
                    "getHostname",
                    TypeFactory.STRING,
                    FunctionMetaData.Arguments.builder().
                            addOptional("index", TypeFactory.INT, "interface index").
                            build(),
                    "Returns value of system property 'hostname' or interface with specified index.\n" +
                    "If function has argument then it determines interface index, otherwise it determines value of system property 'hostname'."
            );
        }

        GetHostnameFunction() {
            super(metadata);
        }

        @Override
        protected ValueAccessor onEvaluate(TriggerFunctionContext functionContext) throws ExpressionExecutionException {
            String value = null;
            // The index argument is optional, so its presence is judged by the number of evaluated
            // arguments.
            if(argumentsValues.size() > 0) {
                // The argument value is unboxed from an Integer object.
                int index = (int)argumentsValues.get(0).value;
                if(GET_BY_INDEX_METHOD == null) {
                    throw new ExpressionExecutionException("Obtaining interface with index '" + index +
                            "' failed. Cause: NetworkInterface.getByIndex method not initialized.", this);
                }

                NetworkInterface nic = null;
                try {
                    // getByIndex is static, so the target is null. Any invoke failure is rethrown
                    // with its cause attached.
                    nic = (NetworkInterface)GET_BY_INDEX_METHOD.invoke(null, index);
                } catch(Exception e) {
                    throw new ExpressionExecutionException("Obtaining interface with index '" + index + "'. failed.", this, e);
                }

                // A null interface means no interface has that index, which is reported as an
                // error rather than returned as null.
                if(nic == null) {
                    throw new ExpressionExecutionException("Interface with index '" + index + "' does not exist.", this);
                }

                Enumeration<InetAddress> nicAddresses = nic.getInetAddresses();
                while(value == null && nicAddresses.hasMoreElements()) {
                    value = nicAddresses.nextElement().getHostAddress();
                }
                // An interface without addresses is only logged, and the function returns null
                // instead of failing.
                if(value == null) {
                    Trace.logError(this, "Interface with index " + index + " '" + nic.getDisplayName() + "' does not have inet addresses.");
                }
            } else {
                // Without an argument, the JVM property "hostname" is read; it is null when that
                // property is not set.
                value = System.getProperty("hostname");
            }
            return makeExpressionResult(value);
        }

        @Override
        public void validate(TriggerFunctionContext functionContext) throws ExpressionExecutionException {
            super.validate(functionContext);
        }
    }

    /**
     * Shared by query and get: the base runs the statements and reports failures, and subclasses
     * only decide how the last successful response becomes a value.
     */
    abstract static class AbstractGetQueryFunction extends AbstractFunctionExpression {

        AbstractGetQueryFunction(FunctionMetaData functionMetaData) {
            super(functionMetaData);
        }

        @Override
        protected ValueAccessor onEvaluate(TriggerFunctionContext functionContext) throws ExpressionExecutionException {
            // The argument is not checked for null here; a null or empty string falls through to
            // the argument error at the end.
            String queryString = (String)argumentsValues.get(0).value;
            if(queryString != null && queryString.length() > 0) {
                List<String> queries = new ArrayList<>();
                // StringTokenizer drops empty tokens, so "a;;b" yields the two queries "a" and
                // "b". Every semicolon splits, including one inside a query's own text, and each
                // piece is trimmed before execution.
                StringTokenizer st = new StringTokenizer(queryString, ";");
                while (st.hasMoreTokens()) {
                    queries.add(st.nextToken().trim());
                }
                try {
                    RowSet result = null;
                    Object resultObject = null;
                    // Queries run strictly in order. Each must succeed before the next is sent,
                    // and the responses of all but the last are discarded.
                    for(int i = 0; i < queries.size(); i++) {
                        String query = queries.get(i);
                        Trace.logDebug(this, "Executing SLANG operation '{}'", query);
                        // Runs through the session supplied by the function context; the second
                        // argument is passed unchanged.
                        SLResponse response =  functionContext.getSLSession().slangRequest(query, 0L);
                        // On failure the response's exception is attached as the cause when
                        // present; otherwise the response text is added to the message.
                        if (!response.isOK()) {
                            String message = "Execution of SLANG operation '" + query + "' failed.";
                            if (response.getException() != null) {
                                throw new ExpressionExecutionException(message, this, response.getException());
                            } else {
                                throw new ExpressionExecutionException(message + " Cause: " + response.getText(), this);
                            }
                        }
                        // Only the final response is converted, so a string such as "x; y" returns
                        // what y produced.
                        if(i == queries.size()-1) {
                            resultObject = convertSLResponse(functionContext, response);
                        }
                    }
                    // If the string held only semicolons, such as ";;", no query ran and
                    // resultObject is still null, so a null result is returned without an error.
                    return makeExpressionResult(resultObject);
                } catch(Exception e) {
                    // Already built expression errors are rethrown as they are, so their messages
                    // are not wrapped twice. Other exceptions, such as the SQLException or
                    // SerializerException from the conversion, are wrapped with this expression
                    // attached.
                    if(e instanceof ExpressionExecutionException) {
                        throw (ExpressionExecutionException)e;
                    }
                    throw new ExpressionExecutionException("Execution of SLANG operation failed.", this, e);
                }
            }
            // Reached only for a null or zero-length query string.
            throw argumentException(0, "Query should be not null and not empty.");
        }

        /**
         * Called once per evaluation, with the last response and only after it reported success.
         */
        protected abstract Object convertSLResponse(TriggerFunctionContext functionContext, SLResponse response) throws SQLException, SerializerException;

        @Override
        public void validate(TriggerFunctionContext functionContext) throws ExpressionExecutionException {
            super.validate(functionContext);
        }

    }

    public static class QueryFunction extends AbstractGetQueryFunction {

        public static final FunctionMetaData metadata = createMetaData();

        private static FunctionMetaData createMetaData() {
            return new FunctionMetaData(
                    "query",
                    TypeFactory.createSemanticTypeType(RowSet.class.getSimpleName(), RowSet.class.getName()),
                    FunctionMetaData.Arguments.builder().
                            add("query", TypeFactory.STRING, "slang query or semicolon delimited queries ").
                            build(),
                    "Executes slang query(queries) in parent(runtime or service) context in system session. " +
                    "RowSet result of last query returned.\n" +
                    "If result is error result exception thrown. If result is not RowSet then " +
                    "RowSet with one column Response and one row returned.\n" +
                    "If left side operand type is not RowSet then result is tried to be cast to left side type."
            );
        }

        QueryFunction() {
            super(metadata);
        }

        @Override
        protected Object convertSLResponse(TriggerFunctionContext functionContext, SLResponse response) throws SQLException {
            RowSet result = null;
            if(response.getRowSet() != null) {
                result = response.getRowSet();
            } else {
                // Convert non query operation result to RowSet.
                RowMetaData rowMetaData = new RowMetaData();
                rowMetaData.addColumn("Response", SQLType.STRING);
                result = new RowSet(rowMetaData);
                if(response.getText() != null) {
                    result.addToRowSet(new Object[]{ response.getText() });
                } else {
                    result.addToRowSet(new Object[]{ "OK" });
                }
            }
            return result;
        }

        @Override
        public void validate(TriggerFunctionContext functionContext) throws ExpressionExecutionException {
            super.validate(functionContext);
        }

    }

    public static class GetFunction extends AbstractGetQueryFunction {

        public static final FunctionMetaData metadata = createMetaData();

        private static FunctionMetaData createMetaData() {
            return new FunctionMetaData(
                    "get",
                    TypeFactory.createSemanticTypeType("object", Object.class.getName()),
                    FunctionMetaData.Arguments.builder().
                            add("query", TypeFactory.STRING, "slang query or semicolon delimited queries ").
                            build(),
                    "Executes slang query in runtime context.\n" +
                    "Returns the object depending on return value of the last query:\n" +
                    "   - if value is object this object is returned\n" +
                    "   - if value is RowSet with one row and one column the object from first row and first column is returned\n" +
                    "   - if there is a string object it is tried to be deserialized to left side object type\n" +
                    "   - if the is a RowSet with more than one row or more than one column this RowSet is returned\n" +
                    "If result is error result exception thrown."
            );
        }

        GetFunction() {
            super(metadata);
        }

        @Override
        protected Object convertSLResponse(TriggerFunctionContext functionContext, SLResponse response) throws SQLException, SerializerException {
            // The target class comes from the parent expression's declared result type. With no
            // parent or no type, valueClass stays null.
            String javaClassName = null;
            if (getParentExpression() != null && getParentExpression().getResultType() != null) {
                javaClassName = getParentExpression().getResultType().getJavaClassName();
            }
            Class valueClass = null;
            if (javaClassName != null && javaClassName.length() > 0) {
                try {
                    // Loads the class through the system class loader chain without initializing
                    // it. An unknown class name is ignored, and conversion goes on without a
                    // target class.
                    valueClass = Class.forName(javaClassName, false, functionContext.getFabricContext().getSystemClassLoaderChain());
                } catch (ClassNotFoundException ignored) {
                }
            }
            // A ready object in the response takes precedence, and the target class is then not
            // used.
            if(response.getObject() != null) {
                return response.getObject();
            } else {
                // Conversion of the text or the RowSet, including any use of the target class, is
                // delegated to GetEntry.
                return SysFunctionUnit.GetEntry.convertSLResponseTextOrRowSet(valueClass, response);
            }
        }

        @Override
        public void validate(TriggerFunctionContext functionContext) throws ExpressionExecutionException {
            super.validate(functionContext);
        }

    }

    public static class GetTypeFunction extends AbstractFunctionExpression {

        /**
         * Returned both for a null argument and for a value whose class has no registered semantic
         * type.
         */
        private static final String UNDEFINED = "undefined";

        public static final FunctionMetaData metadata = createMetaData();

        private static FunctionMetaData createMetaData() {
            return new FunctionMetaData(
                    "getType",
                    TypeFactory.STRING,
                    FunctionMetaData.Arguments.builder().
                            add("object", TypeFactory.createObjectType(), "any object").
                            build(),
                    "Defines semantic type of specified object. " +
                    "If no semantic type exists or value is null returns 'undefined'."
            );
        }

        GetTypeFunction() {
            super(metadata);
        }

        @Override
        protected ValueAccessor onEvaluate(TriggerFunctionContext functionContext) throws ExpressionExecutionException {
            String resultType = UNDEFINED;

            Object value = argumentsValues.get(0).value;
            if(value != null) {
                // The lookup key is the value's runtime class name; for example, a String argument
                // is looked up as "java.lang.String", not by the argument's declared type.
                SemanticType semanticType = functionContext.lookupSemanticTypeByClass(value.getClass().getName());
                if(semanticType != null) {
                    // Only a semantic type that is found replaces the default; otherwise the
                    // result stays "undefined".
                    resultType = semanticType.getTypeName();
                }
            }
            return makeExpressionResult(resultType);
        }

        @Override
        public void validate(TriggerFunctionContext functionContext) throws ExpressionExecutionException {
            super.validate(functionContext);
        }
    }
}
