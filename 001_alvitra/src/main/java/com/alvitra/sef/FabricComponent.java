package com.alvitra.sef;

import com.alvitra.runtime.ContextId;
import com.alvitra.sdo.operation.SLCallable;
import com.alvitra.sef.enums.ComponentModel;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.pkg.PackageManifestManager;
import com.alvitra.sef.security.SecurityContext;

/**
 * A FabricComponent is an instance of {@link com.alvitra.sef.enums.ComponentModel},
 * the framework for component-based development of distributed applications 
 * bound to the role in distributed topology.
 * The FabricComponent extends Package Component interface adding platform specific capabilities
 * of a Fabric View for the Input/Output Stream Spaces bound with coarse-grained and/or fine-grained 
 * distributed Event flows, respectively.
 * 
 * Persistent FabricComponent represents a connector between the Component and 
 * the digital space bounded by the Animato EventFabric.
 * An instance of Fabric Component is created by the Package Manager of the Component
 * and includes a structure of interfaces implementing base behavior for the Fabric endpoint, 
 * such as access to the network information, assessment of component dispatcher and 
 * temporary Event delivery interface for permanent Component Proxy.
 * 
 *   
 *
 */
public interface FabricComponent extends SLCallable
{
	/**
	 * Returns name of Fabric Component
	 * 
	 * @return name of Fabric Component
	 */
	public String getName();
	
	/**
	 * Returns type of Fabric Component
	 * 
	 * @return type of Fabric Component
	 */
	public String getType();
	
	/**
	 * Returns Fabric Component Event distribution scope
	 * 
	 * @return Fabric Component Event distribution scope
	 */
	public EventScope getEventScope();
	
	/**
	 * Returns Fabric Component type as an instance of {@link ComponentModel} enum
	 * 
	 * @return Fabric Component type as an instance of {@link ComponentModel} enum
	 */
	public ComponentModel getComponentModel();
	
	/**
	 * Returns Fabric Component <i>Context Identifier</i> unique within an individual runtime
	 * 
	 * @return Fabric Component <i>Context Identifier</i> unique within an individual runtime
	 */
	public ContextId getContextId();
	
	/**
	 * Returns Fabric Component address
	 * 
	 * @return Fabric Component address
	 */
	public FabricAddress getFabricAddress();
	
	/**
	 * Returns Fabric Component {@link PackageManifestManager}
	 * 
	 * @return Fabric Component {@link PackageManifestManager}
	 */
	public PackageManifestManager getPackageManifestManager();
	
	/**
	 * Returns Fabric Component Security Context
	 * 
	 * @return Fabric Component Security Context
	 */
	public SecurityContext getSecurityContext();
	
	/**
	 * Returns Fabric Component Reference
	 * 
	 * @return Fabric Component reference
	 */
	public ComponentReference getComponentReference();
}
