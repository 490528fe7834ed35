/*
 * Wraps a connection so that connecting hands it to a dedicated ObserverThread, which opens, polls
 * and reconnects it in the background. connect only starts that thread and returns. disconnect
 * only asks the thread to stop, and the wrapped connection is disconnected when the thread's loop
 * ends, not before disconnect returns.
 */
package com.alvitra.runtime.mf.admin.dfo;

import com.alvitra.Trace;
import com.alvitra.sdo.excp.DatabaseSQLException;
import com.alvitra.sef.FabricException;
import com.alvitra.service.osf.jdbc.DatabaseConnection;
import com.alvitra.service.osf.jdbc.JDBCFactory;

class ReliableDatabaseConnection extends DatabaseConnectionDelegate {

    private JDBCFactoryObject factory;
    protected ObserverThread observerThread;

    ReliableDatabaseConnection(DatabaseConnection delegatedConnection,
                               JDBCFactory jdbcFactory) {
        super(delegatedConnection);
        this.factory = (JDBCFactoryObject)jdbcFactory;
    }


    @Override
    public void connect() throws DatabaseSQLException {
        // While an observer thread exists, repeated connect calls do nothing.
        if (observerThread != null)
            return;

        // create a connection observer for the database connection
        SingleConnectionObserver observer = new SingleConnectionObserver(factory, delegate);
        try {
            observerThread = new ObserverThread(factory, observer);
        } catch (FabricException error) {
            throw new DatabaseSQLException(1000, "Unable to create connection observer thread. " + error.getMessage());
        }
        observerThread.start();
    }

    @Override
    public void disconnect() throws DatabaseSQLException {

        if (observerThread== null || !observerThread.isActive())
            return;

        Trace.logInfo(this, "Stopping reliable connection observer thread for connection '" + getName() + "'..");
        observerThread.stop();

        // Cleared so that a later connect starts a fresh observer thread.
        observerThread = null;
    }

    /**
     * Triggers an asynchronous connection state check.
     */
    @Override
    public void forceStateCheck(){
        if (observerThread != null)
            observerThread.forceStateCheck();
    }

}
