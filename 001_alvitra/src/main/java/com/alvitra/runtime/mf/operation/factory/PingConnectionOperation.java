/*
 * Tests connectivity through a stored connection factory. convertDslToSl collects the type, name,
 * optional query, timeout (default 30) and whether query results should be returned. invoke takes
 * the JDBC path when a JDBC factory exists under that name and type: it opens a database
 * connection and optionally runs the query. Otherwise it treats the factory as a client factory,
 * then connects and pings. Both paths first load the factory's package if one is registered, apply
 * the timeout and call destroyAll in a finally block. Any exception becomes an unsuccessful
 * response carrying a formatted message instead of being thrown.
 */
package com.alvitra.runtime.mf.operation.factory;

import com.alvitra.lib.utils.Utils;
import com.alvitra.repository.cli.RepositoryAccessor;
import com.alvitra.repository.enums.PackageType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.cfo.ClientConfigurationFactory;
import com.alvitra.runtime.mf.admin.dfo.JDBCConfigurationFactory;
import com.alvitra.runtime.mf.admin.glv.VariableFactory;
import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.sdo.excp.ClientException;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowSetFactory;
import com.alvitra.sef.pkg.PackageLoaderHelper;
import com.alvitra.service.osf.clients.ClientConnection;
import com.alvitra.service.osf.clients.ClientFactory;
import com.alvitra.service.osf.globals.GlobalVariablesResolverImpl;
import com.alvitra.service.osf.jdbc.DatabaseConnection;
import com.alvitra.service.osf.jdbc.JDBCFactory;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IntegerParameter;
import com.alvitra.slex.lang.parameter.StringParameter;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class PingConnectionOperation extends AbstractConnectionFactoryOperation {
    public static final String NAME = "ping connection";

    public PingConnectionOperation() {
        createDSLSyntax(NAME);
        // The completion adviser offers factories of every scope, prototypes and regular entries
        // alike.
        syntax.setAction("PING CONNECTION")
            .addActionParameter(new DescribeConnectionFactoryOperation.ConnectionFactoryTypeNameParameter()
                .setCompletionAdviser(new DescribeConnectionFactoryOperation.ConnectionFactoryTypeNameCompletionAdviser()
                    .scopes(ListConnectionFactoriesOperation.FactoryScope.ALL)
                    .registered(true)
                    .notregistered(true)));
        // The query modifier is used only on the JDBC path; the client path ignores it.
        syntax.addModifier(((Modifier)new Modifier("query")
                .setName("QueryModifier"))
            .addParameter(new StringParameter("query"))
            .setRequired(false));
        syntax.addModifier(((Modifier)new Modifier("timeout")
                .setName("TimeoutModifier"))
            .addParameter(new IntegerParameter("timeout"))
            .setRequired(false));
        syntax.addModifier(new Modifier("with result").setRequired(false));

        syntax.setDescription("Tests connectivity using a specified connection factory and optionally " +
            "tries to execute a query.\n\n" +
            "If connection opening fail, a vendor-specific error will be returned. " +
            "The QUERY parameter is applicable\n" +
            "to JDBC connection factories only. Queries will only be executed " +
            "if a connection is opened successfully.\n\n" +
            "Parameters:\n\n" +
            "  timeout     - Default is 30 seconds\n" +
            "  query       - SQL query for JDBC connections.\n" +
            "  with result - Returns the results of 'query' instead of a simple OK response.");

        syntax.setExamples("ping connection ExampleType.ExampleName query 'select 1'");
    }

    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        // 30 is the default timeout, documented as seconds in the description. It is applied to
        // both connecting and querying.
        int timeout = 30;
        if (statement.getParameter("timeout").isPresent()){
            timeout = Integer.valueOf(statement.getParameter("timeout").getValue());
        }
        return new Definition(
            statement.getParameter("FactoryType").getValue(),
            statement.getParameter("FactoryName").getValue(),
            statement.getParameter("query").getValue(),
            timeout,
            statement.existsModifier("with result")
        );
    }

    /**
     * The ping uses the Definition's own timeout; the timeout argument of invoke is not used.
     */
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        String factoryType = ((Definition)statement).factoryType;
        String factoryName = ((Definition)statement).factoryName;
        int pingTimeout = ((Definition)statement).timeout;
        RepositoryAccessor repository = callable.getRepositoryAccessor();
        try {
            // Existence in the JDBC store decides the path; every other name and type pair goes to
            // the client path.
            if (repository.existsJDBCFactory(factoryName, factoryType)) {
                return pingJdbcFactory(factoryType, factoryName, pingTimeout, ((Definition) statement).query, ((Definition) statement).withResult);
            } else {
                pingClientFactory(factoryType, factoryName, pingTimeout);
            }
        } catch(Exception exception) {
            // Failures from either path are caught here, so a failed ping is reported as a
            // response with success false and an exception message whose repeated causes are left
            // out.
            return new SLResponse(Utils.formatExceptionWithUnrepeatedCauses(exception), false);
        }
        return new SLResponse();
    }

    private void pingClientFactory(String factoryType, String factoryName, int pingTimeout) throws Exception {
        // The package key joins the client package type and the factory type with a dot.
        PackageLoaderHelper.loadPackageIfRegistered(callable, PackageType.client.toString() + "." + factoryType);
        ClientFactory factory = ClientConfigurationFactory.loadFactoryObject(callable, factoryName, factoryType ,false);
        try {
            // Global variables are resolved before connecting. The resolved instance replaces
            // factory, so the finally block destroys that instance; if resolution itself throws,
            // the original factory is destroyed.
            factory = new GlobalVariablesResolverImpl(VariableFactory.getGlobalVariables()).resolveVariables(factory);
            factory.setReliable(false);
            factory.setConnectionTimeout(pingTimeout);
            ClientConnection connection = factory.createConnection();
            List<ClientException> exceptions = new ArrayList<>();
            // The listener collects exceptions the connection reports during connect and ping, for
            // use when the final state is not CONNECTED.
            connection.setExceptionEventListener(exceptions::add);
            connection.connect();
            connection.ping();
            if (connection.getState() != ConnectionState.CONNECTED) {
                // The last reported exception is rethrown as the most recent cause; if none was
                // reported, a generic exception naming the state is thrown.
                ClientException exception = exceptions.size() > 0 ? exceptions.get(exceptions.size()-1) : null;
                if (exception == null) {
                    throw new Exception("Failed to connect and ping target. Connection state: " + connection.getState());
                } else {
                    throw exception;
                }
            }
        } finally {
            // destroyAll runs on success and on failure alike, so every created resource is
            // released even when the ping throws.
            factory.destroyAll();
        }
    }

    private SLResponse pingJdbcFactory(String factoryType, String factoryName, int pingTimeout, String query, boolean withResult) throws Exception {
        // This path uses RuntimeContext.getInstance() rather than callable for loading the package
        // and the factory.
        PackageLoaderHelper.loadPackageIfRegistered(RuntimeContext.getInstance(), PackageType.jdbc.toString() + "." + factoryType);
        JDBCFactory jdbcFactory = JDBCConfigurationFactory.getJDBCFactory(RuntimeContext.getInstance(), factoryName, factoryType);
        try {
            jdbcFactory.setReliableConnection(false);
            jdbcFactory.setConnectionTimeout(pingTimeout);
            // The same value bounds both connection opening and query execution.
            jdbcFactory.setQueryTimeout(pingTimeout);

            DatabaseConnection connection = jdbcFactory.createConnection();
            connection.connect();
            // With no query, a successful connect alone yields a plain response. With a query but
            // no "with result", its output is dropped.
            if (query != null) {
                Statement stm = connection.createStatement();
                stm.execute(query);
                if (withResult){
                    // The row set is built inside the try, so the result set is read before the
                    // finally block runs destroyAll.
                    return new SLResponse(new RowSetFactory().createRowSet(stm.getResultSet()));
                }
            }
        } finally {
            jdbcFactory.destroyAll();
        }
        return new SLResponse();
    }

    /**
     * timeout and withResult are private, yet invoke reads them because a nested class's private
     * fields are visible to its enclosing class.
     */
    public static class Definition extends AbstractSLStatement {
        String factoryType;
        String factoryName;
        String query;
        private int timeout;
        private final boolean withResult;

        public Definition(String factoryType, String factoryName, String query, int timeout, boolean withResult) {
            super(NAME);
            this.factoryType = factoryType;
            this.factoryName = factoryName;
            this.query = query;
            this.timeout = timeout;
            this.withResult = withResult;
        }
    }
}
