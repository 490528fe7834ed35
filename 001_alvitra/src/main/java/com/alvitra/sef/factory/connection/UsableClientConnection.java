/*
 * A client connection type that can create its own connection service.
 */
package com.alvitra.sef.factory.connection;

public interface UsableClientConnection {

  FactoryConnectionService createConnectionService();
  
}
