/*
 * Static helpers for local files and streams. They cover existence checks, recursive delete, copy
 * and move of directory trees, filtered directory listings, whole-file and whole-stream reads,
 * bounded byte copies, file locking with retries, descendant and relative-path checks, content
 * comparison, and a few directory operations delegated to the FileSystem client. Byte copies end
 * in one of two loops: copy(InputStream, OutputStream, byte[]) for plain copies, and the private
 * copyLarge over InputStreamWrapper, which lets an InputStream and a RandomAccessFile share one
 * size-limited loop. The tree operations recurse entry by entry and hand a shared buffer down to
 * the file copies. Most I/O failures are rethrown as UtilitiesException, while closeQuietly and
 * closeSafe discard close errors. The class keeps no mutable state; only the constants below are
 * shared.
 */
package com.alvitra.lib.utils;

import com.alvitra.Trace;
import com.alvitra.lib.fs.client.FileInfo;
import com.alvitra.lib.fs.client.FileSystem;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.net.URLConnection;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

public class  FileIOUtils {
    /**
     * Buffer size of 4096 bytes for File-to-File copies and processStream.
     */
    private static final int BUFFER_SIZE = 4*1024;
    /**
     * Buffer size of 65536 bytes for copyLarge, processLargeStream and the content comparison.
     */
    private static final int LARGE_BUFFER_SIZE = 64*1024;
    /**
     * Milliseconds that lock and tryLock sleep between two failed lock attempts.
     */
    private static final int LOCK_WAIT_PERIOD = 100;// ms
    /**
     * lock logs a retry message on every 20th failed attempt, which is about every 2 seconds at
     * 100 ms per wait.
     */
    private static final int LOCK_INFO_PERIOD_COUNT = 20;// repeat count to inform of locked resource access attempt

    /**
     * The string is taken as a plain path, relative to the working directory when not absolute.
     * The result is true for any existing entry, directory or file.
     */
    public static boolean fileAvailable(String fileURL){
    	File   file;
    	
    	file = new File(fileURL);
    	return file.exists();
    }

    /**
     * The URI must be a file: URI, or the File constructor throws IllegalArgumentException.
     * Canonicalising the path can throw IOException, which is passed on.
     */
    public static boolean fileAvailable(URI fileURL) throws IOException {
        return new File(fileURL).getCanonicalFile().exists();
    }


    /**
     * The result is true only when the path exists and the process may read it; a readable
     * directory also counts.
     */
    public static boolean fileReadable(String fileURL){
    	File   file;
    	
    	file = new File(fileURL);
    	return (file.exists() && file.canRead());
    }    

    /**
     * The result is true only when the path exists and the process may write it; a writable
     * directory also counts.
     */
    public static boolean fileWritable(String fileURL){
    	File   file;
    	
    	file = new File(fileURL);
    	return (file.exists() && file.canWrite());
    }    

    /**
     * A missing source returns false without trying. renameTo depends on the platform and can
     * fail, for example across file systems, and nothing copies the file as a fallback.
     */
    public static boolean renameFile(String oldURL,String newURL){
    	File srcFile;
    	
    	srcFile = new File(oldURL);
    	return (srcFile.exists() && srcFile.renameTo(new File(newURL)));
    }    
    
    /**
     * A directory is removed only when it is empty, because File.delete refuses to remove a
     * non-empty directory.
     */
    public static boolean deleteFile(String fileURL){
    	File   file;
    	
    	file = new File(fileURL);
    	return (file.exists() && file.delete());
    }
    
    /**
     * Defaults: symbolic links are followed, nothing is excluded, no name filter is applied, and
     * the call is marked as top level.
     */
    public static boolean deleteFileDir(File filePath) {
        return deleteFileDir(filePath, true);
    }

    public static boolean deleteFileDir(File filePath, Set<File> excludedFiles) {
        return deleteFileDir(filePath, excludedFiles, true);
    }

    public static boolean deleteFileDir(File filePath, boolean withSymbolicLinks) {
        return deleteFileDir(filePath, null, withSymbolicLinks);
    }

    public static boolean deleteFileDir(File filePath, Set<File> excludedFiles, boolean withSymbolicLinks) {
        return deleteFileDir(filePath, excludedFiles, withSymbolicLinks, null);
    }

    public static boolean deleteFileDir(File filePath, Set<File> excludedFiles, boolean withSymbolicLinks, Function<String, Boolean> filter) {
        return deleteFileDir(filePath, excludedFiles, withSymbolicLinks, filter, true);
    }

    // On the top-level call a directory is removed only when no filter is given;
    // nested entries are removed whenever they pass the filter.
    private static boolean deleteFileDir(File filePath, Set<File> excludedFiles, boolean withSymbolicLinks,
                                         Function<String, Boolean> filter, boolean firstCall) {
        // When links are not followed, a link is removed as an entry and its target's contents are
        // never visited; an excluded link is kept and false is returned.
        if (!withSymbolicLinks && Files.isSymbolicLink(filePath.toPath())) {
            return (excludedFiles == null || !excludedFiles.contains(filePath)) && filePath.delete();
        }
        // An excluded entry is skipped together with its whole subtree, and false is returned for
        // it.
        if (excludedFiles == null || !excludedFiles.contains(filePath)) {
            if (filePath.isDirectory()) {
                // Children are processed before the entry itself, so a directory is already
                // emptied when its own delete runs. The results of the child deletes are ignored.
                for (File file : filePath.listFiles()) {
                    deleteFileDir(file, excludedFiles, withSymbolicLinks, filter, false);
                }
            }
            // The filter sees only the last name element, never the full path.
            boolean filerOk = filter == null || filter.apply(filePath.getName());
            // Example with filter name.endsWith(".log") on top-level directory "logs": nested
            // "a.log" is deleted, "b.txt" is kept, and "logs" itself stays, so the call returns
            // false. With a null filter the top directory is deleted once its children are gone. A
            // nested directory that passes the filter is deleted only if nothing inside it was
            // kept.
            if (!firstCall && filerOk || firstCall && (filter == null || (!filePath.isDirectory() && filerOk))) {
                return filePath.delete();
            }
        }
        return false;
    }

    /**
     * One 4 KB buffer serves every copy fallback in the moved tree.
     */
    public static void move(File source, File target) throws UtilitiesException {
    	move(source, target, new byte[BUFFER_SIZE]);
    }
    
    /**
     * Each file is first renamed into the target. When the rename fails, the file is copied and
     * the source deleted instead. Same-named files in the target are deleted beforehand because
     * renameTo may refuse to overwrite them. A source directory is deleted last, so its delete
     * only succeeds if every child left it.
     */
    static void move(File source, File target, byte[] sharedBuffer) throws UtilitiesException {
        if (source.isDirectory()) {
            // The result of mkdirs is not checked. If the target exists as a plain file, the
            // isDirectory test below leaves the source directory untouched.
            if (!target.exists()) {
                target.mkdirs();
            }
            if (target.isDirectory()) {
                for (File file : source.listFiles()) {
                    File targetFile = new File(target, file.getName());
                    if (file.isFile()) {
                        if (targetFile.exists()) {
                            targetFile.delete();
                        }
                        // Copy-then-delete covers the cases where rename fails, such as moving
                        // between file systems.
                        if (!file.renameTo(targetFile)) {
                            copy(file, targetFile, sharedBuffer);
                            file.delete();
                        }
                    }
                    else {
                        // An existing directory of the same name is reused, so its contents are
                        // merged with the moved entries.
                        if (!targetFile.exists() && !targetFile.mkdirs()) {
                            throw new UtilitiesException("Creation of directory '" + targetFile + "' failed.");
                        }
                        move(file, targetFile);
                    }
                }
                // This delete fails silently, leaving the directory behind, when any child could
                // not be removed.
                source.delete();
            }
        }
        else if (!target.isDirectory()) {
            // A single file is moved by copying and then deleting, never by renaming. If the
            // target is an existing directory, nothing happens.
            copy(source, target, sharedBuffer);
            source.delete();
        }
    }
    
    /**
     * One 4 KB buffer is allocated for the whole copy.
     */
    public static void copyFileDir(File source, File target) throws UtilitiesException {
    	byte[] sharedBuffer = new byte[BUFFER_SIZE];

        copyFileDir(source, target, sharedBuffer);
    }
    
    /**
     * Copies a tree and overwrites same-named files. Target entries that have no counterpart in
     * the source are left alone, and the source is never changed.
     */
    static void copyFileDir(File source, File target, byte[] sharedBuffer) throws UtilitiesException {
   		if (source.isDirectory()) {
            if (!target.exists()) {
                target.mkdirs();
            }
            if (target.isDirectory()) {
                File[] files = source.listFiles();
                for (File file : files) {
                    File targetFile = new File(target, file.getName());
       				if (file.isFile()) {
           				if (targetFile.exists()) {
               				targetFile.delete();
           				}
           				copy(file, targetFile, sharedBuffer);
       				} else {
           				// Nested directories are created first and then filled by a recursive
           				// call.
           				targetFile.mkdirs();
           				copyFileDir(file, targetFile);
       				} 
   				}
            }
        }
        else if (!target.isDirectory()) {
            // For a single-file copy, missing parent directories and an empty target file are
            // created before the bytes are copied.
            if (!target.exists()) {
                File dir = target.getParentFile();
                if (!dir.exists() && !dir.mkdirs()) {
                    throw new UtilitiesException("Could not create target directory: " + dir);
                }
                try {
                    if (!target.createNewFile()) {
                        throw new UtilitiesException("Could not create target file: " + target);
                    }
                }
                catch (IOException ex) {
                    throw new UtilitiesException(ex);
                }
            }
            // FileOutputStream opens the target from its start, so an existing target is truncated
            // before it is overwritten.
            copy(source, target, sharedBuffer);
        }
	}
    
    /**
     * Returns only the non-directory entries directly inside dirPath, as absolute paths or bare
     * names; subdirectories are not searched.
     */
    public static List<String> directoryList(final String dirPath, final String fileFilter, 
                                             boolean absolute) throws UtilitiesException {
    	String url = dirPath;
    	File   dir = null;
    	
    	// The three spellings of the current directory are replaced by user.dir before openFile
    	// canonicalises the path.
    	if ( dirPath.equals(".") || dirPath.equals("./") || dirPath.equals("\\.") ) {
    		// convert current folder relative path to absolute
    		url = System.getProperty( "user.dir");
    	}

    	// openFile throws when the path does not exist, and it accepts directories as well as
    	// files.
    	dir = FileIOUtils.openFile( url);
    	if ( dir == null ) {
    		throw new UtilitiesException( "File Reference is null.");    		
    	}
    	if ( !dir.isDirectory()) {
    		throw new UtilitiesException( "File Reference is not a directory : '" + dirPath + "'.");    		
    	}
    	
    	File[] files = null;

        // Filter forms: "*.txt" gives extension "txt"; "report.*" gives prefix "report." because
        // only the trailing '*' is dropped; any other text is passed whole to FileDirectoryFilter
        // as a name filter.
        if ( fileFilter != null && !fileFilter.isEmpty() ) {
            // Detect if the filter is an extension, prefix or name filter
            if ( fileFilter.startsWith("*.") ) {
                // use the extension as the filter
                FileDirectoryFilter filter = new FileDirectoryFilter();
                filter.setFileExtension( fileFilter.substring(2));
                files = dir.listFiles( filter );
            } else if ( fileFilter.endsWith(".*") ) {
                // use the prefix as the filter
                FileDirectoryFilter filter = new FileDirectoryFilter();
                filter.setFilePrefix( fileFilter.substring(0,fileFilter.length()-1));
                files = dir.listFiles( filter );
            }
            else {
                // use the fileFilter as the filter
                FileDirectoryFilter filter = new FileDirectoryFilter();
                filter.setFileFilter( fileFilter);
        
                files = dir.listFiles( filter );
            }
        }
        else {
            files = dir.listFiles();
        }

        List<String> result = new ArrayList<String>();
        // Directories are dropped here, whatever the filter accepted.
        for (File fileRef : files) {
            if (!fileRef.isDirectory()) {
            	if ( absolute ) {
                    result.add(fileRef.getAbsolutePath());
                }
                else {
                    result.add(fileRef.getName());
                }
            }              
        }
        
        return result;
    }
    
    /**
     * Parses the filter the same way as the list variant, but uses FileOnlyFilter and returns the
     * File array as listFiles delivers it, in no particular order.
     */
    public static File[] directoryList(final String dirPath, final String fileFilter /* name, prefix or extension */) throws UtilitiesException {
    	String url = dirPath;
    	File   dir = null;
    	
    	if ( dirPath.equals(".") || dirPath.equals("./") || dirPath.equals("\\.") ) {
    		// convert current folder relative path to absolute
    		url = System.getProperty( "user.dir");
    	}

    	dir = FileIOUtils.openFile( url);
    	if ( dir == null ) {
    		throw new UtilitiesException( "Directory List Error: File Reference is null.");    		
    	}
    	if ( !dir.isDirectory()) {
    		throw new UtilitiesException( "Directory List Error: File reference is not a directory : '" + dirPath + "'.");    		
    	}
    	
    	File[] files = null;

        if ( fileFilter != null && !fileFilter.isEmpty() ) {
            // Detect if the filter is an extension, prefix or name filter
            if ( fileFilter.startsWith("*.") ) {
                // use the extension as the filter
                FileOnlyFilter filter = new FileOnlyFilter();
                filter.setFileExtension( fileFilter.substring(2));
                files = dir.listFiles( filter );
            } else if ( fileFilter.endsWith(".*") ) {
                // use the prefix as the filter
                FileOnlyFilter filter = new FileOnlyFilter();
                filter.setFilePrefix( fileFilter.substring(0,fileFilter.length()-1));
                files = dir.listFiles( filter );
            }
            else {
                // use the fileFilter as the filter
                FileOnlyFilter filter = new FileOnlyFilter();
                filter.setFileFilter( fileFilter);
        
                files = dir.listFiles( filter );
            }
        }
        else {
            // With no filter text, a default FileOnlyFilter still decides which entries are
            // returned.
            files = dir.listFiles( new FileOnlyFilter() );
        }
        
  
        return files;
    }

    /**
     * Returns only the immediate subdirectories of dirPath, as absolute paths or bare names.
     */
    public static List<String> directorySublist(final String dirPath, boolean absolute) throws UtilitiesException {
        List<String> result = new ArrayList<String>();
        String       url = dirPath;
    	File         dir = null;
    	
    	if ( dirPath.equals(".") || dirPath.equals("./") || dirPath.equals("\\.") ) {
    		// convert current folder relative path to absolute
    		url = System.getProperty( "user.dir");
    	}

    	// openFile throws UtilitiesException when the path does not exist.
    	dir = FileIOUtils.openFile( url);
        for (File file : dir.listFiles()) {
            if ( file.isDirectory() ) {
                if ( absolute ) {
                    result.add(file.getAbsolutePath());
                }
                else {
                    result.add(file.getName());
                }
            }
        }
        return result;
    }

    /**
     * Walks the tree depth first, passing each non-directory to onFile and each directory to
     * onDirectory; a false from onDirectory skips that directory's contents. Each nested directory
     * is passed to onDirectory twice: once in its parent's loop and again at the start of the
     * recursive call.
     */
    public static void directoryListRecursive(final File dirFile, Consumer<File> onFile, 
                                              Function<File, Boolean> onDirectory) throws IOException {
        // A missing root returns without invoking any callback.
        if (!dirFile.exists()) {
            return;
        }
        
        if (!onDirectory.apply(dirFile)) {
            return;
        }
        
        File ccFiles[] = dirFile.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read, and then no
        // entries are reported.
        if (ccFiles != null) {
            for (File file : ccFiles) {
                if (file.isDirectory()) {
                    if (onDirectory.apply(file)) {
                        directoryListRecursive(file, onFile, onDirectory);
                    }
                }
                else {
                    onFile.accept(file);
                }
            }
        }
    }

    /**
    *@param pathName Relative or absolute directory path name.
    *@return Canonical directory reference
    *@exception UtilitiesException Unable to obtain a canonical path.
    */
    public static File newFileDir(String pathName ) throws UtilitiesException {
        // The result of mkdirs is not checked, so the canonical File is returned whether the
        // directory already existed, was created, or could not be created.
        try {
            File file = new File(pathName).getCanonicalFile();
            file.mkdirs();
            return file;
		}
		catch (IOException exception) {
            throw new UtilitiesException("Creating directory '" + pathName + "' failed.", exception);
		}
    }
    
    /**
    *@param pathName Relative or absolute path name.
    *@return Canonical file reference
    *@exception UtilitiesException Unable to obtain a canonical path.
    */
    public static File newFile(String pathName ) throws UtilitiesException {
        try {
            // Get a canonical representation for the file
            File file = new File(pathName).getCanonicalFile();
 
            // Delete the existing file, if any
            file.delete();
    
            // The result of delete is ignored, so the returned path may still exist, for example
            // when it is a non-empty directory.
            return file;
		}
		catch (IOException exception) {
            throw new UtilitiesException("File '" + pathName + "' Create Error: " + exception.getMessage());
		}
    }


    /**
     * @param pathName Relative or absolute path name.
     * @return File reference if opened
     * @exception UtilitiesException The file does not exist or its canonical path cannot be obtained.
     */
    public static File openFile(String pathName ) throws UtilitiesException {
        try {
            // Get a canonical representation for the file
            File file = new File(pathName).getCanonicalFile();
    
            // exists() holds for directories as well as files, which is why the directory listings
            // can open their directory through this method.
            if (!file.exists()) {
                throw new UtilitiesException("File or directory '" + pathName + "' does not exist.");
            }
            
            return file;
    	}
		catch (IOException exception) {
            throw new UtilitiesException("File '" + pathName + "' Open Error: " + exception.getMessage());
		}
    }


    /**
    *@param pathName File URI.
    *@return Canonical file reference
    *@exception UtilitiesException Unable to obtain a canonical path.
    */
    public static File newFile(URI pathName ) throws UtilitiesException {
        // Same behaviour as the String overload, but the URI must be a file: URI.
        try {
            // Get a canonical representation for the file
            File file = new File(pathName).getCanonicalFile();
 
            // Delete the existing file, if any
            file.delete();
    
            return file;
		}
		catch (IOException exception) {
            throw new UtilitiesException( "Create File Error: " + exception.getMessage());
		}
    }


    /**
     * @param pathName File URI.
     * @return File reference if opened
     * @exception UtilitiesException The file does not exist or its canonical path cannot be obtained.
     */
    public static File openFile(URI pathName) throws UtilitiesException {
        // Same behaviour as the String overload, but the URI must be a file: URI, and a missing
        // path is reported by its ASCII URI form.
        try {
            // Get a canonical representation for the file
            File file = new File(pathName).getCanonicalFile();
    
            if (!file.exists()) {
                throw new UtilitiesException("File '" + pathName.toASCIIString() + "' does not exist.");
            }
            
            return file;
    	}
		catch (IOException exception) {
            throw new UtilitiesException("Open File Error: " + exception.getMessage());
		}
    }


    /**
     * A null argument is ignored, and an IOException from close is discarded.
     */
    public static void closeQuietly(Reader input) {
        try {
            if (input != null) {
                input.close();
            }
        } catch (IOException ioe) {
            // ignore
        }
    }


    public static void closeQuietly(Writer output) {
        try {
            if (output != null) {
                output.close();
            }
        } catch (IOException ioe) {
            // ignore
        }
    }

    public static void closeQuietly(InputStream input) {
        try {
            if (input != null) {
                input.close();
            }
        } catch (IOException ioe) {
            // ignore
        }
    }


    public static void closeQuietly(OutputStream output) {
        try {
            if (output != null) {
                output.close();
            }
        } catch (IOException ioe) {
            // ignore
        }
    }


    /**
     * Reads the whole file into one array sized from File.length().
     */
    public static byte[] getFileContent(File file) throws UtilitiesException {
		// length() is 0 for a missing file, so a missing file fails later when the stream is
		// opened, and that NoSuchFileException is wrapped.
		long length = file.length();

		// Java arrays are indexed by int, so a file longer than Integer.MAX_VALUE bytes cannot be
		// held in one array.
		if (length > Integer.MAX_VALUE) {
            throw new UtilitiesException("I/O not supported for files larger then 2GB.");
		}

        InputStream stream = null;
		
		try {
            byte[] bytes = new byte[(int)length];
            stream = Files.newInputStream(file.toPath());

			int nTotalReadBytes = 0;

			// A read may return fewer bytes than requested, so the loop repeats until the array is
			// full or the stream ends. For example, a 10000-byte file may arrive as 8192 and then
			// 1808 bytes.
			for (int nReadBytes; nTotalReadBytes < bytes.length; nTotalReadBytes += nReadBytes) {
				nReadBytes = stream.read(bytes, nTotalReadBytes, bytes.length - nTotalReadBytes);
                if (nReadBytes < 0) {
					break;
                }
			}
			
			// A file that shrank after length() was taken ends early and fails here. If it grew,
			// only the first length bytes are returned.
			if (nTotalReadBytes < bytes.length) {
                throw new UtilitiesException("Reading file '" + file.getName() + "' failed.");
			}
			
			return bytes;
		}
        catch (IOException exception) {
            throw new UtilitiesException(exception);
		}
        finally {
            if (stream != null) {
                try {
                    stream.close();
                }
                catch (IOException exception) {
                }
            }
        }
    }


    /**
     * Collects the stream into memory through copyLarge. A negative sizeLimit means
     * input.available(), and Long.MAX_VALUE means read to the end. The input stream is not closed
     * here.
     */
    public static byte[] getStreamContent(InputStream stream, long sizeLimit) throws UtilitiesException {
        ByteArrayOutputStream contentStream = null;

        try {
            contentStream = new ByteArrayOutputStream();

            copyLarge(stream, contentStream, sizeLimit);

            return contentStream.toByteArray();
        }
        catch (Exception exception) {
            throw new UtilitiesException("Reading content from stream failed.", exception);
        }
        finally {
            if (contentStream != null) {
                try {
                    contentStream.close();
                }
                catch (IOException exception) {
                }
            }
        }
    }

    
    /**
     * Returns -1 when the count does not fit in an int, even though all the bytes were still
     * copied.
     */
    public static int copy(InputStream input, OutputStream output) throws UtilitiesException {
        long nReadBytes = copyLarge( input, output);
        return nReadBytes > Integer.MAX_VALUE ? -1 : (int) nReadBytes;
    }
    
    
    /**
     * The same buffer is handed to every call, so a processor must copy out any bytes it keeps
     * after returning.
     */
    public static interface StreamProcessor {
        void process(byte buffer[], int offset, int nBytes);
    }

    public static long processStream(InputStream input, long sizeLimit, StreamProcessor processor) 
                                     throws UtilitiesException {
        return doProcessStream(input, sizeLimit, processor, new byte[BUFFER_SIZE]);
    }

    public static long processLargeStream(InputStream input, long sizeLimit, StreamProcessor processor) 
                                          throws UtilitiesException {
        return doProcessStream(input, sizeLimit, processor, new byte[LARGE_BUFFER_SIZE]);
    }

    /**
     * A negative sizeLimit is replaced by input.available(). Each read asks for at most what
     * available() reports, capped at the buffer length, and the limit is checked only between
     * reads.
     */
    private static long doProcessStream(InputStream input, long sizeLimit, 
                                        StreamProcessor processor, byte[] buffer) throws UtilitiesException {
        try {
            if (sizeLimit < 0) {
                sizeLimit = input.available();
            }

            long nTotalReadBytes = 0;

            for (long remaining = sizeLimit, nReadBytes; remaining > 0; remaining = sizeLimit - nTotalReadBytes) {
                nReadBytes = input.read(buffer, 0, Utils.min(buffer.length, input.available()));

                if (nReadBytes == -1) {
                    break;
                }

                processor.process(buffer, 0, (int) nReadBytes);
                
                nTotalReadBytes += nReadBytes;
            }
            
            return nTotalReadBytes;
        }
        catch(IOException ex) {
            throw new UtilitiesException(ex);
        }
    }

    /**
     * Long.MAX_VALUE works as no limit, so copying continues until the end of the stream.
     */
    public static long copyLarge(final InputStream input, OutputStream output) throws UtilitiesException {
        return copyLarge(input, output, Long.MAX_VALUE);
    }

    
    /**
     * In this wrapper, length() reports input.available(), which the loop only consults when
     * sizeLimit is negative.
     */
    public static long copyLarge(final InputStream input, OutputStream output, long sizeLimit) throws UtilitiesException {

        return copyLarge(new InputStreamWrapper() {
            @Override
            public long length() throws IOException {
                return input.available();
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return input.read(b, off, len);
            }
        }, output, sizeLimit);
    }

    public static long copyLarge(final RandomAccessFile input, OutputStream output) throws UtilitiesException {
        return copyLarge(input, output, Long.MAX_VALUE);
    }
    
    /**
     * Reading starts at the file's current pointer. length() is the whole file length, not the
     * bytes remaining from that pointer.
     */
    public static long copyLarge(final RandomAccessFile input, OutputStream output, long sizeLimit) throws UtilitiesException {

        return copyLarge(new InputStreamWrapper() {
            @Override
            public long length() throws IOException {
                return input.length();
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return input.read(b, off, len);
            }
        }, output, sizeLimit);
    }
    
    /**
     * Gives the InputStream and RandomAccessFile sources one interface, so both use the same
     * limited copy loop.
     */
    private interface InputStreamWrapper {
        long length() throws IOException;
        
        int read(byte[] b, int off, int len) throws IOException;
    }
    
    /**
     * Each read asks for at most the remaining bytes, so no more than sizeLimit bytes are written.
     * For example, a limit of 100000 reads 65536 and then 34464 bytes. A negative limit is
     * replaced by input.length(). The output is neither flushed nor closed.
     */
    private static long copyLarge(InputStreamWrapper input, OutputStream output, long sizeLimit) throws UtilitiesException {
        byte[] buffer = new byte[LARGE_BUFFER_SIZE];
        
        try {
            if (sizeLimit < 0) {
                sizeLimit = input.length();
            }

            long nTotalReadBytes = 0;

            for (long remaining = sizeLimit - nTotalReadBytes, nReadBytes; remaining > 0; remaining = sizeLimit - nTotalReadBytes) {
                nReadBytes = input.read(buffer, 0, Utils.min(buffer.length, remaining));
                if (nReadBytes == -1) {
                    break;
                }

                output.write(buffer, 0, (int) nReadBytes);
                
                nTotalReadBytes += nReadBytes;
            }
            
            return nTotalReadBytes;
        }
        catch (IOException exception) {
            throw new UtilitiesException(exception);
        }
    }
    
    /**
     * A fresh 4 KB buffer is allocated for this one copy.
     */
    public static long copy(File source, File target) throws UtilitiesException {
        return copy(source, target, new byte[BUFFER_SIZE]);
    }
    
    /**
     * FileOutputStream creates or truncates the target, and its parent directory must already
     * exist. Both streams are closed in finally with close errors discarded, and I/O errors during
     * the copy arrive already wrapped from the stream copy.
     */
    public static long copy(File input, File output, byte[] copyBuffer) throws UtilitiesException {
        FileInputStream in = null;
        FileOutputStream out = null;

        try {
            in = new FileInputStream(input);
            out = new FileOutputStream(output);

            return copy(in, out, copyBuffer);
        }
        catch (FileNotFoundException exception) {
            throw new UtilitiesException(exception);
        }
        finally {
            if (in != null) {
                try { in.close(); } catch(IOException ex) {}
            }
            if (out != null) {
                try { out.close(); } catch(IOException ex) {}
            }
        }
    }

    /**
     * Copies until end of stream in chunks of the buffer's length and returns the number of bytes
     * copied. Neither stream is closed.
     */
    public static long copy(InputStream in, OutputStream out, byte[] copyBuffer) throws UtilitiesException {
        long bytesCopied = 0;
        try {
            for (int read; (read = in.read(copyBuffer, 0, copyBuffer.length)) != -1; bytesCopied += read) {
                out.write(copyBuffer, 0, read);
            }
            
            return bytesCopied;
        }
        catch (IOException ex) {
            throw new UtilitiesException(ex);
        }
    }
    
    /**
     * Bytes are decoded with the platform default charset.
     */
    public static void copy(InputStream input, Writer output) throws IOException {
        InputStreamReader in = new InputStreamReader(input);
        copy(in, output);
    }
    
    /**
     * A null encoding falls back to the platform default; an unknown charset name throws
     * UnsupportedEncodingException.
     */
    public static void copy(InputStream input, Writer output, String encoding ) throws IOException {
        if (encoding == null) {
            copy(input, output);
        }
        else {
            InputStreamReader in = new InputStreamReader(input, encoding);
            copy(in, output);
        }
    }
    
    /**
     * Returns -1 when the count does not fit in an int; the characters are still copied.
     */
    public static int copy(Reader input, Writer output) throws IOException  {
        long nReadChars = copyLarge(input, output);
        return nReadChars > Integer.MAX_VALUE ? -1 : (int)nReadChars;
    }
    
    /**
     * Uses a 32K-char buffer, and the returned count is in chars, not bytes. The writer is not
     * flushed.
     */
    public static long copyLarge(Reader input, Writer output) throws IOException {
        char[] buffer = new char[32*1024];
        long nTotalReadBytes = 0;
        int nReadBytes;

        while ((nReadBytes = input.read(buffer)) != -1) {
            output.write(buffer, 0, nReadBytes);
            nTotalReadBytes += nReadBytes;
        }

        return nTotalReadBytes;
    }
    
    /**
     * The caller's output stream is left open.
     */
    public static void copy(Reader input, OutputStream output) throws IOException {
        OutputStreamWriter out = new OutputStreamWriter(output);
        copy(input, out);
        // OutputStreamWriter buffers its output, so it has to be flushed here.
        out.flush();
    }
    
    public static void copy(Reader input, OutputStream output, String encoding) throws IOException {
        if (encoding == null) {
            copy(input, output);
        } 
        else {
            OutputStreamWriter out = new OutputStreamWriter(output, encoding);
            copy(input, out);
            // OutputStreamWriter buffers its output, so it has to be flushed here.
            out.flush();
        }
    }
    
    /**
     * Reads the whole file while holding an exclusive lock. This blocks until other lock holders,
     * putFile among them, release the file.
     */
    public static byte[] getFile(String workingDir,String filename) throws UtilitiesException {
        if ( workingDir == null || workingDir.isEmpty() ) {
            throw new UtilitiesException( "Null or empty working directory specified." );
        }
        if ( filename == null || filename.isEmpty() ) {
            throw new UtilitiesException( "Null or empty file name specified." );
        }

        try {
            File pkgFile = FileIOUtils.openFile(workingDir + System.getProperty("file.separator") + filename );
            if (pkgFile.length() > Integer.MAX_VALUE ) {
                throw new UtilitiesException( "File lengh larger then 2GB is unsupported.");
            }
            // The "rw" mode is required because an exclusive lock on a channel opened for reading
            // only throws NonWritableChannelException.
            RandomAccessFile artifact = new RandomAccessFile(pkgFile,"rw");
            FileLock lock = artifact.getChannel().lock();
            // This stream reads through the RandomAccessFile's descriptor, so it shares that
            // file's position, which is still at offset 0.
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(artifact.getFD()));
            byte[] bytes = new byte[(int) pkgFile.length()];
            bis.read(bytes);

            lock.release();
            artifact.close();
            bis.close();
            return bytes;
        }
        catch (Exception ex) {
            throw new UtilitiesException( ex );
        }
    }
    
    public static void putFile(String workingDir,String filename, byte[] data) throws UtilitiesException {
        putFile(workingDir, filename, data, 1000);
    }
    
    /**
     * Replaces the file's contents, waiting up to timeout milliseconds for an exclusive lock
     * before failing with UtilitiesException.
     */
    public static void putFile(String workingDir,String filename, byte[] data, long timeout) throws UtilitiesException {
        if ( workingDir == null || workingDir.isEmpty() ) {
            throw new UtilitiesException( "Null or empty working directory specified." );
        }
        
        if ( filename == null || filename.isEmpty() ) {
            throw new UtilitiesException( "Null or empty file name specified." );
        }
        
        if (data == null) {
            throw new UtilitiesException( "Null data buffer." );    
        }

        RandomAccessFile raf = null;
        FileLock lock = null;
        // newFile canonicalises the path and removes any existing file; the RandomAccessFile then
        // creates it again.
        File file = newFile(workingDir + System.getProperty("file.separator") + filename);
        try {
            raf = new RandomAccessFile(file,"rw");
            // tryLock retries every 100 ms until the timeout, so the default of 1000 ms allows
            // about ten attempts.
            lock = tryLock(raf.getChannel(), timeout);
            if (lock == null) {
                throw new UtilitiesException("Access to file '" + file.getCanonicalPath() + "' locked.");
            }

            // Truncating and then writing from offset 0 leaves the file holding exactly the bytes
            // of data.
            raf.setLength(0);
            raf.seek(0);
            raf.write(data);
            // sync forces the bytes to the storage device while the lock is still held.
            raf.getFD().sync();
        }
        catch (Exception exception) {
            // UtilitiesException thrown inside the block is rethrown as it is, so it is not
            // wrapped a second time.
            throw (exception instanceof UtilitiesException) ? (UtilitiesException) exception : new UtilitiesException(exception);
        }
        finally {
            // The lock is closed before the file; errors from either close are discarded.
            try {
                if (lock != null && lock.isValid()) {
                    lock.close();
                }
                if (raf != null && raf.getChannel().isOpen()) {
                    raf.close();
                }
            }
            catch (IOException ex) {
            }
        }
    }
    
    /**
     * Moves a file into the given directory. If a file with the same name already
     * exists there, a numeric suffix is appended to the name before the extension.
     * 
     * @param source file to move
     * @param destDir target directory
     * @return the moved file
     * @throws UtilitiesException if the file could not be moved
     */
    public static File moveToDirWithUniqueName( File source, File destDir ) throws UtilitiesException { 
        String sourceFileName = source.getName();
        File dest = new File( destDir, sourceFileName );
        if ( dest.exists()) {
            // Requiring extPos > 0 means a leading-dot name such as ".profile" has no extension
            // and becomes ".profile_1". "report.tar.gz" becomes "report.tar_1.gz".
            int    extPos = sourceFileName.lastIndexOf('.');
            String name = null;
            String ext = null;
            if ( extPos > 0 ) {
                name = sourceFileName.substring(0, extPos);
                ext = sourceFileName.substring(extPos);
            } else {
                name = sourceFileName;
                ext = "";
            }
            
            // The counter starts at 1 and rises until a free name is found, so a second clash
            // gives "name_2.ext".
            for ( int counter=1;dest.exists();counter++) {
                dest = new File( destDir, name + "_" + counter + ext );
            }
        }
        // No copy is attempted as a fallback, so a rename that the platform refuses, for example
        // across file systems, throws.
        if( !source.renameTo(dest)) {
            throw new UtilitiesException( "Failed to move " + source.getAbsolutePath() + " to " + destDir.getAbsolutePath());
        }
        return dest;
    }
    
    /**
     * Examples: "archive.tar.gz" gives "gz". A name with no dot gives "" because -1 is not greater
     * than -1, and "name." gives "". On a '/' separator platform, "dir/a.b/file" gives "" because
     * its last dot lies before the last separator.
     */
    public static String getExtension(final String fileNameOrPath) {
    	int dotPos = 0;
    	// Only File.separatorChar is checked, so on a '\' separator platform a '/' in the string
    	// is treated as an ordinary character.
    	int lastSlash = fileNameOrPath.lastIndexOf(File.separatorChar);
    	
    	dotPos = fileNameOrPath.lastIndexOf('.'); 
    	
        return dotPos > lastSlash ? fileNameOrPath.substring(dotPos + 1) : "";
    }
    

    public static boolean isFile(String location, String ext, String absPath) {
        // The match is a plain string prefix and suffix test, not a test of path components, and
        // an existing regular file is also required.
        return absPath.startsWith(location) && absPath.endsWith(ext) && new File(absPath).isFile();
    }


    public static boolean isFirstLevelFile(String location, String ext, String absPath) {
        // The location must end with a separator for a first-level file to match. With "/data/"
        // and "/data/a.txt", no separator follows index 6, so the result is true. With "/data",
        // the separator at index 5 gives false.
        return isFile(location, ext, absPath) && absPath.indexOf(File.separatorChar, location.length()) < 0;
    }

    /**
     * Discards any IOException from close and ignores null.
     */
    public static void closeSafe(RandomAccessFile raf){
            if (raf != null) {
                try {
                    raf.close();
                } catch ( IOException e) {

                }
            }

        }


        /**
        * Handles the canonPath of the child and the directory separately from the canonical path of the base.
        * Use this when performing multiple descendant checks on the same directory in a row, in order to avoid repeatedly recalculating the base's canonPath.
        */
        public static boolean isDescendantForCanonicalBase(File directory, File child) throws IOException {
            // The directory must already be canonical, since its path is used as it stands.
            // Example: base "/a/b" and child "/a/b/c/d" give true because index 4 is '/' and the
            // prefix equals the base. The base itself gives false because its length is not
            // greater.
            final String basePath = directory.getPath();
            final String canonChildPath = child.getCanonicalPath();
            final int basePathLength = basePath.length();
            return canonChildPath.length() > basePathLength
                    && canonChildPath.charAt(basePathLength) == File.separatorChar
                    && directory.equals(new File(canonChildPath.substring(0, basePathLength)));
        }


    /**
    * Calls canonPath on the directory each time. Use #isDescendantForCanonicalBase if you need to perform multiple checks with the same directory.
    */
    public static boolean isDescendant(File directory, File child) throws IOException {
        // Canonicalises the directory on every call before delegating.
        File canonicalDir = directory.getCanonicalFile();
        return isDescendantForCanonicalBase(canonicalDir, child);
    }


    /**
    * Handles the canonPath of the child and the directory separately from the canonical path of the base.
    * Use this when performing multiple descendant checks on the same directory in a row, in order to avoid repeatedly recalculating the base's canonPath.
    *
    * @return Relative path of child file, or null if it is not a descendant of the file
    */
    public static String getRelativePathForCanonicalBase(File directory, File child) throws IOException {
        // Examples with base "/a/b": child "/a/b/c/d" gives "c/d", the base itself gives "", and
        // "/a/bc" gives null because index 4 is 'c', not a separator.
        final String basePath = directory.getPath();
        final String canonChildPath = child.getCanonicalPath();
        final int basePathLength = basePath.length();
        if (canonChildPath.length() > basePathLength) {
            if (canonChildPath.charAt(basePathLength) == File.separatorChar
                    && directory.equals(new File(canonChildPath.substring(0, basePathLength)))) {
            return canonChildPath.substring(basePathLength + 1);
            }
        }
        else if (canonChildPath.length() == basePathLength && directory.equals(new File(canonChildPath))) {
            return "";
        }

        return null;
    }


    /**
    * Calls canonPath on the directory each time. Use #getRelativePathForCanonicalBase if you need to perform multiple checks with the same directory.
    *
    * @return Relative path of child file, or null if it is not a descendant of the file
    */
    public static String getRelativePath(File directory, File child) throws IOException {
        // Canonicalises the directory on every call before delegating.
        final File canonicalDir = directory.getCanonicalFile();

        return getRelativePathForCanonicalBase(canonicalDir, child);
    }

 
    public static void unmap(MappedByteBuffer buffer) {
        JavaInternal.clean(buffer);
    }

    /**
     * Blocks until the lock is granted, polling tryLock every 100 ms with no time limit. An
     * OverlappingFileLockException, raised when this JVM already holds an overlapping lock, is not
     * caught and passes to the caller.
     */
    public static FileLock lock(FileChannel channel, String filename) throws IOException {
        FileLock lock = channel.tryLock();
        for (int count = 0; lock == null; lock = channel.tryLock()) {
            Utils.sleep(LOCK_WAIT_PERIOD);
            count++;
            if (count % LOCK_INFO_PERIOD_COUNT == 0) {
                Trace.logError(FileIOUtils.class, "Locking file '" + filename + "' failed. Trying again...");
            }
        }
        return lock;
    }

    /**
     * Returns null when the timeout passes first. A lock already held in this JVM counts as locked
     * and is retried. A zero or negative timeout makes no attempt and returns null.
     */
    public static FileLock tryLock(FileChannel channel, long timeout) throws IOException {
        long endTime = System.currentTimeMillis() + timeout;
        FileLock lock = null;
        while (lock == null && System.currentTimeMillis() < endTime) {
            try {
                lock = channel.tryLock(); 
            } catch (OverlappingFileLockException ofle) {
            }
            if (lock == null) {
                Utils.sleep(LOCK_WAIT_PERIOD);
            }
        }
        return lock;
    }

	/**
	 * The file is deleted only when this process obtains an exclusive lock, meaning no other
	 * process holds one. The file is closed before the delete so that platforms which refuse to
	 * delete open files can remove it, and every exception is discarded.
	 */
	public static void removeIfNotLocked(File file) {
		try {
			RandomAccessFile lockArtifact = new RandomAccessFile(file, "rw");
			FileChannel afc = lockArtifact.getChannel();
			try {
				FileLock lockFlock = afc.tryLock();
				if (lockFlock != null) {
					lockArtifact.close();
					file.delete();
					lockFlock.release();
				}
			} finally {
				lockArtifact.close();
			}
		} catch (Exception e) {
		}
	}

    /**
     * Compares the paths with File.equals and does not canonicalise them, so "a" and "./a" are not
     * equal.
     */
    public static boolean equals(String filename1, String filename2) {
        return new File(filename1).equals(new File(filename2));
    }

    /**
     * The same path returns true without any I/O; a file that cannot be opened returns false.
     */
    public static boolean equalsByContent(File file1, File file2) {
        if (file1.equals(file2)) {
            return true;
        }

        try (
            FileInputStream stream1 = new FileInputStream(file1);
            FileInputStream stream2 = new FileInputStream(file2)) {

            return equalsByContent(stream1, stream2);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * available() stands in for the length, which for file streams is the bytes remaining.
     */
    public static boolean equalsByContent(InputStream stream1, InputStream stream2) {
        try {
            return doEqualsByContent(stream1, stream1.available(), stream2, stream2.available());
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * An unknown content length of -1 never matches a non-negative available() count, so such a
     * connection compares unequal.
     */
    public static boolean equalsByContent(URLConnection stream1, InputStream stream2) {
        try {
            return doEqualsByContent(stream1.getInputStream(), stream1.getContentLength(), stream2, stream2.available());
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * The declared lengths must match first. The streams are then read chunk by chunk, and stream2
     * is read only when stream1 has not ended.
     */
    private static boolean doEqualsByContent(InputStream stream1, int stream1Length, InputStream stream2, int stream2Length) {
        try {
            if (stream1Length != stream2Length) {
                return false;
            }

            long nTotalReadBytes = 0;

            byte[] buffer1 = new byte[LARGE_BUFFER_SIZE];
            byte[] buffer2 = new byte[LARGE_BUFFER_SIZE];

            for (int nReadBytes1, nReadBytes2; (nReadBytes1 = stream1.read(buffer1, 0, LARGE_BUFFER_SIZE)) >= 0 
                                               && (nReadBytes2 = stream2.read(buffer2, 0, LARGE_BUFFER_SIZE)) >= 0;) {
                if (nReadBytes1 != nReadBytes2 || !Arrays.equals(buffer1, buffer2)) {
                    return false;
                }
                
                nTotalReadBytes += nReadBytes1;
            }

            // A stream that ends before its declared length makes the total fall short and returns
            // false.
            return nTotalReadBytes == stream1Length;
        }
        catch (IOException ex) {
            return false;
        }
    }

    /**
     * Creates dst, renames each direct entry of src into it, and only then deletes src with the
     * flag true, so the entries have already moved out.
     */
    public static void renameDirectory(FileSystem fileSystem, String src, String dst) throws IOException {
        fileSystem.mkdir(dst);
        
        for (FileInfo info : fileSystem.list(src)) {
            fileSystem.rename(info.getAbsolutePath(), dst + fileSystem.separator() + info.getName());
        }
        
        fileSystem.delete(src, true);
    }

    /**
     * dst is created only when missing, and src is left in place. Each direct entry is handed to
     * fileSystem.copy.
     */
    public static void copyDirectory(FileSystem fileSystem, String src, String dst) throws IOException {
        if (!fileSystem.exists(dst)) {
            fileSystem.mkdir(dst);
        }
        
        for (FileInfo info : fileSystem.list(src)) {
            fileSystem.copy(info.getAbsolutePath(), dst + fileSystem.separator() + info.getName());
        }
    }

    /**
     * Returns -1 when the file system does not support creationTime or when any error occurs.
     */
    public static long getCreationTime(File file) {
        try {
            return ((FileTime) Files.getAttribute(file.toPath(), "creationTime")).toMillis();
        }
        catch (Throwable ex) {
        }
        
        return -1;
    }
    
    /**
     * Every error is discarded, so on file systems that cannot set the creation time, the call
     * silently does nothing.
     */
    public static void setCreationTime(File file, long time) {
        try {
            Files.setAttribute(file.toPath(), "creationTime", FileTime.fromMillis(time));
        }
        catch (Throwable ex) {
        }
    }
    
    /**
     * The directory gets a random UUID name. With a null parent it is created relative to the
     * working directory, and newFileDir returns the canonical path.
     */
    public static File createTempDir(File parentDir) throws UtilitiesException {
        String dirName = UUID.randomUUID().toString();
        return newFileDir(parentDir != null ? new File(parentDir, dirName).getPath() : dirName);
    }

} // FileIOUtils
