/*
 * Implements DROP EXT ARCHIVE for extension archives. The constructor registers a jar-name
 * identifier, an optional choice of WITH TYPES or ALL, and a separate top-level FORCE. Unlike the
 * ordinary-archive drop, invoke does the work directly in a FeedbackOperationInvoker, with no
 * node-aware overload and no package-membership check. It verifies that the archive exists,
 * optionally drops dependent semantic entities, then removes the archive, passing the force flag
 * to the removal as well.
 */
package com.alvitra.runtime.mf.operation.repository;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.utils.SemanticUtils;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.FeedbackOperationInvoker;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.util.List;

/**
 * This operation drops an extension archive.
 * 
 */
public class DropExtArchiveOperation extends AbstractRepositoryOperation {

	public static final String NAME = "drop ext archive";

	/**
	 * Creates an operation.
	 * 
	 */
	public DropExtArchiveOperation() {
		super(true);

		createDSLSyntax(NAME);

		// Create syntax template
		syntax
			.setAction("DROP EXT ARCHIVE")
			.addActionParameter(new IdentifierParameter("JarName"));

		syntax.addModifier(
			new ChoiceModifier(false)
				.addModifier(new Modifier("WITH TYPES"))
				.addModifier(new Modifier("ALL")));

		// FORCE is registered at top level, not nested with the choice as in the ordinary-archive
		// drop, and the examples show it appearing before WITH TYPES or ALL.
		syntax.addModifier(new Modifier("FORCE", false));

		// Create help
		syntax.setDescription("Drops the specified extension archive.\nThis archive will be dropped in all nodes of Sysplex.\nBy default this operation does not remove dependent stuff (semantic types and event prototypes).");
		syntax.setSyntaxDescription("Optional parameters:\n\n   force              - Drops the archive even if there are dependent semantic types.\n   with types         - Drops the archive with its dependent semantic types.\n      force           - Drops the archive with its dependent types even if there are entities\n                        that depend on these types (e.g. event prototypes).\n   all                - Drops the archive with all dependent stuff (semantic types and event prototypes).\n      force           - Drops the archive with all dependent stuff even if there are sub-entities\n                        that depend on this stuff (e.g. event flows).");
		syntax.setExamples("drop ext archive test.jar\ndrop ext archive test.jar force\ndrop ext archive test.jar force with types\ndrop ext archive test.jar force with types force\ndrop ext archive test.jar force all\ndrop ext archive test.jar force all force");
		syntax.addCompletionCommand("list ext archives");
	}

	// Metadata methods ------------------------------------------------------------------------

	@Override
	protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion comp, MFSession session, List<String> completions) {
		// Find archive names
		try {
			// Errors are ignored, so completion simply offers no extension archive names.
			completions.addAll(callable.getRepositoryAccessor().listExtensionArchives());
		}
		catch(Exception ex) {
			// Stay silent
		}
	}

	// Operation methods -----------------------------------------------------------------------

	@Override
	public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
		return new Definition(statement);
	}

	@Override
	public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
		return new FeedbackOperationInvoker() {
			@Override
			protected SLResponse onInvoke(SLStatement statement, MFSession session) throws Exception {
				// The inner statement parameter shadows the outer one, and the cast relies on
				// convertDslToSl having produced this class's Definition.
				Definition definition = (Definition)statement;

				// Validate archive existence
				if (!((RuntimeContext)DropExtArchiveOperation.this.callable).getRepositoryAccessor().existsExtensionArchive(definition.jarName))
					throw new Exception("Archive not found.");

				// Dependent entities are dropped first, with true here where the ordinary-archive
				// drop passes false. If that throws, removeExtensionArchive is never reached and
				// the archive remains. force is then handed to the removal too, so it is consulted
				// even when withTypes is false.
				if (definition.withTypes)
					SemanticUtils.dropArchiveDependentEntities(definition.jarName, true, definition.force, definition.all, (RuntimeContext)DropExtArchiveOperation.this.callable, this);

				((RuntimeContext)DropExtArchiveOperation.this.callable).getRepositoryAccessor().removeExtensionArchive(definition.jarName, definition.force);
				// Reached only when removal returns normally.
				addFeedback("Archive dropped.");

				return new SLResponse();
			}
		}.invoke(statement, session);
	}

	static class Definition extends DropDefinition {

		Definition(DSLStatement statement) {
			super(NAME, statement);
		}

	} // class Definition
}
