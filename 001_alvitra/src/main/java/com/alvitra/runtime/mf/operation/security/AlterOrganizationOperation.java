/*
 * Changes an existing organization's domain and description with "alter organization <Name>
 * [domain <Domain>] [description '<text>']". convertDslToSl rejects the command when neither
 * option is present and leaves missing values null. invoke looks the organization up, sets the
 * domain through the security manager, and applies the description to the organization object. It
 * then persists the organization only when doUpdate reports that an update is needed.
 */
package com.alvitra.runtime.mf.operation.security;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AbstractSecurityOperation;
import com.alvitra.sef.security.Organization;
import com.alvitra.sef.security.User;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.StringParameter;

public class AlterOrganizationOperation extends AbstractSecurityOperation {
	
	public static class Definition extends AbstractSLStatement {
		
		public Definition(String name, String domain, String description) {
			super(NAME);
			
			this.organizationName = name;
			this.domain = domain;
			this.description = description;
		}
		
		public String getOrganizationName() {
			return organizationName;
		}
		
		public String getDomain() {
			return domain;
		}
		
		public String getDescription() {
			return description;
		}

		private String organizationName;
		private String domain;
		private String description;
	}
	
	public AlterOrganizationOperation() {
		super(true);

		createDSLSyntax(NAME);
		
		syntax.setAction("ALTER ORGANIZATION").addActionParameter(
				new IdentifierParameter("Name").setCompletionAdviser(new OrganizationsAdviser()));
		syntax.addModifier(new Modifier("DOMAIN", false).addParameter(
				new IdentifierParameter("Domain")));
		syntax.addModifier(new Modifier("DESCRIPTION", false).addParameter(
				new StringParameter("Description", '\'', '\'')));
		
		syntax.setDescription("Sets the specified parameters for the specified organization.");
		syntax.setSyntaxDescription(
				"Parameters:\n\n" +
				"   domain      - Domain of the organization.\n" +
				"   description - Description of the organization.");
		syntax.setExamples("alter organization Org1 domain Domain1");
	}
	
	@Override
	public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
		// Two values or fewer means neither domain nor description was given, so parsing fails
		// with the "At least one parameter" message.
		if (statement.getValuesCount() <= 2) {
			throw new ParsingException(getSyntaxErrorMessage("At least one parameter must be specified."));
		}
		
		return new Definition(
						statement.getParameter("Name").getValue(),
						statement.getParameter("Domain").getValue(),
						statement.getParameter("Description").getValue());
	}
	
	@Override
	public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
		Definition definition = (Definition)statement;
		
		com.alvitra.sef.security.SecurityManager securityManager = getSecurityManager(session);
		Organization organization = securityManager.lookupOrganization(definition.organizationName);
		// A missing organization returns a failure response before any change is made.
		if (organization == null) {
			return new SLResponse("Organization not found.", false);
		}

		// The domain is set by organization name directly on the security manager. This happens
		// before, and independently of, the description update below.
		if (definition.domain != null) {
			securityManager.setOrganizationDomain(definition.organizationName, definition.domain);
		}
		
		// doUpdate wraps the description setter, and its result controls whether
		// updateOrganization runs with the session owner cast to User. Without a description the
		// flag stays false, so no organization update is issued, even if the domain was changed.
		boolean needUpdate = false;
		if (definition.description != null) {
			needUpdate = doUpdate(() -> organization.setDescription(definition.description));
		}
		if (needUpdate) {
			updateOrganization((User)session.getOwner(), organization);
		}
		
		return new SLResponse();
	}
	
	private static final String NAME = "alter organization";

}
