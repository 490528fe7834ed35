/*
 * Wraps a parsed ExecutionStatement together with a callable object and evaluates the statement as
 * one expression. Column and type resolution are forwarded to each embedded Expression the
 * statement exposes; the statement's own resolveType then reports a Java result class, which is
 * mapped to an SQL type or kept as an OTHER type. Each evaluation builds a fresh
 * ExternalExecutionContextImpl, executes with the expected Java class and converts the result to
 * the SQL form of dataType. The context hands embedded values back to the statement as unwrapped
 * Java objects.
 */
package com.alvitra.ds.parser.expression;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.OtherType;
import com.alvitra.ds.types.OtherTypeWrapper;
import com.alvitra.ds.types.Type;
import com.alvitra.ds.types.Types;
import com.alvitra.sef.dataspace.DataspaceManager;
import com.alvitra.sef.factory.connection.external.ExecutionStatement;
import com.alvitra.sef.factory.connection.external.ExternalExecutionContext;
import com.alvitra.slex.SLSessionData;
import org.hsqldb.lib.HsqlList;


/**
 * A statement in the language of an external server (a query of a NoSQL or virtual server),
 * parsed by the server's external parser, whose embedded dataspace expressions are evaluated in
 * the session when the statement runs. The value is the result of the statement.
 */
public class ExternalExecutionExpression extends Expression {

    /**
     * Passed to every context this expression builds, where getCallable returns it.
     */
    private final Object             callable;
    private final ExecutionStatement statement;

    /**
     * The statement runs with the callable (the server object) as the context's callable.
     */
    public ExternalExecutionExpression(Object callable,
                                       ExecutionStatement statement) {

        super(OpTypes.FUNCTION);

        this.callable  = callable;
        this.statement = statement;
    }

    public HsqlList resolveColumnReferences(Session session,
            RangeVariable[] rangeVarArray, int rangeCount,
            HsqlList unresolvedSet, boolean acceptsSequences) {

        // Only entries that are Expression nodes are resolved, and the unresolved set is threaded
        // through each call so the final one returned collects them all.
        for (Object e : statement.getExternalExpressions()) {
            if (e instanceof Expression) {
                unresolvedSet = ((Expression) e).resolveColumnReferences(session,
                        rangeVarArray, rangeCount, unresolvedSet,
                        acceptsSequences);
            }
        }

        return unresolvedSet;
    }

    public void resolveTypes(Session session, Expression parent) {

        // Embedded expressions are typed first, so the statement can ask for their classes through
        // the context's resolveType.
        for (Object e : statement.getExternalExpressions()) {
            if (e instanceof Expression) {
                ((Expression) e).resolveTypes(session, this);
            }
        }

        Class<?> resultClass =
            statement.resolveType(new ExternalExecutionContextImpl(session,
                callable));

        dataType = resultClass == null ? null
                                       : Types.getParameterSQLType(session,
                                       resultClass);

        // An unmapped or unknown result class still yields an OTHER type, so dataType is set after
        // resolution.
        if (dataType == null) {
            dataType = resultClass == null ? new OtherType()
                                           : new OtherType(resultClass.getSimpleName(),
                                           resultClass);
        }
    }

    public Object getValue(Session session) {

        // Before resolution dataType is null, and the raw result is returned unconverted;
        // otherwise the Java class of the type is passed as the expected result class.
        Class<?> expected = dataType == null ? null
                                             : (Class<?>) dataType.getInternalClass(session);

        try {
            Object value = statement.execute(
                new ExternalExecutionContextImpl(session, callable), expected);

            return dataType == null ? value
                                    : dataType.convertJavaToSQL(session, value);
        } catch (DataspaceException e) {
            throw e;
        } catch (Exception e) {
            throw new DataspaceException(e);
        }
    }

    public String getSQL() {
        return statement.toString();
    }

    /**
     * The context an external statement runs in: the values of embedded expressions are taken
     * from the session.
     */
    public static class ExternalExecutionContextImpl implements ExternalExecutionContext {

        private final Session session;
        private final Object  callable;

        public ExternalExecutionContextImpl(Session session, Object callable) {
            this.session  = session;
            this.callable = callable;
        }

        public Object getCallable() {
            return callable;
        }

        /**
         * The Java value of an embedded expression.
         */
        public Object getValue(Object expr) {

            // The value crosses into the external statement in Java form: it is converted from SQL
            // by the expression's own type and then unwrapped from OtherTypeWrapper, while a null
            // value skips the conversion.
            Expression expression = (Expression) expr;
            Object     value      = expression.getValue(session);
            Type       type       = expression.getDataType();

            if (type != null && value != null) {
                value = type.convertSQLToJava(session, value);
            }

            return OtherTypeWrapper.unwrap(value);
        }

        public ClassLoader getClassLoader() {
            return DataspaceManager.getContext().getSystemClassLoaderChain();
        }

        public int getFetchSize() {
            return session.getFetchSize();
        }

        public SLSessionData getSLSessionData() {
            return session.getSLSessionData();
        }

        /**
         * The Java class of the values of an embedded expression.
         */
        public Class<?> resolveType(Object parsedExpr) {

            Expression expression = (Expression) parsedExpr;
            Type       type       = expression.getDataType();

            // An embedded expression not yet typed is resolved here with no parent; if it still
            // has no type, the statement sees Object.
            if (type == null) {
                expression.resolveTypes(session, null);

                type = expression.getDataType();
            }

            return type == null ? Object.class
                                : type.getJDBCClass();
        }
    }
}
