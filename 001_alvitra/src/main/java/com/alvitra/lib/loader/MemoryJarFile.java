/*
 * Holds a jar archive in memory as its original bytes plus a layer of pending changes, so entries
 * can be read, added, replaced or removed without touching the source bytes until the jar is
 * written. Each read re-parses jarBytes with a JarInputStream, after first consulting the
 * removed-name list and the override map, which take priority. writeJarTo merges the surviving
 * original entries with the overrides and the manifest and streams a new jar, and getJarBytes and
 * writeJarToFile both go through it. Static helpers convert between dotted class names and
 * slash-separated entry paths.
 */
package com.alvitra.lib.loader;

import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.UtilitiesException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * MemoryJarFile: A class to provide meta-based access to Jar's contents.
 * It provides:
 * - direct access to entries existing in the jar
 * - to dump the entire jar as byte array
 * - to add/update/remove entries
 * - get content as class/binary/manifest etc.
 */
public class MemoryJarFile {
    /**
     * Original archive as given to the constructor; only the constructor assigns it, and null
     * means there is no base jar, only added entries.
     */
    private byte[] jarBytes = null;
    /**
     * Added or replaced entries keyed by entry path; they override jar entries of the same name,
     * and writeJarTo also copies every surviving original entry into this map.
     */
    private Map<String, byte[]> entries = new HashMap<String, byte[]>();
    /**
     * Names hidden from reads and from the written jar; adding or updating a name takes it back
     * out of this list.
     */
    private List<String> removedEntries = new ArrayList<String>();
    /**
     * Cached or caller-set manifest; null until getManifest, setManifest or writeJarTo fills it.
     */
    private Manifest manifest = null;


    public MemoryJarFile() {
    }

    /**
     * Reads the whole file into a byte array via FileIOUtils.getFileContent and hands it to the
     * byte-array constructor.
     */
    public MemoryJarFile(String fileName) throws UtilitiesException {
        this(FileIOUtils.getFileContent(new File(fileName)));
    }


    public MemoryJarFile(byte[] jarBytes) {
        // The array is stored by reference, not copied, so later changes to it by the caller
        // change what this object reads.
        this.jarBytes = jarBytes;
    }


    public boolean existsEntry(String entryName) throws IOException {
        // A removal overrides both the jar and the map, so a removed name reports false even while
        // it is still in the original bytes.
        if (removedEntries.contains(entryName)) return false;
        if (jarBytes != null) {
            JarInputStream jis = null;
            try {
                jis = new JarInputStream(new ByteArrayInputStream(jarBytes));
                JarEntry entry;
                while ((entry = jis.getNextJarEntry()) != null) {
                    if (entry.getName().equals(entryName)) return true;
                }
            } finally {
                if (jis != null) jis.close();
            }
        }
        // Falls back to the override map for names added after loading or when there is no base
        // jar.
        return entries.containsKey(entryName);
    }


    public List<String> listEntries() throws IOException {
        List<String> names = new ArrayList<String>();
        if (jarBytes != null) {
            JarInputStream jis = null;
            try {
                jis = new JarInputStream(new ByteArrayInputStream(jarBytes));
                JarEntry entry;
                while ((entry = jis.getNextJarEntry()) != null) {
                    names.add(entry.getName());
                }
            } finally {
                if (jis != null) jis.close();
            }
        }
        names.addAll(entries.keySet());
        // removeAll drops every occurrence, so removed names vanish whether they came from the jar
        // or the map.
        names.removeAll(removedEntries);
        return names;
    }


    /**
     * Lookup order is the removed list, then the overrides, then the original jar; null means the
     * name was found in none of them.
     */
    public byte[] getEntry(String name) throws IOException {
        if (removedEntries.contains(name)) return null;
        // try to get the entry from the added or updated entries
        if (entries.containsKey(name)) return entries.get(name);
        // get the entry from the jar content
        if (jarBytes != null) {
            JarInputStream jis = null;
            try {
                jis = new JarInputStream(new ByteArrayInputStream(jarBytes));
                JarEntry entry;
                while ((entry = jis.getNextJarEntry()) != null) {
                    if (name.equals(entry.getName())) {
                        // Positioned at the matching entry, read returns -1 at the end of that
                        // entry rather than of the archive, so only this entry's bytes are
                        // collected.
                        byte[] buffer = new byte[1024];
                        int count;
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        while ((count = jis.read(buffer)) != -1) bos.write(buffer, 0, count);
                        return bos.toByteArray();
                    }
                }
            } finally {
                if (jis != null) jis.close();
            }
        }
        return null;
    }


    /**
     * Reads only the original jar bytes and keys each class by dotted name, so the entry
     * com/x/A.class is stored under com.x.A; the override map and the removed list are not
     * consulted.
     */
    public Map<String, byte[]> getClasses() throws IOException {
        Map<String, byte[]> classes = new HashMap<String, byte[]>();
        if (jarBytes != null) {
            JarInputStream jis = null;
            try {
                jis = new JarInputStream(new ByteArrayInputStream(jarBytes));
                byte[] buffer = new byte[1024];
                JarEntry entry;
                while ((entry = jis.getNextJarEntry()) != null) {
                    // read only classes
                    if (!entry.getName().endsWith(".class")) continue;
                    int count;
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    while ((count = jis.read(buffer)) != -1) bos.write(buffer, 0, count);
                    classes.put(convertPathInJarToClassName(entry.getName()), bos.toByteArray());
                }
            } finally {
                if (jis != null) jis.close();
            }
        }
        return classes;
    }


    public void updateEntry(String name, byte[] data) {
        entries.put(name, data);
        // Taking the name off the removed list keeps a later write from dropping the new data.
        removedEntries.remove(name);
    }


    public void updateEntries(Map<String, byte[]> entries) {
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            this.entries.put(entry.getKey(), entry.getValue());
            removedEntries.remove(entry.getKey());
        }
    }


    /**
     * Behaves the same as updateEntry: an existing name is overwritten rather than rejected.
     */
    public void addEntry(String name, byte[] data) {
        entries.put(name, data);
        removedEntries.remove(name);
    }


    public void addEntries(Map<String, byte[]> entries) {
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            this.entries.put(entry.getKey(), entry.getValue());
            removedEntries.remove(entry.getKey());
        }
    }


    /**
     * Marks the name removed and discards any override, so neither reads nor writeJarTo return it
     * until it is added again.
     */
    public void removeEntry(String name) {
        removedEntries.add(name);
        // automatically remove from added/updated
        entries.remove(name);
    }


    /**
     * Parses the manifest from the original bytes at most once; a value given to setManifest or
     * captured by writeJarTo is returned instead.
     */
    public Manifest getManifest() throws IOException {
        if (manifest == null) {
            manifest = new JarInputStream(new ByteArrayInputStream(jarBytes)).getManifest();
        }
        return manifest;
    }


    public void setManifest(Manifest manifest) {
        this.manifest = manifest;
    }


    public byte[] getJarBytes() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        writeJarTo(bos);
        return bos.toByteArray();
    }


    public void writeJarToFile(String jarName) throws IOException {
        File jarFile = new File(jarName);
        FileOutputStream jarOutputStream = null;
        try {
            jarOutputStream = new FileOutputStream(jarFile);
            writeJarTo(jarOutputStream);
        } finally {
            if (jarOutputStream != null) jarOutputStream.close();
        }
    }


    /**
     * Closing the JarOutputStream at the end also closes output, so callers cannot write to it
     * afterwards.
     */
    public void writeJarTo(OutputStream output) throws IOException {
        if (jarBytes != null) {
            JarInputStream jis = null;
            try {
                jis = new JarInputStream(new ByteArrayInputStream(jarBytes));
                byte[] buffer = new byte[1024];
                JarEntry entry;
                while ((entry = jis.getNextJarEntry()) != null) {
                    // Directories are skipped, so the written jar holds file entries only.
                    if (entry.isDirectory()) continue;
                    // An override wins, so the original bytes for that name are not read.
                    if (entries.containsKey(entry.getName())) continue;
                    if (removedEntries.contains(entry.getName())) continue;
                    int count;
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    while ((count = jis.read(buffer)) != -1) {
                        bos.write(buffer, 0, count);
                    }
                    // Copies the original entry into the override map, so after a write every
                    // surviving entry lives in entries.
                    entries.put(entry.getName(), bos.toByteArray());
                }
                // JarInputStream consumes the manifest itself instead of returning it as an entry,
                // so it is captured here unless setManifest already supplied one.
                if (manifest == null) manifest = jis.getManifest();
            } finally {
                if (jis != null) jis.close();
            }
        }

        if (manifest != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            manifest.write(bos);
            // An explicitly added META-INF/MANIFEST.MF entry takes precedence over the manifest
            // object.
            if (!entries.containsKey("META-INF/MANIFEST.MF")) entries.put("META-INF/MANIFEST.MF", bos.toByteArray());
        }

        JarOutputStream jarOutputStream = null;
        try {
            jarOutputStream = new JarOutputStream(output);
            // Entries are written in the map's iteration order.
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                JarEntry jarEntry = new JarEntry(entry.getKey());
                jarEntry.setSize(entry.getValue().length);
                jarOutputStream.putNextEntry(jarEntry);
                jarOutputStream.write(entry.getValue(), 0, entry.getValue().length);
                jarOutputStream.closeEntry();
            }
            jarOutputStream.flush();
            jarOutputStream.finish();
        } finally {
            if (jarOutputStream != null) jarOutputStream.close();
        }
    }


    public static String convertClassNameToPathInJar(String className) {
        // The argument to replaceAll is a regex, so the dot is escaped; for example a.b.C becomes
        // a/b/C.
        return className.replaceAll("\\.", "/");
    }

    public static String convertClassNameToEntryInJar(String className) {
        return convertClassNameToPathInJar(className) + ".class";
    }

    public static String convertPathInJarToClassName(String path) {
        // For example com/x/A.class loses its suffix and becomes com.x.A, while a path without
        // .class only has its slashes turned into dots.
        if (path.endsWith(".class")) path = path.substring(0, path.length() - ".class".length());
        return path.replaceAll("/", ".");
    }

    public static String convertClassNameToPathInJar(String packageName, String className) {
        packageName.toLowerCase();
        packageName = packageName.replaceAll("\\.", "/");
        // An empty package gets no separator, so ("", "Y") gives Y while ("com.x", "Y") gives
        // com/x/Y.
        if (packageName.length() != 0) packageName += "/";
        return packageName + className;
    }

}
