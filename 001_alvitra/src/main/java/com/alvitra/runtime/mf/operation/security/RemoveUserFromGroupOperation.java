/*
 * Implements REMOVE USER <name> FROM GROUP <name>. The constructor declares a USER subject with a
 * UserName expression and a FROM GROUP modifier with a GroupName expression, each with its own
 * completion adviser. convertDslToSl reads both values into a Definition. invoke passes them to
 * the security manager's removeUserFromGroup and returns an empty response. No existence check is
 * made here, so failures from removeUserFromGroup propagate out of invoke.
 */
package com.alvitra.runtime.mf.operation.security;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AbstractSecurityOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.modifier.Subject;
import com.alvitra.slex.lang.parameter.ExpressionParameter;

/**
 * 
 * Remove User from Group operation
 */
public class RemoveUserFromGroupOperation extends AbstractSecurityOperation
{
    private static final String NAME = "remove user from group";


    /**
     * Constructor
     */
    public RemoveUserFromGroupOperation()
    {
        super(true);
        createDSLSyntax(NAME);
        
        syntax.setAction("REMOVE");
        // The UserName label declared here is the key convertDslToSl reads, so the two must stay
        // in step.
        syntax.setSubject(new Subject("USER")
	            .addParameter(
	                new ExpressionParameter("UserName")
	                	.setCompletionAdviser(new UsersAdviser())));
        
        // GroupName is read alongside UserName in convertDslToSl. Renaming either parameter
        // without changing the getParameter calls would break that lookup.
        syntax.addModifier(
        	new Modifier("FROM GROUP")
        		.addParameter(
        			new ExpressionParameter("GroupName")
        				.setCompletionAdviser(new GroupsAdviser()))
			.setIncludeToDefinition(true)
			.setSyntaxHint(SyntaxHint.SPACE));
      
        syntax.setDescription("Removes the specified user from the specified group.");
        syntax.setExamples("remove user User1 from group Group1");
    }


	/**
     * Converts the domain-specific statement to the statement definition
     * 
     * @param dslStatement A DSL statement
     * @return Corresponding RemoveUserFromGroupOperation.Definition for the statement
     * @throws ParsingException 
     */
	@Override
	public SLStatement convertDslToSl(DSLStatement dslStatement)
			throws ParsingException
	{
		// For "remove user User1 from group Group1" this builds Definition("User1", "Group1").
		return new Definition(
			dslStatement.getParameter("UserName").getValue(),
			dslStatement.getParameter("GroupName").getValue());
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
        Definition definition = (Definition)statement;

        // Arguments are passed as user first, then group, matching the order stored in the
        // Definition.
        getSecurityManager(session).removeUserFromGroup(
        	definition.userName, definition.groupName);
        
        return new SLResponse();
    }


    /**
     * 
     * Representation of the operation-specific statement
     */
    public static class Definition extends AbstractSLStatement
    {
        /**
         * Both names are set only through the constructor and are exposed read-only through the
         * getters below.
         */
        private String userName;
        private String groupName;

    
        /**
         * Constructor
         * 
         * @param userName user name
         * @param groupName group name
         */
        public Definition(String userName, String groupName)
        {
            super(RemoveUserFromGroupOperation.NAME);
            this.userName = userName;
            this.groupName = groupName;
        }

      
        public String getUserName()
        {
            return userName;
        }

        public String getGroupName()
        {
            return groupName;
        }
    }
}
