/*
 * Implements the 'resync exchange' command, which restarts the Exchange's synchronization token.
 * The constructor registers the syntax with an optional FORCE modifier and the sysplex tag.
 * convertDslToSl records in a Definition whether FORCE was given. invoke passes that flag straight
 * to the inherited resync method and returns an empty SLResponse.
 */
package com.alvitra.runtime.mf.operation.exchange;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AbstractExchangeOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.modifier.Modifier;

public class ResyncExchangeOperation extends AbstractExchangeOperation
{
    public final static String NAME = "resync exchange";



/** Definition of the operation. */
public static class Definition extends AbstractSLStatement
{
    private boolean force;

    public Definition(boolean force)
    {
	super(NAME);
	this.force = force;
    }

    public boolean isForce() {
	return this.force;
    }
}



public ResyncExchangeOperation()
{
    super(true);

    createDSLSyntax(NAME);
    syntax.setAction("RESYNC EXCHANGE");
    ((DSLStatementSyntax) syntax.addModifier(new Modifier("FORCE", false))).setSyntaxHint(SyntaxHint.SPACE);
    syntax.setDescription(
	    "Restarts the synchronization token in the Exchange.\n" +
	    "Use this operation if the token is lost (token state can be checked by 'show exchange state' operation).\n" +
	    "This operation can be executed in the root node only."
	    );
    syntax.setSyntaxDescription(
	    "Optional parameter:\n\n" +
	    "  force - Performs forced restart of the synchronization token in the Exchange.\n" +
	    "          Does not check a state of the token before the restart.\n" +
	    "          This operation is potentially unsafe, so use it only if a normal restart does not work."
	    );
    syntax.addTag(OperationTag.sysplex);
}



@Override
public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException
{
    return new ResyncExchangeOperation.Definition(dslStatement.existsModifier("FORCE"));
}

@Override
public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception
{
    // No node name is carried and the inherited node-dispatch overload is not used, so resync runs
    // directly in this invoke; an exception from it propagates before any response is built.
    resync(((Definition) statement).force);
    return new SLResponse();
}



}
