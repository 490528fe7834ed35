/*
 * Shared base for operations that build or check deployment descriptors. Statement syntax is
 * assembled by createDSLSyntaxForSetOperations, with a SyntaxUpdater adding an optional node
 * modifier and the help text, and by the key helpers. When a statement is parsed,
 * fillSetPropertiesDefinition copies the location and the "Properties" map into a
 * SetPropertiesDefinition. At run time setProperties maps each property name onto a descriptor
 * setter, and confirmSecurityKey checks a serial key against the descriptor before it is used. The
 * property-name constants here are the only names that setProperty accepts.
 */
package com.alvitra.tools.slang;

import com.alvitra.lib.utils.StringUtils;
import com.alvitra.runtime.Context;
import com.alvitra.runtime.deploy.CtxDeploymentDescriptor;
import com.alvitra.runtime.deploy.DeploymentDescriptor;
import com.alvitra.runtime.mf.operation.LocalLocationModifier;
import com.alvitra.runtime.mf.operation.LocationModifier;
import com.alvitra.runtime.mf.operation.SetParametersModifier;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.dispatcher.AbstractSLANGTool;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.StringParameter;

import java.util.Map;

/**
 * Base class for deployment descriptor operations.
 */
@SuppressWarnings("JavaDoc")
public abstract class AbstractDdxOperation extends AbstractSessionOperation
{
	/**
	 * Property names accepted after SET PROPERTIES; setProperty compares them ignoring case, so
	 * "Node" and "NODE" both select the context name.
	 */
	static final String NODE                 = "node";
	static final String USER                 = "user";
	static final String PASSWORD             = "password";
	static final String VENDOR               = "vendor";
	static final String DOMAIN               = "domain";
	static final String CLUSTER_ENABLED      = "clusterEnabled";
	static final String CLUSTER              = "cluster";
	static final String STROOT               = "stroot";
	static final String STARTUP_DIR          = "startupDir";
	static final String CONTEXT_TYPE         = "contextType";
	static final String CONTAINER_CLASS      = "containerClass";
	static final String AUTHENTICATION_MODULE= "authenticationModule";
	static final String DISCOVERY_MODULE     = "discoveryModule";
	static final String PRESENCE_ENABLED     = "presenceEnabled";
	static final String COHERENCE_ENABLED    = "coherenceEnabled";
	static final String UNLOAD_ON_LAST       = "unloadOnLast";
	static final String REPOSITORY_IO_TIMEOUT= "repositoryIoTimeout";
	static final String REPOSITORY_TX_TIMEOUT= "repositoryTxTimeout";
	static final String SERIAL_KEY           = "serialKey";

	/**
	 * Subclasses call this first, so the session tag from the parent class is added before the ddx
	 * tag.
	 */
	@Override
	protected void createDSLSyntax(String name)
	{
		super.createDSLSyntax(name);
		this.syntax.addTag(OperationTag.ddx);
	}

	/**
	 * Builds the syntax shared by set-style operations in a fixed order: the action, then any node
	 * modifier from the updater, then the location, then SET PROPERTIES, then the help text. The
	 * two flags decide only whether the location and the property list must be given.
	 */
	public static void createDSLSyntaxForSetOperations(String operationName, DSLStatementSyntax syntax,
	                                                   SyntaxUpdater updater, boolean locationRequired,
	                                                   boolean setPropertiesRequired)
	{
		syntax.setAction(operationName);
		// Called before the location modifier is added, so an updater's node modifier comes first
		// in the syntax.
		updater.addNodeModifier();
		syntax.addModifier((AbstractModifier)new LocalLocationModifier(locationRequired).setSyntaxHintSpace());

		// The parameter name "Properties" must match the name that fillSetPropertiesDefinition
		// reads back.
		SetParametersModifier setModifier = new SetParametersModifier("SET PROPERTIES", "Properties", setPropertiesRequired);
		// A syntax hint space is added only when the property list is mandatory.
		if (setPropertiesRequired)
			setModifier.setSyntaxHintSpace();
		syntax.addModifier(setModifier);

		// The updater supplies the property help so that a subclass can change it together with
		// the node modifier.
		syntax.setSyntaxDescription("The following properties are supported:\n\n" + updater.getPropertiesDescription());
	}

	/**
	 * Lets a caller of createDSLSyntaxForSetOperations add its own node modifier and property help
	 * text.
	 */
	public interface SyntaxUpdater
	{
		void addNodeModifier();

		String getPropertiesDescription();
	}

	/**
	 * Default updater: it adds no node modifier and returns help for every property that
	 * setProperty accepts apart from node.
	 */
	public static class AbstractSyntaxUpdater implements SyntaxUpdater
	{
		@Override
		public void addNodeModifier()
		{
		}

		@Override
		public String getPropertiesDescription()
		{
			// Each entry name lines up with a property constant above; the text is only shown in
			// help, so changing it does not change parsing.
			return "   user                 - Name of Runtime user. Default is 'Admin'."                                                  + "\n" +
			       "   password             - Password of Runtime user. Default is 'Admin'."                                              + "\n" +
			       "   vendor               - Vendor string."                                                                             + "\n" +
			       "   domain               - Name of Domain. Default is 'Domain1'."                                                      + "\n" +
			       "   clusterEnabled       - Specifies if Cluster feature is enabled. Default is false."                                 + "\n" +
			       "   cluster              - Name of Cluster."                                                                           + "\n" +
			       "   stroot               - Path to install root. Default is 'C:/AlviTra'."                                         + "\n" +
			       "   startupDir           - Path to startup directory."                                                                 + "\n" +
			       "   contextType          - Type of environment context."                                                               + "\n" +
			       "   containerClass       - Class of Container."                                                                        + "\n" +
			       "   authenticationModule - Name of Authentication Module."                                                             + "\n" +
			       "   discoveryModule      - Name of Discovery Module."                                                                  + "\n" +
			       "   presenceEnabled      - Specifies if Presence feature is enabled. Default is true."                                 + "\n" +
			       "   coherenceEnabled     - Specifies if Coherence feature is enabled. Default is true."                                + "\n" +
			       "   unloadOnLast         - Specifies if a node will be shut down after unbind of a last component."                     + "\n" +
			       "   repositoryIoTimeout  - Timeout (in milliseconds) for CacheIOThread in the Repository."                              + "\n" +
			       "   repositoryTxTimeout  - Timeout (in milliseconds) for transactions in the Repository."                               + "\n" +
			       "   serialKey            - Serial key of this deployment descriptor.";
		}
	}

	/**
	 * Adds an optional KEY modifier whose value is read under the parameter name "SerialKey".
	 */
	public static void addKeyModifier(DSLStatementSyntax syntax)
	{
		syntax.addModifier((AbstractModifier)new Modifier("KEY", false).addParameter(new StringParameter("SerialKey")));
	}

	/**
	 * Appends help for the KEY modifier, after a blank line only when a description already
	 * exists; with a null description the result starts at "Optional parameters".
	 */
	public static void addKeyDescription(DSLStatementSyntax syntax)
	{
		String description = syntax.getSyntaxDescription();
		syntax.setSyntaxDescription((description != null? description + "\n\n" : "") +
			"Optional parameters:\n\n" +
			"   key - Serial key (if it is specified in the deployment descriptor).");
	}

	/**
	 * Entries are applied in the map's iteration order; the first failing entry throws and leaves
	 * the earlier ones already set on the descriptor.
	 */
	public static void setProperties(CtxDeploymentDescriptor descriptor, Map<String, String> properties) throws Exception
	{
		for (Map.Entry<String, String> entry : properties.entrySet())
			setProperty(descriptor, entry.getKey(), entry.getValue());
	}

	/**
	 * Turns one property into a call on the descriptor; several names map to setters with
	 * different names, for example domain sets the referral and serialKey sets the license key.
	 */
	private static void setProperty(CtxDeploymentDescriptor descriptor, String name, String value) throws Exception
	{
		// Boolean properties go through SetParametersModifier.getBoolean, contextType is converted
		// with Context.valueOf, and any name not matched here throws FabricException naming the
		// property.
		if (name.equalsIgnoreCase(NODE))
			descriptor.setContextName(value);
		else if (name.equalsIgnoreCase(USER))
			descriptor.setSecurityPrincipal(value);
		else if (name.equalsIgnoreCase(PASSWORD))
			descriptor.setSecurityCredentials(value);
		else if (name.equalsIgnoreCase(VENDOR))
			descriptor.setVendorString(value);
		else if (name.equalsIgnoreCase(DOMAIN))
			descriptor.setReferral(value);
		else if (name.equalsIgnoreCase(CLUSTER_ENABLED))
			descriptor.setClusterEnabled(SetParametersModifier.getBoolean(name, value));
		else if (name.equalsIgnoreCase(CLUSTER))
			descriptor.setClusterName(value);
		else if (name.equalsIgnoreCase(STROOT))
			descriptor.setSTRoot(value);
		else if (name.equalsIgnoreCase(STARTUP_DIR))
			descriptor.setStartupDir(value);
		else if (name.equalsIgnoreCase(CONTEXT_TYPE))
			descriptor.setContextType(Context.valueOf(value));
		else if (name.equalsIgnoreCase(CONTAINER_CLASS))
			descriptor.setContainerClass(value);
		else if (name.equalsIgnoreCase(AUTHENTICATION_MODULE))
			descriptor.setAuthenticationModule(value);
		else if (name.equalsIgnoreCase(DISCOVERY_MODULE))
			descriptor.setDiscoveryProtocol(value);
		else if (name.equalsIgnoreCase(PRESENCE_ENABLED))
			descriptor.setPresence(SetParametersModifier.getBoolean(name, value));
		else if (name.equalsIgnoreCase(COHERENCE_ENABLED))
			descriptor.setCoherenceAutoBind(SetParametersModifier.getBoolean(name, value));
		else if (name.equalsIgnoreCase(UNLOAD_ON_LAST))
			descriptor.setRuntimeContextAutoUnload(SetParametersModifier.getBoolean(name, value));
		else if (name.equalsIgnoreCase(REPOSITORY_IO_TIMEOUT))
			descriptor.setIOTimeout(value);
		else if (name.equalsIgnoreCase(REPOSITORY_TX_TIMEOUT))
			descriptor.setContextTimeout(value);
		else if (name.equalsIgnoreCase(SERIAL_KEY))
			descriptor.setLicenseKey(value);
		else
			throw new FabricException("Unknown property '" + name + "'.");
	}

	/**
	 * Returns null when the key is confirmed or not needed, and an InterruptedResponse when the
	 * user cancels the prompt; a wrong or unobtainable key throws.
	 */
	public static <T> SLResponse confirmSecurityKey(T callable, DeploymentDescriptor descriptor, String key) throws Exception
	{
		// A descriptor with an empty license key needs no confirmation, so the given key is
		// ignored.
		if (!StringUtils.isEmpty(descriptor.getLicenseKey()))
		{
			// With no key given, only an interactive SLANGTool can ask for one; any other callable
			// fails at once.
			if (StringUtils.isEmpty(key))
			{
				if (!(callable instanceof SLANGTool))
					throw new FabricException("Serial key not specified.");
				((SLANGTool)callable).println("");
				// The key is read with readPassword, after a blank line is printed.
				key = ((SLANGTool)callable).readPassword("Serial key: ");
				// A null result from the prompt is treated as cancellation rather than as a wrong
				// key.
				if (key == null)
					return new AbstractSLANGTool.InterruptedResponse();
			}

			// The comparison uses equals, so the key must match exactly, case included.
			if (!descriptor.getLicenseKey().equals(key))
				throw new FabricException("Serial key confirmation failed.");
		}

		return null;
	}

	/**
	 * Base parsed statement for descriptor operations; location holds the value taken from the
	 * location modifier.
	 */
	public static class AbstractDefinition extends AbstractSLStatement
	{
		String location;

		AbstractDefinition(String operationName) {super(operationName);}

		public AbstractDefinition(String operationName, String location)
		{
			super(operationName);
			this.location = location;
		}

		public void setLocation(String location) {this.location = location;}
	}

	/**
	 * Creates a definition under the given operation name and fills it from the parsed statement
	 * in one step.
	 */
	public static SetPropertiesDefinition createSetPropertiesDefinition(String operationName, DSLStatement statement)
		throws ParsingException
	{
		SetPropertiesDefinition result = new SetPropertiesDefinition(operationName);
		fillSetPropertiesDefinition(result, statement);
		return result;
	}

	/**
	 * Fills a definition that already exists, so subclasses of SetPropertiesDefinition can reuse
	 * the same parsing.
	 */
	public static void fillSetPropertiesDefinition(SetPropertiesDefinition definition, DSLStatement statement)
		throws ParsingException
	{
		// The location comes from whichever location modifier the syntax added, such as
		// LocalLocationModifier.
		definition.location = LocationModifier.getValue(statement);
		// Reads the map stored under "Properties", the parameter name given in
		// createDSLSyntaxForSetOperations.
		definition.properties = SetParametersModifier.getValue(statement, "Properties");
	}

	/**
	 * Parsed form of a set-style statement: the location plus the property map, keyed by the names
	 * accepted in setProperty.
	 */
	public static class SetPropertiesDefinition extends AbstractDefinition
	{
		Map<String, String> properties;

		SetPropertiesDefinition(String operationName) {super(operationName);}

		/**
		 * Builds a definition directly from its values, without parsing a statement.
		 */
		SetPropertiesDefinition(String action, String location, Map<String, String> properties)
		{
			super(action, location);
			this.properties = properties;
		}
	}
}
