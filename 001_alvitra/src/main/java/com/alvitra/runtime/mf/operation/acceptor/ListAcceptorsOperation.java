/*
 * Answers the "list acceptors" command with one row per acceptor of the node's acceptor factories,
 * optionally narrowed to one protocol. The constructor declares the command syntax with an
 * optional PROTOCOL modifier. convertDslToSl turns the parsed statement into a Definition that
 * holds a Protocol constant, which is ALL when the modifier is absent. invoke walks the registered
 * factories, keeps those whose protocol name matches, and adds a row for each of their acceptors.
 * Each row's values follow the column order that createResultDescriptor builds.
 */
package com.alvitra.runtime.mf.operation.acceptor;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dispatcher.AbstractOperation;
import com.alvitra.sef.network.mf.admin.Acceptor;
import com.alvitra.sef.network.mf.admin.AcceptorFactory;
import com.alvitra.sef.network.mf.admin.AcceptorFactoryManager;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.EnumParameter;

/**
 * Lists the acceptors registered in the current node, started or not; "list access points" shows
 * only the started ones with their addresses.
 */
public class ListAcceptorsOperation extends AbstractOperation<RuntimeContext> {

    /**
     * Passed both to createDSLSyntax and to the Definition constructor, so the parsed statement
     * carries the same name as the command.
     */
    public static final String NAME = "list acceptors";

    public static class Definition extends AbstractSLStatement {
        /**
         * TLP, HTTP and XMPP are compared by name with each factory's acceptor protocol; ALL is
         * only a filter value that lets every factory through.
         */
        public enum Protocol {
            TLP, HTTP, XMPP, ALL
        }

        private final Protocol protocol;

        public Definition(Protocol protocol) {
            super(ListAcceptorsOperation.NAME);
            this.protocol = protocol;
        }

        public Protocol getProtocol() {
            return protocol;
        }
    }

    public ListAcceptorsOperation() {
        // Same pair the read-only global variable commands pass to this base constructor, so the
        // command is not administrative.
        super(false, true);
        createDSLSyntax(NAME);
        syntax.addTag(OperationTag.acceptor);
        syntax.setAction("LIST ACCEPTORS");
        // The EnumParameter takes its choices from Definition.Protocol; convertDslToSl upper-cases
        // the value, so "http" in the example resolves to HTTP.
        syntax.addModifier((AbstractModifier) new Modifier("PROTOCOL", false).addParameter(new EnumParameter("Protocol", Definition.Protocol.class)));
        syntax.setDescription("Returns a list of the acceptors registered in the current node.");
        syntax.setSyntaxDescription(
                  "list acceptors                     - Returns a list of all acceptors.\n"
                + "list acceptors protocol <Protocol> - Returns a list of the acceptors of the specified protocol.\n\n"
                + "The Name column gives the name in the form that the other acceptor commands take.");
        syntax.setExamples(
                  "list acceptors\n"
                + "list acceptors protocol http");
    }

    /**
     * A value that is not the name of a Protocol constant makes Enum.valueOf throw
     * IllegalArgumentException.
     */
    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        // Upper-cased to match the enum constants; without the modifier every protocol is listed.
        return new Definition(statement.existsParameter("Protocol")
                ? Definition.Protocol.valueOf(statement.getParameter("Protocol").getValue().toUpperCase())
                : Definition.Protocol.ALL);
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        // The cast relies on the statement having come from this operation's convertDslToSl.
        Definition definition = (Definition) statement;
        RowSet result = new RowSet(createResultDescriptor());
        AcceptorFactoryManager manager = callable.getAcceptorManager();

        // The filter works per factory: the Name column is prefixed with the factory's protocol,
        // while the Protocol column is read from the acceptor itself. For example, acceptor "main"
        // of an HTTP factory gets the Name "HTTP.main".
        for (String factoryName : manager.listRegisteredFactories()) {
            AcceptorFactory factory = manager.lookupFactory(factoryName);
            String protocol = factory.getAcceptorProtocol().name();
            // A factory whose protocol name matches no Protocol constant is listed only under ALL.
            if (definition.protocol == Definition.Protocol.ALL || definition.protocol.name().equals(protocol)) {
                for (Acceptor acceptor : factory.getAcceptors()) {
                    // The value order must match the columns of createResultDescriptor.
                    result.addToRowSet(new Object[] {
                            protocol + "." + acceptor.getName(),
                            acceptor.getProtocol().name(),
                            skipNull(acceptor.getURL()),
                            acceptor.isStarted(),
                            acceptor.autoStart(),
                            skipNull(acceptor.getDescription())
                    });
                }
            }
        }
        // When no factory matches, the row set is returned with its columns but no rows.
        return new SLResponse(result);
    }

    /**
     * Six columns, whose order must match the value arrays built in invoke.
     */
    private static RowMetaData createResultDescriptor() {
        RowMetaData result = new RowMetaData();
        addColumn(result, "Name");
        addColumn(result, "Protocol");
        addColumn(result, "URL");
        addColumn(result, "Started");
        addColumn(result, "Auto Start");
        addColumn(result, "Description");
        return result;
    }
}
