/*
 * Parses and runs the DROP SERVICE INSTANCE command. The constructor declares the syntax,
 * convertDslToSl copies the ServiceType and ServiceName values into a Definition, and invoke runs
 * the work inside a FeedbackOperationInvoker. That work first checks, in order, that the name is
 * not prototype, that the configuration object exists, and that the instance is neither running
 * nor registered. Any failed check throws before anything is changed. Only after all checks pass
 * is the package manifest emptied and saved, and then the configuration object removed, with a
 * feedback line for each step.
 */
package com.alvitra.runtime.mf.operation.service;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationFactory;
import com.alvitra.runtime.mf.operation.pkg.AbstractServicePackageOperation;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.dispatcher.AbstractServiceOperation;
import com.alvitra.sef.pkg.ComponentPackageManifest;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.FeedbackOperationInvoker;

import java.util.List;

public class DropServiceInstanceOperation extends
		AbstractServiceTypeOperation {
	/** Operation name. */
	public static final String NAME = "drop service instance";

	/**
	 * Constructor.
	 */
	public DropServiceInstanceOperation() {
		createDSLSyntax(NAME);
		
		// The single action parameter supplies both the ServiceType and ServiceName values that
		// convertDslToSl reads, and it accepts services in every state.
		syntax
			.setAction("DROP SERVICE INSTANCE")
			.addActionParameter(new AbstractServiceOperation.ServiceTypeNameParameter(AbstractServiceOperation.ServiceState.ALL));		   
		
		syntax
			.setDescription("Drops a service instance and unregisters service package.");
	}	

	/**
	 * Definition holder class.
	 */
	static class Definition extends AbstractSLStatement {
		/**
		 * Type and instance name are kept apart because the configuration lookups take them as
		 * separate arguments, while the service manager takes them joined.
		 */
		String serviceType;
		String serviceName;
		
		Definition(String serviceType, String serviceName) {
			super(NAME);
			
			this.serviceType = serviceType;
			this.serviceName = serviceName;
		}				
	}
	
	@Override
	public SLStatement convertDslToSl(final DSLStatement st)
			throws ParsingException {
		// Assumes the parser has filled both parameters; a missing one would fail here rather than
		// in invoke.
		return new Definition(st.getParameter("ServiceType").getValue(), st
				.getParameter("ServiceName").getValue());
	}

	@Override
	public SLResponse invoke(final SLStatement st, final MFSession mfSession,
			long id) throws Exception {
		// Running through FeedbackOperationInvoker lets addFeedback collect messages that belong
		// to this call's response.
		return new FeedbackOperationInvoker() {
			@Override
			protected SLResponse onInvoke(SLStatement st, MFSession mfSession) throws Exception {
				Definition def = (Definition)st;

				// The comparison ignores case, so PROTOTYPE or Prototype is refused as well, since
				// that entry belongs to the service type and is removed by the type drop
				// operation.
				if (def.serviceName.equalsIgnoreCase("prototype")) { 
					throw new Exception("Cannot drop service prototype. Use drop service type operation.");
				}
				
				// Note the argument order: instance name first, then type, the same order
				// removeConfigurationObject uses below.
				if(!ServiceConfigurationFactory.existsConfigurationObject(def.serviceName, def.serviceType)) {
					throw new Exception("Service instance doesn't exist.");
				}
				
				// The service manager knows instances by their dotted full name, for example type
				// Mail and instance outbound give Mail.outbound.
				String serviceFullName = def.serviceType + "." + def.serviceName;

				// Running is checked before registered, so a running instance reports the stop
				// message even if it is also registered.
				if (((RuntimeContext) callable).getServiceManager().listRunningServices().contains(serviceFullName)) {
					throw new Exception("Cannot drop running service instance, stop it first.");
				}
				
				if(((RuntimeContext) callable).getServiceManager().isServiceRegistered(serviceFullName)) {
					throw new Exception("Cannot drop registered service instance, unregister it first.");
				}
				
				// A null manifest means there are no package registrations to undo, and the drop
				// goes straight to removing the configuration.
				ComponentPackageManifest manifest = AbstractServicePackageOperation.loadManifest((FabricComponent) callable, def.serviceType, def.serviceName);
								
				if(manifest != null) {
					// The package names are read before the manifest is cleared, so they can be
					// reported in the loop below.
					List<String> packages = manifest.listPackages();
					
					manifest.clear();
						
					// The emptied manifest is saved back rather than deleted. If saving throws,
					// the configuration object below is not removed.
					AbstractServicePackageOperation.saveManifest((FabricComponent) callable, manifest, def.serviceType, def.serviceName);
					
					for(String p : packages) {
						addFeedback("Service package '" + p + "' unregistered.");						
					}
				}		
							
				// Configuration removal comes last, so a failure in any earlier step leaves the
				// instance still defined.
				ServiceConfigurationFactory.removeConfigurationObject(def.serviceName, def.serviceType);
				
				addFeedback("Service instance dropped.");
				
				return new SLResponse();
			}
		}.invoke(st, mfSession);		
	}
}
