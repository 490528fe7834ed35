/*
 * Lifecycle contract for a factory connection service: init with the owning component and server,
 * react to a dropped server, destroy, and supply the lexicon processor and external parser used
 * for scripts.
 */
package com.alvitra.sef.factory.connection;

import com.alvitra.ds.schema.server.ServerObject;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.factory.connection.external.ExternalParser;
import com.alvitra.slex.SemanticLexiconProcessor;

public interface FactoryConnectionService {

  void init(FabricComponent component, ServerObject server) throws Exception;

  void onServerDrop(ServerObject server);

  void destroy();

  SemanticLexiconProcessor getLexiconProcessor();

  ExternalParser getExternalParser();

}
