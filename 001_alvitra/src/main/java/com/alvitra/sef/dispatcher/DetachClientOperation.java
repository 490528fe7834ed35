/*
 * Handles "detach client <ClientId> [kill]" on the node that owns the client. invokeLocal looks up
 * the component and chooses the path by its model. For a remote client, the exchange connection is
 * detached on a separate thread, passing the kill flag. For a local client of an HTTP, HTTPS, REST
 * or XMPP type, the exchange's external connection is closed directly. Any other client is refused
 * with an error.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.lib.utils.Utils;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.moderator.ComponentModel;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.Modifier;

/**
 * <code>DetachClientOperation</code> detaches the specified fabric client (external: tlp, http, ...)
 */
public class DetachClientOperation extends AbstractClientOperation {

    public static final String NAME = "detach client";

    public DetachClientOperation() {
        super(NAME, false);
        syntax.addModifier(new Modifier("KILL", false).setSyntaxHintSpace());
        syntax.setDescription("Detaches the specified external client (TLP, HTTP or XMPP).\n" +
                "It closes the network connection and removes the client context from the node.");
        // completions
        syntax.addCompletionCommand("list clients at domain");
    }

    @Override
    String initSyntaxDescription() {
        // Extends the inherited parameter text with the kill option.
        return super.initSyntaxDescription() +
                "\n\nOptional parameters:\n\n" +
                "   kill - Tries to kill (shutdown) the process of the detached client on the remote side.\n" +
                "          This parameter is applicable for TLP clients only and do nothing for other client types.";
    }

    @Override
    String getExamples() {
        String res = super.getExamples();
        res += getName() + " Client_SLANG.Client1_TestNode kill\n";
        res += getName() + " Client_HTTP.Client1_TestNode";
        return res;
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
        // The kill flag is true only when the KILL modifier appears in the statement.
        return new Definition(dslStatement.getParameter("ClientId").getValue(), dslStatement.existsModifier("KILL"));
    }

    @Override
    public SLResponse invokeLocal(FabricNodeReference localNode, SLStatement statement, AbstractMFSession context, long time) throws Exception{
        Definition def = (Definition)statement;
        ComponentReference client = localNode.lookupComponent(def.clientId);
        // Each lookup step goes through checkClient, so a missing component or connection always
        // ends in the same "Client not found." error.
        checkClient(client != null);

        if (client.getModel() == ComponentModel.REMOTE_CLIENT) {
            RuntimeExchange.ClientExchangeConnection clientConnection = ((RuntimeContext) callable).exchange.getClient(client.getAddress());
            checkClient(clientConnection != null);
            // detach asynchronously after a short delay
            FabricThreadManager.getInstance().createThread("EXCH:Detach.Client", "Detaches the '" + clientConnection + "' client.", () -> {
                Utils.sleep(500L);
                ((RuntimeContext) callable).exchange.detachClient(clientConnection, def.kill);
            }).start();
        }
        else if (isExternalClient(client)) {
            LocalFabricConnection connection = ((RuntimeContext) callable).exchange.getExternalConnection(client);
            checkClient(connection != null);
            // External local clients are closed synchronously, and the kill flag plays no part on
            // this path.
            connection.close();
        }
        else {
            throw new Exception("Only external client (TLP, HTTP or XMPP) can be detached.");
        }
        return new SLResponse();
    }

    /**
     * True only for LOCAL_CLIENT components whose type part of the name exactly equals one of the
     * four listed types. For example, "Client_HTTP" matches, but "Client_SLANG" or a different
     * letter case does not.
     */
    private static boolean isExternalClient(ComponentReference client) {
        if (client.getModel() == ComponentModel.LOCAL_CLIENT) {
            String compType = ModeratorUtils.extractComponentNameType(client.getName());
            return
                    StringUtils.equalsNullSafe(compType, "Client_HTTP") ||
                            StringUtils.equalsNullSafe(compType, "Client_HTTPS") ||
                            StringUtils.equalsNullSafe(compType, "Client_REST") ||
                            StringUtils.equalsNullSafe(compType, "Client_XMPP");
        }
        else {
            return false;
        }
    }
    private static void checkClient(boolean test) throws Exception {
        if (!test) {
            throw new Exception("Client not found.");
        }
    }
    /**
     * Adds the kill flag to the inherited client id. The flag defaults to false and is set from
     * the parsed statement.
     */
    static class Definition extends AbstractClientOperation.Definition {

        private boolean kill = false;
        Definition(String clientId, boolean kill) {
            super(NAME, clientId);
            this.kill = kill;
        }
    }
}
