/*
 * Implements RESET PERMISSIONS ON [USER] <name>, whose description says the user's own access
 * permissions are dropped so that it takes them from its groups. The constructor declares a
 * compound modifier made of ON, a USER keyword and a User identifier. convertDslToSl copies that
 * identifier into a Definition. invoke hands the name to the security manager's
 * resetUserPermissions and returns an empty response.
 */
package com.alvitra.runtime.mf.operation.security;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AbstractSecurityOperation;
import com.alvitra.sef.security.AccessControlOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

/**
 * 
 * Reset permissions operation
 *
 */
public class ResetPermissionsOperation extends AbstractSecurityOperation
{
	private static final String NAME = "reset permissions";


	/**
	 * Constructor
	 */
	public ResetPermissionsOperation()
	{
		super(true);
		createDSLSyntax(NAME);

		syntax.setAction("RESET PERMISSIONS");

		// USER is added with a false flag, and the examples show both "on User1" and "on user
		// User1". The User parameter declared here is the key convertDslToSl reads.
		syntax.addModifier(
			new CompoundModifier()
			.addModifier(new Modifier("ON"))
			.addModifier(new Modifier("USER", false))
		    .addParameter(new IdentifierParameter("User"))
			.setSyntaxHint(SyntaxHint.SPACE));

		syntax.setDescription("Resets the access permissions of the specified user.\n" +
            "After resetting the user takes the access permissions from its groups.");
		syntax.setExamples("reset permissions on User1\n" +
            "reset permissions on user User1");
	}


	/**
	 * Creates a ChoiceModifier object for access permission selection
	 * 
	 * @return ChoiceModifier
	 */
	private ChoiceModifier createPermissionModifier()
	{
		ChoiceModifier result =
			new ChoiceModifier("Permission")
			.setCompactSyntax("<Permission>")
			.setSyntaxHint(SyntaxHint.SPACE);

		for (String m : AccessControlOperation.slangValues())
			result.addModifier(new Modifier(m));

		return result;
	}


	/**
	 * Converts the domain-specific statement to the statement definition
	 * 
	 * @param dslStatement A DSL statement
	 * @return Corresponding ResetPermissionsOperation.Definition for the statement
	 * @throws ParsingException
	 */
	@Override
	public SLStatement convertDslToSl(DSLStatement dslStatement)
			throws ParsingException
	{
		// "User" must match the IdentifierParameter label in the constructor. Both "reset
		// permissions on User1" and "reset permissions on user User1" yield Definition("User1").
		return new Definition(dslStatement
			.getParameter("User").getValue());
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
        // No existence check is made first, so whatever resetUserPermissions does for an unknown
        // user reaches the caller through the declared throws Exception.
        getSecurityManager(session)
        	.resetUserPermissions(((Definition)statement).userName);

        return new SLResponse();
    }


    /**
     * 
     * Representation of the operation-specific statement
     *
     */
    public static class Definition extends AbstractSLStatement
    {
        /**
         * Set once by the constructor and read by invoke and getUserName.
         */
        private String userName;

     
        /**
         * Constructor
         * @param userName user name
         */
        public Definition(String userName)
        {
            super(ResetPermissionsOperation.NAME);
            this.userName = userName;
        }

      
        public String getUserName()
        {
            return userName;
        }
    }
}
