/*
 * Implements the 'describe exchange properties' command, which answers with a row set of Fabric
 * Exchange configuration properties. The constructor registers the syntax with an optional DOC
 * modifier and an at-node/at-domain modifier, and convertDslToSl reads both back into a
 * Definition. invoke passes the Definition's node name to the inherited node-dispatch overload.
 * invokeLocal builds the result columns from the DOC flag and hands the empty row set to
 * addConfigurationParameters to fill.
 */
package com.alvitra.runtime.mf.operation.exchange;

import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dispatcher.AbstractExchangeOperation;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.Modifier;

public class DescribeExchangePropertiesOperation extends AbstractExchangeOperation
{
    public final static String NAME = "describe exchange properties";



/** Definition of the operation. */
public static class Definition extends AbstractSLStatement
{
    private String nodeName;
    private boolean doc = false;

    public Definition
	    (String nodeName,
	    boolean doc)
    {
	super(NAME);
	this.nodeName = nodeName;
	this.doc = doc;
    }

    public String getNodeName() {
        return this.nodeName;
    }
}



public DescribeExchangePropertiesOperation()
{
    super(false);

    createDSLSyntax(NAME);
    syntax.setAction("DESCRIBE EXCHANGE PROPERTIES");
    syntax.addModifier((AbstractModifier) new Modifier("DOC", false).setSyntaxHintSpace());
    syntax.addModifier(new AtNodeOrAtDomainModifier(false));

    syntax.setDescription("Shows a list of the Fabric Exchange configuration properties.");
    syntax.setSyntaxDescription(
	    "describe exchange properties         - Shows the Fabric Exchange properties in the current node.\n" +
	    "describe exchange properties doc     - Shows the Fabric Exchange properties with a brief description.\n" +
	    "describe exchange properties at node - Shows the Fabric Exchange properties in the specified node."
	    );
}



@Override
public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException
{
    // The node value comes from the at-node/at-domain modifier, and the DOC flag is true only when
    // that modifier word appeared in the statement.
    return new DescribeExchangePropertiesOperation.Definition(
	    AtNodeOrAtDomainModifier.getValue(dslStatement),
	    dslStatement.existsModifier("DOC"));
}

@Override
public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception
{
    return invoke(((Definition) statement).nodeName, statement, session, timeout, false, false);
}

@Override
public SLResponse invokeLocal(FabricNodeReference node, SLStatement statement, AbstractMFSession session, long timeout) throws Exception
{
    // Both calls read the same doc flag, so the column layout built here matches what
    // addConfigurationParameters is asked to fill.
    RowSet outRowSet = new RowSet(createResultDescriptor(((Definition) statement).doc));

    return addConfigurationParameters(outRowSet, ((Definition) statement).doc);
}



//=================================================================================================================================
// Private stuff


private static RowMetaData createResultDescriptor(boolean doc)
{
    // Columns are Name, Value and Global, with Description appended as a fourth column only in DOC
    // mode, so with doc false the row set has three columns.
    RowMetaData result = new RowMetaData();

    addColumn(result, "Name");
    addColumn(result, "Value");
    addColumn(result, "Global");
    if (doc) {
	addColumn(result, "Description");
    }
    return result;
}


}
