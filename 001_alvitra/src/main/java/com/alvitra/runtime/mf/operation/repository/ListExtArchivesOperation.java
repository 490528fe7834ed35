/*
 * Implements LIST EXT ARCHIVES, mirroring the ordinary archive listing but reading
 * listExtensionArchives. invoke fills a RowSet shaped by createResultDescriptor with one
 * single-column row per extension archive name and returns it in an SLResponse. When there are no
 * extension archives, the result is empty.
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
 * List all extension archives of a repository.
 * 
 */
public class ListExtArchivesOperation extends AbstractRepositoryOperation {

	public static final String NAME = "list ext archives";

	/**
	 * Creates an operation.
	 * 
	 */
	public ListExtArchivesOperation() {
		createDSLSyntax(NAME);

		// Create syntax template
		syntax.setAction("LIST EXT ARCHIVES");

		// Create help
		syntax.setDescription("Returns a list of all extension archives in the current node.");
	}

	// Operation methods -----------------------------------------------------------------------

	@Override
	public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
		return new Definition();
	}

	@Override
	public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
		RowSet result = new RowSet(createResultDescriptor());

		// Any exception from the accessor propagates out of invoke, unlike the completion code in
		// the drop and describe commands, which catches it.
		for (String archive : callable.getRepositoryAccessor().listExtensionArchives())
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

		// Only the Archive column exists, so every row added in invoke must be a one-element
		// array.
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
			// No parameters are parsed, so the name is the statement's only content.
			super(ListExtArchivesOperation.NAME);
		}

	} // class Definition
}
