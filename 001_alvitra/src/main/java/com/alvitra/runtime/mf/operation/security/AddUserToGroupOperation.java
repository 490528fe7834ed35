/*
 * Adds one user to one group with the command "add user <User> to group <Group>". The constructor
 * builds the syntax with completion advisers for user and group names. convertDslToSl copies the
 * two names into a Definition, and invoke hands them to the session's security manager and returns
 * an empty response on success.
 */
package com.alvitra.runtime.mf.operation.security;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AbstractSecurityOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.modifier.Subject;
import com.alvitra.slex.lang.parameter.ExpressionParameter;

public class AddUserToGroupOperation extends AbstractSecurityOperation {
	
	public static class Definition extends AbstractSLStatement {
		
		public Definition(String userName, String groupName) {
			super(NAME);
			
			this.userName = userName;
			this.groupName = groupName;
		}
		
		public String getUserName() {
			return userName;
		}
		
		public String getGroupName() {
			return groupName;
		}

		private String userName;
		private String groupName;
		
	}
	
	public AddUserToGroupOperation() {
		super(true);

		createDSLSyntax(NAME);
		
		syntax.setAction("ADD");
		// The user name is the subject's parameter, and the users adviser supplies its
		// completions.
		syntax.setSubject(new Subject("USER").addParameter(
				new ExpressionParameter("UserName").setCompletionAdviser(new UsersAdviser())));
		// The group name follows "TO GROUP", with completions from the groups adviser.
		syntax.addModifier(new Modifier("TO GROUP").addParameter(
				new ExpressionParameter("GroupName").setCompletionAdviser(new GroupsAdviser())).setIncludeToDefinition(true).setSyntaxHintSpace());
		
		syntax.setDescription("Adds the specified user to the specified group.");
		syntax.setExamples("add user User1 to group Group1");
	}
	
	@Override
	public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
		return new Definition(
						statement.getParameter("UserName").getValue(),
						statement.getParameter("GroupName").getValue());
	}
	
	@Override
	public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
		Definition definition = (Definition)statement;
		
		getSecurityManager(session).addUserToGroup(definition.userName, definition.groupName);
		
		return new SLResponse();
	}
	
	private static final String NAME = "add user to group";

}
