package com.alvitra.sef.accessor;

/**
 * <code>FabricComponentAccessorStateListener</code> observes states of Managed Resource and its Session on a specific remote {@link FabricComponentAccessor}.
 * <p>Interested methods are automatically invoked when changes in state occur on accessor and resource instances.</p>
 * 
 */
public interface FabricComponentAccessorStateListener {
	 /**
     * Called by ComponentAccessor when it detects that controlled resource became available or is detected instantiated (created).
     * @param accessor A reference to {@link FabricComponentAccessor} whose resource is subject to observation.
     */
	void onResourceAvailable(FabricComponentAccessor accessor);
	 /**
     * Called by ComponentAccessor when it detects that controlled resource became unavailable or was deleted.
     * @param accessor A reference to {@link FabricComponentAccessor} whose resource is subject to observation.
     */
	void onResourceUnavailable(FabricComponentAccessor accessor);
	 /**
     * Called when controlled resource is closed.
     * @param accessor A reference to {@link FabricComponentAccessor} being closed.
	 * Un-registration from particular resources should be done inside a listener implementation if any.
     */
	void onClose(FabricComponentAccessor accessor);
}
