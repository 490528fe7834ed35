/*
 * Adapts the generic log rotation operation to managed nodes: it tags the syntax for managed
 * nodes, documents the optional node parameter, uses the managed-node container's completion
 * adviser for node names and adds a rotate-at-node example.
 */
package com.alvitra.tools.mnode;

import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.slex.lang.OperationTag;

public class RotateLogOperation extends com.alvitra.runtime.mf.operation.trace.log.RotateLogOperation<MNodeRuntimeContext> {
	
	public RotateLogOperation() {
		super(true);
	}
	@Override
	protected void createDSLSyntax(String name) {
		super.createDSLSyntax(name);
		this.syntax.addTag(OperationTag.mnode);
		this.syntax.setSyntaxDescription("Optional parameters:\n" + getNodeParameterDescription(""));
	}
	@Override
	protected AtNodeOrAtDomainModifier.NodeCompletionAdviser<MNodeRuntimeContext> getNodeCompletionAdviser() {
		return new MNodeContainer.NodeCompletionAdviser();
	}
	@Override
	protected String getNodeExamples() {
		return "\nrotate log at node Node1";
	}

}
