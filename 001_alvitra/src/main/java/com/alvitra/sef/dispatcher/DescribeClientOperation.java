/*
 * Answers "describe client" by finding the named client component on the local node and building a
 * two-column name/value RowSet about it. The syntax, description, examples and tags shown to the
 * user change when the request comes from the slang tool, which also accepts the bare form for the
 * session's own client. The rows come from two sources: the component reference (name parts, event
 * scope, owner, creation time) and the exchange's ClientInfo record for that component (protocol,
 * acceptor, host and HTTP state).
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.operation.moderator.ListComponentsOperation;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.OperationTag;

import java.util.List;
import java.util.Set;

/**
 * <code>DescribeClientOperation</code> shows information about the specified fabric client (external: tlp, http, ...)
 *
 */
public class DescribeClientOperation extends AbstractClientOperation {

    public static final String NAME = "describe client";


    public DescribeClientOperation() {
        super(NAME, false);
        syntax.addCompletionCommand("list clients at domain");
    }

    @Override
    public String getSyntax(MFSession context) {
        // if slang tool syntax
        if (isFromSlangTool(context)) {
            // The slang tool shows the client id as optional. Other callers get the syntax built
            // by the base class.
            return "describe client [<ClientId>]";
        }
        // else the generic syntax
        else {
            return syntax.getSyntax();
        }
    }

    @Override
    public String getDescription(MFSession context) {
        // if slang tool description
        if (isFromSlangTool(context)) {
            // The angle brackets are written as &lt; and &gt; escapes, so the text is meant for a
            // markup-rendering consumer.
            return "describe client            - Shows information about the current session's client.\n" +
                    "describe client &lt;ClientId&gt; - Shows information about the specified external client.";
        }
        // else the generic description
        else {
            return "Shows information about the specified external client.";
        }
    }

    @Override
    public String getExamples(MFSession context) {
        String res = "";
        if (isFromSlangTool(context)) {
            // The bare "describe client" example is placed before the inherited examples and only
            // for the slang tool.
            res = "describe client\n";
        }
        res += super.getExamples(context);
        return res;
    }

    @Override
    public Set<String> getTags(MFSession context) {
        Set<String> tags = super.getTags(context);
        // if slang tool
        if (isFromSlangTool(context)) {
            // Session-scoped requests from the slang tool get the extra session tag added to the
            // inherited set.
            tags.add(OperationTag.session.name());
        }
        return tags;
    }

    @Override
    public SLResponse invokeLocal(FabricNodeReference localNode, SLStatement statement, AbstractMFSession context, long time) throws Exception{
        Definition def = (Definition)statement;
        ComponentReference client = localNode.lookupComponent(def.clientId);
        // only sysadmin session can access this info
        if (!ListComponentsOperation.checkSysadmin(context, client)) {
            // A failed sysadmin check is treated the same as a missing component. The caller gets
            // the identical "Client not found." reply either way, so the existence of the client
            // is not revealed.
            client = null;
        }
        return (client != null) ? new SLResponse(createResult(def, context, client)) : new SLResponse("Client not found.", false);
    }

    private RowSet createResult(Definition def, MFSession context, ComponentReference client) throws Exception {
        RuntimeExchange.ClientInfo clientInfo = ((RuntimeContext) callable).exchange.getClientInfo(client);
        // A component can exist without exchange client info. This throws with the same text as
        // the not-found reply.
        if (clientInfo == null) {
            throw new Exception("Client not found.");
        }

        RowSet result = new RowSet(createSimpleResultDescriptor());

        // node info
        List<String> compData = ModeratorUtils.splitComponentFullName(client.getName());
        // The full component name is split into node, type and id, which are read at indexes 0, 1
        // and 2. The split list must therefore hold at least three parts.
        addValues(result, "Node", compData.get(0));
        addValues(result, "Type", compData.get(1));
        addValues(result, "Id", compData.get(2));
        // protocol
        addValues(result, "Protocol", clientInfo.protocol.name());
        addValues(result, "Acceptor", clientInfo.acceptor);
        // host info
        String host = ListClientsOperation.formatHost(clientInfo);
        addValues(result, "Client Host" , host);
        // event scope
        addValues(result, "Event Scope", client.getEventScope());
        // owner (Context)
        String owner = (client.getSecurityContext() != null) ? client.getSecurityContext().getOwnerName() : "";
        addValues(result, "Owner", owner);
        // connect time
        addValues(result, "Connected On", getCreationTime(client));

        if (clientInfo instanceof RuntimeExchange.HTTPClientInfo) {
            RuntimeExchange.HTTPClientInfo httpInfo = (RuntimeExchange.HTTPClientInfo) clientInfo;
            addValues(result, "Active", httpInfo.isActive);
            // A positive expiration is shown with its unit, for example 30 gives "30 seconds".
            // Zero or a negative value is shown as "-1".
            String exTime = (httpInfo.expirationTime > 0) ? (httpInfo.expirationTime + " seconds") : "-1";
            addValues(result, "Expiration Time", exTime);
        }

        return result;
    }

    private static String formatHostName(String name) {
        return (name != null) ? name : "N/A";
    }

    private static String formatHostAddress(String address) {
        return (address != null) ? address : "N/A";
    }

}
