package com.alvitra.runtime.mf.operation.security;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dispatcher.AbstractSecurityOperation;
import com.alvitra.sef.security.Organization;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

import java.util.Collections;
import java.util.List;

/**
 * List Organizations operation
 */
public class ListOrganizationsOperation extends AbstractSecurityOperation {
	/**
	 * Operation name
	 */
	private static final String NAME = "list organizations";

	/**
	 * Constructor
	 */
	public ListOrganizationsOperation() {
		super(false, true);
		createDSLSyntax(NAME);
		syntax.setAction("LIST ORGANIZATIONS");
		syntax.setDescription("Returns a list of all organizations in the sysplex.");
	}

	/**
	 * Creates the operation-specific statement definition
	 * 
	 * @param dslStatement A DSL statement
	 * @return Corresponding Definition for the operation
	 * @throws ParsingException 
	 */
	@Override
	public SLStatement convertDslToSl(DSLStatement dslStatement)
			throws ParsingException {
		return new Definition();
	}

	/**
	 * Executes the required operation
	 * 
	 * @param statement
	 * @param session
	 * @return SLResponse object
	 * @throws Exception
	 */
	@Override
	public SLResponse invoke(
			SLStatement statement,
			MFSession session, 
			long timeout) throws Exception {
		RowSet result = new RowSet(createResultDescriptor());
		
		List<Organization> organizations = getSecurityManager(session).getOrganizations();
		// The list is sorted in place, so it must be modifiable and Organization must be
		// comparable.
		Collections.sort(organizations);
		
		for (Organization organization : organizations) {
			// Values go in the column order Name, Domain, Valid set by createResultDescriptor.
			result.addToRowSet(new Object[] { 
					organization.getName(), 
					organization.getDomain(),
					organization.isValid(), 
			});
		}
		return new SLResponse(result);
	}

	/**
	 * Gets result description
	 * 
	 * @return Descriptor of the result rows
	 */
	static RowMetaData createResultDescriptor() {
		// The column order here fixes the value order used in invoke.
		RowMetaData result = new RowMetaData();
		addColumn(result, "Name");
		addColumn(result, "Domain");
		addColumn(result, "Valid");
		return result;
	}

	/**
	 * Representation of the operation-specific statement
	 */
	public static class Definition extends AbstractSLStatement {
		public Definition() {
			// Only the operation name is carried because the statement takes no parameters.
			super(NAME);
		}
	}
}
