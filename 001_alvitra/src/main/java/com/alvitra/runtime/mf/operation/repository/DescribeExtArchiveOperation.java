/*
 * Implements the DESCRIBE EXT ARCHIVE command. The constructor registers a syntax with one
 * archive-name identifier and an optional types modifier. convertDslToSl packs the parsed name and
 * that flag into a Definition. invoke checks that the archive exists, then hands off to the
 * inherited doDescribeArchive with a supplier of the archive's URL. Name completion queries the
 * same repository accessor as the command itself.
 */
package com.alvitra.runtime.mf.operation.repository;

import com.alvitra.Trace;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.util.List;

/**
 * This operation describes an extension archive.
 * 
 */
public class DescribeExtArchiveOperation extends AbstractRepositoryOperation {

	public static final String NAME = "describe ext archive";

	/**
	 * Creates an operation.
	 * 
	 */
	public DescribeExtArchiveOperation() {
		createDSLSyntax(NAME);

		// Create syntax template
		syntax.setAction("DESCRIBE EXT ARCHIVE").addActionParameter(new IdentifierParameter("ArchiveName"));

		addTypesModifier(false);

		// Create help
		syntax.setDescription("Shows information about the specified extension archive.");
		syntax.setSyntaxDescription("Optional parameters:\n\n   types - Shows a list of semantic types whose classes are located in this archive.");
		syntax.addCompletionCommand("list ext archives");
	}

	// Metadata methods ------------------------------------------------------------------------

	@Override
	protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion comp, MFSession session, List<String> completions) {
		// Find extension archive names
		try {
			completions.addAll(callable.getRepositoryAccessor().listExtensionArchives());
		}
		catch(Exception ex) {
			// A failed lookup is only logged, so completion offers no archive names instead of
			// aborting.
			Trace.logException(this, ex, false);
		}
	}

	// Operation methods -----------------------------------------------------------------------

	@Override
	public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
		// ArchiveName must match the identifier registered in the constructor, and existsModifier
		// turns the presence of TYPES into the boolean types flag.
		return new Definition(statement.getParameter("ArchiveName").getValue(), statement.existsModifier("TYPES"));
	}

	@Override
	public SLResponse invoke(SLStatement statement, final MFSession session, long timeout) throws Exception {
		Definition definition = (Definition)statement;

		// A missing archive is reported as a failed response rather than a thrown exception, so
		// the describe step is never reached.
		if (!callable.getRepositoryAccessor().existsExtensionArchive(definition.jarName))
			return new SLResponse("Archive not found.", false);

		// The URL is wrapped in a lambda, so it is fetched only if doDescribeArchive calls the
		// supplier; the true and null arguments are passed as they stand.
		return doDescribeArchive(definition, true,
				() -> ((RuntimeContext)callable).getRepositoryAccessor().getExtensionArchiveURL(definition.jarName),
				null);
	}

	static class Definition extends DescribeDefinition {

		Definition(String jarName, boolean types) {
			super(NAME, jarName, types);
		}

	} // class Definition
}
