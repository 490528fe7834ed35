package com.alvitra.sef.mf.admin;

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
import com.alvitra.sef.discovery.DiscoveryModule;
import com.alvitra.sef.discovery.DiscoveryModuleFactory;

import java.util.UUID;

/**
 * This entity provides routine access to common object management fascilities.
 */
public interface FabricContext
{

    /**
     * Obtains the runtime context (domain)
     * @return runtime context (domain)
     */
    public String getDomain();

    /**
     * Returns the System (fabric) Unique Identifier. This is
     * a RUNTIME assigned value and is *NOT* set -- nor is it
     * linked to the fabric image.
     * @return System fabric unique identifier.
     */
    public UUID getFabricUID();

    /**
     * Returns the datagram factory manager for this runtime context.
     * @return datagram factory manager for this runtime context.
     */
    public DatagramFactoryManager getDatagramFactoryManager();

    /**
     * Returns the datagram prototype cache.
     * @return datagram prototype cache.
     */
    public DatagramPrototypeCache getDatagramPrototypeCache();

    /**
     * Returns the datagram prototype factory.
     * @return datagram prototype factory.
     */
    public DatagramPrototypeFactory getDatagramPrototypeFactory();

    /**
     * Returns the object mediation factory manager for this runtime context.
     * @return object mediation factory manager for this runtime context.
     */
    public ObjectMediationFactoryManager getObjectMediationFactoryManager();

    /**
     * Returns the semantic type cache.
     * @return semantic type cache.
     */
    public SemanticTypeCache getSemanticTypeCache();

    /**
     * Returns the semantic type factory.
     * @return semantic type factory.
     */
    public SemanticTypeFactory getSemanticTypeFactory();

    /**
     * Returns the semantic type alias manager.
     * @return semantic type alias manager.
     */
    public AliasManager getSemanticAliasManager();

    /**
     * Returns the type annotation manager.
     * @return type annotation manager.
     */
    public AnnotationManager getAnnotationManager();

    /**
     * Returns the advisory datagram factory.
     * @return advisory datagram factory.
     */
    public AdvisoryDatagramFactory getAdvisoryDatagramFactory();

    /**
     * Returns the event datagram factory.
     * @return event datagram factory.
     */
    public EventDatagramFactory getEventDatagramFactory();

    /**
     * Returns the opaque datagram factory.
     * @return opaque datagram factory.
     */
    public OpaqueDatagramFactory getOpaqueDatagramFactory();

    /**
     * Returns the exception datagram factory.
     * @return exception datagram factory.
     */
    public ExceptionDatagramFactory getExceptionDatagramFactory();

    /**
     * Returns the root object for the serialization framework. The Serialization
     * Factory Manager factory is intended for super administrators only and may be
     * used to (re)set the system default serializers.
     * @return serialization (root) factory manager.
     */
    public XSerializerFactory getXSerializerFactory();

    /**
     * The Java and JSON serializer factories are exposed next to the XML one for the same context.
     */
    public JSerializerFactory getJSerializerFactory();
    public JSONSerializerFactory getJSONSerializerFactory();

    /**
     * These return serializer instances directly, without going through the factories above.
     */
    public XSerializer getXSerializer();
    public JSerializer getJSerializer();
    /**
     * The Jackson-based JSON serializer type is returned here, not a generic one.
     */
    public JSONSerializer getJSONSerializer();

    /**
     * Returns the discovery factory.
     * @return discovery factory.
     */
    public DiscoveryModuleFactory getDiscoveryModuleFactory();

    /**
     * Returns the discovery module.
     * @return discovery module.
     */
    public DiscoveryModule getDiscoveryModule();

    /**
     * Returns the type analyzer factory.
     * @return type analyzer factory.
     */
    public TypeAnalyzerFactory getTypeAnalyzerFactory();

    /**
     * Returns the SDR Manager (root) factory.
     * @return SDR Manager Factory Manager (root)
     */
    public SDRManagerFactory getSDRManagerFactory();

    /**
     * Returns the system classloader chain.
     * @return system classloader chain.
     */
    public ClassLoader getSystemClassLoaderChain();

    /**
     * Returns the classloader registry.
     * @return classloader registry.
     */
    public ClassLoaderRegistry getClassLoaderRegistry();
}
