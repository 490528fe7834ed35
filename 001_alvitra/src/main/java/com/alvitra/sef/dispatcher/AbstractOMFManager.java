/*
 * Keeps the object mediation serializer factories in a concurrent map keyed by the name each
 * factory reports, next to one shared alias manager and an annotation manager built on it. The
 * constructor checks the context and then registers XSerializerFactory, JSerializerFactory and
 * JSONSerializerFactory in that order through addSerializerFactory. That method calls each class's
 * init with this manager and the shared alias manager, and then takes the class's getInstance
 * result. Later lookups and removals go by factory name. The serial schema hooks do nothing here,
 * and serializers load classes through the context's system class loader chain.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.omf.FactoryManagerException;
import com.alvitra.omf.java.JSerializerFactory;
import com.alvitra.omf.java.SerialSchema;
import com.alvitra.omf.json.JSONSerializerFactory;
import com.alvitra.omf.mf.admin.ObjectMediationAliasManager;
import com.alvitra.omf.mf.admin.ObjectMediationFactoryManager;
import com.alvitra.omf.serializer.ClassLoaderProvider;
import com.alvitra.omf.serializer.SerializerFactory;
import com.alvitra.omf.xml.XSerializerFactory;
import com.alvitra.sdo.AnnotationManager;
import com.alvitra.sdo.rowset.RowSet;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractOMFManager extends AbstractFabricContextFactory implements
        ObjectMediationFactoryManager, ClassLoaderProvider {

    /**
     * Keyed by SerializerFactory.getName(), not by class name. As a ConcurrentHashMap it rejects
     * null keys and values.
     */
    protected Map<String, SerializerFactory> factories = new ConcurrentHashMap<String, SerializerFactory>();
    /**
     * Created during field initialization, before the constructor body runs, and this same
     * instance is passed to every factory's init.
     */
    protected ObjectMediationAliasManager aliasManager = new ObjectMediationAliasManager(this);
    /**
     * Field initializers run in declaration order, so aliasManager is already set here, and
     * context holds whatever the superclass constructor left in it.
     */
    protected AnnotationManager annotationManager = new AnnotationManager(context, aliasManager);

    protected AbstractOMFManager() {

        checkContext();

        logDebug("Initializing Object Mediation Factory Manager...");

        try {
            addSerializerFactory(XSerializerFactory.class);
            addSerializerFactory(JSerializerFactory.class);
            addSerializerFactory(JSONSerializerFactory.class);
        } catch (FactoryManagerException exception) {
            throw new RuntimeException(exception);
        }

        logInfo("Object Mediation Factory Manager initialized.");

    }

    /**
     * Gives a new alias manager bound to this manager, separate from the shared one in
     * aliasManager.
     */
    public ObjectMediationAliasManager newAliasManager() {
        return new ObjectMediationAliasManager(this);
    }

    ObjectMediationAliasManager getAliasManager() {
        return this.aliasManager;
    }
    
    public AnnotationManager getAnnotationManager() {
        return this.annotationManager;
    }

    /**
     * Three failure codes: 3035 when the class is not a SerializerFactory subtype, 3036 when the
     * reflective init or getInstance call fails, and 3037 when the reported name is already
     * registered.
     */
    @SuppressWarnings("unchecked")
    public void addSerializerFactory(Class factoryClass)
            throws FactoryManagerException {

        logDebug("Adding Serializer Factory '" + factoryClass.getName() + "'...");

        if (SerializerFactory.class.isAssignableFrom(factoryClass)) {

            SerializerFactory factory = null;

            try {

                logDebug("Initializing Serializer Factory '"
                        + factoryClass.getName() + "'...");

                // init must take exactly (AbstractOMFManager, ObjectMediationAliasManager).
                // setAccessible lets it be called even when it is not public.
                Method init = ClassUtils.getMethod(factoryClass, "init",
                        new Class[] { AbstractOMFManager.class,
                                ObjectMediationAliasManager.class });

                init.setAccessible(true);

                ClassUtils.invokeMethod(factoryClass, init, new Object[] {
                        this, this.aliasManager });

                // getDeclaredMethod finds only methods declared on factoryClass itself, so an
                // inherited getInstance is not found and leads to code 3036.
                factory = (SerializerFactory) ClassUtils.invokeMethod(
                        factoryClass, factoryClass.getDeclaredMethod("getInstance"),
                        (Object[]) null);

                // If getInstance returns null, getName throws NullPointerException, and the catch
                // turns that into code 3036.
                logDebug("Serializer Factory '" + factory.getName()
                        + "' initialized.");

            } catch (Exception exception) {
                throw new FactoryManagerException(3036, exception);
            }

            // Duplicates are judged by the reported name, so two classes that report the same name
            // collide. By this point the second class has already had init run.
            if (this.factories.containsKey(factory.getName())) {
                throw new FactoryManagerException(3037,
                        "Serializer factory '" + factory.getName()
                                + "' already exists.");
            }

            this.factories.put(factory.getName(), factory);

            logInfo("Serializer Factory '" + factoryClass.getName()
                    + "' added.");

        } else {
            throw new FactoryManagerException(3035, "Class '"
                    + factoryClass.getName() + "' is not an instance of '"
                    + SerializerFactory.class.getName() + "'.");
        }
    }

    public void removeSerializerFactory(String factoryName) throws FactoryManagerException {
        
        logDebug("Removing Serializer Factory '" + factoryName + "'...");

        // Checking first yields code 3038 for an unknown name rather than a NullPointerException
        // from destroy on a null remove result.
        if (!this.factories.containsKey(factoryName)) {
            throw new FactoryManagerException(3038,
                    "Serializer factory '" + factoryName + "' does not exist.");
        }

        // The factory leaves the map before destroy runs, so lookups no longer find it even if
        // destroy throws.
        this.factories.remove(factoryName).destroy();

    }
    /**
     * Gives null for an unknown name.
     */
    public SerializerFactory lookupSerializerFactory(String factoryName) {
        return this.factories.get(factoryName);
    }

    /**
     * Clears the shared alias manager through AbstractAliasManager and then drops the reference,
     * so getAliasManager gives null afterwards.
     */
    void destroy() {

        ((AbstractAliasManager)this.aliasManager).clear();
        this.aliasManager = null;

    }

    /**
     * Schema hooks: none of them does anything here, and getSerialSchema, getSerialSchemaCount and
     * getSerialSchemaVersions all return null.
     */
    protected void addSerialSchema(String factory, long checksum,
            SerialSchema schema) {
    }

    protected SerialSchema getSerialSchema(String factory, long checksum) {
        return null;
    }

    protected void clearSerialSchemas() {
    }

    protected void fillSerialSchemas(String factory, RowSet rowSet)
            throws Exception {
    }

    protected Map<String, Integer> getSerialSchemaCount() throws Exception {
        return null;
    }

    protected List<Long> getSerialSchemaVersions(String factory) {
        return null;
    }

    public ClassLoader getClassLoader() {
        return getContext().getSystemClassLoaderChain();
    }

    /**
     * getClass() gives the concrete subclass, so log entries carry the runtime class name.
     */
    protected void logInfo(String message) {
        Trace.logInfo(getClass(), message);
    }

    protected void logDebug(String message) {
        Trace.logDebug(getClass(), message);
    }

}
