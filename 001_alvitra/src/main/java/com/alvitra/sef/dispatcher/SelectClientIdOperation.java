/*
 * Implements the "select clientid" operation. The DSL statement is turned into a Definition
 * holding the client name and the original statement, and invokeLocal resolves that client on the
 * fabric node. A client the session fails the sysadmin check for is reported the same way as a
 * missing one. A found client is returned as a ClientId serialized to XML or JSON when the AS
 * modifier asks for it, otherwise in a row set with a single ClientId column.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.cli.tlp.ClientId;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.operation.moderator.ListComponentsOperation;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;

import java.util.List;

public class SelectClientIdOperation extends AbstractClientOperation  {
    public static final String NAME = "select clientid";

    public SelectClientIdOperation () {
        super (NAME, false);
        // Declares an optional "AS XML" or "AS JSON" suffix; createResult later tests for the
        // chosen word as a modifier by name.
        syntax.addModifier(new CompoundModifier("AsFormat", false)
            .addModifier(new Modifier("AS"))
            .addModifier(new ChoiceModifier("Format")
                .addPossibleValues("XML","JSON")));
        syntax.setDescription("Returns ClientId object of the specified external client.");
        syntax.addCompletionCommand ("list clients at domain");
    }

    @Override
    public SLStatement convertDslToSl (DSLStatement statement) throws ParsingException {
        // The client name comes from the ClientId parameter, and the whole statement is kept so
        // the format modifiers can still be read when the operation runs.
        return new Definition (NAME, statement.getParameter ("ClientId").getValue(), statement);
    }

    @Override
    public SLResponse invokeLocal(
        FabricNodeReference node, SLStatement statement,
        AbstractMFSession session, long timeout
    ) throws Exception {
        Definition definition = (Definition) statement;
        ComponentReference component = node.lookupComponent(definition.clientId);

        // A component the session fails the sysadmin check for is dropped, so the caller gets the
        // same "Client not found." response as for an unknown id.
        if (!ListComponentsOperation.checkSysadmin(session, component)) {
            component = null;
        }

        return (component != null
            ? createResult(definition,session,component)
            : new SLResponse("Client not found.", false));
    }

    private SLResponse createResult(Definition definition, MFSession session, ComponentReference component) throws Exception {
        // The exchange must hold client info for the component; the info is not used further, and
        // its absence raises an exception instead of returning a failed response.
        RuntimeExchange.ClientInfo client = ((RuntimeContext)callable).exchange.getClientInfo(component);
        if (client == null) throw new Exception("Client not found.");

        // The ClientId is the third token of the component's full name: a name that splits into x,
        // y, z yields ClientId z.
        List<String> nameTokens = ModeratorUtils.splitComponentFullName(component.getName());
        ClientId clientId = new ClientId(nameTokens.get(2));

        // XML is tested first, so a statement carrying both modifiers is answered in XML.
        if (definition.statement.existsModifier("XML")) {
            return new SLResponse (callable.getXSerializer().serialize(clientId));
        }
        else if (definition.statement.existsModifier("JSON")) {
            return new SLResponse(callable.getJSONSerializer().serialize(clientId));
        }

        // Without a format modifier the result is a row set built on the single-column descriptor
        // below.
        RowSet rowSet = new RowSet (createResultDescriptor ());
        addValues(rowSet, clientId);

        return new SLResponse (rowSet);
    }

    private static RowMetaData createResultDescriptor () {
        RowMetaData result = new RowMetaData ();

        addGenericColumn(result, "ClientId");

        return result;
    }

    /**
     * Carries the DSL statement alongside the client name that the parent Definition stores and
     * invokeLocal reads as clientId.
     */
    static class Definition extends AbstractClientOperation.Definition {
        DSLStatement statement;

        Definition (String operationName, String clientName, DSLStatement statement) {
            super(operationName, clientName);
            this.statement = statement;
        }
    }
}
