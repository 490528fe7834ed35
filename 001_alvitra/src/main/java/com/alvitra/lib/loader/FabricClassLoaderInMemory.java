package com.alvitra.lib.loader;

import com.alvitra.lib.loader.net.memory.MemoryClassURLHandler;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fabric class loader for classes given as byte code, keyed by full class name. These classes are
 * loaded before those of the parent, so freshly generated versions win over ones the parent
 * already has; their class files are served as memclass: resources.
 */
public class FabricClassLoaderInMemory extends FabricClassLoader {

    static {
        ClassLoader.registerAsParallelCapable();
    }

    private final Map<String, byte[]> classes = new ConcurrentHashMap<String, byte[]>();
    private final MemoryClassURLHandler handler = new MemoryClassURLHandler(classes);

    public FabricClassLoaderInMemory(ClassLoader parent) {
        super(FabricClassLoaderInMemory.class.getSimpleName(), new URL[0], parent);
    }

    public void addClasses(Map<String, byte[]> classes) {
        this.classes.putAll(classes);
    }

    /**
     * Classes already defined stay defined; only their byte code is dropped.
     */
    public void removeClasses(Collection<String> classNames) {
        classes.keySet().removeAll(classNames);
    }

    @Override
    public Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> result = findLoadedClass(name);
            if (result == null) {
                byte[] byteCode = classes.get(name);
                if (byteCode == null) {
                    return super.loadClass(name, resolve);
                }
                result = defineClass(name, byteCode, 0, byteCode.length);
            }
            if (resolve) {
                resolveClass(result);
            }
            return result;
        }
    }

    @Override
    public URL findResource(String name) {
        // "a/b/C.class" is served from the byte code of "a.b.C"
        if (name.endsWith(".class")
                && classes.containsKey(MemoryJarFile.convertPathInJarToClassName(name))) {
            try {
                return new URL(MemoryClassURLHandler.PROTOCOL_NAME, "localhost", -1, "/" + name, handler);
            } catch (MalformedURLException exception) {
                return null;
            }
        }
        return super.findResource(name);
    }
}
