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
 * Reset password operation
 *
 */
public class ResetPasswordOperation extends AbstractUserOperation {

	private static final String NAME = "reset password";

	/**
     * Constructor
     */
    public ResetPasswordOperation()
    {
    	super(true);
        createDSLSyntax(NAME);
        
        syntax.setAction("RESET PASSWORD")
        	.addActionParameter(new IdentifierParameter("Name"));
        
        syntax.setDescription("Resets a password for the specified user.");
        syntax.setExamples("reset password User1");
    }

    
	/**
	 * Converts the domain-specific statement to the statement definition
	 * 
	 * @param dslStatement A DSL statement
	 * @return Corresponding ResetPasswordOperation.Definition for the statement
	 * @throws ParsingException 
	 */
	@Override
	public SLStatement convertDslToSl(DSLStatement dslStatement)
			throws ParsingException
	{
		// The name is read under the key "Name", matching the constructor's syntax.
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
        // The new password is produced by the security manager and is not chosen by the caller.
        String pwd = getSecurityManager(session)
        	.resetPassword(((Definition)statement).userName);
        
        // The new password is sent back in plain text in the response message, so whoever issues
        // the command sees it.
        return new SLResponse("New password: " + pwd);
    }

    
    /**
     * 
     * Representation of the operation-specific statement
     */
    public static class Definition extends AbstractSLStatement
    {
        private String userName;

        /**
         * Constructor
         * @param userName user name
         */
        public Definition(String userName)
        {
        	super(ResetPasswordOperation.NAME);
            this.userName = userName;
        }

        public String getUserName()
        {
            return this.userName;
        }
    }
}
