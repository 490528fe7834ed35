/*
 * Handles "force managed node <name> state <state>" by overwriting the recorded State of a managed
 * node. Only the stored state changes; no start or stop request is sent. The node-name parameter
 * completes from the names in the managed-node table.
 */
package com.alvitra.tools.mnode;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.completion.CaseInsensitiveCompletionAdviser;
import com.alvitra.slex.lang.modifier.Subject;
import com.alvitra.slex.lang.parameter.EnumParameter;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class ForceManagedNodeStateOperation extends AbstractMNodeOperation {
	
	private static final String NAME = "force managed node state";

	public static class Definition extends AbstractSLStatement {
		private String nodeName;
		private ManagedNode.State state;
		
		public Definition(final String nodeName, final ManagedNode.State state) {
			super(NAME);
			this.nodeName = nodeName;
			this.state = state;
		}
		
		public String getNodeName() {
			return nodeName;
		}
		
		public ManagedNode.State getState() {
			return state;
		}
	}

	public ForceManagedNodeStateOperation() {
		super(true, true);
		
		createDSLSyntax(NAME);
		
		syntax.setAction("FORCE MANAGED NODE")
		.addActionParameter(new IdentifierParameter("NodeName").setCompletionAdviser(new CaseInsensitiveCompletionAdviser<MNodeRuntimeContext>() {

			@Override
			public List<String> getCompletions(String script, String processedScript, MNodeRuntimeContext callable,
												  MFSession clientSession) {
				// Null entries are skipped before names are read, so the suggestions hold only
				// real node names.
				return callable.getManagedNodes().stream().filter(Objects::nonNull)
						.map(ManagedNode::getName).collect(Collectors.toList());
			}
			
		}));
		
		// The state parameter is limited to the constants of ManagedNode.State.
		syntax.setSubject(new Subject("STATE")
		.addParameter(new EnumParameter("NodeState", ManagedNode.State.class)));
		
		syntax.setDescription("Forcibly sets the specified state for the specified node.");
		
		syntax.setExamples("force managed node Node1 state running");
		
		syntax.addCompletionCommand("list managed nodes");
	}
	
	@Override
	public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException {
		// The NodeState text is converted with Enum.valueOf, which throws IllegalArgumentException
		// for text matching no constant name.
		return new Definition(dsl.getParameter("NodeName").getValue(), 
				ManagedNode.State.valueOf(dsl.getParameter("NodeState").getValue()));
	}
	
	@Override
	public SLResponse invoke(SLStatement sl, MFSession clientSession,
			long timeout) throws Exception {
		
		Definition def = (Definition) sl;
		ManagedNode node = callable.container.getManagedNodes().getNode(def.nodeName);
		
		// An unknown node name yields a failed response instead of an exception.
		if (node == null) {
			return new SLResponse("Node not found.", false);
		}
		
		// Only the in-memory state field is changed; nothing here checks whether the node process
		// matches the forced value.
		node.setState(def.state);
		
		return new SLResponse();
	}

}
