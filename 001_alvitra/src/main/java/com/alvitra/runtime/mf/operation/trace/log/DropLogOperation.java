/*
 * Defines the "drop log" command, which deletes one named log file or every archive next to the
 * active log, on a named node when isMnode is set. File lookup and validation come from
 * AbstractLogOperation.
 */
package com.alvitra.runtime.mf.operation.trace.log;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.LocalPathParameter;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

public class DropLogOperation<T extends RuntimeContext> extends AbstractLogOperation<T> {
	
	private static final String NAME = "drop log";

	/**
	 * all is true when the ALL keyword was given instead of a file name.
	 */
	protected static class Definition extends AbstractLogOperation.AbstractDefinition {
		boolean all;
		protected Definition(DSLStatement dsl) {
			super(NAME, dsl);
			this.all = dsl.existsModifier("ALL");
		}
	}
	
	public DropLogOperation(boolean isMnode) {
		super(isMnode);
		createDSLSyntax(NAME);
		syntax.setAction("DROP LOG");
		
		ChoiceModifier logFilenameModifier = new ChoiceModifier();
		logFilenameModifier.setSyntaxHintSpace();
		logFilenameModifier.addParameter(new LocalPathParameter("LogFilename"));
		logFilenameModifier.addModifier(new Modifier("ALL"));
		syntax.addModifier(logFilenameModifier);
		
		addNodeModifier();

		syntax.setDescription("Drops the specified inactive Trace log file.");
		// With isMnode set, "all" is padded with four spaces to seven characters, the width of "at
		// node", so the two description lines align.
		syntax.setSyntaxDescription("Optional parameters:\n\n" +
				"   all" + (isMnode ? "    " : "") + " - Drops all inactive log files." +
				getNodeParameterDescription(""));
		syntax.setExamples(
				"drop log 'Node1.03.08.2017-04.29.51.log'\n" + 
				"drop log 'C:/AlviTra/Nodes/Node1/Node1.03.08.2017-04.29.51.log'\n" +
				"drop log all" + getNodeExamples());
		syntax.addCompletionCommand("list logs");
	}

	/**
	 * Offers each log name from listLogFiles in quotes, plus "all"; listLogFiles(null) reads the
	 * local log, and an exception leaves the list as filled so far.
	 */
	@Override
	protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion compl, MFSession session, List<String> completions) {
		try {
			completions.addAll(
					listLogFiles(null).stream().map(file -> ("'" + file.getName() + "'")).collect(Collectors.toList()));
			completions.add("all");
		} catch (Exception exc) {
			// Do nothing
		}
	}

	@Override
	public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException {
		return new Definition(dsl);
	}

	@Override
	public SLResponse invoke(SLStatement request, MFSession session, long lockTimeout) throws Exception {
		Definition def = (Definition)request;
		checkLog(def);
		if (def.all) {
			// The active log comes from getLogFile and is skipped, so only its archives are
			// deleted.
			File actualLogFile = getLogFile(def);
			for (File f : listLogFiles(def)) {
				if (!f.equals(actualLogFile)) {
					f.delete();
				}
			}
		}
		else {
			// getActualLogFile throws unless the named file exists and belongs to listLogFiles, so
			// nothing outside the active log and its archives is deleted here.
			File logFile = getActualLogFile(def);
			if (!logFile.delete()) {
				throw new Exception("Deleting log file failed.");
			}
		}
		return new SLResponse();
	}

}
