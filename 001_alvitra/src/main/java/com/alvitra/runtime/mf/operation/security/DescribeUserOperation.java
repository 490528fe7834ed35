/*
 * Defines the DESCRIBE USER statement. The constructor builds its grammar: an optional user name,
 * completed from the security manager's user list, and at most one option from ACL AT,
 * ownership/access with an optional node or domain target, permissions, attributes, or profile
 * with an output format. convertDslToSl packs the parsed statement into a Definition. invoke
 * routes that Definition to the node it names, and invokeLocal resolves the user and fills a
 * RowSet. That RowSet's columns come from createResultDescriptor for the same option, so the rows
 * added by each branch must match that column layout.
 */
package com.alvitra.runtime.mf.operation.security;

import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.vcard.Address;
import com.alvitra.sdo.vcard.EMail;
import com.alvitra.sdo.vcard.Name;
import com.alvitra.sdo.vcard.Org;
import com.alvitra.sdo.vcard.Phone;
import com.alvitra.sdo.vcard.PhoneUse;
import com.alvitra.sdo.vcard.vCard;
import com.alvitra.sef.dispatcher.AbstractSecurityOperation;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.security.SecurityManager;
import com.alvitra.sef.security.SecurityManagerException;
import com.alvitra.sef.security.User;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.ExpressionParameter;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class DescribeUserOperation extends AbstractUserOperation
{
	/**
	 * Statement name used both for createDSLSyntax and as the name of every Definition built here.
	 */
	private static final String NAME = "describe user";

	public DescribeUserOperation()
	{
		super(false, true);
		createDSLSyntax(NAME);
		syntax.setAction("DESCRIBE USER")
			.addActionParameter(new IdentifierParameter("Name")
				.setRequired(false)
				.addExclusionValues("ACL", "ACL AT", "OWNER", "OWNERSHIP", "PERMISSIONS", "ATTRIBUTES", "ACCESS", "PROFILE")
				.setCompletionAdviser(new AbstractDSLOperation.AbstractCompletionAdviser()
				{
					// Offers every user name known to the session's security manager. A
					// SecurityManagerException yields an empty list, so completion just offers
					// nothing instead of failing the edit.
					@Override
					protected List<String> doGetCompletions(String processedScript, MFSession session)
					{
						try
						{
							return getSecurityManager(session).listUsers();
						}
						catch (SecurityManagerException ignored)
						{
							return new ArrayList<String>();
						}
					}
				})
			);
		
		// The choice allows at most one of the options below. Their names ("Dataspace", "PROFILE",
		// "FULL", "XML", "JSON") are the keys later tested by convertDslToSl, getProfileFormat and
		// getOtherOptionalParameter, so renaming one here means renaming it there too.
		ChoiceModifier options = new ChoiceModifier("Options", false);
		options.addModifier(new Modifier("ACL AT")
			.addParameter(new ExpressionParameter("Dataspace")));
		// OWNER is an alias for OWNERSHIP. Either that or ACCESS may be followed by an at-node or
		// at-domain target, which convertDslToSl reads through AtNodeOrAtDomainModifier.getValue.
		options.addModifier(new CompoundModifier("OwnershipAccess")
			.addModifier(new ChoiceModifier()
				.addModifier(new Modifier("OWNERSHIP").setAlias("OWNER"))
				.addModifier(new Modifier("ACCESS")))
			.addModifier(new AtNodeOrAtDomainModifier()));
		options.addModifier(new Modifier("PERMISSIONS"));
		options.addModifier(new Modifier("ATTRIBUTES"));
		// PROFILE may be followed by AS, an optional FULL, and exactly one of XML or JSON. FULL
		// alone, without a format, is not part of this grammar.
		options.addModifier(new CompoundModifier("UserProfile")
			.addModifier(new Modifier("PROFILE"))
			.addModifier(new CompoundModifier("AsFormat", false)
				.addModifier(new Modifier("AS"))
				.addModifier(new Modifier("FULL", false))
				.addModifier(new ChoiceModifier("Format")
					.addPossibleValues("XML", "JSON"))));
		// Hand-written help text, not generated from the modifiers above, so it must be edited
		// whenever they change.
		options.setCompactSyntax(
			"[{acl at <Dataspace> |\n" +
			"  ownership | owner | access [{at | @} {node <NodeName> | domain}] |\n" +
			"  permissions |\n" +
			"  attributes |\n" +
			"  profile [as [full] {xml | json}]}]");
		syntax.addModifier(options);
		
		syntax.setDescription("Shows information about the specified user.");
		syntax.setSyntaxDescription(
			"Current user of the session is used if the user name is not specified.\n\n" +
			"Optional parameters:\n\n" +
			"   acl at <Dataspace> - Shows Access Control List of the user for the specified dataspace.\n" +
			"                        Parameter 'Dataspace' must have the following format: [<NodeName>://]<DataspaceType>.<DataspaceName>\n" +
			"   ownership          - Shows all components that are owned by the user in the current node.\n" +
			"      at node <Node>  - Shows all owned components in the specified node.\n" +
			"      at domain       - Shows all owned components in the sysplex.\n" +
			"   access             - Shows information about the user access in the current node.\n" +
			"      at node <Node>  - Shows information about the user access in the specified node.\n" +
			"      at domain       - Shows information about the user access in the sysplex.\n" +
			"   permissions        - Shows all access permissions of the user.\n" +
			"   attributes         - Shows all attributes of the user.\n" +
			"   profile            - Shows the full profile (vCard) of the user.\n" +
			"      as xml          - Shows the user's profile serialized in XML format.\n" +
			"      as json         - Shows the user's profile serialized in JSON format.\n" +
			"      as full xml     - Shows the user's profile serialized in XML format including the photo data.\n" +
			"      as full json    - Shows the user's profile serialized in JSON format including the photo data.");
		syntax.setExamples(
			"describe user User1\n" +
			"describe user acl at TSPACE.Test\n" +
			"describe user owner\n" +
			"describe user User1 ownership at domain\n" +
			"describe user permissions\n" +
			"describe user attributes\n" +
			"describe user login\n" +
			"describe user login at domain\n" +
			"describe user User1 profile\n" +
			"describe user profile as xml\n" +
			"describe user User1 profile as json\n" +
			"describe user profile as full xml\n" +
			"describe user User1 profile as full json");
		}
	
	@Override
	protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion comp, MFSession session, List<String> completions)
	{
	}

	@Override
	public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
	{
		// The dataspace is read only when ACL AT supplied it and is null otherwise. A missing name
		// is left for invokeLocal, which falls back to the session owner.
		Definition result = new Definition(
			statement.getParameter("Name").getValue(), 
			getOptionalParameter(statement),
			statement.existsParameter("Dataspace") ? statement.getParameter("Dataspace").getValue() : null,
			AtNodeOrAtDomainModifier.getValue(statement),
			getProfileFormat(statement));
		parseDataspaceName(result);
		return result;
	}
	
	/**
	 * Maps the format modifiers to a ProfileFormat, where FULL only matters together with a
	 * format. For example, "profile as full json" gives FULL_JSON and "profile as xml" gives XML.
	 * Plain "profile" gives null, which makes doInvokeProfile emit rows instead of text.
	 */
	private ProfileFormat getProfileFormat(DSLStatement statement)
	{
		if(statement.existsModifier("XML"))
			return statement.existsModifier("FULL") ? ProfileFormat.FULL_XML : ProfileFormat.XML;
		if(statement.existsModifier("JSON"))
			return statement.existsModifier("FULL") ? ProfileFormat.FULL_JSON : ProfileFormat.JSON;
		return null;
	}

	@Override
	public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception
	{
		// Forwards to the node name carried by the Definition, which is the target of an at-node
		// clause, if one was given.
		return invoke(((Definition)statement).getNodeName(), statement, session, timeout, true, false);
	}

	@Override
	public SLResponse invokeLocal(FabricNodeReference nodeReference, SLStatement statement, AbstractMFSession session, long timeout) throws Exception
	{
		Definition definition = (Definition)statement;
		SecurityManager sm = getSecurityManager(session);
		// With no user name in the statement, the session owner is described.
		User user = sm.lookupUser(definition.getUserName() != null ? definition.getUserName() : session.getOwnerName());
		if(user == null)
			throw new Exception("User not found.");
		// ACL requests build their own response and never use the row set created below.
		if(definition.getParameter() == OptionalParameter.ACL)
			return doInvokeAcl(user.getName().toString(), definition.getDataspace(), timeout);
		
		// Columns are chosen by the same option that selects the branch below: six for ownership,
		// three for attributes or access, and two otherwise. Each row array added in that branch
		// must have that many values.
		RowSet result = new RowSet(createResultDescriptor(definition.getParameter()));
		if(definition.getParameter() == OptionalParameter.OWNERSHIP)
			addOwnership(user.getName().toString(), result);
		else if(definition.getParameter() == OptionalParameter.PERMISSIONS)
		{
			addPermissions(sm.getUserPermissions(user.getName().toString()), result);
			// One extra row after the permission list fits the Permission/Allowed columns and
			// reports the dropbox flag.
			result.addToRowSet(new Object[] {"create dropbox", user.isDropBoxOwner()});
		}
		else if(definition.getParameter() == OptionalParameter.ATTRIBUTES)
			addAttributes(user, result);
		else if(definition.getParameter() == OptionalParameter.ACCESS)
			addAccess(user, result);
		else if(definition.getParameter() == OptionalParameter.OTHER)
			return doInvokeProfile(definition, sm, user.getName().toString(), result);
		else
		{
			// With no option, a general summary is written as Property/Value rows. Missing text
			// fields go through skipNull, and dates go through addTimestamp.
			result.addToRowSet(new Object[] { "Name", user.getName() });
			result.addToRowSet(new Object[] { "Alias", skipNull(user.getAlias())});
			result.addToRowSet(new Object[] { "Description", skipNull(user.getDescription())});
			result.addToRowSet(new Object[] { "Organization", user.getOrganization()});
			result.addToRowSet(new Object[] { "State", user.getState()});
			result.addToRowSet(new Object[] { "Permissions", user.hasOwnPermissions() ? "User" : "Inherited"});
			result.addToRowSet(new Object[] { "DN", skipNull(user.getDNRecordWithoutSystemAttributes())});
			result.addToRowSet(new Object[] { "Distinguished Entity", user.isDistinguishedEntity()});
			result.addToRowSet(new Object[] { "Sudo Capable", user.isSudoCapable() });
			result.addToRowSet(new Object[] { "Create DropBox", user.isDropBoxOwner() });
			result.addToRowSet(new Object[] { "Groups", user.listGroups() });
			addTimestamp(result, "Created On", user.getCreationTimestamp());		
			addTimestamp(result, "Last Access Time", user.getLastAccessTimestamp());
			addTimestamp(result, "Last Failed Attempt", user.getLastFailedAttemptTimestamp());
		}
		return new SLResponse(result);
	}
	
	/**
	 * Lists the user's attributes sorted by name, non-system ones first and system ones after,
	 * each row flagged with its System value. Example: names [zeta, alpha, sysX] with only sysX a
	 * system attribute give rows alpha, zeta, sysX.
	 */
	private void addAttributes(User user, RowSet result)
	{
		// Sorted once so both passes below share the same order.
		List<String> attributes = user.listAttributes()
			.stream()
			.sorted()
			.collect(Collectors.toList()); 
		attributes
			.stream()
			.filter(name -> !User.isSystemAttribute(name))
			.forEach(name -> addAttribute(user, name, false, result));
		attributes
			.stream()
			.filter(name -> User.isSystemAttribute(name))
			.forEach(name -> addAttribute(user, name, true, result));
	}

	private void addAttribute(User user, String attributeName, boolean isSystem, RowSet result)
	{
		add(result, new Object[] { attributeName, user.getAttribute(attributeName), isSystem });
	}
	
	private void addAccess(User user, RowSet result)
	{
		// Produces a single row matching the three ACCESS columns, with both timestamps formatted
		// by formatTimestamp.
		add(result, new Object[] { callable.getName(), formatTimestamp(user.getLastAccessTimestamp()), formatTimestamp(user.getLastFailedAttemptTimestamp()) });
	}

	private static void addTimestamp(RowSet result, String column, Date timestamp)
	{
		add(result, new Object[] { column, formatTimestamp(timestamp) });
	}
	
	public static String formatTimestamp(Date timestamp)
	{
		// A null date is shown as "n/a" rather than being passed to the formatter.
		return timestamp != null ? DATE_TIME_FORMAT.format(timestamp) : "n/a";
	}
	
	/**
	 * Throws when the user has no vCard. With a format set, it returns the serialized vCard as a
	 * string response. With no format, it fills the passed Property/Value row set and returns it.
	 */
	private SLResponse doInvokeProfile(Definition definition, SecurityManager sm, String userName, RowSet result) throws Exception
	{
		vCard vc = sm.getVCard(userName);
		if(vc == null)
			throw new Exception("Profile is not available.");
		
		if(definition.format == ProfileFormat.XML || definition.format == ProfileFormat.FULL_XML)
		{
			String str = callable.getXSerializer().serialize(vc);
			// Without FULL, the XML photo payload is masked with "...". Because "." does not match
			// line breaks, the pattern only matches when opening and closing BINVAL tags share a
			// line. Being greedy, it runs to the last closing tag on that line.
			if(definition.format == ProfileFormat.XML && str.contains("<BINVAL>"))
				str = str.replaceFirst("<BINVAL>.*</BINVAL>", "<BINVAL>...</BINVAL>");
			return new SLResponse(str);
		}
		if(definition.format == ProfileFormat.JSON || definition.format == ProfileFormat.FULL_JSON)
		{
			String str = callable.getJSONSerializer().serialize(vc);
			// The same masking for JSON: the match runs from "BINVAL": to the last quote-and-brace
			// on that line.
			if(definition.format == ProfileFormat.JSON && str.contains("\"BINVAL\":"))
				str = str.replaceFirst("\"BINVAL\":.*\"}", "\"BINVAL\":\"...\"}");
			return new SLResponse(str);
		}
		// Nested parts that are absent, such as the name or the organization, add no rows at all.
		// Absent scalar fields still get a row through skipNull.
		result.addToRowSet(new Object[]{ "Full Name", skipNull(vc.getFullName()) });
		
		Name name = vc.getName();
		if(name != null)
		{
			result.addToRowSet(new Object[] { "Family Name", skipNull(name.getFamilyName())});
			result.addToRowSet(new Object[] { "Given Name", skipNull(name.getGivenName())});
			result.addToRowSet(new Object[] { "Middle Name", skipNull(name.getMiddleName())});
		}
		result.addToRowSet(new Object[]{ "Nickname", skipNull(vc.getNickName()) });
		result.addToRowSet(new Object[]{ "URL", skipNull(vc.getURL()) });
		result.addToRowSet(new Object[]{ "Birthday", skipNull(vc.getBirthday()) });

		Org org = vc.getOrganization();
		if(org != null)
		{
			result.addToRowSet(new Object[] { "Organization Name", skipNull(org.getOrganizationName())});
			result.addToRowSet(new Object[] { "Organization Unit", skipNull(org.getOrganizationUnit())});
		}
		result.addToRowSet(new Object[]{ "Title", skipNull(vc.getTitle()) });
		result.addToRowSet(new Object[]{ "Role", skipNull(vc.getRole()) });
		
		// Home entries are listed before work entries: phones, then addresses, then e-mails.
		addPhones(vc::getHomePhone, "Home", result);
		addAddress(vc.getHomeAddress(), "Home", result);
		addPhones(vc::getWorkPhone, "Work", result);
		addAddress(vc.getWorkAddress(), "Work", result);
		addEmail(vc::getHomeEMail, "Home", result);
		addEmail(vc::getWorkEMail, "Work", result);

		result.addToRowSet(new Object[]{ "Jabber ID", skipNull(vc.getJID()) });
		result.addToRowSet(new Object[]{ "Description", skipNull(vc.getDescription()) });
		result.addToRowSet(new Object[]{ "Age", skipNull(vc.getAge()) });
		result.addToRowSet(new Object[]{ "Gender", skipNull(vc.getGender()) });
		result.addToRowSet(new Object[]{ "Marital Status", skipNull(vc.getMaritalStatus()) });
		result.addToRowSet(new Object[]{ "Location", skipNull(vc.getLocation()) });
		// Only whether a photo is present is reported here, never the photo data itself.
		result.addToRowSet(new Object[]{ "Photo", vc.getPhoto() != null && vc.getPhoto().hasPhoto()});
			
		return new SLResponse(result);
	}

	/**
	 * Queries the five phone uses in a fixed order (cell, voice, fax, message, pager) and adds a
	 * row only for those present. Each row is labelled with the type prefix, for example "Work
	 * Fax".
	 */
	private static void addPhones(Function<PhoneUse, Phone> getter, String type, RowSet result) throws Exception
	{
		Phone phone = getter.apply(PhoneUse.CELL);
		if(phone != null)
			result.addToRowSet(new Object[]{ type + " Cell", skipNull(phone.getNumber()) });
		phone = getter.apply(PhoneUse.VOICE);
		if(phone != null)
			result.addToRowSet(new Object[]{ type + " Voice", skipNull(phone.getNumber()) });
		phone = getter.apply(PhoneUse.FAX);
		if(phone != null)
			result.addToRowSet(new Object[]{ type + " Fax", skipNull(phone.getNumber()) });
		phone = getter.apply(PhoneUse.MSG);
		if(phone != null)
			result.addToRowSet(new Object[]{ type + " Message", skipNull(phone.getNumber()) });
		phone = getter.apply(PhoneUse.PAGER);
		if(phone != null)
			result.addToRowSet(new Object[]{ type + " Pager", skipNull(phone.getNumber()) });
	}
	
	/**
	 * Adds six rows when the address exists and none when it is null.
	 */
	private static void addAddress(Address address, String type, RowSet result) throws Exception
	{
		if(address != null)
		{
			result.addToRowSet(new Object[]{ type + " Address", skipNull(address.getExtendedAddress()) });
			result.addToRowSet(new Object[]{ type + " Street", skipNull(address.getStreet()) });
			result.addToRowSet(new Object[]{ type + " Locality", skipNull(address.getLocality()) });
			result.addToRowSet(new Object[]{ type + " Region", skipNull(address.getRegion()) });
			result.addToRowSet(new Object[]{ type + " Postal Code", skipNull(address.getPostalCode()) });
			result.addToRowSet(new Object[]{ type + " Country", skipNull(address.getCountry()) });
		}
	}
	
	/**
	 * Adds a single "<type> E-mail" row holding the address's user id, or nothing when no e-mail
	 * is set.
	 */
	private static void addEmail(Supplier<EMail> getter, String type, RowSet result) throws Exception
	{
		EMail eMail = getter.get();
		if(eMail != null)
			result.addToRowSet(new Object[]{ type + " E-mail", skipNull(eMail.getUserId()) });
	}

	/**
	 * Builds the column layout for one option. The row arrays built in invokeLocal and its helpers
	 * rely on these column counts.
	 */
	private static RowMetaData createResultDescriptor(OptionalParameter parameter)
	{
		RowMetaData result = new RowMetaData();

		if(parameter == OptionalParameter.OWNERSHIP)
		{
			addColumn(result, "Node");
			addColumn(result, "Type");
			addColumn(result, "Name");
			addColumn(result, "Model");
			addColumn(result, "Scope");
			addColumn(result, "Owner");
		}
		else if(parameter == OptionalParameter.PERMISSIONS)
		{
			addColumn(result, "Permission");
			addColumn(result, "Allowed");
		}
		else if(parameter == OptionalParameter.ATTRIBUTES)
		{
			addColumn(result, "Name");
			addColumn(result, "Value");
			addColumn(result, "System");
		}
		else if(parameter == OptionalParameter.ACCESS)
		{
			addColumn(result, "Node");
			addColumn(result, "Last Access Time");
			addColumn(result, "Last Failed Attempt");
		}
		else
		{
			addColumn(result, "Property");
			addColumn(result, "Value");
		}
		return result;
	}

	@Override
	protected OptionalParameter getOtherOptionalParameter(DSLStatement statement)
	{
		// PROFILE is the only option this class maps itself, to OTHER. Null leaves the other
		// options to the base class.
		return statement.existsModifier("PROFILE") ? OptionalParameter.OTHER : null;
	}
	
	/**
	 * FULL_XML and FULL_JSON keep the photo's binary data, while XML and JSON mask it in
	 * doInvokeProfile.
	 */
	public enum ProfileFormat
	{
		XML, FULL_XML, JSON, FULL_JSON;
	}
	
	/**
	 * Adds the requested profile format to the base describe definition. A null format means the
	 * profile is rendered as rows.
	 */
	public static class Definition extends AbstractSecurityOperation.AbstractDescribeGroupUserDefinition
	{
		private ProfileFormat format;
		
		public Definition(String userName, OptionalParameter parameter, String dataspace, String nodeName, ProfileFormat format) 
		{
			super(NAME, userName, parameter, dataspace, nodeName);
			this.format = format;
		}
		
		public String getUserName()
		{
			// The user name is kept in the base class field owner.
			return owner;
		}
		
		public ProfileFormat getFormat()
		{
			return format;
		}
	}
}
