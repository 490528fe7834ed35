/*
 * Implements the parameterless "describe session discovery" command, tagged as a discovery
 * operation. It lists the tool's current discovery settings as a Name/Value row set.
 * convertDslToSl ignores the parsed statement and returns an empty Definition. invoke reads four
 * values from the inherited callable: the fabric directory, the multicast enabled flag, the
 * multicast waiting time and the multicast address. Each value goes into its own row, in that
 * fixed order.
 */
package com.alvitra.tools.slang;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;

public class DescribeSessionDiscoveryOperation extends AbstractSessionOperation {
    public static final String NAME = "describe session discovery";

    public DescribeSessionDiscoveryOperation() {
        createDSLSyntax(NAME); //Creates operation syntax

        syntax.setAction("DESCRIBE SESSION DISCOVERY");

        syntax.setDescription( "Shows the configuration properties that are used to discover available links for connection." );

        // The discovery tag groups this command with the other discovery operations.
        syntax.addTag(OperationTag.discovery);
    }

    /**
     * The command takes no parameters, so nothing is read from the parsed statement.
     */
    public SLStatement convertDslToSl(DSLStatement dsl ) throws ParsingException
    {
        return new Definition();
    }

    public SLResponse invoke( SLStatement definition, MFSession mfSession, long l ) throws Exception {

        RowSet rowSet = new RowSet( createResultDescriptor() );

        // Values are read live from the tool each time, so the output reflects any changes made
        // earlier in the session. The boolean and long values are boxed explicitly to fit the
        // Object row arrays.
        rowSet.addToRowSet(new Object[]{"fabricDirectory", callable.getDiscoveryFabricDirectory()});
        rowSet.addToRowSet(new Object[]{"multicastEnabled", Boolean.valueOf(callable.isDiscoveryMulticastEnabled())});
        rowSet.addToRowSet(new Object[]{"multicastWaitingTime", Long.valueOf(callable.getDiscoveryMulticastWaitingTime())});
        rowSet.addToRowSet(new Object[]{"multicastAddress", callable.getDiscoveryMulticastAddress()});

        return new SLResponse( rowSet );
    }

    /**
     * Column order matches the two-element row arrays built in invoke.
     */
    private static RowMetaData createResultDescriptor() {
        RowMetaData metaData = new RowMetaData();

        addColumn(metaData, "Name");
        addColumn(metaData, "Value");

        return metaData;
    }


    public static class Definition extends AbstractSLStatement
    {
        public Definition() {
            super(NAME);
        }
    }
}
