/*
 * Implements the SHOW SERVICE STATE command, which takes a service name that may carry a node
 * prefix. convertDslToSl keeps the raw name in a Definition. invoke takes the node name from that
 * full name and dispatches the call. invokeLocal then runs with the same Definition, looks up the
 * service's state and wraps it in the response. Completion candidates come from the "list services
 * at domain" command.
 */
package com.alvitra.runtime.mf.operation.service;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AbstractServiceOperation;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.parameter.ExpressionParameter;

import java.util.List;

public class ShowServiceStateOperation extends AbstractServiceOperation {

    public static final String NAME = "show service state";

    public ShowServiceStateOperation() {
        super(true);
        createDSLSyntax(NAME);
        syntax
            .setAction("SHOW SERVICE STATE")
            .addActionParameter( new ExpressionParameter("ServiceFullName").
            	setCompactSyntax("[NodeName://]<ServiceType>.<ServiceName>").
            	setEndDelimiterToCommandEnd());
        syntax.setDescription("Shows a current state of the specified service.");
        
        syntax.setExamples(
                "show service state TestService.Service1" + "\n" +
                "show service state Node1://TestService.Service1 ");

        // The output of this command is what doInternalParseCompletionResponse turns into
        // completion candidates.
        syntax.addCompletionCommand("list services at domain");

    }
    
    @Override
    public SLStatement convertDslToSl(DSLStatement stmt) throws ParsingException {
        // The expression text is stored as given, including any node prefix. Splitting it up
        // happens later, in invoke and invokeLocal.
        return new Definition(stmt.getParameter("ServiceFullName").getValue());
    }

    @Override
    protected void doInternalParseCompletionResponse(SLResponse completions, List<String> result) {
    	// The response is parsed with the same routine DescribeServiceOperation uses, writing the
    	// candidates into result.
    	DescribeServiceOperation.parseListServicesCompletionResponse(completions, result, this.callable);
    }

	@Override
	public SLResponse invoke(SLStatement definition, MFSession session, long timeout) throws Exception {
        // getNodeName derives the target node from the full name stored in the Definition, and the
        // call is dispatched with that node.
        return invoke(getNodeName(((ShowServiceStateOperation.Definition)definition).getServiceName()), definition, session, timeout, false, false);
	}

	@Override
	public SLResponse invokeLocal(FabricNodeReference nodeRef, SLStatement stmt, AbstractMFSession session, long timeout) throws Exception {
        // The stored full name goes through getServiceName before the state lookup. The state
        // becomes the response's payload.
        return new SLResponse(getServiceState(getServiceName(((ShowServiceStateOperation.Definition)stmt).getServiceName())));
	}

	/**
	 * Carries only the operation name and the service name, unparsed.
	 */
	public static class Definition extends AbstractServiceOperation.Definition {

        public Definition(String serviceName) {
        	super(NAME, serviceName);
        }
    }

}
