/*
 * Wraps JDK-internal jar, class-loader and buffer classes behind public types, so other code needs
 * no direct reference to jdk.internal or sun.nio. JarIndex and FileURLMapper each hold one
 * internal instance and forward every call to it. Resource subclasses the internal loader resource
 * and exposes its manifest, certificate and signer lookups. The static methods reach internal jar
 * access and direct-buffer cleaning, so the internal packages named in the imports must be
 * exported to this code.
 */
package com.alvitra.lib.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.util.LinkedList;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import jdk.internal.access.SharedSecrets;
import jdk.internal.ref.Cleaner;

import sun.nio.ch.DirectBuffer;

/**
 * Wrappers around internal JDK APIs.
 */

public class JavaInternal
{


    /**
     * Delegates to jdk.internal.util.jar.JarIndex, which reads the META-INF/INDEX.LIST index of a
     * jar; jdk.internal.util.jar must be exported to this code.
     */
    public static class JarIndex {
        public static final String INDEX_NAME = "META-INF/INDEX.LIST";

        private jdk.internal.util.jar.JarIndex index;

        public static JarIndex getJarIndex(JarFile jar) throws IOException {
            jdk.internal.util.jar.JarIndex index = jdk.internal.util.jar.JarIndex.getJarIndex(jar);
            // Returns null rather than an empty wrapper when the jar has no index, so callers must
            // check for null.
            return index != null ? new JarIndex(index) : null;
        }

        /**
         * Used only by getJarIndex to wrap an index the JDK has already built.
         */
        private JarIndex(jdk.internal.util.jar.JarIndex index) throws IOException {
            this.index = index;
        }

        public JarIndex(InputStream is) throws IOException {
            index = new jdk.internal.util.jar.JarIndex(is);
        }

        public String[] getJarFiles() {
            return index.getJarFiles();
        }

        public LinkedList<String> get(String fileName) {
            return index.get(fileName);
        }

        /**
         * Unwraps the other wrapper to its internal index, so other must not be null.
         */
        public void merge(JarIndex other, String path) {
            index.merge(other.index, path);
        }
    }


     /**
      * Subclasses supply the five abstract accessors; the three concrete methods only make the
      * inherited internal implementations callable through this type.
      */
     public static abstract class Resource extends jdk.internal.loader.Resource {
        public abstract String getName();
        public abstract URL getURL();
        public abstract URL getCodeSourceURL();
        public abstract InputStream getInputStream() throws IOException;
        public abstract int getContentLength() throws IOException;

        public Manifest getManifest() throws IOException {
            return super.getManifest();
        }

        public Certificate[] getCertificates() {
            return super.getCertificates();
        }

        public CodeSigner[] getCodeSigners() {
            return super.getCodeSigners();
        }
    }


     public static class FileURLMapper {
        private jdk.internal.loader.FileURLMapper mapper;

        public FileURLMapper(URL url) {
            mapper = new jdk.internal.loader.FileURLMapper(url);
        }

        public boolean exists() {
            return mapper.exists();
        }

        public String getPath() {
            return mapper.getPath();
        }
    }


    public static boolean jarFileHasClassPathAttribute(JarFile jar) throws IOException {
        return SharedSecrets.javaUtilJarAccess().jarFileHasClassPathAttribute(jar);
    }

    public static void clean(MappedByteBuffer buffer) {
        // The cast only succeeds for direct buffers, which mapped buffers are; after cleaning, the
        // mapping is released, so the buffer must not be read or written again.
        Cleaner c = ((DirectBuffer) buffer).cleaner();
        c.clean();
    }

}
