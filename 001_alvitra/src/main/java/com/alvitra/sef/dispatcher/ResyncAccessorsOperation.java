/*
 * Defines the "resync accessors" administrative command. The constructor builds its DSL syntax and
 * help text, and convertDslToSl turns a parsed command into a Definition carrying the node name
 * taken from the optional modifier. invoke sends that Definition through the inherited
 * node-operation path. On each node it reaches, invokeLocal asks the runtime exchange to
 * resynchronize its accessors and answers with a fixed message.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.runtime.mf.operation.moderator.AbstractNodeOperation;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

public class ResyncAccessorsOperation extends AbstractNodeOperation
{
    //============================================================================
	public static final String NAME = "resync accessors";

    //============================================================================
    public ResyncAccessorsOperation()
    {
    	super(true);
    	createDSLSyntax(NAME);
    	// The action keyword is the upper-cased name, "RESYNC ACCESSORS".
    	syntax.setAction(NAME.toUpperCase());
    	// Enables the optional "at node <Node>" and "at domain" clauses described in the syntax
    	// text below.
    	syntax.addModifier(new AtNodeOrAtDomainModifier());
    	syntax.setDescription(
			 "Resynchronizes accessors in the current node.\n" +
			 "If an accessor is not in available state, it tries to connect to a suitable component.\n" +
			 "If an accessor is generic, it tries to switch to another suitable component located in a node with a higher weight.\n" +
			 "If an accessor is in available state and this accessor is not generic, nothing happens.\n" +
			 "Note: Generic accessor is an accessor with unspecified parameter 'nodeName'.");
    	syntax.setSyntaxDescription(
			 "Optional parameters:\n" +
			 "\n" +
			 "   at node <Node> - Executes the operation in the specified node.\n" +
			 "   at domain      - Executes the operation in all nodes of the sysplex.");
    	syntax.setExamples(
			 NAME + "\n" +
			 NAME + " at node Node1\n" +
			 NAME + " at domain");
    }

    //============================================================================
    @Override
    public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException
    {
        // The node name comes from the at-node modifier through getNodeName; the Definition keeps
        // it so invoke can route the call.
        return new Definition(NAME, getNodeName(dsl));
    }
    
    //============================================================================
    @Override
    @SuppressWarnings("resource")
	public SLResponse invoke(SLStatement statement, MFSession session, long timeoutMillis) throws Exception
    {
		// Casts without a check, so the statement must be the Definition built by convertDslToSl;
		// anything else throws ClassCastException.
		return invoke(((Definition)statement).getNodeName(), statement, session, timeoutMillis, true /*isModerator*/, false /*isMainTimeout*/);
    }

    //============================================================================
    @Override
    public SLResponse invokeLocal(FabricNodeReference node, SLStatement statement, AbstractMFSession session, long timeoutMillis) throws Exception
    {
    	((RuntimeContext)callable).exchange.resyncAccessors();
        // The reply text is fixed and only says the resync has started; it carries no result from
        // the resyncAccessors call made just before.
        return new SLResponse("Resynchronization is started.");
    }
}
