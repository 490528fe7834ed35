/*
 * Contract for servers that expose an external query parser and a factory connection service.
 */
package com.alvitra.ds.schema.server;

import com.alvitra.sef.factory.connection.FactoryConnectionService;
import com.alvitra.sef.factory.connection.external.ExternalParser;

public interface QueryableServer {

    ExternalParser getExternalParser();
    FactoryConnectionService getConnectionService();
}
