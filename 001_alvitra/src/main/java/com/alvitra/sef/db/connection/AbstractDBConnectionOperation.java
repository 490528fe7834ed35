/*
 * Base for operations that run against a pooled database connection. invoke borrows a connection
 * from the service's pool and hands it, with the parsed statement, to the subclass's onInvoke. It
 * then returns the connection to the pool whatever the outcome.
 */
package com.alvitra.sef.db.connection;

import com.alvitra.ds.schema.server.VirtualServerObject;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.FabricException;
import com.alvitra.service.osf.jdbc.DatabaseConnection;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.OperationTag;

import java.sql.SQLException;

abstract class AbstractDBConnectionOperation extends AbstractDSLOperation<DBFactoryConnectionService> {

    @Override
    protected void createDSLSyntax(String operationName) {
        super.createDSLSyntax(operationName);
        // Adds the service tag to the syntax built by the parent class.
        syntax.addTag(OperationTag.service);
    }

    @Override
    public SLResponse invoke(SLStatement sLStatement, MFSession mfSession, long timeout) throws Exception {
        DatabaseConnection connection = callable.getConnectionsPool().get();
        try {
            return onInvoke(sLStatement, connection);
        } catch (SQLException e) {
            // SQL failures become a plain Exception whose message is formatted from the connection
            // and the SQLException. The catch below does not wrap this rethrow again.
            throw new Exception(VirtualServerObject.formatSQLExceptionMessage(connection, e));
        } catch (Exception e) {
            throw new FabricException("Operation with database connection failed. Cause: " + e.getMessage());
        } finally {
            // Runs on success and on both failure paths, so each borrowed connection goes back to
            // the pool once per invocation.
            callable.getConnectionsPool().release(connection);
        }
    }

    protected abstract SLResponse onInvoke(SLStatement sLStatement, DatabaseConnection connection) throws Exception;
}
