/*
 * Answers LIST USERS with a table of every user in the sysplex. invoke fetches the users from the
 * session's security manager, sorts them, and adds one row per user. Each row holds seven values
 * in the same order as the seven columns built by createResultDescriptor. The statement has no
 * parameters, so its Definition carries only the operation name.
 */
package com.alvitra.runtime.mf.operation.security;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dispatcher.AbstractSecurityOperation;
import com.alvitra.sef.security.User;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

import java.util.Collections;
import java.util.List;

/**
 * List Users operation
 *
 */
public class ListUsersOperation extends AbstractSecurityOperation 
{
    
    
	/**
	 * Operation name
	 */
    private static final String NAME = "list users";
    

    /**
     * Constructor
     */
    public ListUsersOperation()
    {
    	super(false, true);
    	
        createDSLSyntax(NAME);		
        syntax.setAction("LIST USERS");
        
        syntax.setDescription("Returns a list of all users in the sysplex.");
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
		// The parsed statement is ignored because LIST USERS takes no parameters.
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
        // A fresh descriptor and row set are built on each call, so results from separate
        // invocations share no state.
        RowSet result = new RowSet(createResultDescriptor());
        
        List<User> users = getSecurityManager(session).getUsers();
        // The list returned by getUsers is sorted in place, which requires User to be Comparable.
        // The order comes from User's own compareTo.
        Collections.sort(users);
       
    	for (User user : users) {
    		// Values must keep the column order from createResultDescriptor. For example, the
    		// fourth value, isDropBoxOwner, lands under "Create DropBox". The three timestamps go
    		// through formatDate before being stored.
    		result.addToRowSet(
            	new Object[] {
                	user.getName(),
                	user.getOrganization(),
                	user.getState(),
                	user.isDropBoxOwner(),
                	formatDate(user.getLastAccessTimestamp()),
                	formatDate(user.getLastFailedAttemptTimestamp()),
                	formatDate(user.getCreationTimestamp())  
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
        // Adding, removing or reordering a column here also requires the same change to the row
        // array built in invoke.
        RowMetaData result = new RowMetaData();
    
        addColumn(result, "Name");
        addColumn(result, "Organization");
        addColumn(result, "State");
        addColumn(result, "Create DropBox");
        addColumn(result, "Last Access Time");
        addColumn(result, "Last Failed Attempt");
        addColumn(result, "Created On");
        
        return result;
	}

    
    /**
     * List Users statement definition
     */
    public static class Definition extends AbstractSLStatement
    {
        public Definition()
        {
            super(ListUsersOperation.NAME);
        }
    }
}
