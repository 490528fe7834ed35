/*
 * Lazily creates one process-wide client context that sets up the client-side Fabric services and
 * exposes them through getters. The constructor refuses to run while a runtime context is active.
 * It then marks ClientState active and runs its init steps in a fixed order, wrapping any failure
 * in ClientContextRuntimeException. Most getters delegate to the superclass or return inherited
 * fields, and factory lookups use fixed string keys cast to the concrete type. shutdown marks the
 * client inactive and tears services down from the last created back to the first.
 */
package com.alvitra.cli;

import com.alvitra.Trace;
import com.alvitra.lib.analyzer.TypeAnalyzerFactory;
import com.alvitra.lib.loader.ClassLoaderRegistry;
import com.alvitra.omf.java.JSerializer;
import com.alvitra.omf.java.JSerializerFactory;
import com.alvitra.omf.json.JSONSerializerFactory;
import com.alvitra.omf.json.jackson.JSONSerializer;
import com.alvitra.omf.mf.admin.ObjectMediationFactoryManager;
import com.alvitra.omf.serializer.AliasManager;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.omf.xml.XSerializerFactory;
import com.alvitra.runtime.RuntimeState;
import com.alvitra.sdo.AbstractDatagramFactoryManager;
import com.alvitra.sdo.AnnotationManager;
import com.alvitra.sdo.advisory.AdvisoryDatagramFactory;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.OpaqueDatagramFactory;
import com.alvitra.sdo.excp.ExceptionDatagramFactory;
import com.alvitra.sdo.mf.admin.DatagramFactoryManager;
import com.alvitra.sdo.mf.admin.DatagramPrototypeCache;
import com.alvitra.sdo.mf.admin.DatagramPrototypeFactory;
import com.alvitra.sdo.mf.admin.SDRManagerFactory;
import com.alvitra.sdo.mf.admin.SemanticTypeCache;
import com.alvitra.sdo.mf.admin.SemanticTypeFactory;
import com.alvitra.sef.discovery.DiscoveryLink;
import com.alvitra.sef.discovery.DiscoveryModule;
import com.alvitra.sef.discovery.DiscoveryModuleFactory;
import com.alvitra.sef.dispatcher.AbstractClientContext;
import com.alvitra.sef.dispatcher.AbstractOMFManager;
import com.alvitra.slex.slang.SLSessionException;
import com.alvitra.slex.slang.SpecialSLSession;

import java.util.List;
import java.util.UUID;

/**
 * The Client Context encapsulates the client-side Fabric data structures.
 */
public class ClientContext extends AbstractClientContext
{
	/**
	 * Holds the single instance; it stays null if the constructor throws, so the next getInstance
	 * call tries again.
	 */
	private static ClientContext instance = null;
	
	public final static String STROOT = "alvitra.install.root";
	
	public final static String SEPARATOR = System.getProperty("file.separator");

	/**
	 * Read once at class load; System.getenv returns null when the variable is not set.
	 */
	private final static String ST_ROOT = System.getenv("STROOT");

	public static ClientContext getInstance()
			throws ClientContextRuntimeException
	{
		// The outer check skips locking once the instance exists. The inner check stops two
		// threads that both saw null from each building a context.
		if (instance == null) {
			synchronized (ClientContext.class) {
				if (instance == null) {
					instance = new ClientContext();
				}
			}
		}
		return instance;
	}

	/**
	 * These delegating overrides add final so subclasses cannot replace the inherited value.
	 */
	@Override
	public final String getDomain()
	{
		return super.getDomain();
	}
	

	@Override
	public final UUID getFabricUID()
	{
		return super.getFabricUID();
	}
	
	/**
	 * @return DatagramFactoryManager.
	 */
	@Override
	public final DatagramFactoryManager getDatagramFactoryManager()
	{
		return super.getDatagramFactoryManager();
	}

	/**
	 * @return the DatagramPrototypeCache.
	 */
	@Override
	public final DatagramPrototypeCache getDatagramPrototypeCache()
	{
		return super.getDatagramPrototypeCache();
	}
	
	/**
	 * @return Prototype Factory.
	 */
	@Override
	public final DatagramPrototypeFactory getDatagramPrototypeFactory()
	{
		return super.getDatagramPrototypeFactory();
	}

	/**
	 * @return Semantic Type Cache.
	 */
	@Override
	public final SemanticTypeCache getSemanticTypeCache()
	{
		return super.getSemanticTypeCache();
	}
	
	/**
	 * @return Semantic Type Factory.
	 */
	@Override
	public final SemanticTypeFactory getSemanticTypeFactory()
	{
		return super.getSemanticTypeFactory();
	}
	
	/**
	 * @return Semantic Alias Manager.
	 */
	@Override
	public final AliasManager getSemanticAliasManager()
	{
		return super.getSemanticAliasManager();
	}

	/**
	 * @return DiscoveryModuleFactory.
	 */
	@Override
	public DiscoveryModuleFactory getDiscoveryModuleFactory()
	{
		return super.getDiscoveryModuleFactory();
	}
	
	/**
	 * @return the DiscoveryModule.
	 */
	@Override
	public DiscoveryModule getDiscoveryModule()
	{
		return super.getDiscoveryModule();
	}
	
	@Override
	public TypeAnalyzerFactory getTypeAnalyzerFactory()
	{
		return super.getTypeAnalyzerFactory();
	}
	
	/**
	 * @return the SDRManagerFactory.
	 */
	@Override
	public SDRManagerFactory getSDRManagerFactory()
	{
		return super.getSDRManagerFactory();
	}
	
	/**
	 * @return ObjectMediationFactoryManager.
	 */
	@Override
	public ObjectMediationFactoryManager getObjectMediationFactoryManager()
	{
		return omfManager;
	}
	
	/**
	 * @return AnnotationManager.
	 */
	@Override
	public AnnotationManager getAnnotationManager()
	{
		// The annotation manager comes from the OMF manager and is not kept as a separate field
		// here.
		return omfManager.getAnnotationManager();
	}

	/**
	 * @return AdvisoryDatagramFactory.
	 */
	@Override
	public AdvisoryDatagramFactory getAdvisoryDatagramFactory()
	{
		// Looks up the factory by a fixed key and casts it; a factory registered under that key
		// with another type raises ClassCastException.
		return (AdvisoryDatagramFactory) datagramFactoryManager.
			lookupDatagramFactory("AdvisoryDatagramFactory");
	}

	/**
	 * @return OpaqueDatagramFactory.
	 */
	@Override
	public OpaqueDatagramFactory getOpaqueDatagramFactory()
	{
		return (OpaqueDatagramFactory) datagramFactoryManager.
			lookupDatagramFactory("OpaqueDatagramFactory");
	}

	/**
	 * @return ExceptionDatagramFactory.
	 */
	@Override
	public ExceptionDatagramFactory getExceptionDatagramFactory()
	{
		return (ExceptionDatagramFactory) datagramFactoryManager
				.lookupDatagramFactory("ExceptionDatagramFactory");
	}

	/**
	 * @return EventDatagramFactory.
	 */
	@Override
	public EventDatagramFactory getEventDatagramFactory()
	{
		return (EventDatagramFactory) datagramFactoryManager
				.lookupDatagramFactory("EventDatagramFactory");
	}
	
	/**
	 * @return XSerializer.
	 */
	@Override
	public XSerializer getXSerializer()
	{
		return xSerializer;
	}
	
	/**
	 * @return JSerializer.
	 */
	@Override
	public JSerializer getJSerializer()
	{
		return jSerializer;
	}
	
	@Override
	public JSONSerializer getJSONSerializer()
	{
		return jsonSerializer;
	}

	/**
	 * @return XSerializerFactory.
	 */
	@Override
	public XSerializerFactory getXSerializerFactory()
	{
		// Serializer factories are keyed by serializer name such as "XSerializer", not by the
		// factory class name.
		return (XSerializerFactory) omfManager.lookupSerializerFactory("XSerializer");
	}

	/**
	 * @return JSerializerFactory.
	 */
	@Override
	public JSerializerFactory getJSerializerFactory()
	{
		return (JSerializerFactory) omfManager.lookupSerializerFactory("JSerializer");
	}
	
	/**
	 * @return JSONSerializerFactory.
	 */
	@Override
	public JSONSerializerFactory getJSONSerializerFactory()
	{
		return (JSONSerializerFactory) omfManager.lookupSerializerFactory("JSONSerializer");
	}

	/**
	 * getLoaderRegistry and getClassLoaderRegistry return the same loaderRegistry object, so its
	 * type must fit both ClientLoaderRegistry and ClassLoaderRegistry.
	 */
	public ClientLoaderRegistry getLoaderRegistry()
	{
		return loaderRegistry;
	}
	
	@Override
	public ClassLoaderRegistry getClassLoaderRegistry()
	{
		return loaderRegistry;
	}
	
	/**
	 * @return System Class Loader Chain.
	 */
	@Override
	public final ClassLoader getSystemClassLoaderChain()
	{
		return super.getSystemClassLoaderChain();
	}

	public List<DiscoveryLink> discover()
	{
		return discoveryModule.discover();
	}
	
	/**
	 * Shuts down the ClientContext.
	 * 
	 * @throws ClientContextException
	 */
	public void shutdown() throws ClientContextException
	{
		Trace.logInfo(this, "Client Context shutting down...");

		// The client is marked inactive before teardown, so ClientState.isActive already reports
		// false while services are being destroyed.
		ClientState.setState(false);

		closeSpecialSessions();
		
		// Discovery is destroyed first and the fabric context factory last, which undoes the
		// constructor's init order.
		destroyDiscoveryModule();
		
		destroyTypeAnalyzerFactory();
		
		destroyOMFManager();

		destroyFabricContextFactory();

		Trace.logInfo(this, "Client Context shut down.");
	}

	/**
	 * Client Context creation; fails if a Runtime Context is active.
	 */
	protected ClientContext()
	{
		// A client context and a runtime context cannot coexist in one process; this check runs
		// before any state is touched.
		if (RuntimeState.isActive()) {
			Trace.logError(this, "Client Context failed to initialize. Active Runtime Context detected.");
			throw new ClientContextRuntimeException("Client Context failed to initialize. Active Runtime Context detected.");
		}
		
		// State is set active before the init steps, so factories that call checkContext during
		// initialisation see an active client.
		ClientState.setState(true);
	
		// The order matters: ClientDatagramFactoryManager asks this context for serializer
		// factories through omfManager, so the OMF manager must be initialised before the datagram
		// factories.
		try {
			initFabricContextFactory();
			initPackageManifestManager();
			initSemanticTypeFactory();
			initOMFManager();
			initSystemSemanticTypes();
			initDatagramFactories();
			initTypeAnalyzerFactory();
			initAuthenticationModule();
			initDiscoveryModule();
		} catch (Exception exception) {
			Trace.logError(this, "Initialization of Client Context failed.");
			Trace.logException(this, exception, true);
			throw new ClientContextRuntimeException("Initialization of Client Context failed.", exception);
		}
	}

	/**
	 * Return an instance of the OMFManager.
	 */
	@Override
	protected AbstractOMFManager createOMFManager()
	{
		// Supplies the client-side OMF manager type for the inherited OMF setup.
		return new ClientOMFManager();
	}
	
	/**
	 * Return an instance of the DatagramFactoryManager.
	 * 
	 * @return the Datagram Factory Manager.
	 * @throws Exception
	 */
	@Override
	protected AbstractDatagramFactoryManager createDatagramFactoryManager()
			throws Exception
	{
		// Passes this context so the manager can read its serializers while it is being
		// constructed, together with the current datagramPrototypeFactory.
		return new ClientDatagramFactoryManager(this, datagramPrototypeFactory);
	}
	
	@Override
	protected void processInitException(Throwable exception, String entity, int errorCode)
	{
		// Ignores errorCode and always throws, so any init failure reported through this hook
		// aborts construction.
		throw new ClientContextRuntimeException(entity + " initialization failed.", exception);
	}

	/**
	 * Create a special SLang session (Diagnostic).
	 * 
	 * @param url
	 * @param userName
	 * @param password
	 * @param timeout
	 * @return the session.
	 */
	@Override
	public SpecialSLSession createDiagnosticSession(String url, String userName, String password, long timeout) throws SLSessionException
	{
		return super.createDiagnosticSession(url, userName, password, timeout);
	}
	
	/**
	 * Create a special SLang session (Activator).
	 * 
	 * @param url
	 * @param userName
	 * @param password
	 * @param timeout
	 * @return the session.
	 */
	@Override
	public SpecialSLSession createActivatorSession(String url, String userName, String password, long timeout) throws SLSessionException
	{
		return super.createActivatorSession(url, userName, password, timeout);
	}
}
