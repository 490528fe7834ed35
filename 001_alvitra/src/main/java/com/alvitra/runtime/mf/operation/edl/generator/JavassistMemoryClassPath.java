/*
 * Serves class-file bytes to Javassist from an in-memory map keyed by class name. openClassfile
 * and find answer only for names that were added, and return null for any other name so the pool
 * can look elsewhere.
 */
package com.alvitra.runtime.mf.operation.edl.generator;

import com.alvitra.Trace;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javassist.ClassPath;
import javassist.NotFoundException;

public class JavassistMemoryClassPath implements ClassPath {

    /**
     * Shared with getReferencedClasses, which returns this same map; an entry for an existing name
     * replaces its bytes.
     */
    public Map<String, byte[]> referencedClasses = new HashMap<String, byte[]>();

    public void addReferencedClassToLoader(final String classname,final byte[] bytes) {
        referencedClasses.put(classname, bytes);
    }

    public Map<String, byte[]> getReferencedClasses() {
        return referencedClasses;
    }

    public InputStream openClassfile(final String classname) throws NotFoundException {
        if (referencedClasses.containsKey(classname)) {
            return new ByteArrayInputStream(referencedClasses.get(classname));
        }
        return null;
    }

    public URL find(final String classname) {
        if (referencedClasses.containsKey(classname)) {
            try {
                // Turns dots into slashes: "a.b.C" becomes "a/b/C.class" under a fixed file root.
                // The URL is built from the name alone and is not opened here.
                String cname = classname.replace('.', '/') + ".class";
                return new URL("file:/JavassistMemoryClassPath/" + cname);
            } catch (MalformedURLException ex) {
                // A malformed URL is logged and the method falls through to return null.
                Trace.logException(this, ex, false);
            }
        }
        return null;
    }

    /**
     * No resources are held, so there is nothing to release.
     */
    public void close() {
        //Just ignore.
    }
}
