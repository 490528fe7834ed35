package com.alvitra.runtime.mf.operation.security;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

/**
 * 
 * Enable user operation
 *
 */
public class EnableUserOperation extends AbstractUserOperation {

	private static final String NAME = "enable user";

	/**
     * Constructor
     */
    public EnableUserOperation()
    {
    	super(true);
        createDSLSyntax(NAME);
        
        // "Name" here is the same key that convertDslToSl reads back.
        syntax.setAction("ENABLE USER")
        	.addActionParameter(new IdentifierParameter("Name"));

        syntax.setDescription("Enables the specified user.");
        syntax.setExamples("enable user User1");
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
		// The identifier is passed through unchanged; no trimming or case folding is done here.
		return new Definition(dslStatement
			.getParameter("Name").getValue());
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

        // No existence check is made here, so how an unknown user is reported rests entirely on
        // enableUser.
        securityMgr.enableUser(((Definition)statement).userName);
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
         * Constructor
         * 
         * @param userName user name
         */
        public Definition(String userName)
        {
            // The statement carries the operation name "enable user" so it can be matched back to
            // this operation.
            super(EnableUserOperation.NAME);
            
            this.userName = userName;
        }


        public String getUserName()
        {
            return this.userName;
        }
    }
}
