package com.alvitra.sef.dispatcher;

import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.lib.utils.Base64Encoder;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.vcard.Photo;
import com.alvitra.sdo.vcard.PhoneUse;
import com.alvitra.sdo.vcard.vCard;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.sef.security.AccessControlList;
import com.alvitra.sef.security.AccessControlOperation;
import com.alvitra.sef.security.Group;
import com.alvitra.sef.security.Organization;
import com.alvitra.sef.security.SecurityManagerException;
import com.alvitra.sef.security.User;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.completion.CompletionAdviser;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.StringParameter;

import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * Base of the user, group, organization and permission commands. The commands act through a
 * security manager bound to the owner of the session, so every change is checked against that
 * user and replicated to the sysplex by the security manager.
 */
public abstract class AbstractSecurityOperation extends AbstractOperation<RuntimeContext> {

	/**
	 * The single option of "describe user" and "describe group"; OTHER is the option that only
	 * one of them has (profile for users, members for groups). No option means the basic summary.
	 */
	public enum OptionalParameter {
		ACL,
		OWNERSHIP,
		PERMISSIONS,
		OTHER,
		ATTRIBUTES,
		ACCESS
	}

	/**
	 * Slang names of all access permissions, in the order of AccessControlOperation.
	 */
	protected static final List<String> ALL_SLANG_PERMISSIONS;
	static {
		List<String> permissions = new ArrayList<String>();
		for (AccessControlOperation operation : AccessControlOperation.values()) {
			if (operation.toSlangName() != null) {
				permissions.add(operation.toSlangName());
			}
		}
		ALL_SLANG_PERMISSIONS = Collections.unmodifiableList(permissions);
	}

	protected AbstractSecurityOperation(boolean isAdministrative) {
		this(isAdministrative, false);
	}

	protected AbstractSecurityOperation(boolean isAdministrative, boolean isDiagnostic) {
		super(isAdministrative, isDiagnostic);
	}

	@Override
	protected void createDSLSyntax(String operationName) {
		super.createDSLSyntax(operationName);
		syntax.addTag(OperationTag.security);
	}

	/**
	 * Security manager acting for the owner of the session.
	 */
	protected com.alvitra.sef.security.SecurityManager getSecurityManager(MFSession session) {
		return new RuntimeSecurityManagerProxy(callable.securityManagerImpl, (User) session.getOwner());
	}

	protected static boolean isFromSlangTool(MFSession session) {
		return session != null && session.isFromSlangTool();
	}

	/**
	 * A change to a looked-up user, group or organization object, written back afterwards with
	 * updateUser, updateGroup or updateOrganization.
	 */
	protected interface Update {
		void apply() throws SecurityManagerException;
	}

	/**
	 * Applies the change and returns true, so the caller knows that the object must be written
	 * back; a rejected change throws and leaves nothing to write.
	 */
	protected static boolean doUpdate(Update update) throws SecurityManagerException {
		update.apply();
		return true;
	}

	/**
	 * Stores the changed user, checked against the requesting user rather than the session's
	 * security manager.
	 */
	protected void updateUser(User requestor, User user) throws SecurityManagerException {
		((RuntimeSecurityManagerProxy) callable.securityManager).doUpdateUser(requestor, user);
	}

	protected void updateGroup(User requestor, Group group) throws SecurityManagerException {
		((RuntimeSecurityManagerProxy) callable.securityManager).doUpdateGroup(requestor, group);
	}

	protected void updateOrganization(User requestor, Organization organization) throws SecurityManagerException {
		((RuntimeSecurityManagerProxy) callable.securityManager).doUpdateOrganization(requestor, organization);
	}

	/**
	 * Maps the option modifier of a describe statement; subclasses map their own option in
	 * getOtherOptionalParameter. Null means no option.
	 */
	protected OptionalParameter getOptionalParameter(DSLStatement statement) {
		if (statement.existsModifier("ACL AT"))
			return OptionalParameter.ACL;
		if (statement.existsModifier("OWNERSHIP"))
			return OptionalParameter.OWNERSHIP;
		if (statement.existsModifier("PERMISSIONS"))
			return OptionalParameter.PERMISSIONS;
		if (statement.existsModifier("ATTRIBUTES"))
			return OptionalParameter.ATTRIBUTES;
		if (statement.existsModifier("ACCESS"))
			return OptionalParameter.ACCESS;
		return getOtherOptionalParameter(statement);
	}

	protected OptionalParameter getOtherOptionalParameter(DSLStatement statement) {
		return null;
	}

	/**
	 * Moves the optional "<NodeName>://" prefix of the dataspace to the node name, so the
	 * statement is routed to the node that owns the dataspace.
	 */
	protected static void parseDataspaceName(AbstractDescribeGroupUserDefinition definition) {
		if (definition.dataspace != null && ModeratorUtils.containsNodeName(definition.dataspace)) {
			definition.nodeName = ModeratorUtils.extractNodeName(definition.dataspace);
			definition.dataspace = ModeratorUtils.extractComponentName(definition.dataspace);
		}
	}

	/**
	 * Access rights that the dataspace holds for a user or group, read from its privileges table.
	 */
	protected SLResponse doInvokeAcl(String owner, String dataspace, long timeout) throws Exception {
		String type = ModeratorUtils.extractComponentNameType(dataspace);
		if (type == null)
			throw new Exception("Parameter 'Dataspace' must have the following format: [<NodeName>://]<DataspaceType>.<DataspaceName>");
		DataspaceAccessor accessor = getFabricConnection().createDataspaceAccessor(
				DataspaceType.valueOf(type.toUpperCase()), ModeratorUtils.extractComponentNameName(dataspace));
		try {
			if (timeout > 0)
				accessor.setRequestTimeout(timeout);
			return new SLResponse(accessor.executeQuery(
					"SELECT * FROM SYS.TABLE_PRIVILEGES WHERE UPPER(GRANTEE) = UPPER(?)", owner));
		} finally {
			accessor.close();
		}
	}

	/**
	 * Adds the components of this node that are bound to the owner: Node, Type, Name, Model,
	 * Scope and Owner. Other nodes answer for their own components when the statement is routed
	 * or broadcast.
	 */
	protected void addOwnership(String owner, RowSet result) throws Exception {
		List<ComponentReference> components = callable.securityManagerImpl.listBoundComponents(owner, false);
		if (components == null)
			return;
		for (ComponentReference component : components) {
			List<String> nameTokens = ModeratorUtils.splitComponentFullName(component.getName());
			result.addToRowSet(new Object[] {
					nameTokens.get(0),
					nameTokens.get(1),
					nameTokens.get(2),
					component.getModel().toString(),
					component.getEventScope(),
					owner
			});
		}
	}

	/**
	 * One Permission/Allowed row for every permission that has a slang name.
	 */
	protected static void addPermissions(AccessControlList permissions, RowSet result) throws Exception {
		for (AccessControlOperation operation : AccessControlOperation.values()) {
			if (operation.toSlangName() != null)
				result.addToRowSet(new Object[] { operation.toSlangName(), permissions.isAllowed(operation) });
		}
	}

	/*
	 * The user profile (vCard). Each field is an optional modifier of the PROFILE part; they are
	 * written in the order below. The photo is given as a file path and read when the statement is
	 * parsed (see AbstractAlterCreateUserDefinition).
	 */

	private static final String PROFILE_PHOTO = "ProfilePhoto";
	private static final String PROFILE_PHOTO_TYPE = "ProfilePhotoType";

	private static class ProfileField {
		final String token;
		final String parameter;
		final BiConsumer<vCard, String> setter;

		ProfileField(String token, String parameter, BiConsumer<vCard, String> setter) {
			this.token = token;
			this.parameter = parameter;
			this.setter = setter;
		}
	}

	private static final ProfileField[] PROFILE_FIELDS = {
		new ProfileField("FULL NAME", "ProfileFullName", vCard::setFullName),
		new ProfileField("FAMILY NAME", "ProfileFamilyName", (vc, value) -> vc.getName().setFamilyName(value)),
		new ProfileField("GIVEN NAME", "ProfileGivenName", (vc, value) -> vc.getName().setGivenName(value)),
		new ProfileField("MIDDLE NAME", "ProfileMiddleName", (vc, value) -> vc.getName().setMiddleName(value)),
		new ProfileField("NICKNAME", "ProfileNickname", vCard::setNickName),
		new ProfileField("URL", "ProfileURL", vCard::setURL),
		new ProfileField("BIRTHDAY", "ProfileBirthday", vCard::setBirthday),
		new ProfileField("ORGANIZATION NAME", "ProfileOrganizationName", (vc, value) -> vc.getOrganization().setOrganizationName(value)),
		new ProfileField("ORGANIZATION UNIT", "ProfileOrganizationUnit", vCard::updateOrganization),
		new ProfileField("TITLE", "ProfileTitle", vCard::setTitle),
		new ProfileField("ROLE", "ProfileRole", vCard::setRole),
		new ProfileField("HOME CELL", "ProfileHomeCell", (vc, value) -> vc.getHomePhone(PhoneUse.CELL).setNumber(value)),
		new ProfileField("HOME VOICE", "ProfileHomeVoice", (vc, value) -> vc.getHomePhone(PhoneUse.VOICE).setNumber(value)),
		new ProfileField("HOME FAX", "ProfileHomeFax", (vc, value) -> vc.getHomePhone(PhoneUse.FAX).setNumber(value)),
		new ProfileField("HOME MESSAGE", "ProfileHomeMessage", (vc, value) -> vc.getHomePhone(PhoneUse.MSG).setNumber(value)),
		new ProfileField("HOME PAGER", "ProfileHomePager", (vc, value) -> vc.getHomePhone(PhoneUse.PAGER).setNumber(value)),
		new ProfileField("HOME ADDRESS", "ProfileHomeAddress", (vc, value) -> vc.getHomeAddress().setExtendedAddress(value)),
		new ProfileField("HOME STREET", "ProfileHomeStreet", (vc, value) -> vc.getHomeAddress().setStreet(value)),
		new ProfileField("HOME LOCALITY", "ProfileHomeLocality", (vc, value) -> vc.getHomeAddress().setLocality(value)),
		new ProfileField("HOME REGION", "ProfileHomeRegion", (vc, value) -> vc.getHomeAddress().setRegion(value)),
		new ProfileField("HOME POSTAL CODE", "ProfileHomePostalCode", (vc, value) -> vc.getHomeAddress().setPostalCode(value)),
		new ProfileField("HOME COUNTRY", "ProfileHomeCountry", (vc, value) -> vc.getHomeAddress().setCountry(value)),
		new ProfileField("WORK CELL", "ProfileWorkCell", (vc, value) -> vc.getWorkPhone(PhoneUse.CELL).setNumber(value)),
		new ProfileField("WORK VOICE", "ProfileWorkVoice", (vc, value) -> vc.getWorkPhone(PhoneUse.VOICE).setNumber(value)),
		new ProfileField("WORK FAX", "ProfileWorkFax", (vc, value) -> vc.getWorkPhone(PhoneUse.FAX).setNumber(value)),
		new ProfileField("WORK MESSAGE", "ProfileWorkMessage", (vc, value) -> vc.getWorkPhone(PhoneUse.MSG).setNumber(value)),
		new ProfileField("WORK PAGER", "ProfileWorkPager", (vc, value) -> vc.getWorkPhone(PhoneUse.PAGER).setNumber(value)),
		new ProfileField("WORK ADDRESS", "ProfileWorkAddress", (vc, value) -> vc.getWorkAddress().setExtendedAddress(value)),
		new ProfileField("WORK STREET", "ProfileWorkStreet", (vc, value) -> vc.getWorkAddress().setStreet(value)),
		new ProfileField("WORK LOCALITY", "ProfileWorkLocality", (vc, value) -> vc.getWorkAddress().setLocality(value)),
		new ProfileField("WORK REGION", "ProfileWorkRegion", (vc, value) -> vc.getWorkAddress().setRegion(value)),
		new ProfileField("WORK POSTAL CODE", "ProfileWorkPostalCode", (vc, value) -> vc.getWorkAddress().setPostalCode(value)),
		new ProfileField("WORK COUNTRY", "ProfileWorkCountry", (vc, value) -> vc.getWorkAddress().setCountry(value)),
		new ProfileField("HOME EMAIL", "ProfileHomeEMail", vCard::setHomeEMail),
		new ProfileField("WORK EMAIL", "ProfileWorkEMail", vCard::setWorkEMail),
		new ProfileField("JABBER ID", "ProfileJabberId", vCard::setJID),
		new ProfileField("DESCRIPTION", "ProfileDescription", vCard::setDescription),
		new ProfileField("AGE", "ProfileAge", vCard::setAge),
		new ProfileField("GENDER", "ProfileGender", vCard::setGender),
		new ProfileField("MARITAL STATUS", "ProfileMaritalStatus", vCard::setMaritalStatus),
		new ProfileField("LOCATION", "ProfileLocation", vCard::setLocation)
	};

	/**
	 * Adds "profile [clear] [full name '<Value>'] ... [photo '<File>']" to the syntax; clear is
	 * offered only when the profile is altered.
	 */
	protected static void addProfileSyntax(DSLStatementSyntax syntax, boolean alter) {
		CompoundModifier profile = new CompoundModifier("UserProfileFields", false)
				.addModifier(new Modifier("PROFILE"));
		if (alter)
			profile.addModifier(new Modifier("CLEAR", false));
		StringBuilder fields = new StringBuilder();
		for (ProfileField field : PROFILE_FIELDS) {
			profile.addModifier(new Modifier(field.token, "PROFILE " + field.token, false)
					.addParameter(new StringParameter(field.parameter)));
			fields.append(" | ").append(field.token.toLowerCase());
		}
		profile.addModifier(new Modifier("PHOTO", "PROFILE PHOTO", false).addParameter(new StringParameter(PROFILE_PHOTO)));
		profile.setCompactSyntax("[profile" + (alter ? " [clear]" : "") + " [{" + fields.substring(3) + " | photo} '<Value>' ...]]");
		syntax.addModifier(profile.setSyntaxHintSpace());
	}

	/**
	 * Copies the profile fields of the statement into the vCard; returns true if any was given.
	 */
	protected static boolean setProfile(vCard vcard, DSLStatement statement) {
		boolean changed = false;
		for (ProfileField field : PROFILE_FIELDS) {
			if (statement.existsParameter(field.parameter)) {
				field.setter.accept(vcard, statement.getParameter(field.parameter).getValue());
				changed = true;
			}
		}
		if (statement.existsParameter(PROFILE_PHOTO)) {
			vcard.setPhoto(new Photo(statement.getParameter(PROFILE_PHOTO_TYPE).getValue(), statement.getParameter(PROFILE_PHOTO).getValue()));
			changed = true;
		}
		return changed;
	}

	/**
	 * The parsed "create user" or "alter user" statement. The DSL statement is kept because the
	 * profile is read from it when the statement is invoked.
	 */
	public static abstract class AbstractAlterCreateUserDefinition extends AbstractSLStatement {
		public String userName;
		public DSLStatement statement;

		/**
		 * Reads the photo file of the profile now, where the statement is parsed, and puts its
		 * content in place of the path.
		 */
		protected AbstractAlterCreateUserDefinition(String name, DSLStatement statement, String syntax) throws ParsingException {
			super(name);
			this.userName = statement.getParameter("Name").getValue();
			this.statement = statement;

			if (statement.existsParameter(PROFILE_PHOTO)) {
				String path = statement.getParameter(PROFILE_PHOTO).getValue();
				try {
					byte[] photo = Files.readAllBytes(Paths.get(path));
					statement.getParameter(PROFILE_PHOTO).setValue(new Base64Encoder().encode(photo));
					statement.addParameter(PROFILE_PHOTO_TYPE, URLConnection.guessContentTypeFromName(path));
				} catch (IOException | RuntimeException e) {
					throw new ParsingException(getSyntaxErrorMessage(syntax, "Unable to read photo file '" + path + "': " + e.getMessage(), null));
				}
			}
		}
	}

	/**
	 * The parsed "describe user" or "describe group" statement; owner holds the user or group
	 * name.
	 */
	public static abstract class AbstractDescribeGroupUserDefinition extends AbstractSLStatement {
		protected String owner;
		private OptionalParameter parameter;
		private String dataspace;
		private String nodeName;

		protected AbstractDescribeGroupUserDefinition(String name, String owner, OptionalParameter parameter, String dataspace, String nodeName) {
			super(name);
			this.owner = owner;
			this.parameter = parameter;
			this.dataspace = dataspace;
			this.nodeName = nodeName;
		}

		public OptionalParameter getParameter() {
			return parameter;
		}

		public String getDataspace() {
			return dataspace;
		}

		public String getNodeName() {
			return nodeName;
		}
	}

	/**
	 * Completes user names.
	 */
	public static class UsersAdviser implements CompletionAdviser<RuntimeContext> {
		@Override
		public List<String> getCompletions(String script, String processedScript, RuntimeContext callable, MFSession session) {
			try {
				return callable.getSecurityManager().listUsers();
			} catch (SecurityManagerException e) {
				return Collections.emptyList();
			}
		}

		@Override
		public boolean isCaseSensitive() {
			return true;
		}
	}

	/**
	 * Completes group names.
	 */
	public static class GroupsAdviser implements CompletionAdviser<RuntimeContext> {
		@Override
		public List<String> getCompletions(String script, String processedScript, RuntimeContext callable, MFSession session) {
			try {
				return callable.getSecurityManager().listGroups();
			} catch (SecurityManagerException e) {
				return Collections.emptyList();
			}
		}

		@Override
		public boolean isCaseSensitive() {
			return true;
		}
	}

	/**
	 * Completes organization names.
	 */
	public static class OrganizationsAdviser implements CompletionAdviser<RuntimeContext> {
		@Override
		public List<String> getCompletions(String script, String processedScript, RuntimeContext callable, MFSession session) {
			try {
				return callable.getSecurityManager().listOrganizations();
			} catch (SecurityManagerException e) {
				return Collections.emptyList();
			}
		}

		@Override
		public boolean isCaseSensitive() {
			return true;
		}
	}
}
