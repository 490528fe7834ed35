/*
 * Implements the DROP USER statement. The constructor declares the syntax: a Name identifier
 * followed by an IF EXISTS modifier. convertDslToSl turns a parsed statement into a Definition
 * that holds the name and whether IF EXISTS was given. invoke casts its statement back to that
 * Definition and drops the user through the session's security manager, so it expects exactly the
 * object convertDslToSl produced.
 */
package com.alvitra.runtime.mf.operation.security;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

/**
 * 
 * Drop User operation
 *
 */
public class DropUserOperation extends AbstractUserOperation {

    /**
     * The constructor registers the syntax under this name and Definition passes it to its
     * superclass, so both always carry the same statement name.
     */
    private static final String NAME = "drop user";


    /**
     * Constructor
     */
    public DropUserOperation()
    {
        super(true);
        createDSLSyntax(NAME);
        
        syntax.setAction("DROP USER")
        		.addActionParameter(new IdentifierParameter("Name"));
        
        // convertDslToSl looks this modifier up with existsModifier using the same "IF EXISTS"
        // label, so the two strings must stay identical.
        syntax.addModifier(new Modifier("IF EXISTS", false));
        
        syntax.setDescription("Drops the specified user from the sysplex.");
        syntax.setExamples("drop user User1");
    }    
    
    
    /**
     * Converts the domain-specific statement to the statement definition
     * 
     * @param dslStatement A DSL statement
     * @return Corresponding Definition object representing the statement
     * @throws ParsingException 
     */
    @Override
	public SLStatement convertDslToSl(DSLStatement dslStatement)
			throws ParsingException 
	{
		// "Name" must match the IdentifierParameter label declared in the constructor. For "drop
		// user User1" this yields Definition("User1", false).
		return new Definition(dslStatement
			.getParameter("Name").getValue(),
			dslStatement.existsModifier("IF EXISTS"));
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
		com.alvitra.sef.security.SecurityManager securityMgr = getSecurityManager(session);

		Definition definition = (Definition)statement;
        // Without IF EXISTS the drop is always attempted, so whatever dropUser does for an unknown
        // name reaches the caller. With IF EXISTS and no such user, nothing is called and an empty
        // response is returned.
        if (!definition.ifExists || securityMgr.existsUser(definition.userName))
            securityMgr.dropUser(definition.userName);

        return new SLResponse();
    }


	/**
     * 
     * Representation of the operation-specific statement
     *
     */
     public static class Definition extends AbstractSLStatement
    {
        private String userName;
        /**
         * Set once in the constructor and read only by invoke.
         */
        private boolean ifExists;
        
    
        /**
         * Constructor
         * @param userName user name
         */
        public Definition(String userName, boolean ifExists)
        {
            super(DropUserOperation.NAME);
            
            this.userName = userName;
            this.ifExists = ifExists;
        }

        public String getUserName()
        {
            return this.userName;
        }
    }
}
