/*
 * Implements LIST ARCHIVES, which takes no parameters. invoke builds a single-column RowSet from
 * the descriptor that createResultDescriptor supplies and adds one row per archive name the
 * repository accessor returns. An empty repository therefore yields an empty result rather than an
 * error.
 */
package com.alvitra.runtime.mf.operation.repository;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

/**
 * List all archives of a repository.
 * 
 */
public class ListArchivesOperation extends AbstractRepositoryOperation {

	public static final String NAME = "list archives";

	/**
	 * Creates an operation.
	 * 
	 */
	public ListArchivesOperation() {
		createDSLSyntax(NAME);

		// Create syntax template
		syntax.setAction("LIST ARCHIVES");

		// Create help
		syntax.setDescription("Returns a list of all archives in the current node.");
	}

	// Operation methods -----------------------------------------------------------------------

	@Override
	public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
		return new Definition();
	}

	@Override
	public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
		RowSet result = new RowSet(createResultDescriptor());

		// Each row is a one-element array matching the single Archive column, and row order
		// follows whatever listArchives returns.
		for (String archive : callable.getRepositoryAccessor().listArchives())
			result.addToRowSet(new Object[] { archive });

		return new SLResponse(result);
	}

	/**
	 * Creates the result set's descriptor.
	 * 
	 * @return Result descriptor.
	 */
	static RowMetaData createResultDescriptor() {
		RowMetaData result = new RowMetaData(10);

		// Only one column is declared, so every row added in invoke must hold exactly one value.
		addColumn(result, "Archive");

		return result;
	}

	/**
	 * Operation's definition.
	 * 
	 */
	public static class Definition extends AbstractSLStatement {

		/**
		 * Creates an operation's definition.
		 * 
		 */
		public Definition() {
			// Definition carries only the operation name, since LIST ARCHIVES has nothing to
			// parse.
			super(ListArchivesOperation.NAME);
		}

	} // class Definition
}
