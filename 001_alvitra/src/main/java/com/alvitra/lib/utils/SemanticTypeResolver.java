package com.alvitra.lib.utils;

import com.alvitra.cli.ClientContext;
import com.alvitra.cli.ClientState;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.RuntimeState;
import com.alvitra.sdo.mf.admin.SemanticTypeCache;
import com.alvitra.sef.mf.admin.FabricContext;

/**
 * Turns semantic type names into loaded classes, using the context's type cache and class loader
 * when a context is available.
 */
public class SemanticTypeResolver {
    protected FabricContext context;
    protected ClassLoader classLoader;
    protected SemanticTypeCache typeCache;

    /**
     * The client context takes precedence over the runtime context. If neither is active, the
     * context stays null and the thread's context class loader is used.
     */
    public SemanticTypeResolver() {
        initContext();
        initClassLoader();
    }
 
    /**
     * Resolves types using the type cache and class loader of the given context
     * @param context
     */
    public SemanticTypeResolver(FabricContext context) {
        this.context = context;
        initClassLoader();
    }
   
    /**
     * Allow tailored instances - can set class loader and type cache as wanted
     * @param classLoader
     * @param typeCache
     */
    public SemanticTypeResolver(ClassLoader classLoader, SemanticTypeCache typeCache) {
        initContext();
        this.classLoader = classLoader;
        this.typeCache = typeCache;
    }

    /**
     * Allow tailored instances - can set context, class loader and type cache as wanted
     * @param context
     * @param classLoader
     * @param typeCache
     */
    public SemanticTypeResolver(FabricContext context, ClassLoader classLoader, SemanticTypeCache typeCache) {
        this.context = context;
        this.classLoader = classLoader;
        this.typeCache = typeCache;
    }

    /**
     * Leaves the context unchanged, and so possibly null, when neither state is active.
     */
    protected void initContext() {
        if (ClientState.isActive()) {
            context = ClientContext.getInstance();
        } else if (RuntimeState.isActive()) {
            context = RuntimeContext.getInstance();
        }
    }

    /**
     * Fills the cache and loader from the context. The class loader always ends up non-null: the
     * chain if present, the thread loader when there is no context, and otherwise the system
     * loader.
     */
    protected void initClassLoader() {
        typeCache = (context != null ? context.getSemanticTypeCache() : null);
        classLoader = null;
        if (context == null) {
            classLoader = Thread.currentThread().getContextClassLoader();
        } else if (context.getSystemClassLoaderChain() != null) {
            try { // On failure fall back to the system class loader below
                classLoader = context.getSystemClassLoaderChain();
            } catch (Exception e) {}
        }
        if (classLoader == null) {
            classLoader = ClassLoader.getSystemClassLoader();
        }
    }

    /**
     * Use the class loader and cache to resolve a given semantic type
     * to a Java class.
     * 
     * If the cache does not know the type, the name itself is loaded as a class name
     * @param type
     * @return
     */
    public Class<?> resolveSemanticType(String type) throws ClassNotFoundException {
        String cls = null;
        if (typeCache != null) {
            cls = typeCache.resolveSemanticType(type);
        }
        if (cls == null) {
            cls = type;
        }
        return ClassUtils.loadClass(cls, classLoader);
    }

    public FabricContext getContext() {
        return context;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public SemanticTypeCache getSemanticTypeCache() {
        return typeCache;
    }

}
