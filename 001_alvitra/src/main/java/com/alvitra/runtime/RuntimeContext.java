package com.alvitra.runtime;

import com.alvitra.Logger;
import com.alvitra.Trace;
import com.alvitra.cli.ClientState;
import com.alvitra.cli.tlp.PingResult;
import com.alvitra.cli.tlp.PingState;
import com.alvitra.ds.DataspaceLogger;
import com.alvitra.lib.analyzer.TypeAnalyzerFactory;
import com.alvitra.lib.concurrent.worker.SingleTaskWorker;
import com.alvitra.lib.loader.ClassLoaderRegistry;
import com.alvitra.lib.loader.PackageLoaderRegistry;
import com.alvitra.lib.utils.Banner;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.JARUtils;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.lib.utils.Utils;
import com.alvitra.omf.java.JSerializer;
import com.alvitra.omf.java.JSerializerFactory;
import com.alvitra.omf.json.JSONSerializerFactory;
import com.alvitra.omf.json.jackson.JSONSerializer;
import com.alvitra.omf.mapper.mf.ConverterPluginManager;
import com.alvitra.omf.mf.admin.ObjectMediationFactoryManager;
import com.alvitra.omf.serializer.AliasManager;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.omf.xml.XSerializerFactory;
import com.alvitra.repository.RepositoryContextFactory;
import com.alvitra.repository.cli.RepositoryAccessor;
import com.alvitra.runtime.deploy.CtxDeploymentDescriptor;
import com.alvitra.runtime.deploy.DeployUtils;
import com.alvitra.runtime.deploy.DeploymentDescriptor;
import com.alvitra.runtime.listeners.RuntimeAdvisoryListener;
import com.alvitra.runtime.mf.admin.cfo.ClientConfigurationFactory;
import com.alvitra.runtime.mf.admin.dfo.JDBCConfigurationFactory;
import com.alvitra.runtime.mf.admin.glv.GlobalVariableFactory;
import com.alvitra.runtime.mf.admin.obj.SemanticObjectReferenceStore;
import com.alvitra.runtime.mf.admin.pkg.PackageStore;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationFactory;
import com.alvitra.runtime.mf.admin.tfo.TransportConfigurationFactory;
import com.alvitra.runtime.stats.StatsMonitor;
import com.alvitra.runtime.stats.SystemEnvironment;
import com.alvitra.sdo.AbstractDatagramFactoryManager;
import com.alvitra.sdo.AnnotationManager;
import com.alvitra.sdo.advisory.AdvisoryDatagramFactory;
import com.alvitra.sdo.advisory.RuntimeAdvisory;
import com.alvitra.sdo.enums.Severity;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.OpaqueDatagramFactory;
import com.alvitra.sdo.excp.ExceptionDatagramFactory;
import com.alvitra.sdo.mf.admin.DatagramFactoryManager;
import com.alvitra.sdo.mf.admin.DatagramPrototypeCache;
import com.alvitra.sdo.mf.admin.DatagramPrototypeFactory;
import com.alvitra.sdo.mf.admin.SDRManagerFactory;
import com.alvitra.sdo.mf.admin.SemanticTypeCache;
import com.alvitra.sdo.mf.admin.SemanticTypeFactory;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.FabricManagedComponent;
import com.alvitra.sef.container.ContainerLockSupport;
import com.alvitra.sef.container.FabricContainer;
import com.alvitra.sef.dataspace.DataspaceManager;
import com.alvitra.sef.discovery.DiscoveryModule;
import com.alvitra.sef.discovery.DiscoveryModuleFactory;
import com.alvitra.sef.dispatcher.AbstractOMFManager;
import com.alvitra.sef.dispatcher.AbstractRuntimeContext;
import com.alvitra.sef.dispatcher.ReservedNames;
import com.alvitra.sef.dropbox.DropBoxManager;
import com.alvitra.sef.dropbox.DropBoxManagerImpl;
import com.alvitra.sef.dropbox.DropBoxManagerRemoteImpl;
import com.alvitra.sef.enums.ComponentModel;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.exchange.FabricExchange;
import com.alvitra.sef.group.FabricGroupManager;
import com.alvitra.sef.mf.admin.FabricContext;
import com.alvitra.sef.moderator.FabricNodeRole;
import com.alvitra.sef.moderator.Moderator;
import com.alvitra.sef.network.LinkAddress;
import com.alvitra.sef.network.http.acceptor.HTTPAcceptorFactory;
import com.alvitra.sef.network.http.server.authentication.runtime.HTTPAuthenticationManager;
import com.alvitra.sef.network.http.server.authentication.runtime.HTTPAuthenticationManagerCoreImpl;
import com.alvitra.sef.network.http.server.authentication.runtime.HTTPAuthenticationManagerImpl;
import com.alvitra.sef.network.mf.admin.AcceptorFactoryManager;
import com.alvitra.sef.network.mf.admin.AcceptorFactoryManagerException;
import com.alvitra.sef.network.tlp.acceptor.TLPAcceptorFactory;
import com.alvitra.sef.scheduler.Scheduler;
import com.alvitra.sef.security.AuthenticationModuleFactory;
import com.alvitra.sef.security.SecurityManagerException;
import com.alvitra.sef.service.ServiceContext;
import com.alvitra.sef.service.ServiceManager;
import com.alvitra.service.osf.Service;
import com.alvitra.service.osf.eim.mf.EventIdentityPluginManager;
import com.alvitra.slex.DSLComponent;
import com.alvitra.slex.SemanticLexiconManager;
import com.alvitra.slex.SemanticLexiconProcessor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.FileSystems;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.UUID;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * The Runtime Context is a singleton per JVM. It is created through
 * getInstance() and released through unload().
 * 
 * During initialization the Runtime Context locates and reads its deployment
 * descriptor archive.
 * 
 * The primary functions of this class are:
 * 
 * 1. Store the Runtime Context metadata, such as name, repository binding and
 * components.
 * 
 * 2. Manage Manifests, Datagram Factories and Semantic Types.
 * 
 * 3. Manage the Dataspace, Exchange and bound components.
 * 
 * 4. Provide access to the XML/Java/JSON Serializers.
 * 
 * 5. Provide access to the Repository Context.
 */
public class RuntimeContext extends AbstractRuntimeContext
		implements
		FabricComponent,
		FabricContext,
		DSLComponent<RuntimeContext> {

	/**
	 * The singleton instance
	 */
	protected static RuntimeContext instance = null;

	protected static boolean initialized = false;

	private static boolean printBanner = true;

	// -------------------------------------------------
	// RunTime Context State
	// -------------------------------------------------

	private ConfigurationState configurationState = ConfigurationState.OK;

	/**
	 * Flag indicating that unload of runtime is in progress.
	 */
	private boolean unloadInProgress = false;

	/**
	 * 
	 * The Runtime Context can be initialized in several increasing levels. For
	 * example, when the Runtime is unloaded, first the levels are decreased and
	 * then the destructors are called.
	 * 
	 */
	private int runLevel = 0;

	// -------------------------------------------------
	// Expiration Timer
	// -------------------------------------------------

	private ExpirationTimer expirationTimer = null;

	private HashMap<String, Object> repoParameters = new HashMap<>();

	// -------------------------------------------------
	// EIM Plugin Manager
	// -------------------------------------------------

	private RuntimeEIMPluginManager eimManager = null;
	private RuntimeConverterManager converterManager = null;

	// -------------------------------------------------
	// Acceptor Manager
	// -------------------------------------------------

	private AcceptorFactoryManager accManager = null;

	// ------------------------------------------------
	// Semantic Lexicon Manager
	// ------------------------------------------------

	private RuntimeLexiconManager lexiconManager = new RuntimeLexiconManager();

	// -------------------------------------------------
	// Semantic Lexicon Processor
	// -------------------------------------------------

	private RuntimeLexiconProcessor lexiconProcessor = null;

	// -------------------------------------------------
	// Shutdown Controller
	// -------------------------------------------------

	private ShutdownController shutdownController = null;
	private ShutdownListener shutdownListener = null;

	// -------------------------------------------------
	// ClusterName and Standalone Mode
	// -------------------------------------------------

	private boolean isStandalone = true;

	private boolean isClustered = false;

	// -------------------------------------------------
	// Context Factories
	// -------------------------------------------------

	public ClientConfigurationFactory ClientConfigurationFactory = null;

	public JDBCConfigurationFactory JDBCConfigurationFactory = null;

	public TransportConfigurationFactory TransportConfigurationFactory = null;

	public ServiceConfigurationFactory ServiceConfigurationFactory = null;

	// -------------------------------------------------
	// Object Reference Store
	// -------------------------------------------------

	public SemanticObjectReferenceStore ObjectReferenceStore = null;

	// -------------------------------------------------
	// Package Store
	// -------------------------------------------------

	public PackageStore RuntimePackageStore = null;

	// -------------------------------------------------
	// Drop Box Manager
	// -------------------------------------------------

	private DropBoxManager dropBoxManager = null;

	private DropBoxManagerRemoteImpl dropBoxManagerRemote = null;

	// -------------------------------------------------
	// Attribution Constants
	// -------------------------------------------------

	/**
	 * Default time to wait upon a graceful shutdown.
	 */
	public final static long DEFAULT_SHUTDOWN_TIMEOUT = 10L;

	/**
	 * The name of the installation root directory
	 */
	public final static String STROOT = "alvitra.install.root";

	/**
	 * Name of the JVM property which holds value of context startup
	 * directory.
	 */
	public static final String STARTUP_DIR = "alvitra.runtime.startup.dir";

	/**
	 * Name of the variable containing name of the context.
	 */
	public final static String NAME = "alvitra.runtime.context.name";

	/**
	 * Name of the variable containing name of the cluster.
	 */
	public final static String CLUSTER = "alvitra.runtime.cluster";

	/**
	 * Name of the variable containing the directory of the deployment archive.
	 */
	public final static String DEPLOYMENT = "alvitra.runtime.deployment.dir";

	/**
	 * Name of the variable defining if context should be unloaded automatically
	 * when last component is unbound.
	 */
	public final static String AUTO_UNLOAD = "alvitra.runtime.unload.on.last.unbind";

	/**
	 * Name of the variable defining if context is automatically bound to
	 * Dataspace during startup.
	 */
	public final static String AUTOBIND_DATASPACE = "alvitra.dataspace.auto.bind";

	/**
	 * Name of the variable defining if context is automatically bound to
	 * Coherence Provider during startup.
	 */
	public final static String AUTOBIND_COHERENCE = "alvitra.coherence.auto.bind";

	/**
	 * Name of the system boolean environment variable which enables/disables
	 * persistent entity feature.
	 */
	public final static String PRESENTITY_KEY = "alvitra.runtime.enable.persistent.entity";

	/**
	 * Name of the system boolean environment variable which enables/disables
	 * Security Manager feature.
	 */
	public final static String SECURITY_ENABLED_KEY = "alvitra.runtime.enable.security";

	// -------------------------------------------------
	// Runtime Constants
	// -------------------------------------------------

	/**
	 * System path separator.
	 */
	public final static String SEPARATOR = FileSystems.getDefault().getSeparator();

	/**
	 * Constant used by the "struntime.active" system variable.
	 */
	public final static String STRUNTIME_ACTIVE_KEY = "struntime.active";

	/**
	 * Constant used by the "struntime.active" system variable to indicate the
	 * Runtime Context Initialization is completed.
	 */
	public final static String STRUNTIME_INITIALIZED = "struntime.initialized";

	/**
	 * Constant used by the "struntime.active" system variable to indicate the
	 * Runtime Context Initialization is in progress.
	 */
	public final static String STRUNTIME_INITIALIZING = "struntime.initializing";

	/**
	 * Constant used by the "struntime.active" system variable to indicate the
	 * Runtime Context Initialization is somehow failed.
	 */
	public final static String STRUNTIME_NOT_INITIALIZED = "struntime.not.initialized";

	// -------------------------------------------------
	// System Configuration Properties
	// -------------------------------------------------

	/**
	 * Location of the STROOT directory
	 */
	private String ST_ROOT = System.getenv("STROOT");
	/**
	 * Name of the cluster
	 */
	private String CLUSTER_NAME = System.getProperty(CLUSTER);
	/**
	 * Directory holding the deployment archive
	 */
	private String CDX = System.getProperty(DEPLOYMENT);
	/**
	 * Flag indicating that unload should occur when the last component is
	 * unbound.
	 */
	private String UNLOAD_ON_LAST_UNBIND = System.getProperty(AUTO_UNLOAD);
	/**
	 * Class name of the factory used to bind to the Repository.
	 */
	private String INITIAL_CONTEXT_FACTORY = System.getProperty("alvitra.naming.factory.initial");
	/**
	 * Naming batch size.
	 */
	private String BATCHSIZE = System.getProperty("alvitra.naming.batchsize");
	/**
	 * URL that points to the Repository.
	 */
	private String PROVIDER_URL = System.getProperty("alvitra.naming.provider.url");
	/**
	 * Name of the JAR archive holding provider drivers.
	 */
	private String PROVIDER_JAR = System.getProperty("alvitra.repository.provider.jar");
	/**
	 * Name of the security principal used to bind to Repository.
	 */
	private String SECURITY_PRINCIPAL = System.getProperty("alvitra.naming.security.principal");
	/**
	 * Credentials of the Security Principal used to bind to Repository.
	 */
	private String SECURITY_CREDENTIALS = System.getProperty("alvitra.naming.security.credentials");
	/**
	 * Name of the authentication module used for binding to Repository.
	 */
	private String AUTHENTICATION_MODULE = System.getProperty("alvitra.repository.authentication.module");
	/**
	 * Number of attempts to reconnect to Repository.
	 */
	private String CONNECTION_RETRY = System.getProperty("alvitra.repository.connection.retry");
	/**
	 * Time to wait for a connection to be established with the Repository.
	 */
	private String CONNECTION_TIMEOUT = System.getProperty("alvitra.repository.connection.timeout");
	/**
	 * Time to wait for an IO operation to be performed on the Repository.
	 */
	private String IO_TIMEOUT = System.getProperty("alvitra.repository.io.timeout");

	private String DISCOVERY_PROTOCOL = System.getProperty("alvitra.repository.discovery.protocol");

	private String REPO_AUTO_BIND = System.getProperty("alvitra.repository.auto.bind");

	private String DATASPACE_AUTO_BIND = System.getProperty(AUTOBIND_DATASPACE);

	private String COHERENCE_AUTO_BIND = System.getProperty(AUTOBIND_COHERENCE);

	private String CACHE_FORCE_LOCK = System.getProperty("alvitra.runtime.cache.forcelock");

	private String CTX_TIMEOUT = System.getProperty("alvitra.repository.tx.timeout");

	private String REFERRAL = System.getProperty("alvitra.naming.referral");

	private String PRESENTITY = System.getProperty(PRESENTITY_KEY);

	private String SECURITY_ENABLED = System.getProperty(SECURITY_ENABLED_KEY);

	private String REPO_PARAMETERS = System.getProperty("alvitra.repository.parameters");

	/**
	 * Create a new RuntimeContext.
	 */
	protected RuntimeContext() {
		// We allow only one Runtime Context in a single VM instance.

		synchronized (STRUNTIME_ACTIVE_KEY) {
			// The "struntime.active" system property is the JVM-wide guard, so a second
			// construction attempt fails whether the first is still running or already finished.
			// The check and set run under one lock, so two threads cannot both pass the check. The
			// lock object is the constant string literal, which the JVM interns, so every class
			// that locks the same literal shares this lock.
			if (STRUNTIME_INITIALIZED.equalsIgnoreCase(System.getProperty(STRUNTIME_ACTIVE_KEY))) {
				throw new RuntimeException("Runtime Context already initialized in current JVM.");
			} else if (STRUNTIME_INITIALIZING.equalsIgnoreCase(System.getProperty(STRUNTIME_ACTIVE_KEY))) {
				throw new RuntimeException("Runtime Context is already being initialized in current JVM.");
			} else {
				System.setProperty(STRUNTIME_ACTIVE_KEY, STRUNTIME_INITIALIZING);
			}

		}

		// Any exception thrown before initialized becomes true leaves the property set to "not
		// initialized". A later construction attempt is then allowed again.
		try {

			// Check if we have other active contexts (Session Contexts).
			if (ClientState.isActive()) {
				throw new RuntimeException(
						"Runtime Context failed to initialize. Active Client Context detected.");
			}

			// The VM is now marked as Runtime Holder.
			RuntimeState.setState(true);

			// The Context Factory/Manager is immediately initialized.
			this.initFabricContextFactory();

			// ------------------------------------------
			// Initialization of Run Levels 0 to 4
			// ------------------------------------------
			this.initRunLevel0();

			this.initRunLevel1();

			this.initRunLevel2();

			this.initRunLevel3();

			this.initRunLevel4();

			// Print class paths, banner and environment
			this.printVariousInfo();

			// This is set only after all five run levels complete. The remaining modules are
			// started later by completeInitialization(), which getInstance() calls.
			initialized = true;
		} finally {
			// The property is always written here, including when a run level throws. This stops
			// it from staying at "initializing" forever and blocking every later attempt.
			synchronized (STRUNTIME_ACTIVE_KEY) {
				System.setProperty(STRUNTIME_ACTIVE_KEY,
						initialized ? STRUNTIME_INITIALIZED : STRUNTIME_NOT_INITIALIZED);
			}
		}
	}

	private void printVariousInfo() {
		this.printAllClassPaths();
		if (printBanner) {
			Banner.printBanner(System.out);
		}
		if (Trace.isEnabled(this.getClass().getName())) {
			this.printEnvironment();
		}
	}

	private void printAllClassPaths() {
		try {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			manifestManager.getLoaderRegistry().printAllClassPaths(new PrintStream(baos, true));
			baos.close();
			Trace.logDebug(PackageLoaderRegistry.class, baos.toString());
		} catch (final Exception ex) {
			logException(ex, false);
		}
	}

	public int getRunLevel() {
		return runLevel;
	}

	public int getInitLevel() {
		return initLevel;
	}

	/**
	 * Null and empty values are skipped, so an existing key keeps its earlier value.
	 */
	private void putToEnvironment(String key, String value) {
		if (value != null && !value.isEmpty()) {
			environment.put(key, value);
		}
	}

	public ConfigurationState getConfigurationState() {
		return configurationState;
	}

	public synchronized void setConfigurationState(ConfigurationState newState) {
		configurationState = newState;
	}

	private void initRunLevel0() {
		logInfo("------------------------------------------------");
		logInfo("Runtime Context Initializing... Run Level 0.");
		logInfo("------------------------------------------------");

		this.initPackageManifestManager();
		this.initSemanticTypeFactory();
		this.initOMFManager();
		this.initDeploymentDescriptor();
		this.initExpirationTimer();
		this.initSTRoot();
		this.initEnvironment();
		this.initSystemSemanticTypes();

		runLevel = 0;

		logInfo("------------------------------------------------");
		logInfo("Runtime Context Initialized. Run Level 0. OK");
		logInfo("------------------------------------------------");
	}

	private void initDeploymentDescriptor() {
		try {
			ctxDescriptorFilename = this.findDeploymentDescriptor();
			logInfo("Deployment Descriptor Archive: " + ctxDescriptorFilename + ".");
		} catch (Throwable t) {
			this.processInitDDXException(t, -1002);
		}

		// After a successful lookup, we immediately try to read the descriptor.

		try {
			// This runs even when the lookup failed, but processInitDDXException exits the JVM, so
			// a null filename never reaches the reader.
			ctxDescriptor = DeployUtils.getDeploymentDescriptor(this.ctxDescriptorFilename, this.xSerializer);
		} catch (Throwable t) {
			this.processInitDDXException(t, -1003);
		}

		// The next step is to validate the descriptor: Context Type, Context
		// Name and Container class.

		// Print Container Info.
		if (ctxDescriptor.getContextType().equals(Context.CTX_APPLICATION)) {
			logInfo("Runtime Context type is Application.");
		} else if (ctxDescriptor.getContextType().equals(Context.CTX_EX_CONTAINER)) {
			logInfo("Runtime Context type is External Container.");
		} else if (ctxDescriptor.getContextType().equals(Context.CTX_TF_CONTAINER)) {
			logInfo("Runtime Context type is Service Event Fabric Container.");
		} else {
			this.processInitDDXError("Unsupported Context Type '" + ctxDescriptor.getContextType() + "'.", -1004);
		}

		logInfo("Deployment Descriptor Vendor: " + ctxDescriptor.getVendorString() + ".");

		// Ensure Component Name.
		if (ctxDescriptor.getContextName() == null || ctxDescriptor.getContextName().isEmpty()) {
			this.processInitDDXError("Context Name is empty or null.", -1005);
		}

		// Check if container class can be loaded by this Runtime Context.
		if (!ctxDescriptor.isContainerValid()) {
			this.processInitDDXError("Container class '" + ctxDescriptor.getContainerClass() + "' not found.", -1006);
		}

		logDebug("Container class '" + ctxDescriptor.getContainerClass() + "'.");

	}

	private void processInitDDXException(Throwable throwable, int code) {
		this.processInitException(throwable, "Deployment Descriptor", code);
	}

	private void processInitDDXError(String message, int code) {
		this.processInitDDXException(new RuntimeContextException(message), code);
	}

	private final static String DDX_JAR_NAME = FileSystems.getDefault().getSeparator() + "stdeploy.jar";

	private String findDeploymentDescriptor() throws Exception {
		String retval = null;

		// The deployment directory set by JVM parameter
		if (CDX != null) {
			retval = CDX + DDX_JAR_NAME;
			if (FileIOUtils.fileAvailable(retval)) {
				logInfo("Runtime deployment descriptor set by JVM parameter.");
				return retval;
			}
		} else {
			for (String cpe : JARUtils.getClassPath()) {
				// Check for proper name.
				if (cpe.toLowerCase().endsWith(DDX_JAR_NAME)) {
					return cpe;
				}

				File file = new File(cpe);

				// Skip class path entries that are not files
				if (!file.isFile()) {
					continue;
				}

				// Only jar files are opened. Classpath directories and missing paths are skipped
				// by the isFile check above.
				JarFile jarFile = new JarFile(file);

				// Check for the DDX file entry.
				try {
					if (jarFile.getEntry("rtcontext.cdx") != null) {
						return cpe;
					}
				} finally {
					jarFile.close();
				}

			}
		}

		// The deployment descriptor is not found.
		throw new RuntimeContextException("Deployment archive not found.");
	}

	private void initSTRoot() {
		// A descriptor STROOT replaces the environment value. A missing descriptor path falls back
		// to the environment only if that path exists; otherwise the missing descriptor path is
		// kept.
		if (ctxDescriptor.getSTRoot() != null) {
			this.ST_ROOT = ctxDescriptor.getSTRoot();
			if (!new File(this.ST_ROOT).exists()) {
				logInfo("WARNING: STROOT of Deployment Descriptor is invalid: path does not exist.");
				String STROOT_ENV = System.getenv("STROOT");
				if (STROOT_ENV != null && new File(STROOT_ENV).exists()) {
					logInfo("Environment variable STROOT is used.");
					this.ST_ROOT = STROOT_ENV;
				}
			}
		}

		if (ST_ROOT == null) {
			this.processInitError("Variable STROOT is undefined.", "Environment", -1007);
		}

		environment.put(STROOT, ST_ROOT);
	}

	private void initEnvironment() {
		environment.put("alvitra.naming.factory.initial", ctxDescriptor.getInitialContextFactory());
		environment.put("alvitra.naming.batchsize", ctxDescriptor.getBatchSize());
		environment.put("alvitra.naming.provider.url", ctxDescriptor.getProviderURL());
		environment.put("alvitra.repository.provider.jar", ctxDescriptor.getProviderArchive());
		environment.put("alvitra.naming.security.principal", ctxDescriptor.getSecurityPrincipal());
		environment.put("alvitra.naming.security.credentials", ctxDescriptor.getSecurityCredentials());
		environment.put("alvitra.repository.authentication.module", ctxDescriptor.getAuthenticationModule());
		environment.put("alvitra.repository.connection.retry", ctxDescriptor.getConnectionRetry());
		environment.put("alvitra.repository.connection.timeout", ctxDescriptor.getConnectionTimeout());
		environment.put("alvitra.repository.io.timeout", ctxDescriptor.getIOTimeout());
		environment.put("alvitra.repository.discovery.protocol", ctxDescriptor.getDiscoveryProtocol());
		environment.put("alvitra.repository.auto.bind", ctxDescriptor.isRepositoryAutoBind());
		// The descriptor timeout must be numeric text. A null or non-numeric value throws here, at
		// run level 0, before the environment error handling is reached.
		environment.put("alvitra.repository.tx.timeout", Long.parseLong(ctxDescriptor.getContextTimeout()));
		environment.put("alvitra.naming.referral", ctxDescriptor.getReferral());
		environment.put("alvitra.runtime.context.name", ctxDescriptor.getContextName());
		environment.put(AUTOBIND_DATASPACE, ctxDescriptor.isDataspaceAutoBind());
		environment.put(AUTOBIND_COHERENCE, ctxDescriptor.isCoherenceAutoBind());
		environment.put("alvitra.runtime.cache.forcelock", ctxDescriptor.isRuntimeCacheForceLock());
		environment.put(AUTO_UNLOAD, ctxDescriptor.isRuntimeContextAutoUnload());
		environment.put(PRESENTITY_KEY, ctxDescriptor.isPresence());
		environment.put(SECURITY_ENABLED_KEY, ctxDescriptor.isSecurityEnabled());
		environment.put(CLUSTER, ctxDescriptor.getClusterName());

		// Standalone environment overrides.

		if (CDX != null) {
			environment.put(DEPLOYMENT, CDX);
		}

		if (INITIAL_CONTEXT_FACTORY != null) {
			environment.put("alvitra.naming.factory.initial", INITIAL_CONTEXT_FACTORY);
		}

		if (BATCHSIZE != null) {
			environment.put("alvitra.naming.batchsize", BATCHSIZE);
		}

		if (PROVIDER_URL != null) {
			environment.put("alvitra.naming.provider.url", PROVIDER_URL);
		}

		if (PROVIDER_JAR != null) {
			environment.put("alvitra.repository.provider.jar", PROVIDER_JAR);
		}

		if (SECURITY_PRINCIPAL != null) {
			environment.put("alvitra.naming.security.principal", SECURITY_PRINCIPAL);
		}

		if (SECURITY_CREDENTIALS != null) {
			environment.put("alvitra.naming.security.credentials", SECURITY_CREDENTIALS);
		}

		if (AUTHENTICATION_MODULE != null) {
			environment.put("alvitra.repository.authentication.module", AUTHENTICATION_MODULE);
		}

		if (CONNECTION_RETRY != null) {
			environment.put("alvitra.repository.connection.retry", CONNECTION_RETRY);
		}

		if (CONNECTION_TIMEOUT != null) {
			environment.put("alvitra.repository.connection.timeout", CONNECTION_TIMEOUT);
		}

		if (IO_TIMEOUT != null) {
			environment.put("alvitra.repository.io.timeout", IO_TIMEOUT);
		}

		if (DISCOVERY_PROTOCOL != null) {
			environment.put("alvitra.repository.discovery.protocol", DISCOVERY_PROTOCOL);
		}

		if (REPO_AUTO_BIND != null) {
			environment.put("alvitra.repository.auto.bind", Boolean.valueOf(REPO_AUTO_BIND));
		}

		if (CTX_TIMEOUT != null) {
			environment.put("alvitra.repository.tx.timeout", Long.parseLong(CTX_TIMEOUT));
		}

		if (REFERRAL != null) {
			environment.put("alvitra.naming.referral", REFERRAL);
		}

		if (DATASPACE_AUTO_BIND != null) {
			environment.put(AUTOBIND_DATASPACE, Boolean.valueOf(DATASPACE_AUTO_BIND));
		}

		if (COHERENCE_AUTO_BIND != null) {
			environment.put(AUTOBIND_COHERENCE, Boolean.valueOf(COHERENCE_AUTO_BIND));
		}

		if (CACHE_FORCE_LOCK != null) {
			environment.put("alvitra.runtime.cache.forcelock", Boolean.valueOf(CACHE_FORCE_LOCK));
		}

		if (UNLOAD_ON_LAST_UNBIND != null) {
			environment.put(AUTO_UNLOAD, Boolean.valueOf(UNLOAD_ON_LAST_UNBIND));
		}

		if (PRESENTITY != null) {
			environment.put(PRESENTITY_KEY, Boolean.valueOf(PRESENTITY));
		}

		if (SECURITY_ENABLED != null) {
			environment.put(SECURITY_ENABLED_KEY, Boolean.valueOf(SECURITY_ENABLED));
		}

		if (PRESENTITY != null) {
			environment.put(PRESENTITY_KEY, Boolean.valueOf(PRESENTITY));
		}

		if (CLUSTER_NAME != null) {
			environment.put(CLUSTER, CLUSTER_NAME);
		}

		try {
			// The resolved directory comes from the system property if set, otherwise from the
			// descriptor, and "." when the descriptor value is empty. It must exist and be a
			// directory, or the JVM exits with -1008.
			environment.put(STARTUP_DIR, getStartupDir(ctxDescriptor));
			logInfo("Startup directory: '" + getStartupDir() + "'.");
		} catch (IOException ioe) {
			this.processInitError("Invalid startup directory '" + ioe.getMessage() + "'.", "Environment", -1008);
		}

		// Name validation runs after the overrides, so a JVM-supplied name is validated too. Any
		// space character rejects it.
		name = (String) environment.get(NAME);

		if (!validateName(name)) {
			this.processInitError("Context name '" + name + "' has invalid format.", "Environment", -1009);
		}

		type = "RuntimeContext";

		model = ComponentModel.CTX_RUNTIME;

		eventScope = EventScope.GLOBAL;

		domain = (String) environment.get("alvitra.naming.referral");
		if (StringUtils.isEmpty(domain)) {
			this.processInitError("DOMAIN (REFERRAL) is undefined.", "Environment", -1010);
		}

		isClustered = ctxDescriptor.isClusterEnabled();

		if (isClustered && StringUtils.isEmpty(this.getClusterName())) {
			this.processInitError("Cluster is enabled, but CLUSTER_NAME is undefined.", "Environment", -1011);
		}

		isSecurityEnabled = (Boolean) environment.get(SECURITY_ENABLED_KEY);

		// Presence requires dataspace auto-bind. Both values are unboxed here, so a null in either
		// key throws NullPointerException rather than reporting error -1012.
		if (isPresenceEnabled()) {
			if (!(Boolean) environment.get(AUTOBIND_DATASPACE)) {
				this.processInitError("Incompatible parameters: PRESENCE = true and DSPACE_AUTO_BIND = false.",
						"Environment", -1012);
			}
		}

		if (ctxDescriptor.getContextType().equals(Context.CTX_TF_CONTAINER)) {
			logInfo("Runtime Context is Service Event Fabric Container. Caching disabled.");
			logInfo("Runtime Cache disabled..");
			logInfo("Persistence core auto-loaded..");
			logInfo("Dataspace core auto-loaded..");
		}

		String ioTimeout = (String) environment.get("alvitra.repository.io.timeout");
		if (ioTimeout != null && !ioTimeout.isEmpty()) {
			this.addRepositoryParameter("IoThreadCycle", ioTimeout);
		}

		// Descriptor parameters are added after IoThreadCycle, and JVM parameters after those, so
		// a later source overwrites an earlier key.
		for (String key : ctxDescriptor.getRepositoryParameters()) {
			String val = ctxDescriptor.getRepositoryParameter(key);
			logDebug("Adding Repository Parameter from descriptor: " + key + "=" + val + "...");
			this.addRepositoryParameter(key, val);
		}

		// All parameters coming by System Properties are checked.

		if (REPO_PARAMETERS != null) {
			// There is a value defined. We parse it.
			StringTokenizer st = new StringTokenizer(REPO_PARAMETERS, "&");
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				// Tokens without exactly one '=' are dropped without notice. That includes values
				// that themselves contain '=', such as "a=b=c".
				String[] val = token.split("=");
				if (val.length == 2) {
					String key = val[0];
					String value = val[1];

					logDebug("Adding JVM Repository Parameter: " + key + "=" + value + "...");
					this.addRepositoryParameter(key, value);
				}
			}
		}

	}

	public static String getStartupDir(CtxDeploymentDescriptor dd) throws IOException {
		String startupDirPath = System.getProperty(STARTUP_DIR);

		if (startupDirPath == null) {
			startupDirPath =
					(StringUtils.isEmpty(dd.getStartupDir()))
							? "."
							: dd.getStartupDir();
		}

		try {
			File startupDirFile = new File(startupDirPath).getCanonicalFile();

			if (!startupDirFile.exists() || !startupDirFile.isDirectory()) {
				throw new IOException();
			}

			return startupDirFile.getAbsolutePath();
		} catch (IOException ex) {
			throw new IOException(startupDirPath);
		}
	}

	/**
	 * A valid name is non-null, non-empty and has no space characters anywhere.
	 */
	private boolean validateName(String name) {
		return name != null && !name.isEmpty() &&
				IntStream.range(0, name.length()).noneMatch(i -> Character.isSpaceChar(name.charAt(i)));
	}

	private void addRepositoryParameter(String key, String value) {
		// The value is converted by suffix. "true" or "false" in any case becomes a Boolean.
		// "30%L" becomes Long 30, "5%I" becomes Integer 5, "1.5%D" becomes Double 1.5, and "2%F"
		// becomes Float 2.0. Any other value stays a String. A suffixed value with a non-numeric
		// body throws NumberFormatException. A null value throws NullPointerException.
		if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
			repoParameters.put(key, Boolean.valueOf(value));
		} else if (value.endsWith("%L")) {
			repoParameters.put(key, new Long(value.substring(0, value.length() - 2)));
		} else if (value.endsWith("%I")) {
			repoParameters.put(key, new Integer(value.substring(0, value.length() - 2)));
		} else if (value.endsWith("%D")) {
			repoParameters.put(key, new Double(value.substring(0, value.length() - 2)));
		} else if (value.endsWith("%F")) {
			repoParameters.put(key, new Float(value.substring(0, value.length() - 2)));
		} else {
			repoParameters.put(key, value);
		}
	}

	private void initExpirationTimer() {
		// A license timestamp of zero or less means no expiration timer. Otherwise the timer is
		// checked at once and started only after full initialization.
		if (ctxDescriptor.getLicenseTs() > 0) {
			this.expirationTimer = new ExpirationTimer(this, ctxDescriptor.getLicenseTs());
			this.expirationTimer.check();
		}
	}

	private void startExpirationTimer() {
		if (this.expirationTimer != null) {
			this.expirationTimer.start();
			logInfo("Expiration Timer started.");
		}
	}

	private void destroyExpirationTimer() {
		try {
			if (this.expirationTimer != null) {
				this.expirationTimer.stop();
				this.expirationTimer = null;
				logInfo("Expiration Timer destroyed.");
			}
		} catch (Throwable t) {
			logException(t, true, "Destroying Expiration Timer failed.");
		}
	}

	private void initRunLevel1() {
		logInfo("------------------------------------------------");
		logInfo("Runtime Context Initializing... Run Level 1.");
		logInfo("------------------------------------------------");

		// ---------------------
		// Initialization of RepositoryContext
		// ---------------------

		if (environment.get("alvitra.repository.auto.bind") != null
				&& (Boolean) environment.get("alvitra.repository.auto.bind")) {
			logDebug("Repository Autobind is 'true'.");

			try {
				final String REPO_CTX = "Repository";

				logInfo("Initializing " + REPO_CTX + ".");

				repoParameters.put("PACKAGE_LOAD_REGISTRY_OBJ", this.manifestManager.getLoaderRegistry());
				repoParameters.put("LOADED_PACKAGES_PROVIDER", this.loadedPackagesProvider);

				repositoryContext = RepositoryContextFactory.createRepositoryContext(environment, repoParameters);
				logDebug("Opening Repository...");
				// The repository is created on first open when it does not exist yet.
				repositoryToken = repositoryContext.open(!repositoryContext.exists());
				repositoryContext.beginXact(this, this.getRepositoryContextTxTimeout());

				logInfo("Repository Vendor: " + repositoryContext.getVendorString() + ".");

				// Register the state and artifact change listeners
				logDebug("Registering Repository State Change Listener...");
				repositoryContext.setRepositoryStateChangeListener(rscListener);

				logDebug("Registering Artifact State Change Listener...");
				repositoryContext.setRepositoryArtifactChangeListener(ascListener);

				repositoryContext.commitXact();
				isRepositoryBound = true;

				logInfo("Repository initialized.");
			} catch (final Throwable tr) {
				if (repositoryContext != null) {
					repositoryContext.abortXactSafe();
				}
				processInitException(tr, "Repository", -1100);
			}
		} else {
			logDebug("Repository Autobind is 'false'. Repository Context will not be bound.");
			this.isRepositoryBound = false;
		}

		initRepositoryAccessor();

		runLevel = 1;

		logInfo("------------------------------------------------");
		logInfo("Runtime Context Initialized. Run Level 1. OK");
		logInfo("------------------------------------------------");
	}

	private void destroyRepository() {

		try {
			if (this.isRepositoryBound && this.repositoryContext != null && this.repositoryContext.isOpen()) {
				repositoryContext.close(repositoryToken);
				repositoryContext = null;
				repositoryAccessor = null;
				logInfo("Repository closed.");
			}
		} catch (final Throwable tr) {
			logException(tr, true, "Destroying Repository failed.");
		}
	}

	private void initRunLevel2() {
		logInfo("------------------------------------------------");
		logInfo("Runtime Context Initializing... Run Level 2.");
		logInfo("------------------------------------------------");

		// The factories and stores receive the repository context even when it was never bound, in
		// which case it is null.
		ClientConfigurationFactory = new ClientConfigurationFactory(super.repositoryContext);
		JDBCConfigurationFactory = new JDBCConfigurationFactory(super.repositoryContext);
		TransportConfigurationFactory = new TransportConfigurationFactory(super.repositoryContext);
		ServiceConfigurationFactory = new ServiceConfigurationFactory(super.repositoryContext);

		logDebug("Initialized Context Factories.");

		ObjectReferenceStore = new SemanticObjectReferenceStore(super.repositoryContext);

		RuntimePackageStore = new PackageStore(super.repositoryContext);

		logDebug("Initialized Context Stores.");

		runLevel = 2;

		logInfo("------------------------------------------------");
		logInfo("Runtime Context Initialized. Run Level 2. OK");
		logInfo("------------------------------------------------");
	}

	private void initRunLevel3() {
		logInfo("------------------------------------------------");
		logInfo("Runtime Context Initializing. Run Level 3.");
		logInfo("------------------------------------------------");

		this.initModule(() -> this.initGlobalVariableFactory(), "Global Variable Factory", 1300);

		this.initModule(() -> this.initSecurityManager(), "Security Manager", 1301);

		this.initModule(() -> this.initSerialSchemas(), "Serial Schemas", 1302);

		this.initModule(() -> this.initPackageManifest(), "Runtime Package Manifest", 1303);

		this.initModule(() -> this.initCustomSemanticTypes(), "Custom Semantic Types", 1304);

		this.initModule(() -> this.initDatagramFactories(), "Datagram Factories", 1305);

		this.initModule(() -> this.initTypeAnalyzerFactory(), "Type Analyzer Factory", 1306);

		this.initModule(() -> this.initDiscoveryModule(), "Discovery Module", 1307);

		this.initModule(() -> this.initAcceptorFactoryManager(), "Acceptor Factories", 1308);

		this.initModule(() -> this.initExchange(), "Fabric Exchange", 1309);

		// The exchange is started right after it is initialized. The admin acceptor, event
		// dispatcher and TLP acceptors are then brought up over it, each only when its mode
		// allows.
		this.initModule(() -> this.startExchange(), "Fabric Exchange", "starting", 1310);

		this.initModule(
				() -> this.initAdminAcceptor(),
				"Admin HTTP Acceptor",
				1311,
				adminMode);

		this.initModule(
				() -> this.initRuntimeEventDispatcher(),
				"Runtime Event Dispatcher",
				1312,
				!initMode);

		this.initModule(
				() -> this.startTLPAcceptors(),
				"TLP Acceptors",
				"starting",
				1313,
				!initMode && !noTlpMode);

		this.initModule(() -> this.initLogEventSender(), "Log Event Sender", 1314);

		this.runLevel = 3;

		logInfo("------------------------------------------------");
		logInfo("Runtime Context Initialized. Run Level 3. OK");
		logInfo("------------------------------------------------");
	}

	private void initRunLevel4() {
		logInfo("------------------------------------------------");
		logInfo("Runtime Context Initializing. Run Level 4.");
		logInfo("------------------------------------------------");

		this.initModule(() -> this.initEIMPluginManager(), "Event Identity Plugins", 1400);

		this.initModule(() -> this.initConverterManager(), "Converter Plugins", 1401);

		// The drop box manager looks up the HTTP acceptor factory, so the acceptor factory manager
		// from run level 3 must already exist.
		this.initModule(() -> this.initDropBoxManager(), "Drop Box Manager", 1402);

		this.initModule(
				() -> this.initDropBoxManagerRemote(),
				"Drop Box Manager Remote",
				1403,
				!initMode);

		this.initModule(() -> this.initDataspaceManager(), "Dataspace Manager", 1404);

		// Drop box paths are validated only after the dataspace manager exists, not directly after
		// the drop box manager is created.
		this.initModule(() -> this.validateDropBoxPaths(), "Drop Box Manager Paths", 1405);

		this.initModule(() -> this.initHTTPAuthenticationManager(), "HTTP Authentication Manager", 1406);

		this.initModule(() -> this.initDSLProcessor(), "DSL Processor", 1407);

		this.initModule(
				() -> this.initSessionManager(),
				"Runtime Session Manager",
				1408,
				!initMode);

		this.initModule(() -> this.completeSecurityManagerInitialization(), "Complete Security Manager", 1409);

		this.initModule(() -> this.initCoherenceAgent(), "Coherence Agent", 1410);

		this.initModule(() -> this.initSecurityKeyStore(), "Security Key Store", 1411);

		this.initModule(() -> this.initScheduler(), "Scheduler", 1412);

		this.initModule(() -> this.loadDataConstraints(), "Data Constraints", "loading", 1413);

		this.initStartTime();

		this.initModule(
				() -> this.joinSysplex(),
				"Join",
				"sysplex",
				1414,
				!initMode && !maintainMode);

		this.runLevel = 4;

		logInfo("------------------------------------------------");
		logInfo("Runtime Context Initialized. Run Level 4. OK");
		logInfo("------------------------------------------------");
	}

	protected void completeInitialization() {
		this.initModule(() -> this.openDataspaceManager(), "Dataspace Manager", "opening", 1415);

		this.initModule(() -> this.initServiceManager(), "Service Manager", 1416);

		this.initModule(() -> this.openScheduler(), "Scheduler", "recovery", 1417);

		this.initModule(
				() -> this.startAcceptorFactoryManager(),
				"Acceptors",
				"starting",
				1418,
				!initMode && !maintainMode);

		this.initModule(() -> this.initStatsMonitor(), "Stats Monitor", 1419, !initMode);

		this.registerShutdownStuff();

		this.startExpirationTimer();

		// We complete the initialization.

		this.initLevel = -1;
	}

	private void initModule(InitMethod m, String name, int code) {
		this.initModule(m, name, "initialization", code, true);
	}

	private void initModule(InitMethod m, String name, int code, boolean go) {
		this.initModule(m, name, "initialization", code, go);
	}

	private void initModule(InitMethod m, String name, String category, int code) {
		this.initModule(m, name, category, code, true);
	}

	/**
	 * Each module records its positive code in initLevel before running, so ping() can report
	 * which module is starting. On failure, processInitException logs, cleans up and exits the JVM
	 * with the negated code; for example, Discovery Module code 1307 exits with -1307. When go is
	 * false the module is skipped and initLevel is left unchanged.
	 */
	private void initModule(InitMethod m, String name, String action, int code, boolean go) {
		if (go) {
			initLevel = code;

			try {
				this.clearInitProperties();
				m.run();
			} catch (Throwable t) {
				this.processInitException(t, name, action, -code);
			}
		}
	}

	public PingResult ping() {
		return this.ping(null);
	}

	public PingResult ping(String version) {
		PingResult pr = null;
		// Only a non-null version string that differs from this node's version produces a
		// mismatch; a null version always counts as a match.
		if (this.initLevel < 0) {
			if (version != null &&
					!com.alvitra.Version.getVersion().equals(version)) {
				pr = this.createPingResult(PingState.AVAILABLE_VERSION_MISMATCH, -1);
			} else {
				pr = this.createPingResult(PingState.AVAILABLE, -1);
			}
		} else {
			pr = this.createPingResult(PingState.INITIALIZING, initLevel);
		}
		return pr;
	}

	private PingResult createPingResult(PingState state, int initLevel) {
		return new PingResult(
				state,
				this.getName(),
				this.getNodeRole(),
				com.alvitra.Version.getVersion(),
				this.getPeerState(),
				this.getModerator().getFabricNode().getProcessID(),
				this.getDomain(),
				this.listOrganizations(),
				initLevel,
				this.initProperties);
	}

	boolean isUnloadInProgress() {
		return unloadInProgress;
	}

	/**
	 * Force "unload" of the runtime context. Run levels are downgraded one by
	 * one and the modules of each level are destroyed.
	 */
	public void unload() {
		// The flag makes a repeated or re-entrant call during unload, for example from the
		// auto-unload worker, do nothing. The flag is a plain field, so two threads calling at the
		// same moment are not excluded.
		if (!unloadInProgress) {
			// We start unload.
			unloadInProgress = true;

			// Run levels are torn down from highest to lowest. The runtime state is marked
			// inactive after level 4, so checkAutoUnload and shutdownOnExit stop acting during the
			// rest of the teardown.
			stopRunLevel4();

			RuntimeState.setState(false);

			this.stopRunLevel3();

			this.stopRunLevel2();

			this.stopRunLevel1();

			destroyFabricContextFactory();

			if (instance != null) {
				instance = null;
				initialized = false;
				synchronized (STRUNTIME_ACTIVE_KEY) {
					System.setProperty(STRUNTIME_ACTIVE_KEY, STRUNTIME_NOT_INITIALIZED);
				}
			}
			unloadInProgress = false;
		}
	}

	private void stopRunLevel1() {
		logInfo("Runtime Context Shutdown. Downgrade to Run Level 0...");
		this.destroyOMFManager();
	}

	private void stopRunLevel2() {
		logInfo("Runtime Context Shutdown. Downgrade to Run Level 1...");
		try {
			// A user-supplied controller runs before the repository is closed.
			if (this.shutdownController != null) {
				this.shutdownController.shutdown();
			}
			this.destroyRepository();
		} catch (Throwable t) {
			logException(t, true);
			logError("Downgrade failed.");
		}
	}

	private void stopRunLevel3() {
		logInfo("Runtime Context Shutdown. Downgrade to Run Level 2...");
		try {
			//	Wait for about 0.5 seconds
			Utils.sleep(500L);
			this.destroyLogEventSender();
			this.destroySessionManager();
			this.destroyRuntimeEventDispatcher();
			this.destroyDiscoveryModule();
			this.destroyExchange();
			this.destroyPackageManifestManager();
			this.destroySecurityManager();
		} catch (Throwable t) {
			logException(t, true);
			logError("Downgrade failed.");
		}
	}

	private void stopRunLevel4() {
		logInfo("Runtime Context Shutdown. Downgrade to Run Level 3...");
		try {
			// -----------------------------------------------------------------
			// Ensures that expiration timer certainly stops
			// -----------------------------------------------------------------
			this.destroyExpirationTimer();

			// -----------------------------------------------------------------
			// Closes the administrative acceptor.
			// -----------------------------------------------------------------
			this.destroyAdminAcceptor();

			// -----------------------------------------------------------------
			// Stops the stats monitor.
			// -----------------------------------------------------------------
			this.destroyStatsMonitor();

			this.detachFromSysplex();

			this.destroyServiceManager();

			this.destroySecurityKeyStore();

			this.destroyScheduler();

			this.destroyDropBoxManagerRemote();

			this.destroyDropBoxManager();

			this.destroyCoherenceAgent();

			this.destroyAcceptorFactoryManager();

			this.destroySystemConnection();

			this.destroyDataspaceManager();

			this.destroyTypeAnalyzerFactory();
		} catch (Throwable t) {
			logException(t, true);
			logError("Downgrade failed.");
		}
	}

	/**
	 * Return true if Runtime Context runs in Standalone mode.
	 * 
	 * @return true if standalone, else false.
	 */
	public final boolean isStandalone() {
		return isStandalone;
	}

	/**
	 * Return true if cluster is enabled in the deployment descriptor.
	 * 
	 * @return true if cluster is enabled.
	 */
	public final boolean isClustered() {
		return isClustered;
	}

	/**
	 * Return Name of the cluster.
	 * 
	 * @return name of the cluster or null.
	 */
	public final String getClusterName() {
		return (String) environment.get(CLUSTER);
	}

	protected void setStandalone(boolean isStandalone) {
		this.isStandalone = isStandalone;
	}

	/**
	 * Return the STROOT location.
	 * 
	 * @return STROOT value.
	 */
	public final String getSTRootDir() {
		return ST_ROOT;
	}

	/**
	 * Return a location of a startup directory. The startup directory is used
	 * as a base for relative filenames.
	 * 
	 * @return The startup directory.
	 */
	@Override
	public final String getStartupDir() {
		return (String) environment.get(STARTUP_DIR);
	}

	/**
	 * Returns a file instance based on the specified file path name relative to
	 * the startup directory. Does not perform any I/O operations or checks if
	 * the returned file exists.
	 * 
	 * @param fileName
	 *            The file path name that is relative to a startup directory.
	 * @return File instance created based on the specified file path.
	 */
	public final File getFileInStartupDir(String fileName) {
		return new File(this.getStartupDir(), fileName);
	}

	/**
	 * Return the environment of the Runtime Context.
	 * 
	 * @return The environment of the Runtime Context.
	 */
	public final Map<String, Object> getEnvironment() {
		return environment;
	}

	/**
	 * Return a timeout value for a Transaction object that is going to be used
	 * with a Repository Context.
	 * 
	 * @return Tx Timeout value
	 */
	public final long getRepositoryContextTxTimeout() {
		return (Long) environment.get("alvitra.repository.tx.timeout");
	}

	/**
	 * Print current Runtime Environment configuration.
	 */
	public void printEnvironment() {
		//
		// Sort environment variables in alphabetical order for better readability.
		// 
		int maxNameLength = 0;
		int maxValueLength = 0;
		List<String> names = new ArrayList<>(environment.keySet());
		Collections.sort(names);
		List<String> values = new ArrayList<>(names.size());
		for (String name : names) {
			String value = environment.get(name) != null ? environment.get(name).toString() : "";
			// Non-empty credentials are masked so the printed environment does not show them.
			if (name.equals("alvitra.naming.security.credentials") && !value.isEmpty()) {
				value = "*****";
			}
			values.add(value);
			if (name.length() > maxNameLength) {
				maxNameLength = name.length();
			}
			if (value.length() > maxValueLength) {
				maxValueLength = value.length();
			}
		}
		// The border covers the widest name, the widest value and the three spaces between the
		// columns.
		char[] borderArray = new char[maxNameLength + maxValueLength + 3];
		Arrays.fill(borderArray, '-');
		String border = new String(borderArray);

		// Print configuration
		System.out.println("\t" + border);
		String format = "\t%1$-" + maxNameLength + "s   %2$s \n";
		for (int i = 0; i < names.size(); i++)
			System.out.printf(format, names.get(i), values.get(i));
		System.out.println("\t" + border + "\n");
	}

	/**
	 * Return a singleton instance of Runtime Context to a caller.
	 * 
	 * @return A singleton instance of Runtime Context.
	 */
	public static RuntimeContext getInstance() {

		if (instance == null) {
			synchronized (RuntimeContext.class) {
				// check again as multiple threads
				// can reach above step
				if (instance == null) {
					// The constructor and completeInitialization() both run under the class lock.
					// The instance field is assigned before completeInitialization(), so a thread
					// that sees a non-null instance outside the lock may get a context whose init
					// level is not yet -1. ping() reports that state as INITIALIZING.
					instance = new RuntimeContext();
					instance.completeInitialization();
				}
			}
		}

		return instance;
	}

	/**
	 * Returns true if RuntimeContext is properly initialized.
	 * 
	 * @return true if RuntimeContext is properly initialized.
	 */
	public static boolean isInitialized() {
		return initialized;
	}

	/**
	 * Return the Package Loader Registry.
	 * 
	 * @return The Package Loader Registry.
	 */
	public final PackageLoaderRegistry getPackageLoaderRegistry() {
		return manifestManager.getLoaderRegistry();
	}

	/**
	 * Return the Class Loader Registry.
	 * 
	 * @return The Class Loader Registry.
	 */
	@Override
	public final ClassLoaderRegistry getClassLoaderRegistry() {
		return super.getClassLoaderRegistry();
	}

	/**
	 * Return the System ClassLoader chain.
	 * 
	 * @return The System ClassLoader chain.
	 */
	@Override
	public final ClassLoader getSystemClassLoaderChain() {
		return this.getPackageLoaderRegistry().getSystemClassLoaderChain();
	}

	/**
	 * Bind a component to this Runtime Context and make it available for
	 * execution from other contexts.
	 */
	public final void bind(FabricComponent component) throws RuntimeContextException {
		if (component == null) {
			throw new RuntimeContextException("Bind Error: null component specified.");
		}

		switch (ctxDescriptor.getContextType()) {
			case CTX_APPLICATION:
				this.checkComponentModel(component, "Application Context");
				break;

			case CTX_EX_CONTAINER:
				this.checkComponentModel(component, "External Container Context");
				break;

			case CTX_TF_CONTAINER:
				this.checkComponentModel(component, "Fabric Container Context");
				break;

			default:
				break;

		}

		synchronized (boundComponents) {
			// Then check if component is already registered.
			if (boundComponents.containsKey(component.getContextId())) {
				throw new RuntimeContextException("Bind Error: Component already bound. Use unbind first.");
			}

			this.checkComponentUniqueness(component.getType(), component.getName());

			// LOCAL components are kept only in the map, never on the exchange. Unbind applies the
			// same rule.
			if (component.getEventScope() != EventScope.LOCAL) {
				this.bindToExchange(component);
			}
			boundComponents.put(component.getContextId(), component);
		}
	}

	private void checkComponentModel(FabricComponent component, String ctx) throws RuntimeContextException {
		if (!component.getComponentModel().equals(ComponentModel.CTX_CLIENT) &&
				!component.getComponentModel().equals(ComponentModel.CTX_DATASPACE)
				&& !component.getComponentModel().equals(ComponentModel.CTX_SERVICE)
				&& !component.getComponentModel().equals(ComponentModel.CTX_FACTORY_CONNECTION)) {
			throw new RuntimeContextException(
					"Bind Error: Component Model '" + component.getComponentModel()
							+ "' not supported by " + ctx + ".");
		}
	}

	private void checkComponentUniqueness(String type, String name) throws RuntimeContextException {
		for (FabricComponent fc : boundComponents.values()) {
			if (fc.getType().equals(type) && fc.getName().equals(name)) {
				throw new RuntimeContextException(
						"Component with type '" + type + "' and name '" + name + "' already bound.");
			}
		}
	}

	/**
	 * Unbind a component.
	 * 
	 * @param contextId
	 *            The ContextId instance of the component.
	 */
	public final FabricComponent unbind(ContextId contextId) throws RuntimeContextException {
		// Input validation
		if (contextId == null) {
			throw new RuntimeContextException("Unbind Error: 'Context Id' is are null.");
		}

		FabricComponent result = null;

		// Remove the component and detach it from the exchange.
		synchronized (boundComponents) {
			result = boundComponents.remove(contextId);

			if (result != null) {
				if (result.getEventScope() != EventScope.LOCAL) {
					this.unbindFromExchange(result);
				}
				this.checkAutoUnload();
			}
		}

		return result;
	}

	/**
	 * This is called inside the boundComponents lock. The unload itself runs on a separate worker
	 * after 500 ms, so it does not run while that lock is held.
	 */
	private void checkAutoUnload() {
		if (RuntimeState.isActive() && !this.isUnloadInProgress()) {
			// The auto-unload value is unboxed here, so it must be present in the environment.
			// Reserved names and the TSPACE components SDS, SYS and SCH do not count as user
			// components.
			if ((Boolean) environment.get(AUTO_UNLOAD) && !this.hasNonSystemComponents()) {
				logInfo("Runtime Context has no more bound components. It will be unloaded.");
				// ---------------------------------------------------------
				// We raise the notification event.
				// ---------------------------------------------------------
				this.beacon(Severity.INFO, "Unloading Runtime Context...");
				// ---------------------------------------------------------
				// The unload is executed by a separate worker thread.
				// ---------------------------------------------------------

				new SingleTaskWorker(
						"FSYS:ShutdownInitiator.AutoUnload",
						"Initiates a shutdown of the node.") {
					@Override
					protected void doExecute() throws FabricException {
						Utils.sleep(500L);
						RuntimeContext.this.unload();
					}
				}.start();
			}
		}
	}

	private boolean hasNonSystemComponents() {
		return this.boundComponents.values().stream().anyMatch(c -> !this.isSystemComponent(c));
	}

	/**
	 * A component counts as system when its name is reserved, or when its type is TSPACE and its
	 * name is SDS, SYS or SCH. The && binds more tightly than ||, so the name list applies only to
	 * TSPACE.
	 */
	private boolean isSystemComponent(FabricComponent component) {
		return ReservedNames.isReserved(component.getName()) ||
				component.getType().equals("TSPACE") &&
						(component.getName().equals("SDS")
								|| component.getName().equals("SYS")
								|| component.getName().equals("SCH"));
	}

	/**
	 * Lookup a component that is bound to this Runtime Context and return it
	 * reference. If the component is not bound, return a null value.
	 */
	public final FabricComponent lookupComponent(ContextId contextId) throws RuntimeContextException {
		// Input validation
		if (contextId == null) {
			throw new RuntimeContextException("Lookup Error: 'Context Id' is null.");
		}

		FabricComponent retval = boundComponents.get(contextId);

		return retval;
	}

	/**
	 * Lookup a component that is bound to this Runtime Context and return its
	 * reference. If the component is not bound, return a null value.
	 */
	public final FabricComponent lookupComponentByFQName(String fqn) throws RuntimeException {
		// Param check
		if (fqn == null) {
			throw new RuntimeException("Lookup Error: 'Component Name' is null.");
		}

		// Param check
		if (fqn.indexOf('.') == -1) {
			throw new RuntimeException("Naming Exception: Invalid component name specified '" + fqn + "'");
		}

		// Strip off leading and trailing spaces from the name
		fqn = fqn.trim();

		// Do lookup
		FabricComponent targetComponent = null;
		List<FabricComponent> componentEntries = getBoundComponents();

		Iterator<FabricComponent> itr = componentEntries.iterator();
		while (itr.hasNext()) {
			FabricComponent component = itr.next();

			if (fqn.equals(component.getType() + "." + component.getName())) {
				targetComponent = component;
				break;
			}
		}

		return targetComponent;
	}

	/**
	 * Lookup a component that is bound to this Runtime Context by name and
	 * return its reference. If the component is not bound, return a null value.
	 */
	public final FabricComponent lookupComponentByName(String name) throws RuntimeContextException {
		if (name == null) {
			throw new RuntimeContextException("Lookup Error: 'Component Name' is null.");
		}
		name = name.trim();

		// Do lookup
		FabricComponent foundComponent = null;
		List<FabricComponent> components = getBoundComponents();

		Iterator<FabricComponent> itr = components.iterator();
		while (itr.hasNext()) {
			FabricComponent component = itr.next();

			if (name.equals(component.getName())) {
				foundComponent = component;
				break;
			}
		}

		return foundComponent;
	}

	/**
	 * Lookup a container that is bound to this Runtime Context and get its
	 * reference. If the context is not found, return a null value.
	 */
	public final ServiceContext lookupServiceContext(Service svcCallable) throws RuntimeContextException {
		// Param check
		if (svcCallable == null) {
			throw new RuntimeContextException("Lookup Error: Service instance is null.");
		}

		return (ServiceContext) this.getBoundComponents().stream()
				.filter(c -> c instanceof ServiceContext &&
						((ServiceContext) c).isContainerFor(svcCallable))
				.findFirst().orElse(null);
	}

	/**
	 * Return the list of components with a specified component model.
	 */
	public final List<FabricComponent> getFabricComponentsByModel(ComponentModel model) {
		return this.getBoundComponents().stream()
				.filter(c -> c.getComponentModel().equals(model))
				.collect(Collectors.toList());
	}

	/**
	 * Return the Repository Accessor instance that is used for writing up to
	 * the Repository.
	 * 
	 * @return The instance of Repository Accessor that can be accessed
	 */
	@Override
	public final RepositoryAccessor getRepositoryAccessor() throws RuntimeException {
		return super.getRepositoryAccessor();
	}

	/**
	 * Return true if Repository Context is bound during startup.
	 * 
	 * @return true if Repository Context is bound during startup, or false.
	 */
	public final boolean isRepositoryBound() {
		return this.isRepositoryBound;
	}

	/**
	 * Return all Components Entries that are registered.
	 * 
	 * @return All the registered Components.
	 */
	@Override
	public final List<FabricComponent> getBoundComponents() {
		return super.getBoundComponents();
	}

	/**
	 * Return the bound service and dataspace components that are managed.
	 * 
	 * @return The managed Components.
	 */
	public List<FabricManagedComponent> getManagedComponents() {
		return getBoundComponents().stream()
				.filter(
						c -> (c.getComponentModel().equals(ComponentModel.CTX_SERVICE)
								|| c.getComponentModel().equals(ComponentModel.CTX_DATASPACE)
								|| c.getComponentModel().equals(ComponentModel.REMOTE_SERVICE)
								|| c.getComponentModel().equals(ComponentModel.REMOTE_DATASPACE))
								&& (c instanceof FabricManagedComponent))
				.map(c -> (FabricManagedComponent) c)
				.collect(Collectors.toList());
	}

	/**
	 * Helper method to print currently registered component entries in this
	 * context.
	 */
	public final void printRuntimeContext() {
		System.out.println("\n");
		System.out.println("Component Class              \t Component Name                    \t Context Id");
		System.out.println("---------------------------- \t --------------------------------- \t -------------------------");

		for (Map.Entry<ContextId, FabricComponent> entry : boundComponents.entrySet()) {
			FabricComponent component = entry.getValue();

			String componentName = component.getName();
			String componentType = component.getType();
			String componentModelName = component.getComponentModel().name();

			// This uses break, not continue, so listing stops at the first unbound component, and
			// only when tracing is off.
			if (!Trace.isEnabled(this.getClass().getName())
					&& component.getComponentModel().equals(ComponentModel.CTX_UNBOUND)) {
				break;
			}

			componentModelName = (componentModelName.trim().length() > 25)
					? componentModelName.substring(0, 25) + " >>"
					: componentModelName;
			String qualifiedComponentName = componentType + ":" + componentName;
			qualifiedComponentName = (qualifiedComponentName.trim().length() > 30)
					? qualifiedComponentName.substring(0, 30) + " >>"
					: qualifiedComponentName;

			String format = "%1$-28s \t %2$-33s \t %3$-30s \n";

			System.out.format(format, componentModelName, qualifiedComponentName,
					entry.getKey().toString());
		}

		System.out.println("\n");
	}

	/**
	 * Raise a runtime advisory with observable scope.
	 * 
	 * @param severity
	 *            The advisory severity.
	 * @param message
	 *            The advisory message.
	 */
	private void beacon(Severity severity, String message) {
		this.beacon(severity, message, EventScope.OBSERVABLE);
	}

	/**
	 * Raise a runtime advisory with the given scope. Failures are logged.
	 * 
	 * @param severity
	 *            The advisory severity.
	 * @param message
	 *            The advisory message.
	 * @param eventScope
	 *            The event scope.
	 */
	private void beacon(Severity severity, String message, EventScope eventScope) {
		try {
			this.raiseRuntimeAdvisory(new RuntimeAdvisory(message, severity), eventScope);
		} catch (final Exception ex) {
			logException(ex, true);
			logError("Raising of RuntimeAdvisory failed.");
		}
	}

	/**
	 * Return the instance of the Semantic Lexicon Processor to the caller.
	 * 
	 * @return The instance of the Semantic Lexicon Processor.
	 */
	public final SemanticLexiconProcessor getLexiconProcessor() {
		return lexiconProcessor;
	}

	/**
	 * Returns this Runtime Context.
	 */
	@Override
	public RuntimeContext getCallable() {
		return this;
	}

	/**
	 * Raise an advisory to local and remote listeners.
	 * 
	 * @param message
	 *            The advisory.
	 * @param scope
	 *            The event scope.
	 * @throws RuntimeException
	 *             If something goes wrong.
	 */
	@Override
	public final void raiseRuntimeAdvisory(RuntimeAdvisory message, EventScope scope)
			throws RuntimeException {
		super.raiseRuntimeAdvisory(message, scope);
	}

	/**
	 * Raise an advisory to local and remote listeners.
	 * 
	 * @param message
	 *            The advisory.
	 * @throws RuntimeException
	 *             If something goes wrong.
	 */
	public final void raiseRuntimeAdvisory(RuntimeAdvisory message) throws RuntimeException {
		this.raiseRuntimeAdvisory(message, EventScope.OBSERVABLE);
	}

	/**
	 * Shutdown and stop execution. If the runtime is active, the JVM is exited
	 * from a separate worker after a short delay.
	 */
	public void shutdown() {
		// Init Shutdown, but only if activated.
		if (RuntimeState.isActive()) {
			(new ShutdownInitiatorWorker()).start();
		}
	}

	/**
	 * Shutdown and stop execution. This API acts as shutdown() for Runtime.
	 */
	public void shutdownAll() {
		shutdown();
	}

	/**
	 * Acts as shutdown().
	 */
	public void restart() {
		shutdown();
	}

	/**
	 * Return the time to wait upon a graceful shutdown.
	 * 
	 * @return Time to wait before shutdown.
	 */
	public final long getShutdownTimeout() {
		return shutdownTimeout;
	}

	/**
	 * Sets a time to wait upon a graceful shutdown.
	 * 
	 * @param msecs
	 *            Time to wait before shutdown.
	 */
	public final void setShutdownTimeout(long msecs) {
		shutdownTimeout = msecs;
	}

	/**
	 * Execute the specified shutdown logic.
	 */
	void shutdownOnExit() {
		// The listener runs only while the runtime is marked active. Once unload has set the state
		// to false, a later exit does not unload a second time.
		if (RuntimeState.isActive() && (this.shutdownListener != null)) {
			this.shutdownListener.onShutdown();
		}
	}

	/**
	 * Set custom shutdown controller, invoked when the runtime is unloaded.
	 * 
	 * @param controller
	 *            The controller instance.
	 */
	public final void setShutdownController(ShutdownController controller) {
		shutdownController = controller;
	}

	/**
	 * Return ShutdownController instance if specified by user, or null.
	 * 
	 * @return ShutdownController instance if specified by user, or null.
	 */
	public final ShutdownController getShutdownController() {
		return shutdownController;
	}

	/**
	 * Expose the Manager for EIM Plugins for external consumption.
	 * 
	 * @return EIM Plugin Manager instance.
	 */
	public final EventIdentityPluginManager getEventIdentityPluginManager() {
		return eimManager;
	}

	/**
	 * Expose the Converter Plugin Manager for external consumption.
	 * 
	 * @return Converter Plugin Manager instance.
	 */
	public final ConverterPluginManager getConverterPluginManager() {
		return converterManager;
	}

	/**
	 * Return the system environment of the stats monitor that can be queried
	 * for resources information.
	 * 
	 * @return System Environment instance.
	 */
	public SystemEnvironment getSystemEnvironment() {
		return statsMonitor.getSystemEnvironment();
	}

	/**
	 * Return the instance of StatsMonitor that can be queried for execution
	 * statistics.
	 * 
	 * @return StatsMonitor instance.
	 */
	public final StatsMonitor getStatsMonitor() {
		return statsMonitor;
	}

	/**
	 * Expose the Manager for Factories for external consumption.
	 * 
	 * @return The Object Mediation Factory Manager.
	 */
	@Override
	public final ObjectMediationFactoryManager getObjectMediationFactoryManager() {
		return omfManager;
	}

	/**
	 * Return the instance of XSerializer bound to this context.
	 * 
	 * @return The instance of XSerializer bound to this context.
	 */
	@Override
	public final XSerializer getXSerializer() {
		return xSerializer;
	}

	/**
	 * Return the instance of JSerializer bound to this context.
	 * 
	 * @return The instance of JSerializer bound to this context.
	 */
	@Override
	public final JSerializer getJSerializer() {
		return jSerializer;
	}

	/**
	 * Return the instance of JSON Serializer bound to this context.
	 * 
	 * @return The instance of JSON Serializer bound to this context.
	 */
	@Override
	public final JSONSerializer getJSONSerializer() {
		return jsonSerializer;
	}

	/**
	 * Return an instance of a Serializer Factory to the caller.
	 * 
	 * @return The instance of Serializer Factory that can be accessed.
	 */
	@Override
	public final XSerializerFactory getXSerializerFactory() {
		return (XSerializerFactory) omfManager.lookupSerializerFactory("XSerializer");
	}

	/**
	 * Return an instance of a Serializer Factory to the caller.
	 * 
	 * @return The instance of Serializer Factory that can be accessed.
	 */
	@Override
	public final JSerializerFactory getJSerializerFactory() {
		return (JSerializerFactory) omfManager.lookupSerializerFactory("JSerializer");
	}

	/**
	 * Return an instance of a JSON Serializer Factory to the caller.
	 * 
	 * @return The instance of a JSON Serializer Factory to the caller.
	 */
	@Override
	public final JSONSerializerFactory getJSONSerializerFactory() {
		return (JSONSerializerFactory) omfManager.lookupSerializerFactory("JSONSerializer");
	}

	/**
	 * Return an instance of Semantic Lexicon DSL Manager that can be used to
	 * handle Commands and DDL.
	 * 
	 * @return The instance of Semantic Lexicon Manager that can be accessed.
	 */
	public final SemanticLexiconManager getLexiconManager() {
		return lexiconManager;
	}

	// ---------------------------------------------
	// Runtime Context/Dataspace Access.
	// ---------------------------------------------

	/**
	 * Return true if the Dataspace is bound to this Runtime Context.
	 * 
	 * @return true if the Dataspace is bound.
	 */
	@Override
	public final boolean isDataspaceBound() {
		return super.isDataspaceBound();
	}

	/**
	 * Return a DataspaceManager that can be used to access the dataspace.
	 * 
	 * @return A DataspaceManager instance.
	 * @throws RuntimeException
	 *             if the Dataspace is not bound.
	 */
	public final DataspaceManager getDataspaceManager() throws RuntimeException {
		// The dataspace manager is returned only when the dataspace is bound; otherwise this
		// throws rather than returning null.
		if (!this.isDataspaceBound()) {
			throw new RuntimeException("Dataspace is not available in the Runtime.");
		}

		return dsManager;
	}

	public final ServiceManager getServiceManager() {
		return serviceManager;
	}

	public final boolean isPresenceEnabled() {
		return (Boolean) environment.get(PRESENTITY_KEY);
	}

	/**
	 * Return true if security enabled and false otherwise.
	 * 
	 * @return true if Security Manager is operable and security features are
	 *         enabled.
	 */
	@Override
	public final boolean isSecurityEnabled() {
		return super.isSecurityEnabled();
	}

	/**
	 * Return SecurityManager instance if one in the current node.
	 * 
	 * @return SecurityManager instance if one is configured.
	 * @throws SecurityManagerException
	 *             If there is no security manager deployed.
	 */
	public final com.alvitra.sef.security.SecurityManager getSecurityManager() throws SecurityManagerException {
		return doGetSecurityManager();
	}

	public final DropBoxManager getDropBoxManager() {
		return dropBoxManager;
	}

	public final DropBoxManagerRemoteImpl getDropBoxManagerRemote() {
		return dropBoxManagerRemote;
	}

	public final AuthenticationModuleFactory getAuthenticationModuleFactory() throws SecurityManagerException {
		// The authentication module factory is absent when security is disabled, so callers get
		// error 6081.
		if (authenticationModuleFactory == null) {
			throw new SecurityManagerException(
					6081,
					"Security is disabled.");
		}
		return (AuthenticationModuleFactory) authenticationModuleFactory;
	}

	public final AcceptorFactoryManager getAcceptorManager() {
		return accManager;
	}

	@Override
	public final TLPAcceptorFactory getTLPAcceptorFactory() {
		// This returns null if no TLP factory is registered, so startTLPAcceptors would then
		// throw.
		return ((TLPAcceptorFactory) accManager.lookupFactory(TLPAcceptorFactory.class.getSimpleName()));
	}

	@Override
	public final FabricContainer getContainer() {
		return super.getContainer();
	}

	@Override
	public final FabricExchange getExchange() {
		return super.getExchange();
	}

	@Override
	public final Moderator getModerator() {
		return super.getModerator();
	}

	@Override
	public final void addAdvisoryListener(RuntimeAdvisoryListener listener) throws RuntimeContextException {
		super.addAdvisoryListener(listener);
	}

	@Override
	public final void removeAdvisoryListener(String name) throws RuntimeContextException {
		super.removeAdvisoryListener(name);
	}

	@Override
	public final List<String> listAdvisoryListeners() {
		return super.listAdvisoryListeners();
	}

	@Override
	public final DatagramFactoryManager getDatagramFactoryManager() {
		return super.getDatagramFactoryManager();
	}

	@Override
	public final DatagramPrototypeCache getDatagramPrototypeCache() {
		return super.getDatagramPrototypeCache();
	}

	@Override
	public final DatagramPrototypeFactory getDatagramPrototypeFactory() {
		return super.getDatagramPrototypeFactory();
	}

	@Override
	public final SemanticTypeCache getSemanticTypeCache() {
		return super.getSemanticTypeCache();
	}

	@Override
	public final SemanticTypeFactory getSemanticTypeFactory() {
		return super.getSemanticTypeFactory();
	}

	@Override
	public final AliasManager getSemanticAliasManager() {
		return super.getSemanticAliasManager();
	}

	@Override
	public final DiscoveryModuleFactory getDiscoveryModuleFactory() {
		return super.getDiscoveryModuleFactory();
	}

	@Override
	public final DiscoveryModule getDiscoveryModule() {
		return super.getDiscoveryModule();
	}

	@Override
	public final TypeAnalyzerFactory getTypeAnalyzerFactory() {
		return super.getTypeAnalyzerFactory();
	}

	@Override
	public final SDRManagerFactory getSDRManagerFactory() {
		return super.getSDRManagerFactory();
	}

	@Override
	public final AdvisoryDatagramFactory getAdvisoryDatagramFactory() {
		return ((AdvisoryDatagramFactory) this.getDatagramFactoryManager()
				.lookupDatagramFactory(AdvisoryDatagramFactory.class.getSimpleName()));
	}

	@Override
	public final OpaqueDatagramFactory getOpaqueDatagramFactory() {
		return ((OpaqueDatagramFactory) this.getDatagramFactoryManager()
				.lookupDatagramFactory(OpaqueDatagramFactory.class.getSimpleName()));
	}

	@Override
	public final EventDatagramFactory getEventDatagramFactory() {
		return ((EventDatagramFactory) this.getDatagramFactoryManager()
				.lookupDatagramFactory(EventDatagramFactory.class.getSimpleName()));
	}

	@Override
	public final ExceptionDatagramFactory getExceptionDatagramFactory() {
		return ((ExceptionDatagramFactory) this.getDatagramFactoryManager()
				.lookupDatagramFactory(ExceptionDatagramFactory.class.getSimpleName()));
	}

	public final HTTPAuthenticationManager getHTTPAuthenticationManager() {
		// A new wrapper is created on each call, all sharing the single core instance created at
		// run level 4.
		return new HTTPAuthenticationManagerImpl(this.httpAuthenticationManagerCore);
	}

	// --------------------------------------------------------------------------------
	// Private Initializers, Destructors, Registers
	// --------------------------------------------------------------------------------

	/**
	 * Register Shutdown Logic.
	 */
	private void registerShutdownStuff() {
		// We register the JVM shutdown handler.
		Runtime.getRuntime().addShutdownHook(new ShutdownHandler(this));

		// Now we create a listener for local termination events..

		shutdownListener = new DefaultShutdownListener();
	}

	@Override
	protected AbstractOMFManager createOMFManager() throws Exception {
		return new RuntimeOMFManager();
	}

	@Override
	protected AbstractDatagramFactoryManager createDatagramFactoryManager() throws Exception {
		return new RuntimeDatagramFactoryManager(this, this.datagramPrototypeFactory);
	}

	private void initDataspaceManager() {
		// Unboxing requires that the dataspace auto-bind key is set, which initEnvironment always
		// does from the descriptor.
		if ((Boolean) environment.get(AUTOBIND_DATASPACE)) {
			logInfo("Initializing Dataspace Manager...");
			dsManager = new RuntimeDataspaceManager();
			dsManager.setDefaultLogger(defaultDataspaceLogger);
			dsManager.init();
			logInfo("Dataspace Manager initialized.");
			this.setTimeZone();
		}
	}

	private void destroyDataspaceManager() {
		try {
			if (dsManager != null) {
				dsManager.close();
				dsManager = null;
				logInfo("Dataspace Manager destroyed.");
			}
		} catch (final Throwable t) {
			logException(t, true, "Destroying Dataspace Manager failed.");
		}
	}

	private void setTimeZone() {
		TimeZone timezone = this.getNodeTimezone();

		// The trace time zone is changed only when the node zone differs from the host zone.
		if (!Objects.equals(timezone, this.getHostTimezone())) {

			logInfo("Node time zone is '" + timezone.getID() + "'. Applying to Traces...");

			Trace.setTimeZone(timezone);
		}
	}

	/**
	 * Initialize and setup the Drop Box Manager, so that it is ready to accept
	 * data from incoming requests.
	 */
	private void initDropBoxManager() throws Exception {
		logInfo("Initializing DropBox Manager...");
		dropBoxManager = this.createDropBoxManager();
		HTTPAcceptorFactory httpAFactory =
				(HTTPAcceptorFactory) this.getAcceptorManager().lookupFactory(HTTPAcceptorFactory.class.getSimpleName());

		if (httpAFactory != null) {
			httpAFactory.updateDropBox(this);
		} else {
			Trace.logError(this, "Cannot get HTTPAcceptorFactory.");
		}

		logInfo("DropBox Manager initialized.");
	}

	protected DropBoxManager createDropBoxManager() throws Exception {
		return new DropBoxManagerImpl(this);
	}

	protected void destroyDropBoxManager() {
		try {
			if (dropBoxManager != null) {
				dropBoxManager.destroy();
				dropBoxManager = null;
				logInfo("DropBox Manager destroyed.");
			}
		} catch (final Throwable t) {
			logException(t, true, "Destroying DropBox Manager failed.");
		}
	}

	private void validateDropBoxPaths() throws Exception {
		logInfo("Validation of DropBox paths...");
		((DropBoxManagerImpl) dropBoxManager).validateDropBoxPaths();
		logInfo("DropBox paths validated.");
	}

	private void initDropBoxManagerRemote() throws Exception {
		this.logInfo("Initializing DropBox Manager Remote...");
		dropBoxManagerRemote = this.createDropBoxManagerRemote();
		dropBoxManagerRemote.open();
		this.logInfo("DropBox Manager Remote initialized.");
	}

	protected DropBoxManagerRemoteImpl createDropBoxManagerRemote() throws Exception {
		return new DropBoxManagerRemoteImpl(this, dropBoxManager);
	}

	protected void destroyDropBoxManagerRemote() {
		try {
			if (dropBoxManagerRemote != null) {
				dropBoxManagerRemote.destroy();
				dropBoxManagerRemote = null;
				logInfo("DropBox Manager Remote destroyed.");
			}
		} catch (final Throwable t) {
			logException(t, true, "Destroying DropBox Manager Remote failed.");
		}
	}

	private void initHTTPAuthenticationManager() {
		this.logInfo("Initializing HTTP Authentication Manager...");
		this.httpAuthenticationManagerCore = new HTTPAuthenticationManagerCoreImpl(this);
		this.httpAuthenticationManagerCore.init();
		this.logInfo("HTTP Authentication Manager initialized.");
	}

	private void destroyHTTPAuthenticationManager() {
		try {
			if (this.httpAuthenticationManagerCore != null) {
				this.httpAuthenticationManagerCore.destroy();
				this.httpAuthenticationManagerCore = null;
				logInfo("HTTP Authentication Manager destroyed.");
			}
		} catch (final Throwable t) {
			logException(t, true, "Destroying HTTP Authentication Manager failed.");
		}
	}

	/**
	 * Initialize and setup the Acceptor Factory Manager, so that it is ready to
	 * add acceptor sources.
	 */
	private void initAcceptorFactoryManager() throws Exception {
		this.logInfo("Initializing Acceptor Factory Manager...");
		accManager = this.createAcceptorFactoryManager();
		this.logInfo("Acceptor Factory Manager initialized.");
	}

	protected AcceptorFactoryManager createAcceptorFactoryManager() throws AcceptorFactoryManagerException {
		return new AcceptorFactoryManager(this);
	}

	private void startAcceptorFactoryManager() throws Exception {
		for (String name : accManager.listRegisteredFactories()) {
			// TLP acceptors are started separately.
			if (!name.equals(TLPAcceptorFactory.class.getSimpleName())) {
				accManager.lookupFactory(name).startAcceptors();
			}
		}
	}

	private void startTLPAcceptors() throws Exception {
		this.getTLPAcceptorFactory().startAcceptors();
	}

	protected void destroyAcceptorFactoryManager() {
		try {
			if (accManager != null) {
				accManager.stop();
				accManager.destroy();
				accManager = null;
				logInfo("Acceptor Factory Manager destroyed.");
			}
		} catch (final Throwable t) {
			logException(t, true, "Destroying Acceptor Factory Manager failed.");
		}
	}

	@Override
	protected RuntimeSessionManager createSessionManager() {
		return new RuntimeSessionManager(this);
	}

	@Override
	public final RuntimeManifestManager getPackageManifestManager() {
		return (RuntimeManifestManager) super.getPackageManifestManager();
	}

	@Override
	public final AnnotationManager getAnnotationManager() {
		return omfManager.getAnnotationManager();
	}

	public void setShutdownListener(ShutdownListener shutdownListener) {
		this.shutdownListener = shutdownListener;
	}

	public ShutdownListener getShutdownListener() {
		return shutdownListener;
	}

	protected interface InitMethod {
		void run() throws Exception;
	}

	/**
	 * The worker exits the JVM asynchronously, so shutdown() returns to its caller immediately.
	 */
	static class ShutdownInitiatorWorker {
		void start() {
			new Worker().start();
		}

		static class Worker extends SingleTaskWorker {
			Worker() {
				super(
						"FSYS:Shutdown.Executor",
						"Executes a shutdown of the node.");
			}

			@Override
			protected void doExecute() throws FabricException {
				// First we sleep for 500 msecs to give some time for graceful
				// connections to close.
				Utils.sleep(500L);
				// This exits the JVM, which runs the registered shutdown hook. The 500 ms delay
				// lets connections close first.
				System.exit(0);
			}
		}
	}

	class DefaultShutdownListener implements ShutdownListener {
		DefaultShutdownListener() {
			Trace.logDebug(this, "Fabric Runtime Shutdown Listener Enabled.");
		}

		@Override
		public void onShutdown() {
			Trace.logDebug(this, "Fabric Runtime Context Shutdown initiated...");
			RuntimeContext.this.unload();

			Trace.logInfo(this, "Stopped.");
		}
	}

	public FabricNodeRole getNodeRole() {
		return FabricNodeRole.TASK_NODE;
	}

	@Override
	public List<LinkAddress> getTLPAcceptors() {
		return super.getTLPAcceptors();
	}

	@Override
	public final PeerState getPeerState() {
		return super.getPeerState();
	}

	public final String getDeploymentDescriptorFilename() {
		return ctxDescriptorFilename;
	}

	public final DeploymentDescriptor getDeploymentDescriptor() {
		return ctxDescriptor;
	}

	@Override
	public final String getDomain() {
		return super.getDomain();
	}

	@Override
	public final UUID getFabricUID() {
		return super.getFabricUID();
	}

	@Override
	public final String getUserName() {
		return super.getUserName();
	}

	@Override
	protected void initTypeAnalyzerFactory() {
		super.initTypeAnalyzerFactory();
	}

	// ---------------------------------------------
	// Semantic Lexicon Methods.
	// ---------------------------------------------

	protected void initDSLProcessor() {
		logInfo("Initializing DSL Processor...");
		lexiconProcessor = createLexiconProcessor();
		lexiconManager.init(lexiconProcessor);
		logInfo("DSL Processor initialized.");
	}

	protected RuntimeLexiconProcessor createLexiconProcessor() {
		return new RuntimeLexiconProcessor(this);
	}

	private void initEIMPluginManager() throws Exception {
		this.logInfo("Initializing EIM Plugin Manager...");
		this.eimManager = new RuntimeEIMPluginManager();
		this.logInfo("EIM Plugin Manager initialized.");
	}

	private void initConverterManager() throws Exception {
		this.logInfo("Initializing Converter Plugin Manager...");
		converterManager = new RuntimeConverterManager(this);
		converterManager.init();
		this.logInfo("Converter Plugin Manager initialized.");
	}

	@Override
	protected void initPackageManifestManager() {
		try {
			manifestManager = new RuntimeManifestManager(this);
		} catch (final Throwable t) {
			processInitException(t, "Package Manifest Manager", -1000);
		}
	}

	private void initSerialSchemas() throws Exception {
		((RuntimeOMFManager) this.omfManager).initSerialSchemas();
		this.logInfo("Serial Schemas initialized.");
	}

	// -----------------------------------------------
	// Coherence Agent
	// -----------------------------------------------

	@Override
	public final boolean isCoherenceAgentBound() {
		return super.isCoherenceAgentBound();
	}

	public final GlobalVariableFactory getGlobalVariableFactory() {
		return globalVariableFactory;
	}

	public final Scheduler getScheduler() {
		return scheduler;
	}

	@Override
	public final FabricGroupManager getGroupManager() {
		return super.getGroupManager();
	}

	/**
	 * Return the time zone for the node.
	 * 
	 * @return The node time zone.
	 */
	@Override
	public final TimeZone getNodeTimezone() {
		return super.getNodeTimezone();
	}

	@Override
	protected void processInitException(Throwable tr, String tag, int code) {
		this.processInitException(tr, tag, "initialization", code);
	}

	/**
	 * Generic initialization exception processing handling.
	 * 
	 * Prints exception stack and logs the exception in the Log File. Does a
	 * systematic cleanup of the Runtime Environment. Terminates execution with
	 * error state.
	 * 
	 * @param tr
	 *            The exception or error.
	 * @param tag
	 *            The name of the module or object that the exception is
	 *            referring to.
	 * @param action
	 *            The failed action (initialization, loading, etc...)
	 * @param code
	 *            The exit code.
	 */
	@Override
	protected void processInitException(Throwable tr, String tag, String action, int code) {
		// Every initialization failure ends in System.exit with the given code, so callers never
		// continue past this call. The failure is also written to the node lock-fail file before
		// cleanup.
		logException(tr, true, tag + " " + action + " failed. Exiting (" + code + ")...");

		Utils.sleep(50L);

		tr.printStackTrace();
		System.out.println(tag + " " + action + " failed. Exiting (" + code + ")...");
		ContainerLockSupport.getCurrentNodeLock().writeToLockFailFile(
				tag + " " + action + " failed. " + tr.getMessage() + " Exiting (" + code + ")...");

		Utils.sleep(50L);

		// Cleanup runs before exit, and also runs when initialization fails partway. For that
		// reason each destroy method must tolerate modules that were never created.
		this.destroyOnFailure();

		System.exit(code);
	}

	private void processInitError(String error, String tag, int code) {
		this.processInitException(new RuntimeContextException(error), tag, code);
	}

	/**
	 * This method destroys the Runtime Context modules after a failed
	 * initialization.
	 *
	 * Its role is to ensure that all the locks are properly removed, and thus
	 * the context can be safely destroyed.
	 */
	void destroyOnFailure() {
		// This method does locks destruction on a failed initialization.
		// Thus, it is important to remove any locks that are created during
		// modules initialization.

		this.destroyExpirationTimer();

		this.detachFromSysplex();

		this.destroyServiceManager();

		this.destroyCoherenceAgent();

		this.destroyAcceptorFactoryManager();

		this.destroySystemConnection();

		this.destroyHTTPAuthenticationManager();

		this.destroyDataspaceManager();

		this.destroyTypeAnalyzerFactory();

		this.destroyStatsMonitor();

		RuntimeState.setState(false);

		this.destroyLogEventSender();

		this.destroySessionManager();

		this.destroyRuntimeEventDispatcher();

		this.destroyDiscoveryModule();

		this.destroyExchange();

		this.destroyPackageManifestManager();

		this.destroySecurityManager();

		this.destroyRepository();

		this.destroyOMFManager();

		this.destroyFabricContextFactory();

		// At the end we try to remove the node lock file if any.

		ContainerLockSupport.getCurrentNodeLock().removeLockFileIfNoRestartRequired();

		// -------------------------------------------

		if (instance != null) {
			instance = null;
			synchronized (STRUNTIME_ACTIVE_KEY) {
				System.setProperty(STRUNTIME_ACTIVE_KEY, STRUNTIME_NOT_INITIALIZED);
			}
		}
	}

	/**
	 * These static modes are read during construction, so they must be set before the first
	 * getInstance() call.
	 */
	public static void setInitMode(boolean enable) {
		initMode = enable;
	}

	public static void setMaintainMode(boolean enable) {
		maintainMode = enable;
	}

	public static void setNoTlpMode(boolean enable) {
		noTlpMode = enable;
	}

	public static void setNoJoinMode(boolean enable) {
		noJoinMode = enable;
	}

	public static void setAdminMode(boolean enable, String adminURI) {
		adminMode = enable;
		adminURL = adminURI;
	}

	/**
	 * Specifies if initial banner must be printed.
	 * 
	 * @param isPrintBanner
	 *            true to print the banner.
	 */
	public static void setPrintBanner(boolean isPrintBanner) {
		printBanner = isPrintBanner;
	}

	public static void setDefaultServiceLogger(Logger logger) {
		defaultServiceLogger = logger;
	}

	public static void setDefaultDataspaceLogger(DataspaceLogger logger) {
		defaultDataspaceLogger = logger;
	}
}
