package com.alvitra.lib.utils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

/** Jar Utilities
 * A collection of static JAR utility operations.
 *<p>
 */
public class JARUtils {

    /** Returns the names of all top-level classes in a JAR file whose direct super class has the specified name.
     * @param jarFileName File name of JAR file
     * @param superClassName Fully qualified name of the super class
     * @return Vector A vector of all class names in the JAR file that have the specified super class
     * @exception UtilitiesException JAR file does not exist or cannot be read
     * @exception UtilitiesException Java I/O error when opening jar archive, or a class could not be loaded
     */
    public static Vector getClassNamesBySuperFromJarFile(String jarFileName, String superClassName) throws UtilitiesException {

        Object[] classNameList = null;
        Object obj = null;
        Enumeration jarEntries = null;
        Vector classesList = new Vector();

        //Perform basic verifications on jar file entry
        if ( !FileIOUtils.fileReadable(jarFileName) ) {
            throw new UtilitiesException("JAR File Access Exception: File cannot be read : '" +
                jarFileName + "'.");
        }

        //Open the jar file archive.
        try {
            // The JarFile is never closed here, so the file handle stays open after the method
            // returns.
            JarFile jarFile = new JarFile(jarFileName);
            jarEntries = jarFile.entries();
        } catch (IOException ex) {
            throw new UtilitiesException("JAR File I/O Exception: " + ex.getMessage());
        }

        // An empty archive yields an empty Vector rather than an exception.
        while (jarEntries.hasMoreElements()) {

            ZipEntry zipEntry = (ZipEntry) jarEntries.nextElement();
            String zipEntryName = zipEntry.getName();

            //If JAR entry contains a class, record it.
            if (zipEntryName.endsWith(".class") && zipEntryName.lastIndexOf("$") == -1) {
                // Entry names use '/', and backslashes are mapped too, so a name becomes a dotted
                // class name.
                zipEntryName = zipEntryName.replace('\\', '.');
                zipEntryName = zipEntryName.replace('/', '.');
                // Drops the six-character ".class" suffix, so "com/x/Foo.class" becomes
                // "com.x.Foo".
                zipEntryName = zipEntryName.substring(0, zipEntryName.length() - 6);
                try {
                    // Each matching class is loaded and instantiated through its no-argument
                    // constructor, so static initialisers and constructors run. It is looked up on
                    // the caller's classpath, not in the jar itself, so the jar must already be on
                    // that classpath.
                    obj = Class.forName(zipEntryName).newInstance();
                    // Only the direct superclass is compared, so indirect subclasses are not
                    // returned. The comparison trims only superClassName, not the loaded class
                    // name.
                    if (obj.getClass().getSuperclass().getName().equals(superClassName.trim()))
                        classesList.addElement(zipEntryName);

                } catch (ClassNotFoundException ex) {
                    // The first class that cannot be loaded or instantiated aborts the whole scan,
                    // and no partial list is returned.
                    throw new UtilitiesException("ClassNotFoundException.. could not load JAR Entry: " + zipEntryName);
                } catch (IllegalAccessException ex) {
                    throw new UtilitiesException("IllegalAccessException.. could not load  JAR Entry: " + zipEntryName);
                } catch (InstantiationException ex) {
                    throw new UtilitiesException("InstantiationException.. could not load  JAR Entry: " + zipEntryName);
                } catch (NoClassDefFoundError ex) {
                    throw new UtilitiesException("NoClassDefFoundError.. could not load  JAR Entry: " + zipEntryName);
                }
            }
        }

        return classesList;
    }

    /** Returns the names of all classes contained in a JAR file.
     * @param jarFileName File name of JAR file
     * @return Vector A vector of all class names in the JAR file
     * @exception UtilitiesException JAR file does not exist or cannot be read
     * @exception UtilitiesException Java I/O error when opening jar archive
     */
    public static Vector getClassNamesFromJarFile(String jarFileName) throws UtilitiesException {

        Object[] classNameList = null;
        Enumeration jarEntries = null;
        Vector classesList = new Vector();

        //Perform basic verifications on jar file entry
        if ( !FileIOUtils.fileReadable(jarFileName) ) {
            throw new UtilitiesException("JAR File Access Exception: File cannot be read : '" +
                jarFileName + "'.");
        }

        //Open the jar file archive.
        try {
            JarFile jarFile = new JarFile(jarFileName);
            jarEntries = jarFile.entries();
        } catch (IOException ex) {
            throw new UtilitiesException("JAR File I/O Exception: " + ex.getMessage());
        }

        while (jarEntries.hasMoreElements()) {

            ZipEntry zipEntry = (ZipEntry) jarEntries.nextElement();
            String zipEntryName = zipEntry.getName();

            //If JAR entry contains a class, record it.
            if (zipEntryName.endsWith(".class")) {
                zipEntryName = zipEntryName.replace('\\', '.');
                zipEntryName = zipEntryName.replace('/', '.');
                zipEntryName = zipEntryName.substring(0, zipEntryName.length() - 6);
                classesList.addElement(zipEntryName);
            }
        }

        return classesList;

    }

    /** Returns the names of all file entries contained in a JAR file.
     * @param jarFileName File name of JAR file
     * @return Vector A vector of all file entries in the JAR file
     * @exception UtilitiesException JAR file does not exist or cannot be read
     * @exception UtilitiesException Java I/O error when opening jar archive
     */
    public static Vector getEntriesFromJarFile(String jarFileName) throws UtilitiesException {

        Object[] classNameList = null;
        Enumeration jarEntries = null;
        Vector classesList = new Vector();

        //Perform basic verifications on jar file entry
        if ( !FileIOUtils.fileReadable(jarFileName) ) {
            throw new UtilitiesException("JAR File Access Exception: File cannot be read : '" +
                jarFileName + "'.");
        }

        //Open the jar file archive.
        try {
            JarFile jarFile = new JarFile(jarFileName);
            jarEntries = jarFile.entries();
        } catch (IOException ex) {
            throw new UtilitiesException("JAR File I/O Exception: " + ex.getMessage());
        }

        while (jarEntries.hasMoreElements()) {

            ZipEntry zipEntry = (ZipEntry) jarEntries.nextElement();
            String zipEntryName = zipEntry.getName();
            // Directory entries are listed as well, with their trailing '/'.
            classesList.addElement(zipEntryName);
        }

        return classesList;

    }

    /** Maps and returns all file entries and entry content contained in a JAR file.
     * @param jarFileName File name of JAR file
     * @return LinkedHashMap A Map of all file entries in the JAR file and their content
     * @exception UtilitiesException Raised if the jar archive cannot be read
     * @exception UtilitiesException Raised on an I/O error reading or closing the jar archive
     */
    public static LinkedHashMap<String, byte[]>  getEntriesMapFromJarFile(String jarFileName) throws UtilitiesException {

        // Insertion order keeps entries in archive order, so a rebuilt jar preserves the original
        // entry sequence.
        LinkedHashMap<String, byte[]>  entries = new LinkedHashMap<>();
        JarFile jarFileWrapper = null;
        File jarFile= null;

        //Perform basic verifications on jar file entry
        if ( !FileIOUtils.fileReadable(jarFileName) ) {
            throw new UtilitiesException("JAR File Access Exception: File cannot be read : '" +
                jarFileName + "'.");
        }

        //Open file on disk
        jarFile = FileIOUtils.openFile(jarFileName);
        // If openFile returns null, an empty map is returned instead of an error.
        if (jarFile != null) {

            try {

                //Open jar archive for reading
                jarFileWrapper = new JarFile(jarFile);
                Enumeration iter = jarFileWrapper.entries();

                //Iterate through JAR file entries
                while (iter.hasMoreElements()) {

                    ZipEntry zipEntry = (ZipEntry) iter.nextElement();

                    //Read zip entry content
                    InputStream entryStream = jarFileWrapper.getInputStream(zipEntry);
                    ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();

                    try {
                        FileIOUtils.copy(entryStream, byteArrayStream);
                        // Each entry is read fully into memory, so memory use grows with the
                        // uncompressed size of the whole archive.
                        entries.put(zipEntry.getName(), byteArrayStream.toByteArray());

                    } finally {
                        byteArrayStream.close();
                    }
                }

            } catch (IOException ex) {
                throw new UtilitiesException("JAR File I/O Exception: " + ex.getMessage());

            } finally {
                if (jarFileWrapper != null) {
                    try {
                        jarFileWrapper.close();

                    } catch (IOException ex) {
                        // An exception thrown while closing replaces any exception already raised
                        // in the try block.
                        throw new UtilitiesException("JAR File I/O Exception: " + ex.getMessage());
                    }
                }
            }
        }

        return entries;
    }

    /** Appends entries to a jar file archive. The jarFileName parameter denotes a file path on local file system.
     * @param jarFileName File path of JAR file
     * @param entries A MAP of file entries to append to the archive.
     * @exception Exception Error appending JAR file archive.
     */
    public static void appendJarFileEntries(String jarFileName, LinkedHashMap entries) throws Exception {

        File jarFile = null;

        //Only update if entries are given
        if (entries != null) {

            //Fetch existing jar entries
            LinkedHashMap combinedEntries = JARUtils.getEntriesMapFromJarFile(jarFileName);
            // Given entries replace existing entries of the same name, and new names are appended
            // after the existing ones.
            combinedEntries.putAll(entries);

            //Write modified jar file
            File tmpJarFile = File.createTempFile(jarFileName, null);
            JARUtils.createNewJarFromEntriesMap(tmpJarFile, combinedEntries);

            //Overwrite old jar file
            jarFile = FileIOUtils.openFile(jarFileName);
            // The old jar is deleted before the rename, so a failed rename leaves only the temp
            // file. Neither return value is checked.
            jarFile.delete();
            tmpJarFile.renameTo(jarFile);

        }

    }

    /** Extracts a directory from the input Jar file.
     *@param jarURL URL of the jar file.
     *@param jarEntry the directory within the jar file to be extracted.
     *@param outDir output directory for the extracted jar directory to be placed
     *@param keepParentDirectory when true, entries keep their path within the jar; if false,
     * a single requested entry is placed directly in the specified output directory.
     *@exception UtilitiesException JAR extraction error
     */
    public static void extractJarToDirectory(final String jarURL, final String jarEntry, final String outDir, boolean keepParentDirectory) throws UtilitiesException {


            File dir = null;
            String jarName = null;
            JarURLConnection jarConnection = null;
            JarFile jarFile = null;
            Enumeration entries = null;
            InputStream inputStream = null;
            OutputStream outputStream = null;
            int jarResourceNameLenght = 0;

            try {

             // An empty entry on a ".jar" URL addresses the archive root. A URL without a ".jar"
             // suffix always gets the entry appended, even when it is null.
             if((jarEntry != null && !jarEntry.equals("")) || !jarURL.endsWith(".jar")) {
                 jarName =   jarURL + "!/" + jarEntry;
             }
            else {
                jarName =   jarURL + "!/";
            }

            dir = FileIOUtils.newFile(outDir);

            if (!dir.exists()) {
                dir.mkdirs();
            }

            jarConnection = (JarURLConnection)new URL(jarName).openConnection();
            jarFile = jarConnection.getJarFile();

            //A single jar entry was addressed: extract only that entry
            if(jarConnection.getJarEntry() != null) {
                JarEntry entry = jarConnection.getJarEntry();
                String name = entry.getName();
                if(!keepParentDirectory) {
                    // Keeps only the last path segment, so "a/b/c.txt" is written as outDir/c.txt.
                    name  = name.substring(name.lastIndexOf('/') + 1);
                }
                String path = dir.getAbsolutePath()+ File.separator + name;
                // Every write target goes through extractionTarget, so an entry name containing
                // ".." cannot escape outDir.
                File file = extractionTarget(dir, path);
                if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
                    throw new UtilitiesException("JAR extraction error: Could not create directory: " + file.getParentFile());
                }

                 try {
                    inputStream = jarFile.getInputStream(entry);
                    outputStream = new BufferedOutputStream( new FileOutputStream(file));
                    FileIOUtils.copy(inputStream, outputStream);

                   } catch (IOException ex) {
                    throw new UtilitiesException("JAR extraction error: "+ex.getMessage());
                   }finally {
                    FileIOUtils.closeQuietly(inputStream);
                    FileIOUtils.closeQuietly(outputStream);
                  }

                return;
            }

            entries = jarFile.entries();

        } catch (IOException ex) {
            throw new UtilitiesException("JAR extraction error: "+ex.getMessage());
        }

        // The whole archive is extracted, not only the requested subdirectory.
        while (entries.hasMoreElements()) {

            JarEntry entry = (JarEntry)entries.nextElement();
            String path = dir.getPath()+ File.separator  +  entry.getName();
            System.out.println(" start path: "+path);

            if(! keepParentDirectory) {

                if (entry.isDirectory()) {
                    // jarResourceNameLenght is always 0 here, so the substring is the full entry
                    // name and the path matches the keepParentDirectory case.
                    path = dir.getPath() +File.separator+ entry.getName().substring(jarResourceNameLenght, entry.getName().length());
                        System.out.println("dir path: "+path);

                            }
                else if (entry.getName().length() > jarResourceNameLenght) {
                    path = dir.getPath() +File.separator+ entry.getName().substring(jarResourceNameLenght, entry.getName().length());
                    System.out.println("entry > path: "+path);

                }
                else {

                    // Reached only for an empty entry name, since jarResourceNameLenght is 0.
                    path = dir.getPath() +File.separator+  entry.getName().substring(entry.getName().lastIndexOf("/"), entry.getName().length());
                 System.out.println("entry path: "+path);
                }
              }

               //Create the file represented by the path
            File file = extractionTarget(dir, path);

            //Create enclosing directories as necessary.
            if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
                throw new UtilitiesException("JAR extraction error: Could not create directory: " + file.getParentFile());
            }
            //Handle folder items
             if (entry.isDirectory()) {
                if (!file.exists() && !file.mkdirs()) {
                    throw new UtilitiesException("JAR extraction error: Could not create directory: " + file);
                }
                //Move on to the next entry
                continue;
            }

            //Extract jar file entry
            try{
                inputStream = jarFile.getInputStream(entry);
                // The output stream is replaced on each entry, and the finally block closes the
                // previous entry's streams before the next entry opens new ones.
                outputStream = new BufferedOutputStream( new FileOutputStream(file));
                FileIOUtils.copy(inputStream, outputStream);

               }catch (IOException ex) {
                throw new UtilitiesException("JAR extraction error: "+ex.getMessage());
               }finally {
                FileIOUtils.closeQuietly(inputStream);
                FileIOUtils.closeQuietly(outputStream);
              }

           }

           return;
    }

    /** Resolves an extraction path and verifies that it lies within the output directory.
     * @param dir The output directory.
     * @param path The extraction path of a jar entry.
     * @return File The file represented by the path.
     * @exception UtilitiesException Path lies outside the output directory or cannot be resolved
     */
    private static File extractionTarget(File dir, String path) throws UtilitiesException {
        File file = FileIOUtils.newFile(path);
        try {
            // Canonical paths resolve ".." and symbolic links before the prefix test.
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            // A trailing separator stops "/out" from matching a sibling such as "/outside".
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            // The output directory itself is accepted, for a directory entry that maps to outDir.
            if (!target.equals(base) && !target.startsWith(prefix)) {
                throw new UtilitiesException("JAR extraction error: Entry is outside the output directory: " + path);
            }
        } catch (IOException ex) {
            throw new UtilitiesException("JAR extraction error: " + ex.getMessage());
        }
        return file;
    }

    /** Creates a new JAR file with a list of file entries provided.
     * @param jarFile A file object representing a new JAR file
     * @param entries A MAP of file entries to include in the archive.
     * @exception UtilitiesException Raised if no file object is given
     * @exception UtilitiesException Raised on any error creating or closing the jar archive
     */
    public static void createNewJarFromEntriesMap(File jarFile, LinkedHashMap entries) throws UtilitiesException {

        JarOutputStream jarStream = null;
        FileOutputStream fileStream = null;

        //Make sure we have a file to work with.
        if (jarFile == null) {
            throw new UtilitiesException("Create Jar file Error: Null file object specified.");
        }

        try {
            //Open FileOutputStream
            fileStream = new FileOutputStream(jarFile);

            //Open JarOutputStream
            jarStream = new JarOutputStream(fileStream);

            //Write jar file archive entries
            if(entries != null && !entries.isEmpty()) {

                //Inject application files into Jar file.
                Iterator iter = entries.keySet().iterator();
                while (iter.hasNext()) {

                    String jarFilePath = (String) iter.next();
                    Object content = entries.get(jarFilePath);

                    // Keys must be Strings, otherwise the cast throws and surfaces as "Create Jar
                    // file Error".
                    JarEntry entry = new JarEntry(jarFilePath);
                    jarStream.putNextEntry(entry);

                    //Write resource content into Jar file
                    if (content instanceof String) {
                        writeJarEntry(jarStream, ((String)content).getBytes());

                    } else if (content instanceof byte[]) {
                        writeJarEntry(jarStream, (byte[])content);

                    } else if (content instanceof File) {
                        writeJarEntry(jarStream, (File)content);
                    }
                }

            }

            jarStream.flush();
            // Forces the bytes to disk before close, so a caller that replaces a file afterwards
            // does not rely on unsynced data.
            fileStream.getFD().sync();

        } catch (Exception e) {
            throw new UtilitiesException("Create Jar file Error: " + e.getMessage());

        } finally {
            // The JarOutputStream is closed first, which writes the central directory. The
            // FileOutputStream close that follows is then redundant but harmless.
            if (jarStream != null) {
                try {
                    jarStream.close();
                } catch (Exception ex) {
                    throw new UtilitiesException("Create Jar file (close) Error: " + ex.getMessage());
                }
            }
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (Exception ex) {
                    throw new UtilitiesException("Create Jar file (close) Error: " + ex.getMessage());
                }
            }

        }
    }

    /** Writes a jar archive entry.
     * @param stream The JAR file archive.
     * @param entry Content should be a byte[] array.
     */
    private static void writeJarEntry(OutputStream stream, byte[] entry) throws UtilitiesException {
        try{
            stream.write(entry, 0, entry.length);

        } catch (IOException ex) {
            throw new UtilitiesException(ex);
        }
    }


    /** Writes a jar archive entry.
     * @param stream The JAR file archive.
     * @param entry Content should be a File object.
     */
    private static void writeJarEntry(OutputStream stream, File entry) throws UtilitiesException {
        FileInputStream fileContentStream = null;

        try {
            fileContentStream = new FileInputStream(entry);
            // An IOException thrown during the copy propagates from the enclosing method; only
            // FileNotFoundException is wrapped.
            FileIOUtils.copy(fileContentStream, stream);

        } catch (FileNotFoundException ex) {
            throw new UtilitiesException(ex);
        } finally {
            if (fileContentStream != null) {
                try {
                    fileContentStream.close();
                } catch (IOException ex) {
                    throw new UtilitiesException(ex);
                }
            }
        }
    }

    /** Maps classpath to a sorted String array.
     */
    public static String[] getClassPath() {
        // When the class path has no tokens, the result is a single empty string rather than an
        // empty array.
        String[] classPathList = { "" };

        String pathSep = System.getProperty("path.separator");
        String classPath = System.getProperty("java.class.path");
        StringTokenizer sTokenizer = new StringTokenizer(classPath, pathSep);
        int tokenCount = sTokenizer.countTokens();

        if (tokenCount > 0) {
            classPathList = new String[tokenCount];
        }

        for (int i = 0; i < tokenCount; i++) {
            classPathList[i] = sTokenizer.nextToken();
        }

        // Sorting loses the class path's search order.
        Arrays.sort(classPathList);
        return classPathList;

    }
}
