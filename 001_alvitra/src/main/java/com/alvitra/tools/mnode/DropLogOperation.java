/*
 * Adapts the generic drop-log operation to managed nodes. It tags the syntax as mnode, completes
 * node names through MNodeContainer and resolves each node's log file and working directory
 * through the container.
 */
package com.alvitra.tools.mnode;

import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.slex.lang.OperationTag;

import java.io.File;

public class DropLogOperation extends com.alvitra.runtime.mf.operation.trace.log.DropLogOperation<MNodeRuntimeContext> {
	
	public DropLogOperation() {
		super(true);
	}
	
	/**
	 * The tag is added after the base class has created the syntax object.
	 */
	@Override
	protected void createDSLSyntax(String name) {
		super.createDSLSyntax(name);
		
		syntax.addTag(OperationTag.mnode);
	}
	
	@Override
	protected AtNodeOrAtDomainModifier.NodeCompletionAdviser<MNodeRuntimeContext> getNodeCompletionAdviser() {
		return new MNodeContainer.NodeCompletionAdviser();
	}
	
	@Override
	protected String getNodeExamples() {
		return "\n" + "drop log 'Node1.03.08.2017-04.29.51.log' at node Node1" + "\n" + 
				"drop log all at node Node1";
	}
	
	
	@Override
	protected File getLogFile(String nodeName) throws Exception {
		return callable.container.getLogFile(nodeName);
	}
	
	@Override
	protected File getWorkingDir(String nodeName) throws Exception {
		return callable.container.getWorkingDir(nodeName);
	}

}
