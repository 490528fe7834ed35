/*
 * Shared base for the grant and revoke commands. A subclass supplies the command word, such as the
 * one in the examples, and a preposition that links the permission to the grantee. The constructor
 * builds one syntax from these: a permission choice followed by the preposition and grantee.
 * convertDslToSl turns a parsed command into a Definition through the subclass's createDefinition.
 * invokeUseOn handles the dataspace case by opening a dataspace accessor and forwarding a rebuilt
 * command text. getPrefix and fillUsersAndGroups help subclasses build completion entries from
 * security manager users and groups.
 */
package com.alvitra.runtime.mf.operation.security;

import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AbstractSecurityOperation;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.sef.security.AccessControlOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.util.List;

abstract class AbstractGrantRevokeOperation extends AbstractSecurityOperation {
	
	/**
	 * USEON marks a command written with "use on <Dataspace>". Every other permission is REGULAR.
	 */
	enum GrantOption {
		REGULAR,
		USEON}
	
	/**
	 * The fields are package-private because invokeUseOn reads grantee and dataspace directly.
	 */
	public static class Definition extends AbstractSLStatement {
		public Definition(String operationName, AccessControlOperation permission, String grantee, GrantOption grantOption, String dataspace) {
			super(operationName);
			this.permission = permission;
			this.grantee = grantee;
			this.grantOption = grantOption;
			this.dataspace = dataspace;
		}
		
		public AccessControlOperation getPermission() {
			return permission;
		}
		
		public String getGrantee() {
			return grantee;
		}
		
		AccessControlOperation permission;
		String grantee;
		GrantOption grantOption;
		String dataspace;
	}
	
	/**
	 * The command name and preposition are kept because invokeUseOn reuses them to rebuild the
	 * command text it sends to the dataspace.
	 */
	public AbstractGrantRevokeOperation(String operationName, String commandPreposition) {
		super(true);
		
		commandName = operationName;
		this.commandPreposition = commandPreposition;
		
		createDSLSyntax(operationName);
		
		syntax.setAction(operationName);
		syntax.addModifier(createPermissionModifier());
		syntax.addModifier(((CompoundModifier) new CompoundModifier().setSyntaxHintSpace()).
				addModifier(new Modifier(commandPreposition)).
				addParameter(new IdentifierParameter("Grantee")));
		
		// The command name is capitalized and given an "s" to make the verb that opens each help
		// line.
		String description = StringUtils.toCapitalized(operationName) + "s";
		syntax.setDescription(description + " the specified access permission " + commandPreposition + " the specified user or group.");
		syntax.setSyntaxDescription(
				operationName + " <Permission> " + commandPreposition + " <User>  - " + description + " the permission " + commandPreposition + " the user.\n" +
				operationName + " <Permission> " + commandPreposition + " <Group> - " + description + " the permission " + commandPreposition + " the group.\n\n" +
				"Possible permissions:\n" + getAllPermissions() + "\n" +
				"   use on <DataspaceName>");
		// With preposition "to", the first example reads "... use on TSPACE.TEST_DATASPACE to
		// User1".
		syntax.setExamples(
				operationName + " use on TSPACE.TEST_DATASPACE " + commandPreposition + " User1\n" +
				operationName + " administer on services " + commandPreposition + " user User1\n" +
				operationName + " all " + commandPreposition + " Group1");
		syntax.addCompletionCommand("list users");
		syntax.addCompletionCommand("list groups");
		syntax.addTag(OperationTag.grant);
	}

	/**
	 * The choices are listed in this order: the four whole-scope permissions, then every other
	 * slang value not starting with "all", then "USE ON" with its Dataspace parameter. The "all"
	 * filter keeps values with that prefix out of the loop, so the choice list is not extended
	 * with them there.
	 */
	private ChoiceModifier createPermissionModifier() {
		ChoiceModifier result = new ChoiceModifier("Permission").
				setCompactSyntax("<Permission>").setSyntaxHintSpace();
		result.addModifier(new Modifier(AccessControlOperation.CLIENT_ALLOW_ALL.toSlangName()));
		result.addModifier(new Modifier(AccessControlOperation.SERVICE_ALLOW_ALL.toSlangName()));
		result.addModifier(new Modifier(AccessControlOperation.DATASPACE_ALLOW_ALL.toSlangName()));
		result.addModifier(new Modifier(AccessControlOperation.ALLOW_ALL.toSlangName()));
		for (String value : AccessControlOperation.slangValues())
			if (!value.startsWith("all"))
				result.addModifier(new Modifier(value));
		result.addModifier(new Modifier("USE ON").addParameter(new IdentifierParameter("Dataspace")));
		return result;
	}
	
	/**
	 * Each permission goes on its own line with a three-space indent. The result therefore starts
	 * with a newline, which follows "Possible permissions:" in the help text.
	 */
	private String getAllPermissions() {
		StringBuilder sb = new StringBuilder();
		for (String s : ALL_SLANG_PERMISSIONS) {
			sb.append("\n   ");
			sb.append(s);
		}
		return sb.toString();
	}
	
	/**
	 * Keeps the operation name up to the first occurrence of grantCommandPart, then adds that part
	 * and a space. Example: ("grant all to", "to") gives "grant all " + "to " = "grant all to ".
	 * If the part does not occur, indexOf returns -1 and substring throws.
	 */
	static String getPrefix(String operationName, String grantCommandPart) {
		return operationName.substring(0, operationName.indexOf(grantCommandPart)) + grantCommandPart + " ";
	}
	
	/**
	 * Appends one entry per user and then one per group, each joined directly to the prefix.
	 * Existing entries in the list are kept.
	 */
	void fillUsersAndGroups(com.alvitra.sef.security.SecurityManager securityManager, String prefix, List<String> completions) throws Exception {
		securityManager.listUsers().forEach(u -> completions.add(prefix + u));
		securityManager.listGroups().forEach(g -> completions.add(prefix + g));
	}
	
	@Override
	public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
		// The option depends only on whether the USE ON modifier is present. The Dataspace value
		// is read and passed on in both cases.
		GrantOption option = statement.existsModifier("USE ON") ? GrantOption.USEON : GrantOption.REGULAR;
		return createDefinition(
				AccessControlOperation.fromSlangName(statement.<ChoiceModifier>getModifier("Permission").getToken()),
			   statement.getParameter("Grantee").getValue(), 
			   option, 
			   statement.getParameter("Dataspace").getValue());
	}

	abstract Definition createDefinition(AccessControlOperation permission, String grantee, GrantOption option, String dataspace);
	
	/**
	 * The dataspace name is split into a type part and a name part. The type is upper-cased and
	 * must match a DataspaceType constant, or valueOf throws. With command "grant", preposition
	 * "to" and grantee User1, the text sent is "grant use to User1". The accessor is closed in the
	 * finally block even when the request throws.
	 */
	SLResponse invokeUseOn(Definition statement) throws Exception {
		DataspaceAccessor da = getFabricConnection().createDataspaceAccessor(
				DataspaceType.valueOf(ModeratorUtils.extractComponentNameType(statement.dataspace).toUpperCase()), 
				ModeratorUtils.extractComponentNameName(statement.dataspace));
		try {
			return da.invokeLanguageRequest(commandName + " use " + commandPreposition + " " + statement.grantee);
		} finally {
			da.close();
		}
	}
	
	String commandName;
	String commandPreposition;
	
}
