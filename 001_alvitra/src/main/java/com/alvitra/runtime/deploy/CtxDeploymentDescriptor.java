/*
 * Settings of a runtime context held as a JavaBean: strings, booleans, a long and a map of extra
 * repository parameters, read through getters, many of them declared by DeploymentDescriptor.
 * Setters take any value, null included, without checks. Two methods do more than get or set:
 * setDefaultSTRoot fills the install root from the environment, and isContainerValid tries to find
 * the container class. Repository parameters are read in two steps, names first through
 * getRepositoryParameters and then each value through getRepositoryParameter.
 */
package com.alvitra.runtime.deploy;

import com.alvitra.runtime.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Deployment descriptor of a runtime context. It is stored as XML (alias RuntimeContextDescriptor)
 * in rtcontext.cdx, which stdeploy.jar holds.
 *
 * The field defaults cover the values that generate ddx does not set, so that a node can boot
 * from a generated descriptor: the local repository context (MFContext) with repository and
 * dataspace auto-bind, security on, and a numeric transaction timeout.
 */
public class CtxDeploymentDescriptor implements DeploymentDescriptor
{
	/**
	 * Install root used when neither the descriptor nor the STROOT environment variable gives one.
	 */
	private static final String DEFAULT_ST_ROOT = "C:/AlviTra";

	/**
	 * Every field without an initialiser starts as null, false or zero, which is what a getter
	 * returns while the value is unset.
	 */
	private String contextName;
	private Context contextType;
	private String containerClass;
	/**
	 * Install root; stays null until it is set directly or through setDefaultSTRoot.
	 */
	private String STRoot;
	private String startupDir;

	private String securityPrincipal;
	private String securityCredentials;
	private String vendorString;
	private String referral;

	/**
	 * The cluster name and the enabled flag are set separately; a name is kept even while
	 * clustering is off.
	 */
	private boolean clusterEnabled;
	private String clusterName;

	private String authenticationModule;
	private String discoveryProtocol;

	/**
	 * Primitive booleans default to false; the three initialised to true below keep true until the
	 * field itself is written.
	 */
	private boolean presence;
	private boolean coherenceAutoBind;
	private boolean dataspaceAutoBind = true;
	private boolean repositoryAutoBind = true;
	private boolean securityEnabled = true;
	private boolean runtimeCacheForceLock;
	private boolean runtimeContextAutoUnload;

	/**
	 * Kept only as a class name; nothing in this class loads or checks it, unlike containerClass
	 * in isContainerValid.
	 */
	private String initialContextFactory = "com.alvitra.repository.cache.MFContext";
	private String providerURL;
	private String providerArchive;
	/**
	 * These numeric settings are kept as text and stay null when unset; contextTimeout is the only
	 * one with a default.
	 */
	private String batchSize;
	private String connectionRetry;
	private String connectionTimeout;
	private String IOTimeout;
	/**
	 * Repository transaction timeout in milliseconds; the runtime parses it as a long.
	 */
	private String contextTimeout = "2000";

	/**
	 * Extra repository parameters, added after IoThreadCycle by the runtime.
	 */
	private Map<String, String> repositoryParameters = new HashMap<String, String>();

	/**
	 * licenseTs is a primitive long, so it reads 0 when never set.
	 */
	private String licenseKey;
	private long licenseTs;

	/**
	 * Sets the install root from the STROOT environment variable, or 'C:/AlviTra' without it.
	 */
	public static void setDefaultSTRoot(CtxDeploymentDescriptor descriptor)
	{
		// System.getenv returns null when STROOT is not defined; an STROOT defined as an empty
		// string is not null and is stored as it is.
		String stRoot = System.getenv("STROOT");
		// Any root already set on the descriptor is overwritten in both cases.
		descriptor.setSTRoot(stRoot != null ? stRoot : DEFAULT_ST_ROOT);
	}

	@Override
	public String getContextName() { return contextName; }

	public void setContextName(String contextName) { this.contextName = contextName; }

	public Context getContextType() { return contextType; }

	public void setContextType(Context contextType) { this.contextType = contextType; }

	@Override
	public String getContainerClass() { return containerClass; }

	public void setContainerClass(String containerClass) { this.containerClass = containerClass; }

	/**
	 * True when the container class can be loaded by this runtime.
	 */
	public boolean isContainerValid()
	{
		// A null or empty name counts as invalid without any attempt to load it.
		if (containerClass == null || containerClass.isEmpty())
			return false;

		try
		{
			// Passing false for initialize finds the class without running its static
			// initialisers; the loader is the one that loaded this descriptor class, not the
			// thread's context loader.
			Class.forName(containerClass, false, CtxDeploymentDescriptor.class.getClassLoader());
			return true;
		}
		catch (ClassNotFoundException | LinkageError exception)
		{
			// A class that is absent (ClassNotFoundException) and one that fails to link, such as
			// NoClassDefFoundError for a missing dependency, both give false rather than an
			// exception.
			return false;
		}
	}

	@Override
	public String getSTRoot() { return STRoot; }

	public void setSTRoot(String STRoot) { this.STRoot = STRoot; }

	@Override
	public String getStartupDir() { return startupDir; }

	public void setStartupDir(String startupDir) { this.startupDir = startupDir; }

	@Override
	public String getSecurityPrincipal() { return securityPrincipal; }

	public void setSecurityPrincipal(String securityPrincipal) { this.securityPrincipal = securityPrincipal; }

	public String getSecurityCredentials() { return securityCredentials; }

	public void setSecurityCredentials(String securityCredentials) { this.securityCredentials = securityCredentials; }

	@Override
	public String getVendorString() { return vendorString; }

	public void setVendorString(String vendorString) { this.vendorString = vendorString; }

	@Override
	public String getReferral() { return referral; }

	public void setReferral(String referral) { this.referral = referral; }

	@Override
	public boolean isClusterEnabled() { return clusterEnabled; }

	public void setClusterEnabled(boolean clusterEnabled) { this.clusterEnabled = clusterEnabled; }

	@Override
	public String getClusterName() { return clusterName; }

	public void setClusterName(String clusterName) { this.clusterName = clusterName; }

	@Override
	public String getAuthenticationModule() { return authenticationModule; }

	public void setAuthenticationModule(String authenticationModule) { this.authenticationModule = authenticationModule; }

	@Override
	public String getDiscoveryProtocol() { return discoveryProtocol; }

	public void setDiscoveryProtocol(String discoveryProtocol) { this.discoveryProtocol = discoveryProtocol; }

	@Override
	public boolean isPresence() { return presence; }

	public void setPresence(boolean presence) { this.presence = presence; }

	@Override
	public boolean isCoherenceAutoBind() { return coherenceAutoBind; }

	public void setCoherenceAutoBind(boolean coherenceAutoBind) { this.coherenceAutoBind = coherenceAutoBind; }

	@Override
	public boolean isDataspaceAutoBind() { return dataspaceAutoBind; }

	@Override
	public boolean isRepositoryAutoBind() { return repositoryAutoBind; }

	@Override
	public boolean isSecurityEnabled() { return securityEnabled; }

	@Override
	public boolean isRuntimeCacheForceLock() { return runtimeCacheForceLock; }

	public void setRuntimeCacheForceLock(boolean runtimeCacheForceLock) { this.runtimeCacheForceLock = runtimeCacheForceLock; }

	@Override
	public boolean isRuntimeContextAutoUnload() { return runtimeContextAutoUnload; }

	public void setRuntimeContextAutoUnload(boolean runtimeContextAutoUnload) { this.runtimeContextAutoUnload = runtimeContextAutoUnload; }

	public String getInitialContextFactory() { return initialContextFactory; }

	/**
	 * Setting null replaces the MFContext default with null; the default only holds for a
	 * descriptor whose field is never written.
	 */
	public void setInitialContextFactory(String initialContextFactory) { this.initialContextFactory = initialContextFactory; }

	public String getProviderURL() { return providerURL; }

	public void setProviderURL(String providerURL) { this.providerURL = providerURL; }

	public String getProviderArchive() { return providerArchive; }

	public void setProviderArchive(String providerArchive) { this.providerArchive = providerArchive; }

	public String getBatchSize() { return batchSize; }

	public void setBatchSize(String batchSize) { this.batchSize = batchSize; }

	public String getConnectionRetry() { return connectionRetry; }

	public void setConnectionRetry(String connectionRetry) { this.connectionRetry = connectionRetry; }

	public String getConnectionTimeout() { return connectionTimeout; }

	public void setConnectionTimeout(String connectionTimeout) { this.connectionTimeout = connectionTimeout; }

	public String getIOTimeout() { return IOTimeout; }

	public void setIOTimeout(String IOTimeout) { this.IOTimeout = IOTimeout; }

	public String getContextTimeout() { return contextTimeout; }

	/**
	 * The text is not checked here, so a value such as "2s" is stored as it is.
	 */
	public void setContextTimeout(String contextTimeout) { this.contextTimeout = contextTimeout; }

	/**
	 * Names of the extra repository parameters; a descriptor written without any gives none.
	 */
	public Set<String> getRepositoryParameters()
	{
		// The key set is a live view of the map rather than a copy, so removing a name from it
		// removes that parameter.
		return repositoryParameters != null ? repositoryParameters.keySet() : Collections.<String>emptySet();
	}

	/**
	 * Gives null for a name that is not in the map; the names to ask for come from
	 * getRepositoryParameters.
	 */
	public String getRepositoryParameter(String name) { return repositoryParameters.get(name); }

	@Override
	public String getLicenseKey() { return licenseKey; }

	public void setLicenseKey(String licenseKey) { this.licenseKey = licenseKey; }

	@Override
	public long getLicenseTs() { return licenseTs; }

	public void setLicenseTs(long licenseTs) { this.licenseTs = licenseTs; }
}
