/*
 * Defines the "set node properties" command, which sets named node properties on one node or
 * across the domain. Each name is matched without regard to case and sent to a setter on the
 * repository cache, the container's logger parameters or a management-node container. The syntax
 * description and examples depend on whether the node has a container and whether it is a
 * management node. They are therefore built on first use: initialize() runs doInitialize once,
 * whether it is reached from getSyntax, getSyntaxDescription, getExamples or invokeLocal. invoke
 * hands the Definition to the inherited dispatch, which calls invokeLocal on the target node.
 * invokeLocal then applies the properties one at a time.
 */
package com.alvitra.runtime.mf.operation.moderator;

import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.runtime.ConfigurationState;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.deploy.CtxDeploymentDescriptor;
import com.alvitra.runtime.deploy.StDeployGenerator;
import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.runtime.mf.operation.SetParametersModifier;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.container.FabricContainer;
import com.alvitra.sef.dispatcher.AbstractNodePropertiesOperation;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.moderator.FabricNodeRole;
import com.alvitra.sef.network.LinkAddress;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.tools.mnode.MNodeContainer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Operation: SET NODE PROPERTIES
 */
public class SetNodePropertiesOperation extends AbstractNodePropertiesOperation {

	public static final String NAME = "set node properties";

	/**
	 * The property names below are matched with equalsIgnoreCase, so "LOGFILEMAXSIZE" selects the
	 * same setter as "logFileMaxSize".
	 */
	private static final String IO_TIMEOUT = "repositoryIoTimeout";

	private static final String LOGGER_MAX_SIZE = "logFileMaxSize";
	private static final String LOGGER_ARCHIVE = "logFileArchive";
	private static final String LOGGER_MAX_FILES = "maximumLogFiles";
	private static final String LOGGER_LOG_ID = "logID";
	private static final String LOGGER_GENERATION = "logGeneration";
	private static final String LOGGER_THRESHOLD = "logThreshold";

	private static final String ACTIVATOR_URL = "activatorUrl";

	private static final String MIN_TLP_PORT = "minimumTlpPort";
	private static final String MAX_TLP_PORT = "maximumTlpPort";
	private static final String MIN_HTTP_PORT = "minimumHttpPort";
	private static final String MAX_HTTP_PORT = "maximumHttpPort";

	/**
	 * Read once without a lock and again inside synchronized(this), so doInitialize runs at most
	 * once even when several threads ask for the syntax at the same moment.
	 */
	private boolean isInitialized = false;

	public SetNodePropertiesOperation(RuntimeContext context) {
		super(true, true);

		createDSLSyntax(NAME);

		syntax.setAction("SET NODE PROPERTIES");

		syntax.addModifier(new SetParametersModifier("", "Properties").setSyntaxHint(SyntaxHint.SPACE));
		syntax.addModifier(new AtNodeOrAtDomainModifier());

		syntax.setDescription("Sets the specified properties of the node.");

		syntax.addTag(OperationTag.log);
		syntax.addTag(OperationTag.sysplex);
	}

	@Override
	public String getSyntax(MFSession session) {
		// The syntax text must be complete before the parent renders it, so initialization runs
		// first.
		initialize();
		return super.getSyntax(session);
	}

	@Override
	public String getSyntaxDescription(MFSession session) {
		initialize();
		return super.getSyntaxDescription(session);
	}

	@Override
	public String getExamples(MFSession session) {
		initialize();
		return super.getExamples(session);
	}

	/**
	 * Uses double-checked locking: the outer test avoids taking the lock once the flag is set, and
	 * the inner test stops a second thread that was waiting on the lock from repeating
	 * doInitialize.
	 */
	private void initialize() {
		if (!isInitialized) {
			synchronized (this) {
				if (!isInitialized) {
					doInitialize();
					isInitialized = true;
				}
			}
		}
	}

	private void doInitialize() {
		// The container and management-node sections are added only when they apply to this node,
		// because each helper returns an empty string otherwise.
		syntax.setSyntaxDescription(
				NAME + "           - Sets the specified properties in the current node.\n" +
				NAME + " at node   - Sets the specified properties in the specified node.\n" +
				NAME + " at domain - Sets the specified properties in all nodes of the sysplex.\n" +
				"\n" +
				"The following properties are supported:\n" +
				"\n" +
				"   " + IO_TIMEOUT + " - Timeout (in milliseconds) of CacheIOThread in the Repository." +
				getContainerDescription() + getMnodeDescription());

		syntax.setExamples(NAME + " (" + IO_TIMEOUT + " = '5000')" +
				getContainerExample() + getMnodeExample());
	}

	private String getContainerDescription() {
		return isContainer() ? "\n" +
				"\n   " + LOGGER_MAX_SIZE +
				"      - Max size (in bytes) of the Trace log. If the log size exceeds this limit, a new log file will be generated.\n" +
				"                         Non-positive value means that the current log will be of unlimited size.\n" +
				"   " + LOGGER_ARCHIVE +
				"      - Enables or disables archiving of the Trace log if '" + LOGGER_MAX_SIZE + "' is positive.\n" +
				"                         If disabled, the old log file will be deleted before generating a new one.\n" +
				"   " + LOGGER_MAX_FILES +
				"     - Max number of the Trace log files that can be archived if archiving is enabled.\n" +
				"                         Negative values means that all logs will be archived. Zero value means that no logs will be archived.\n" +
				"   " + LOGGER_LOG_ID +
				"               - Format of the name of the archived Trace log file.\n" +
				"                         It can be timestamp or sequence. Default is timestamp.\n" +
				"   " + LOGGER_GENERATION +
				"       - Number of new Trace log files generated, after reaching which the advisory [advisory.log.Generation] is raised.\n" +
				"                         Negative values means that the advisory will not be raised.\n" +
				"   " + LOGGER_THRESHOLD +
				"        - Size of the Trace log file, upon reaching which the advisory [advisory.log.Threshold] is raised.\n" +
				"                         Threshold is given as a percentage. Non-positive value means that the advisory will not be raised.\n" : "";
	}

	private String getContainerExample() {
		return isContainer() ?
				"\n" + NAME + " (" + LOGGER_MAX_SIZE + " = '1048576', " + LOGGER_ARCHIVE + " = 'true', " + LOGGER_MAX_FILES + " = '5')" +
				"\n" + NAME + " (" + LOGGER_LOG_ID + " = 'sequence')" : "";
	}

	/**
	 * Gates both the logger-property help text here and, through the container argument, the
	 * checkContainer tests in setProperty.
	 */
	private boolean isContainer() {
		return callable.getContainer() != null;
	}

	private String getMnodeDescription() {
		return isMnode() ?
				"\n   " + ACTIVATOR_URL +
				"        - URL for TLP acceptor of Activator associated with the node.\n" +
				"                         Changing this property will take effect after restart of the node and associated Activator.\n" +
				"   " + MIN_TLP_PORT +
				"      - Min TLP port that can be assigned for a new managed node by the 'create managed node' command.\n" +
				"   " + MAX_TLP_PORT +
				"      - Max TLP port that can be assigned for a new managed node by the 'create managed node' command.\n" +
				"   " + MIN_HTTP_PORT +
				"     - Min HTTP port that can be assigned for a new managed node by the 'create managed node' command.\n" +
				"   " + MAX_HTTP_PORT +
				"     - Max HTTP port that can be assigned for a new managed node by the 'create managed node' command."
				: "";
	}

	private String getMnodeExample() {
		return isMnode() ?
				"\n" + NAME + " (" + ACTIVATOR_URL + " = 'tlp://localhost:6667', " + MIN_TLP_PORT + " = '6000', " + MAX_TLP_PORT + " = '6020')" : "";
	}

	private boolean isMnode() {
		return callable.getNodeRole() == FabricNodeRole.MANAGEMENT_NODE;
	}

	@Override
	public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
		return new Definition(
				AtNodeOrAtDomainModifier.getValue(dslStatement),
				SetParametersModifier.getValue(dslStatement, "Properties"));
	}

	@Override
	public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
		// The node name selects the node or domain target; what the two boolean flags do is
		// decided by the inherited invoke.
		return invoke(((Definition) statement).nodeName, statement, session, timeout, true, false);
	}

	@Override
	public SLResponse invokeLocal(
			FabricNodeReference node, SLStatement statement, AbstractMFSession session, long timeout) throws Exception {
		// Builds the syntax text here as well, in case this node receives the call before anyone
		// has asked for the syntax.
		initialize();

		// Properties are applied in the map's iteration order, and the first failing one throws,
		// so properties before it stay applied and those after it are never tried.
		for (Map.Entry<String, String> entry : ((Definition) statement).properties.entrySet())
			setProperty(entry.getKey(), entry.getValue(), callable.getContainer());

		return new SLResponse();
	}

	private void setProperty(String name, String value, FabricContainer container) throws Exception {
		// Each value is converted with the SetParametersModifier getter of the matching type, and
		// that getter's failure aborts the whole call. A name that matches no branch raises
		// "Unknown property".
		if (name.equalsIgnoreCase(IO_TIMEOUT))
			setIoTimeout(value, SetParametersModifier.getLong(name, value));
		else if (name.equalsIgnoreCase(LOGGER_MAX_SIZE)) {
			checkContainer(container, LOGGER_MAX_SIZE);
			container.getLoggerParameters().setMaxSize(SetParametersModifier.getLong(name, value));
		}
		else if (name.equalsIgnoreCase(LOGGER_ARCHIVE)) {
			checkContainer(container, LOGGER_ARCHIVE);
			container.getLoggerParameters().setArchive(SetParametersModifier.getBoolean(name, value));
		}
		else if (name.equalsIgnoreCase(LOGGER_MAX_FILES)) {
			checkContainer(container, LOGGER_MAX_FILES);
			container.getLoggerParameters().setMaxFiles(SetParametersModifier.getInt(name, value));
		}
		else if (name.equalsIgnoreCase(LOGGER_LOG_ID)) {
			checkContainer(container, LOGGER_LOG_ID);
			// Only the words "sequence" and "timestamp" are accepted, in any case: "Sequence" sets
			// true, "TIMESTAMP" sets false, and "counter" throws before the logger parameters are
			// touched.
			boolean sequence = false;
			if (value.equalsIgnoreCase("sequence"))
				sequence = true;
			else if (!value.equalsIgnoreCase("timestamp"))
				throw new Exception("Invalid value '" + value + "' for property '" + name + "'. Can be 'sequence' or 'timestamp'.");
			container.getLoggerParameters().setSequence(sequence);
		}
		else if (name.equalsIgnoreCase(LOGGER_GENERATION)) {
			checkContainer(container, LOGGER_GENERATION);
			container.getLoggerParameters().setAdvisoryGeneration(SetParametersModifier.getInt(name, value));
		}
		else if (name.equalsIgnoreCase(LOGGER_THRESHOLD)) {
			checkContainer(container, LOGGER_THRESHOLD);
			container.getLoggerParameters().setAdvisoryThreshold(SetParametersModifier.getInt(name, value));
		}
		else if (name.equalsIgnoreCase(ACTIVATOR_URL)) {
			checkMnode(container, ACTIVATOR_URL);
			// The setter's boolean result decides whether the node is marked RESTART_REQUIRED, so
			// a call that returns false leaves the configuration state unchanged.
			if (((MNodeContainer) container).setActivatorURL(getLink(name, value)))
				callable.setConfigurationState(ConfigurationState.RESTART_REQUIRED);
		}
		else if (name.equalsIgnoreCase(MIN_TLP_PORT)) {
			checkMnode(container, MIN_TLP_PORT);
			((MNodeContainer) container).setMinTlpPort(SetParametersModifier.getInt(name, value));
		}
		else if (name.equalsIgnoreCase(MAX_TLP_PORT)) {
			checkMnode(container, MAX_TLP_PORT);
			((MNodeContainer) container).setMaxTlpPort(SetParametersModifier.getInt(name, value));
		}
		else if (name.equalsIgnoreCase(MIN_HTTP_PORT)) {
			checkMnode(container, MIN_HTTP_PORT);
			((MNodeContainer) container).setMinHttpPort(SetParametersModifier.getInt(name, value));
		}
		else if (name.equalsIgnoreCase(MAX_HTTP_PORT)) {
			checkMnode(container, MAX_HTTP_PORT);
			((MNodeContainer) container).setMaxHttpPort(SetParametersModifier.getInt(name, value));
		}
		else
			throw new FabricException("Unknown property '" + name + "'.");
	}

	/**
	 * Order matters: a non-positive value throws before anything changes, for example "0" or "-5".
	 * A valid value such as 5000 is applied to the cache first. The same value is then written
	 * into the deployment descriptor, and the descriptor file is regenerated, so the setting
	 * outlasts a restart.
	 */
	private void setIoTimeout(String value, long timeout) throws Exception {
		if (timeout > 0)
			setCacheIOTimeout(timeout);
		else
			throw new Exception("Parameter '" + IO_TIMEOUT + "' must be positive.");

		CtxDeploymentDescriptor descriptor = (CtxDeploymentDescriptor) callable.getDeploymentDescriptor();
		// Stores the raw string as given, not the parsed long.
		descriptor.setIOTimeout(value);
		StDeployGenerator.generate(
				new File(callable.getDeploymentDescriptorFilename()),
				callable.getXSerializer().serialize(descriptor).getBytes());
	}

	/**
	 * A value without "://" gets FabricConnection.URL_PREFIX in front, so "localhost:6667" is
	 * parsed as that prefix plus "localhost:6667". Any parse failure comes back as a
	 * FabricException that names the property.
	 */
	private static String getLink(String name, String value) throws Exception {
		try {
			return new LinkAddress(value.contains("://") ? value : FabricConnection.URL_PREFIX + value).toString();
		} catch (Exception e) {
			throw new FabricException("Invalid value '" + value + "' for property '" + name + "'.", e);
		}
	}

	private static void checkContainer(FabricContainer container, String parameter) throws Exception {
		if (container == null)
			throw new FabricException("Container not found. Parameter '" + parameter + "' cannot be set.");
	}

	/**
	 * instanceof is false for null, so this check rejects a missing container as well as a
	 * container of another type.
	 */
	private static void checkMnode(FabricContainer container, String parameter) throws Exception {
		if (!(container instanceof MNodeContainer))
			throw new FabricException("Node is not a Management Node. Parameter '" + parameter + "' cannot be set.");
	}

	/**
	 * Carries the target node name and the raw name-to-value map; invokeLocal reads the field
	 * directly, while getProperties hands callers a fresh HashMap copy.
	 */
	public static class Definition extends AbstractSLStatement {
		private String nodeName;
		private Map<String, String> properties;

		public Definition(String nodeName, Map<String, String> properties) {
			super(NAME);
			this.nodeName = nodeName;
			this.properties = properties;
		}

		public String getNodeName() {
			return nodeName;
		}

		public Map<String, String> getProperties() {
			return new HashMap<>(properties);
		}
	}

}
