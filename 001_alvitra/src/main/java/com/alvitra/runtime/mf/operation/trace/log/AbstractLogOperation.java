/*
 * Base for log-file commands, sharing how the active log file and its archives are located and how
 * a user-supplied file name is checked against them. With isMnode set, commands gain an "at node"
 * modifier and a named node redirects lookups to the String overloads, which return null here.
 * Without a node, lookups use the process-wide TraceConfigurator and the startup directory.
 * Commands call checkLog, then resolve files through getActualLogFile or listLogFiles.
 */
package com.alvitra.runtime.mf.operation.trace.log;

import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.SLCallable;
import com.alvitra.sef.container.ContainerLogger;
import com.alvitra.sef.trace.TraceConfigurator;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.modifier.AbstractModifier;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

abstract class AbstractLogOperation<T extends SLCallable> extends AbstractDSLOperation<T> {
	
	protected boolean isMnode = false;

	protected AbstractLogOperation() {
		this(false);
	}
	
	protected AbstractLogOperation(boolean isMnode) {
		super(false, true);
		this.isMnode = isMnode;
	}

	@Override
	protected void createDSLSyntax(String name) {
		super.createDSLSyntax(name);
		syntax.addTag(OperationTag.trace);
		syntax.addTag(OperationTag.log);
	}
	
	/**
	 * Only a local request, one with no node name, fails when logging is off; with a node name the
	 * check is skipped.
	 */
	protected void checkLog(AbstractDefinition definition) throws Exception {
		if (definition.nodeName == null && !TraceConfigurator.getInstance().isLogEnabled()) {
			throw new Exception("Log is disabled.");
		}
	}
	
	/**
	 * The node lookup needs both isMnode and a node name; a null definition, as used for
	 * completions, goes to the local active log.
	 */
	protected File getLogFile(AbstractDefinition definition) throws Exception {
		return (isMnode && definition != null && definition.nodeName != null) ? 
				getLogFile(definition.nodeName) :
					TraceConfigurator.getInstance().getLogFile();
	}
	
	protected File getLogFile(@SuppressWarnings("unused") String nodeName) throws Exception {
		// Implemented in MNODE
		return null;
	}
	
	/**
	 * A file passes only if it exists and belongs to listLogFiles; e.g. "old.log" resolves next to
	 * the active log and is rejected unless listLogFiles returns that same path.
	 */
	protected File getActualLogFile(AbstractDefinition definition) throws Exception {
		File result = doGetLogFile(definition);
		if (result != null && result.exists()) {
			if (!listLogFiles(definition).contains(result)) {
				throw new Exception("Specified file is not an actual log file.");
			}
		}
		else {
			throw new Exception("Log file not found.");
		}
		return result;
	}
	
	/**
	 * An absolute file name is used as given, a relative one is placed in the active log's
	 * directory, and no name means the active log itself.
	 */
	private File doGetLogFile(AbstractDefinition definition) throws Exception {
		File result = null;
		if (definition.logFilename != null) {
			result = new File(definition.logFilename);
			if (!result.isAbsolute()) {
				result = getSpecificLogFile(definition);
			}
		}
		else {
			result = getLogFile(definition);
		}
		return result;
	}
	
	private File getSpecificLogFile(AbstractDefinition definition) throws Exception {
		File logFile = getLogFile(definition);
		return logFile != null ? new File(logFile.getParentFile(), definition.logFilename) : null;
	}

	/**
	 * Unlike getLogFile, a node name here redirects the lookup whether or not isMnode is set.
	 */
	protected File getWorkingDir(AbstractDefinition definition) throws Exception {
		return (definition != null && definition.nodeName != null) ? 
				getWorkingDir(definition.nodeName) :
					new File(callable.getStartupDir());
	}
	
	protected File getWorkingDir(@SuppressWarnings("unused") String nodeName) throws Exception {
		// Implemented in MNODE
		return null;
	}
	
	/**
	 * Puts the active log first, then each plain file in its directory that
	 * ContainerLogger.isArchive pairs with the active log's name; the list is empty when there is
	 * no log file or its directory is missing.
	 */
	protected List<File> listLogFiles(AbstractDefinition definition) throws Exception {
		List<File> result = new ArrayList<>();
		File logFile = getLogFile(definition);
		if (logFile != null) {
			File logDir = logFile.getParentFile();
			if (logDir != null && logDir.isDirectory()) {
				result.add(logFile);
				for (File f : logDir.listFiles()) {
					if (f.isFile() && ContainerLogger.isArchive(logFile.getName(), f.getName())) {
						result.add(f);
					}
				}
			}
		}
		return result;
	}

	protected void addNodeModifier() {
		if (isMnode) {
			syntax.addModifier((AbstractModifier)new AtNodeOrAtDomainModifier(false, getNodeCompletionAdviser()).setSyntaxHintSpace());
		}
	}

	protected AtNodeOrAtDomainModifier.NodeCompletionAdviser getNodeCompletionAdviser() {
		return null;
	}

	/**
	 * Returns an empty string unless isMnode is set; with prefixSpaces "" the line reads "   at
	 * node - Executes ...".
	 */
	protected String getNodeParameterDescription(String prefixSpaces) {
		return isMnode ? ("\n   at node" + prefixSpaces + " - Executes the command in the specified managed node.") : "";
	}
	
	protected String getNodeExamples() {
		return "";
	}
		
	/**
	 * nodeName stays null without an at-node target, and logFilename stays null without a
	 * LogFilename parameter, which makes doGetLogFile use the active log.
	 */
	public static class AbstractDefinition extends AbstractSLStatement {
		String nodeName;
		String logFilename;
		protected AbstractDefinition(String name, DSLStatement dsl) {
			super(name);
			this.nodeName = AtNodeOrAtDomainModifier.getValue(dsl);
			if (dsl.existsParameter("LogFilename")) {
				this.logFilename = dsl.getParameter("LogFilename").getValue();
			}
		}
		
		public String getNodeName() {
			return nodeName;
		}
	}
}
