/*
 * Ties an HTTPConnection to the dispatcher's service lifecycle: initialization connects it, and
 * destroy disconnects it, logging a failed disconnect instead of throwing. It provides no lexicon
 * processor and no external parser, returning null for both, and exposes the wrapped connection to
 * callers that need it.
 */
package com.alvitra.lib.http.client;

import com.alvitra.sdo.excp.ClientException;
import com.alvitra.sef.dispatcher.AbstractFactoryConnectionService;
import com.alvitra.sef.factory.connection.external.ExternalParser;
import com.alvitra.slex.SemanticLexiconProcessor;

public class HTTPConnectionFactoryConnectionService extends AbstractFactoryConnectionService {

    /** Connection. */
    private HTTPConnection connection;

    /** SL processor. */
    private SemanticLexiconProcessor lexiconProcessor;

    /**
     * Constructor with parameters.
     *
     * @param connection connection
     */
    public HTTPConnectionFactoryConnectionService(HTTPConnection connection) {
        this.connection = connection;
    }

    @Override
    protected void onInit() throws Exception {
        connection.connect();
    }

    @Override
    public void destroy() {
        try {
            this.connection.disconnect();
        } catch (ClientException exception) {
            logError("Disconnect failed. Cause: " + exception.getMessage());
        }
    }

    @Override
    public SemanticLexiconProcessor getLexiconProcessor() {
        return null;
    }

    public HTTPConnection getConnection() {
        return connection;
    }

    @Override
    public ExternalParser getExternalParser() {
        return null;
    }

}
