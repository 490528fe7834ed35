/*
 * Defines the PING NODE command, which checks whether a node at a given URL answers and reports
 * what it says. convertDslToSl stores the raw URL expression in a Definition, and invoke later
 * reads that URL back out. invoke adds a default scheme prefix when the URL has none, then opens a
 * fresh fabric connection and pings once. format turns the PingResult into a two-column
 * Property/Value row set. The state of the result decides how many rows appear.
 */
package com.alvitra.tools.slang;

import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.cli.tlp.FabricConnectionFactory;
import com.alvitra.cli.tlp.PingResult;
import com.alvitra.cli.tlp.PingState;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.parameter.ExpressionParameter;

class PingNodeOperation extends AbstractSessionOperation
{
    /**
     * NAME goes both to createDSLSyntax and to Definition's super constructor, so the parsed
     * statement is tied to this operation.
     */
    private static final String NAME = "ping node";

    PingNodeOperation()
    {
        createDSLSyntax(NAME);

        // The single action parameter is named "url", and convertDslToSl looks it up by that same
        // name, so the two strings must change together.
        syntax
            .setAction("PING NODE")
            .addActionParameter(new ExpressionParameter("url"));

        // The state names listed here are the ones that format writes, via PingState.name(), into
        // the State row.
        syntax.setDescription(
            "Checks if a node specified by the URL is available for communication.\n" +
            "One of the following states can be returned:\n" +
            "  AVAILABLE                  - Node is running and available for communication.\n" +
            "  AVAILABLE_VERSION_MISMATCH - Node is running, but the tool version does not match the node version.\n" +
            "  UNAVAILABLE                - Node is not available for communication (probably, not running).\n" +
            "  INITIALIZING               - Node is running, but its initialization is still not completed.\n" +
            "                               The following initialization stages are possible:\n" +
            "                                 1300 - Global Variable Factory.\n" +
            "                                 1301 - Security Manager.\n" +
            "                                 1302 - Serial Schemas.\n" +
            "                                 1303 - Runtime Package Manifest.\n" +
            "                                 1304 - Custom Semantic Types.\n" +
            "                                 1305 - Datagram Factories.\n" +
            "                                 1306 - Type Analyzer Factory.\n" +
            "                                 1307 - Discovery Module.\n" +
            "                                 1308 - Acceptor Factories.\n" +
            "                                 1309 - Fabric Exchange.\n" +
            "                                 1310 - Fabric Exchange starting.\n" +
            "                                 1311 - Admin HTTP Acceptor.\n" +
            "                                 1312 - Runtime Event Dispatcher.\n" +
            "                                 1313 - TLP Acceptors starting.\n" +
            "                                 1314 - Log Event Sender.\n" +
            "                                 1400 - Event Identity Plugins.\n" +
            "                                 1401 - Converter Plugins.\n" +
            "                                 1402 - Drop Box Manager.\n" +
            "                                 1403 - Drop Box Manager Remote.\n" +
            "                                 1404 - Dataspace Manager.\n" +
            "                                 1405 - Drop Box paths validation.\n" +
            "                                 1406 - HTTP Authentication Manager.\n" +
            "                                 1407 - DSL Processor.\n" +
            "                                 1408 - Runtime Session Manager.\n" +
            "                                 1409 - Security Manager completion.\n" +
            "                                 1410 - Coherence Agent.\n" +
            "                                 1411 - Security Key Store.\n" +
            "                                 1412 - Scheduler.\n" +
            "                                 1413 - Join Sysplex.\n" +
            "                                 1414 - Dataspace Manager opening.\n" +
            "                                 1415 - Scheduler recovery.\n" +
            "                                 1416 - Service Manager.\n" +
            "                                 1417 - Acceptors starting.\n" +
            "                                 1418 - Stats Monitor.");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException
    {
        // The expression text is kept unchanged; the scheme defaulting happens later in invoke,
        // not here.
        Definition staement = new Definition(dslStatement.<ExpressionParameter>getParameter("url").getValue());
        return staement;
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception
    {
        // The cast assumes the statement was built by this class's convertDslToSl; any other
        // SLStatement type raises ClassCastException.
        Definition dfn = (Definition)statement;
        String url = dfn.url;
        // Example: "host:5001" contains no "://", so it becomes FabricConnection.URL_PREFIX +
        // "host:5001". A URL that already has a scheme is passed on as it is.
        if (!url.contains("://")) {
            url = FabricConnection.URL_PREFIX + url;
        }
        // make a connection
        FabricConnectionFactory factory = new FabricConnectionFactory(url);

        // A new factory and connection are created on each invocation, and neither is kept in a
        // field of the operation.
        FabricConnection connection = factory.createConnection();

        // Only the state of this result decides which rows format emits; any exception from ping
        // propagates out of invoke.
        PingResult result = connection.ping();

        SLResponse response = new SLResponse(format(result));
        return response;
    }

    /**
     * Rows are added in a fixed order, and State is always the first row.
     */
    private static RowSet format(PingResult result) {
        RowSet rowSet = new RowSet(createResultDescriptor());

        add(rowSet, new Object[]{"State",result.getState().name()});

        // An UNAVAILABLE node yields just the State row. Any other state adds seven more rows:
        // Node, Role, Version, Domain, Organizations, Peer State and PID.
        if (result.getState() != PingState.UNAVAILABLE) {
            add(rowSet, new Object[]{"Node", result.getNodeName()});
            add(rowSet, new Object[]{"Role", result.getRole()});
            add(rowSet, new Object[]{"Version", result.getVersion()});
            add(rowSet, new Object[]{"Domain", result.getDomain()});
            add(rowSet, new Object[]{"Organizations", result.listOrganizations()});
            add(rowSet, new Object[]{"Peer State", result.getPeerState()});
            add(rowSet, new Object[]{"PID", result.getPid()});
            // Example: an INITIALIZING node gives 9 rows (State, the seven identity rows and the
            // stage), or 10 when it also has initialization properties.
            if (result.getState() == PingState.INITIALIZING) {
                add(rowSet, new Object[]{"Initialization Stage", result.getInitStage()});
                // Only this row is guarded against null; the other getters' values go to add
                // without any check.
                if (result.getInitProperties() != null)
                    add(rowSet, new Object[]{"Initialization Properties",result.getInitProperties()});
            }
        }
        return rowSet;
    }

    /**
     * The two columns match the two-element arrays that format passes to add: first the label,
     * then the value.
     */
    private static RowMetaData createResultDescriptor() {
        RowMetaData result = new RowMetaData();

        addColumn(result, "Property");
        addColumn(result, "Value");

        return result;
    }

    /**
     * Carries the unprocessed URL from parsing to invoke.
     */
    static class Definition extends AbstractSLStatement
    {
        private String url;

        Definition(String url)
        {
            super(NAME);
            this.url = url;
        }
    }
}
