package com.alvitra.runtime.deploy;

/**
 * Read view of a deployment descriptor, as the runtime and the ddx tools see it.
 */
public interface DeploymentDescriptor
{
	String getContextName();

	String getContainerClass();

	String getSTRoot();

	String getStartupDir();

	String getSecurityPrincipal();

	String getVendorString();

	String getReferral();

	boolean isClusterEnabled();

	String getClusterName();

	String getAuthenticationModule();

	String getDiscoveryProtocol();

	boolean isPresence();

	boolean isCoherenceAutoBind();

	boolean isDataspaceAutoBind();

	boolean isRepositoryAutoBind();

	boolean isSecurityEnabled();

	boolean isRuntimeCacheForceLock();

	boolean isRuntimeContextAutoUnload();

	/**
	 * Serial key that guards describe ddx and alter ddx; empty or null means no key.
	 */
	String getLicenseKey();

	/**
	 * Expiration time in epoch milliseconds; 0 means no expiration.
	 */
	long getLicenseTs();
}
