/*
 * Lets one observer thread watch several connections, holding one SingleConnectionObserver per
 * added connection and forwarding each call to all of them in order. Connections must be added
 * before getName is called. ObserverThread's constructor calls it, so add them before building the
 * thread.
 */
package com.alvitra.runtime.mf.admin.dfo;

import com.alvitra.service.osf.jdbc.DatabaseConnection;
import com.alvitra.service.osf.jdbc.JDBCFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The class provides mechanism to observe multiple connections by single observer
 * thread.
 */
class MultiConnectionsObserver implements Observer {

    private JDBCFactory factory = null;
    private List<Observer> observers = new ArrayList<Observer>();

    MultiConnectionsObserver(JDBCFactory factory) {
        this.factory = factory;

    }

    public void addConnections(List<DatabaseConnection> connections){
        for (DatabaseConnection connection:connections){
            addConnection(connection);
        }
    }

    public void addConnection(DatabaseConnection connection){
        observers.add(new SingleConnectionObserver(factory, connection));
    }
    
    @Override
    public void execute() {
        for (Observer observer : observers){
            observer.execute();
        }
    }

    @Override
    public void disconnect() {
        for (Observer observer : observers){
            observer.disconnect();
        }
    }

    @Override
    public boolean isReconnectRetriesExceeded() {
        // True only when every child has used up its retries, and also true with no children; &=
        // still asks each child.
        boolean result = true;
        for (Observer observer : observers){
            result &= observer.isReconnectRetriesExceeded();
        }
        return result;
    }

    @Override
    public boolean isConnected() {
        boolean result = true;
        for (Observer observer : observers){
            result &= observer.isConnected();
        }
        return result;
    }

    @Override
    public String getName() {
        // Taken from the first child only, so "pool#3" becomes "pool###"; with no children, get(0)
        // throws.
        int pos = observers.get(0).getName().lastIndexOf('#');
        if (pos != -1){
            return observers.get(0).getName().substring(0, pos) + "###";
        } else {
           return observers.get(0).getName();
        }
    }
}
