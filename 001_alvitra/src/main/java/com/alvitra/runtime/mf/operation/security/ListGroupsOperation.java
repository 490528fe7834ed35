package com.alvitra.runtime.mf.operation.security;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dispatcher.AbstractSecurityOperation;
import com.alvitra.sef.security.Group;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

import java.util.Collections;
import java.util.List;

/**
 * List Groups operation
 */
public class ListGroupsOperation extends AbstractSecurityOperation 
{

	/**
	 * Operation name
	 */
	private static final String NAME = "list groups";


	/**
	 * Constructor
	 */
	public ListGroupsOperation()
	{
		// This constructor passes two flags, unlike the single-flag constructor of the modifying
		// operations.
		super(false, true);
		createDSLSyntax(NAME);
		syntax.setAction("LIST GROUPS");
		syntax.setDescription("Returns a list of all groups in the sysplex.");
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
    public SLResponse invoke(SLStatement statement,
    	MFSession session, long timeout)
    	throws Exception 
    {
        RowSet result = new RowSet(createResultDescriptor());
        
        List<Group> groups = getSecurityManager(session).getGroups();
        // Sorting happens in place on the list returned by getGroups, so that list must be
        // modifiable.
        Collections.sort(groups);
        
        for (Group group : groups) {
            // The order of values must match the column order in createResultDescriptor: Name,
            // Organization, Valid.
            result.addToRowSet(new Object[] {
                group.getName(),
                group.getOrganization(),
                group.isValid()
        	});
        }
        
        return new SLResponse(result);
    }


    /**
     * Gets result description
     * 
     * @return Descriptor of the result rows
     */
	static RowMetaData createResultDescriptor()
	{
        // Each column added here is filled at the same index by invoke, so adding or moving a
        // column means changing both.
        RowMetaData result = new RowMetaData();
    
        addColumn(result, "Name");
        addColumn(result, "Organization");
        addColumn(result, "Valid");
        
        return result;
	}

	
    /**
     * 
     * Representation of the operation-specific statement
     *
     */
    public static class Definition extends AbstractSLStatement
    {
        public Definition()
        {
            super(ListGroupsOperation.NAME);
        }
    }
}
