/*
 * Adapts the generic export-log operation to managed nodes. It tags the syntax as mnode, completes
 * node names through MNodeContainer and finds each node's log file and working directory in the
 * container.
 */
package com.alvitra.tools.mnode;

import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.slex.lang.OperationTag;

import java.io.File;

public class ExportLogOperation extends com.alvitra.runtime.mf.operation.trace.log.ExportLogOperation<MNodeRuntimeContext> {
	
	public ExportLogOperation() {
		super(true);
	}
	
	@Override
	protected void createDSLSyntax(String name) {
		// The base call must come first, since it creates the syntax the tag is added to.
		super.createDSLSyntax(name);
		
		syntax.addTag(OperationTag.mnode);
	}
	
	@Override
	protected AtNodeOrAtDomainModifier.NodeCompletionAdviser<MNodeRuntimeContext> getNodeCompletionAdviser() {
		return new MNodeContainer.NodeCompletionAdviser();
	}
	
	@Override
	protected String getNodeExamples() {
		return "\n" + "export log at Node1 as 'C:/debug/Node1.log'";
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
