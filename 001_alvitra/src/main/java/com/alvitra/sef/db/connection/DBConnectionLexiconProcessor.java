/*
 * Processes commands for a database connection. Each command first goes through the base class's
 * lexicon processing with the DBConnection DSL provider. Any command rejected there as unsupported
 * is run as raw SQL on a connection borrowed from the service's pool. The SQL result comes back
 * either as a client result set that keeps its statement open, or as a RowSet.
 */
package com.alvitra.sef.db.connection;

import com.alvitra.ds.mf.DataspaceAccessorProxy;
import com.alvitra.ds.schema.server.VirtualServerObject;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.dfo.DatabaseConnectionsPool;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.rowset.RowSetClientFactory;
import com.alvitra.sdo.rowset.RowSetClientResultSetImpl;
import com.alvitra.sef.factory.connection.FactoryConnectionMFSession;
import com.alvitra.service.osf.jdbc.DatabaseConnection;
import com.alvitra.slex.AbstractLexiconProcessor;
import com.alvitra.slex.DSLComponent;
import com.alvitra.slex.DSLProvider;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.UnsupportedRequestException;

import java.sql.SQLException;
import java.sql.Statement;

public class DBConnectionLexiconProcessor extends AbstractLexiconProcessor<DBFactoryConnectionService> {

	public DBConnectionLexiconProcessor(RuntimeContext runtimeContext, DSLComponent<DBFactoryConnectionService> component) {
		super(runtimeContext.getLexiconManager(), component);
	}

	@Override
	protected DSLProvider createBaseProvider(DSLComponent<DBFactoryConnectionService> component) {
		return new DBConnectionDSLProvider(component.getCallable());
	}

	@Override
	public SLResponse invoke(String command, MFSession mfSession, long timeout) throws Exception {
        try {
            return super.invoke(command, mfSession, timeout);
        } catch (UnsupportedRequestException e) {
        	// Only UnsupportedRequestException triggers the SQL fallback; other errors from DSL
        	// processing propagate unchanged.
        	return invokeSql(command, mfSession, timeout);
        }
	}

    private SLResponse invokeSql(String command, MFSession mfSession, long timeout) throws Exception {
    	// The session must be a FactoryConnectionMFSession whose component's factory service is a
    	// DBFactoryConnectionService; otherwise these casts throw ClassCastException.
    	DBFactoryConnectionService service = (DBFactoryConnectionService)((FactoryConnectionMFSession)mfSession).getComponent().getFactoryService();
    	DatabaseConnectionsPool pool = service.getConnectionsPool();
    	DatabaseConnection connection = pool.get();
    	Statement st = null;
    	try {
    		st = DataspaceAccessorProxy.createStatementAndExecute(connection, command, mfSession.getSLSessionData().getFetchSize());
  			Object result = new RowSetClientFactory()
  					.setFetchSize(mfSession.getSLSessionData().getFetchSize())
  					.setWithBlobs(/*transferBLOBs -> */false)
  					.setNotation(mfSession.getSLSessionData().getDataObjectNotation())
  					.createRowSetClientResponse(st, command);
  			if (result instanceof RowSetClientResultSetImpl) {
  				((RowSetClientResultSetImpl) result).addCloseableObject(st);
  				// The result now owns the statement. Clearing st keeps the finally block from
  				// closing it while the rows are still being read.
  				st = null;
  				SLResponse response = new SLResponse();
  				response.setObject(result);
  				return response;
  			} else {
        		// Any other result is a RowSet, and its statement is closed in the finally block.
        		return new SLResponse((RowSet) result);
      		}
		} catch (SQLException e) {
			throw new Exception(VirtualServerObject.formatSQLExceptionMessage(connection, e));
    	} finally {
	        if (st != null) {
	          st.close();
	        }
	        // The connection goes back to the pool on every path, including when the statement
	        // lives on inside the result.
	        pool.release(connection);
    	}
    }
}
