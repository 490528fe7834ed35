/*
 * Runs SLANG statements against a runtime context through a RuntimeMFSession that each proxy
 * builds for its user name and session data. invokeOtherRequest intercepts the
 * e.sys.sl.ClientFactoriesMessage event and answers it with either the usable client factories or
 * the drop boxes visible to the user. Every other event goes to the superclass. Failures while
 * building either list are returned inside an SLResponse rather than thrown. The nested provider
 * remembers which connection class names proved usable or unusable, so on one proxy a class is
 * tested only once.
 */
package com.alvitra.runtime;

import com.alvitra.Trace;
import com.alvitra.lib.http.client.HTTPConnection;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.lib.utils.Pair;
import com.alvitra.repository.RepositoryException;
import com.alvitra.repository.cli.RepositoryAccessor;
import com.alvitra.repository.cli.RepositoryAccessorException;
import com.alvitra.repository.enums.PackageType;
import com.alvitra.runtime.mf.admin.cfo.ClientConfigurationFactory;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.event.OpaqueEvent;
import com.alvitra.sdo.operation.SLClientFactoriesMessage;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sef.FabricRequestException;
import com.alvitra.sef.dispatcher.AbstractAccessorProxy;
import com.alvitra.sef.factory.connection.UsableClientConnection;
import com.alvitra.sef.pkg.PackageLoaderHelper;
import com.alvitra.sef.security.ComponentOwner;
import com.alvitra.service.osf.clients.ClientFactory;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.SLSessionData;

import java.util.ArrayList;
import java.util.List;

/**
 * A Runtime Context accessor.
 */
class RuntimeAccessorProxy extends AbstractAccessorProxy {

	private RuntimeMFSession session;
	private RuntimeContext context;
	private UsableFactoriesProvider clientFactoriesProvider;
	private String userName;


	RuntimeAccessorProxy(String receptorId, String engineName, ComponentOwner owner, boolean objectCacheEnabled, boolean xactionsEnabled, RuntimeContext context, String userName, SLSessionData slSessionData) {
		
		super(context.getLexiconProcessor());
		this.context = context;
		// This proxy owns the session, and close() closes it.
		this.session = new RuntimeMFSession(receptorId, engineName, owner, objectCacheEnabled, xactionsEnabled, context, userName, context.getName());
		this.session.setSLSessionData(slSessionData);
		this.clientFactoriesProvider = new UsableFactoriesProvider();
		this.userName = userName;
	}
	
	
	@Override
	protected void logError(Throwable theException) {
		
		Trace.logException(this, theException, true);
		Trace.logError(this, "Processing of SLANG statement failed.");
	}
	
	
	@Override
	protected ImmutableEventDatagram invokeOtherRequest(ImmutableEventDatagram event)
			throws FabricRequestException {
		
		ImmutableEventDatagram response;
		
		// The cast below assumes that events with this id are OpaqueEvents carrying an
		// SLClientFactoriesMessage; a failed cast is caught and returned as an error response.
		if (event.getEventId().equals("e.sys.sl.ClientFactoriesMessage")) {
			
			SLResponse slResponse = new SLResponse();
			
			try {
				SLClientFactoriesMessage request = (SLClientFactoriesMessage)((OpaqueEvent)event).getData();
			
				if (request.isFactories()) {
					slResponse.setObject(this.clientFactoriesProvider.listUsableClientFactories(this.context));
				} else {
					// Copies the visible drop boxes into a new ArrayList before placing them in
					// the response.
					slResponse.setObject(new ArrayList<>(this.context.getDropBoxManagerRemote().listDropBoxesVisibleBy(this.userName)));
				}
				
			} catch (Exception theException) {
				// Any failure becomes a response holding the exception message and a false flag,
				// so the caller gets an answer instead of an exception.
				slResponse = new SLResponse(theException.getMessage(), false);
			}
			
			try {
				response = this.createResponseEvent(slResponse);
			} catch (Exception e) {
				this.logError(e);
				// Only a failure to build the response event itself is logged and rethrown.
				throw new FabricRequestException(e);
			}
			
		} else {
			response = super.invokeOtherRequest(event);	
		}
		
		return response;
	}
	

	@Override
	protected MFSession getMFSession() {
		return session;
	}
	
	
	@Override
	public void close() {
		session.close();
	}
	
	/**
	 * The provider lives as long as the proxy, so its two lists of class names carry results
	 * across calls.
	 */
	private static class UsableFactoriesProvider {
		
		private List<String> usableClasses;
		private List<String> unusableClasses;
		
		private UsableFactoriesProvider() {
			this.usableClasses = new ArrayList<String>();
			this.unusableClasses = new ArrayList<String>();
		}

		/**
		 * Builds (category, "type.name") pairs. Every JDBC factory is listed as "db" with no
		 * checks, while a client factory is listed as "client" only if its connection class
		 * implements UsableClientConnection and is not HTTPConnection. For example, a JDBC factory
		 * of type t1 named main yields ("db", "t1.main").
		 */
		List<Pair<String, String>> listUsableClientFactories(RuntimeContext context) throws RepositoryAccessorException, RepositoryException {
		
			List<Pair<String, String>> factories = new ArrayList<Pair<String, String>>(); 
			RepositoryAccessor ra = context.getRepositoryAccessor();
					
			for (String type : ra.listJDBCFactoryTypes()) {
				for (String name : ra.listJDBCFactoriesByType(type)) {
					this.addFactoryNotPrototype(factories, "db", type, name);
				}
			}
			
			for (String type : ra.listClientFactoryTypes()) {
				for (String name : ra.listClientFactoriesByType(type)) {
					
					try {
						ClientFactory f = ClientConfigurationFactory.loadFactoryObject(context, name, type, false);
						String className = f.getConnectionClassName();
						// Both flags false means this provider has not yet tested the class.
						boolean isUsable = this.usableClasses.contains(className);
						boolean notUsable = this.unusableClasses.contains(className);
						
						if (!isUsable && !notUsable) {
							// Tries to load the client package for this factory type before
							// loading the class; a failure or an unregistered package is only
							// logged, and the class load below still runs.
							String packageName = PackageType.client.toString() + "." + type;
						
							try {
								if (!PackageLoaderHelper.loadPackageIfRegistered(context, packageName)) {
									Trace.logDebug(this, "Package '" + packageName + "' is not registered.");
								}
							} catch (Exception e) {
								Trace.logError(this, "Loading package '" + packageName + "' for factory '" + type + "." + name + " failed. Cause: " + e.getMessage());
							}
							
							// Uses the factory's own class loader; if this throws, the catch below
							// skips the factory without recording the class, so it is tested again
							// on the next call.
							Class<?> clientClass = ClassUtils.loadClass(f.getConnectionClassName(), f.getClassLoader());
							if (UsableClientConnection.class.isAssignableFrom(clientClass) && clientClass != HTTPConnection.class) {
								isUsable = true;
								this.usableClasses.add(className);
							} else {
								notUsable = true;
								this.unusableClasses.add(className);
							}
						}
						
						if (isUsable) {
							this.addFactoryNotPrototype(factories, "client", type, name);
						}
						
					} catch (Exception e) {
						Trace.logDebug(this, "WARNING: Loading connection class for factory '" + type + "." + name + " failed. Cause: "+ e.getMessage());
					}
				}
			}
			
			return factories;
		}

		/**
		 * The parameter named className receives the factory type from both callers, which yields
		 * "type.name"; a name equal to "prototype", ignoring case, is skipped.
		 */
		private void addFactoryNotPrototype(List<Pair<String, String>> factories, String type, String className, String name) {
			if (!name.equalsIgnoreCase("prototype")) {
				factories.add(new Pair<String, String>(type, className + "." + name));
			}
		}
	}
}
