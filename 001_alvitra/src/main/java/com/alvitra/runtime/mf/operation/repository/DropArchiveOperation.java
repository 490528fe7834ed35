/*
 * Implements DROP ARCHIVE for ordinary archives on a target node. The constructor registers a
 * jar-name identifier plus an optional compound modifier: a choice of WITH TYPES or ALL, followed
 * by an optional FORCE. convertDslToSl hands the whole parsed statement to Definition, and invoke
 * passes its node name to the inherited node-aware overload. invokeLocal performs the drop inside
 * a FeedbackOperationInvoker. It refuses missing archives and archives owned by a package,
 * optionally removes dependent semantic entities, removes the archive and reports feedback.
 */
package com.alvitra.runtime.mf.operation.repository;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.utils.SemanticUtils;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.FeedbackOperationInvoker;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.util.List;

/**
 * This operation drops an archive.
 * 
 */
public class DropArchiveOperation extends AbstractRepositoryOperation {

	public static final String NAME = "drop archive";

	/**
	 * Creates an operation.
	 * 
	 */
	public DropArchiveOperation() {
		super(true);

		createDSLSyntax(NAME);

		// Create syntax template
		syntax
			.setAction("DROP ARCHIVE")
			.addActionParameter(new IdentifierParameter("JarName"));

		// Unlike the extension-archive command, FORCE is nested in the same CompoundModifier as
		// the WITH TYPES/ALL choice instead of being added at top level.
		syntax.addModifier(new CompoundModifier(false)
			.addModifier(
				new ChoiceModifier()
					.addModifier(new Modifier("WITH TYPES"))
					.addModifier(new Modifier("ALL")))
			.addModifier(new Modifier("FORCE", false)));

		// Create help
		syntax.setDescription("Drops the specified archive.\nBy default this operation does not remove dependent stuff (semantic types and event prototypes).");
		syntax.setSyntaxDescription("Optional parameters:\n\n   with types - Drops the archive with its dependent semantic types.\n      force   - Drops the archive with its dependent types even if there are entities\n                that depend on these types (e.g. event prototypes).\n   all        - Drops the archive with all dependent stuff (semantic types and event prototypes).\n      force   - Drops the archive with all dependent stuff even if there are sub-entities\n                that depend on this stuff (e.g. event flows).\n   at node    - Drops the archive in the specified node.\n   at domain  - Drops the archive in all nodes of the sysplex.");
		syntax.setExamples("drop archive test.jar\ndrop archive test.jar with types\ndrop archive test.jar with types force\ndrop archive test.jar all\ndrop archive test.jar all force\ndrop archive test.jar at domain");
		syntax.addCompletionCommand("list archives");
	}

	// Metadata methods ------------------------------------------------------------------------

	@Override
	protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion comp, MFSession session, List<String> completions) {
		// Find archive names
		try {
			// Failures are swallowed without logging, so completion simply offers no archive
			// names.
			completions.addAll(callable.getRepositoryAccessor().listArchives());
		}
		catch(Exception ex) {
			// Stay silent.
		}
	}

	// Operation methods -----------------------------------------------------------------------

	@Override
	public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
		return new Definition(statement);
	}

	@Override
	public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
		// The target node comes from the Definition, and the two boolean flags are passed
		// unchanged to the inherited overload.
		return invoke(((Definition)statement).nodeName, statement, session, timeout, true, false);
	}

	@Override
	public SLResponse invokeLocal(FabricNodeReference node, final SLStatement statement, AbstractMFSession session, long timeout) throws Exception {
		// Each check throws, so they run in order: a missing archive is reported before package
		// ownership is looked up, and nothing is removed unless both checks pass.
		return new FeedbackOperationInvoker() {
			@Override
			protected SLResponse onInvoke(SLStatement statement, MFSession session) throws Exception {
				Definition definition = (Definition)statement;

				// Validate archive existence
				if (!((RuntimeContext)DropArchiveOperation.this.callable).getRepositoryAccessor().existsArchive(definition.jarName))
					throw new Exception("Archive not found.");

				// Validate package membership
				com.alvitra.repository.pkg.Package pkg = ((RuntimeContext)DropArchiveOperation.this.callable).getRepositoryAccessor().getPackageByArchive(definition.jarName);

				// Archives that belong to a package are refused outright, and this check does not
				// consult FORCE.
				if (pkg != null)
					throw new Exception("Archive belongs to package '" + pkg.getFullName() + "' and cannot be dropped.");

				// Dependents are dropped before the archive itself, with false here where the
				// extension-archive drop passes true. The all and force flags take effect only
				// through this call. If it throws, onInvoke exits before removeArchive, so the
				// archive stays in place.
				if (definition.withTypes)
					SemanticUtils.dropArchiveDependentEntities(definition.jarName, false, definition.force, definition.all, (RuntimeContext)DropArchiveOperation.this.callable, this);

				((RuntimeContext)DropArchiveOperation.this.callable).getRepositoryAccessor().removeArchive(definition.jarName);
				// Feedback is added only after removal returns without throwing.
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
