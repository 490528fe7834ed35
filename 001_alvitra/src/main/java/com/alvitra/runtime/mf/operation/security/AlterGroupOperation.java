/*
 * Changes an existing group's organization and description with "alter group <Name> [organization
 * <Org>] [description '<text>']". convertDslToSl requires at least one optional parameter and
 * stores absent ones as null. invoke looks up the group, applies the organization through the
 * security manager, and changes the description on the group object. It then saves the group only
 * when doUpdate reports a change.
 */
package com.alvitra.runtime.mf.operation.security;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.security.Group;
import com.alvitra.sef.security.User;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.StringParameter;

public class AlterGroupOperation extends AbstractGroupOperation {
	
	public static class Definition extends AbstractSLStatement {
		
		public Definition(String name, String organization, String description) {
			super(NAME);
			
			this.groupName = name;
			this.organization = organization;
			this.description = description;
		}
		
		public String getGroupName() {
			return groupName;
		}
		
		public String getOrganization() {
			return organization;
		}
		
		public String getDescription() {
			return description;
		}

		private String groupName;
		private String organization;
		private String description;
	}
	
	public AlterGroupOperation() {
		super(true);

		createDSLSyntax(NAME);
		
		syntax.setAction("ALTER GROUP").addActionParameter(
				new IdentifierParameter("Name").setCompletionAdviser(new GroupsAdviser()));
		syntax.addModifier(new Modifier("ORGANIZATION", false).addParameter(
				new IdentifierParameter("Organization").setCompletionAdviser(new OrganizationsAdviser())));
		syntax.addModifier(new Modifier("DESCRIPTION", false).addParameter(
				new StringParameter("Description", '\'', '\'')));
		
		syntax.setDescription("Sets the specified parameters for the specified group.");
		syntax.setSyntaxDescription(
				"Parameters:\n\n" +
				"   organization - Organization of the group.\n" +
				"   description  - Description of the group.");
		syntax.setExamples("alter group Group1 organization Org1");
	}
	
	@Override
	public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
		// A statement with two values or fewer is rejected with "At least one parameter must be
		// specified.", so a bare "alter group Group1" fails at parse time.
		if (statement.getValuesCount() <= 2) {
			throw new ParsingException(getSyntaxErrorMessage("At least one parameter must be specified."));
		}
		
		return new Definition(
						statement.getParameter("Name").getValue(),
						statement.getParameter("Organization").getValue(),
						statement.getParameter("Description").getValue());
	}
	
	@Override
	public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
		Definition definition = (Definition)statement;
		
		com.alvitra.sef.security.SecurityManager securityManager = getSecurityManager(session);
		Group group = securityManager.lookupGroup(definition.groupName);
		// An unknown group yields a failure response and nothing is changed.
		if (group == null) {
			return new SLResponse("Group not found.", false);
		}

		// The organization is set by group name through the security manager, separately from the
		// later group update.
		if (definition.organization != null) {
			securityManager.setGroupOrganization(definition.groupName, definition.organization);
		}
		
		// The description change runs inside doUpdate, and its boolean result alone decides
		// whether updateGroup is called. updateGroup receives the session owner cast to User. If
		// the description is null, no update call is made, even when the organization was changed.
		boolean needUpdate = false;
		if (definition.description != null) {
			needUpdate = doUpdate(() -> group.setDescription(definition.description));
		}
		if (needUpdate) {
			updateGroup((User)session.getOwner(), group);
		}
		
		return new SLResponse();
	}
	
	private static final String NAME = "alter group";

}
