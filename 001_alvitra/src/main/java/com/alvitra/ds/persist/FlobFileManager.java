/*
 * Resolves flob storage locations and file paths against the dataspace location, then reads,
 * writes, sizes, truncates and deletes flob files through a FileSystem chosen per path. Writing
 * takes two steps: createFlobTmpFile copies a reader or stream into a temp file in the location
 * and returns its path, the target path and the count copied, then moveTmpFileToFlob moves that
 * temp file into place. Each operation gets a FileSystem from createFileSystem and closes it with
 * try-with-resources. Inside a session, drop-box file systems are cached with a no-op close so
 * those closes leave them open. Directory creation is serialized on a shared lock.
 */
package com.alvitra.ds.persist;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.FlobData;
import com.alvitra.lib.fs.client.FileSystem;
import com.alvitra.lib.fs.client.FileSystemWrapper;
import com.alvitra.lib.fs.client.local.LocalFileSystem;
import com.alvitra.sef.dropbox.DropBoxUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Paths;
import java.util.Arrays;

import org.apache.commons.io.FilenameUtils;

public class FlobFileManager {

  /**
   * Copy buffer length in chars or bytes; 64 * 1024 = 65536, so copying 200000 units takes at
   * least four reads.
   */
  private static int            BUFFER_SIZE      = 64 * 1024;

  private DataspaceStore        dataspaceStore;
  /**
   * One lock per manager instance, held around the exists-then-mkdir sequence so concurrent
   * callers check and create the directory one at a time.
   */
  private final Object          locationDirectoryMutex = new Object();

  public FlobFileManager(DataspaceStore dataspaceStore) {
    this.dataspaceStore = dataspaceStore;
  }

  /**
   * Drop-box URLs and absolute paths come back normalized but not resolved; a relative path such
   * as "flobs", with dataspace location "/data/ds", becomes "/data/ds/flobs".
   */
  public String getAbsoluteLocationPath(String locationPath) {
    String normalizedPath = FlobManager.normalizePath(locationPath);
    String absolutePath = normalizedPath;
    if (DropBoxUtils.isDropBoxURL(normalizedPath) == false && isAbsolute(absolutePath) == false) {
      absolutePath = Paths.get(dataspaceStore.dataspaceLocation).normalize().toAbsolutePath().resolve(absolutePath)
          .toString();
    }
    return absolutePath;
  }

  private boolean isAbsolute(String path) {
    // The || short-circuits, so strings with either drop-box prefix count as absolute and never
    // reach Paths.get.
    return (path.startsWith("dropbox://") || path.startsWith("dropbox:/")) || Paths.get(path).normalize().isAbsolute();
  }

  public String getAbsoluteFilePath(String location, String filename) {
    return (FlobManager.normalizePath(new File(getAbsoluteLocationPath(location), filename).toString()));
  }

  /**
   * The operation is synchronized.
   * 
   * @param locationPath
   */
  public void checkAndCreateLocationDirectory(String locationPath) {

    // Only used in error messages; the checks run on the absolute path.
    String normalizedPath = FlobManager.normalizePath(locationPath);
    String absolutePath = getAbsoluteLocationPath(locationPath);
    synchronized (locationDirectoryMutex) {
      try (FileSystem fileSystem = createFileSystem(absolutePath);) {
        // An existing non-directory at the location is an error; a missing location is created,
        // and a failed mkdir is wrapped in DataspaceException.
        if (fileSystem.exists(absolutePath)) {
          if (fileSystem.isDirectory(absolutePath) == false) {
            throw new DataspaceException("Flob storage path '" + normalizedPath + "' is not a directory.");
          }
        } else {
          try {
            fileSystem.mkdir(absolutePath);
          } catch (IOException e) {
            throw new DataspaceException("Failed to created flob storage directory '" + normalizedPath + "'.", e);
          }
        }

      } catch (IOException e) {
        Trace.logException(this, e, true);
      }

    }
  }

  /**
   * Copies characters from the reader into a temporary file in the flob
   * location and returns the temporary file path, the flob file path and the
   * number of characters written. A length of -1 means read until end of
   * stream.
   * 
   * @param flob
   * @param reader
   * @param length
   * @param charset
   * @throws IOException
   */
  public Object[] createFlobTmpFile(FlobData flob, Reader reader, long length, String charset) throws IOException {
    // The location directory must exist before a temp file can be created in it.
    checkAndCreateLocationDirectory(flob.getLocation());
    final String location = getAbsoluteLocationPath(flob.getLocation());
    final String filename = flob.getFilename();
    final String filepath = getAbsoluteFilePath(location, filename);
    try (FileSystem fileSystem = createFileSystem(filepath)) {
      // The temp file sits in the same location directory as the flob file it is later moved onto.
      String tempfilepath = fileSystem.createTempFile(location, filename, "");
      try (OutputStream outputStream = fileSystem.openForWrite(tempfilepath);
          Writer writer = (charset != null ? new OutputStreamWriter(outputStream, charset)
              : new OutputStreamWriter(outputStream));) {
        char[] buffer = new char[BUFFER_SIZE];
        int read = 0;
        // -1 becomes Long.MAX_VALUE, so only end of stream stops the loop.
        if (length == -1L) {
          length = Long.MAX_VALUE;
        }
        long remaining = length;
        // Each read asks for at most min(buffer, remaining) chars; for length 100000 that is
        // 65536, then 34464, and the loop ends when remaining reaches 0 or the reader returns -1.
        while (remaining > 0
            && (read = reader.read(buffer, 0, (int) Math.min(buffer.length, remaining))) != -1) {
          writer.write(buffer, 0, read);
          remaining -= read;
        }
        // The third element is the count actually written: length 100 against a 40-char reader
        // leaves remaining at 60 and returns 40.
        return (new Object[] { tempfilepath, filepath, length - remaining });
      } catch (Exception e) {
        fileSystem.delete(tempfilepath, false);
        throw e;
      }
    }
  }

  /**
   * Copies bytes from the input stream into a temporary file in the flob
   * location and returns the temporary file path, the flob file path and the
   * number of bytes written. A length of -1 means read until end of stream.
   * 
   * @param flob
   * @param inputStream
   * @param length
   * @throws IOException
   */
  public Object[] createFlobTmpFile(FlobData flob, InputStream inputStream, long length) throws IOException {
    checkAndCreateLocationDirectory(flob.getLocation());
    final String location = getAbsoluteLocationPath(flob.getLocation());
    final String filename = flob.getFilename();
    final String filepath = getAbsoluteFilePath(location, filename);
    try (FileSystem fileSystem = createFileSystem(filepath);) {
      // Unlike the Reader overload, only the last name component of filename is used as the temp
      // file prefix.
      String prefix = FilenameUtils.getName(filename);
      String tempfilepath = fileSystem.createTempFile(location, prefix, "");
      try (OutputStream outputStrem = fileSystem.openForWrite(tempfilepath);) {
        byte[] buffer = new byte[BUFFER_SIZE];
        int read = 0;
        if (length == -1L) {
          length = Long.MAX_VALUE;
        }
        long remaining = length;
        // Same capped loop as the Reader overload, counting bytes instead of chars.
        while (remaining > 0
            && (read = inputStream.read(buffer, 0, (int) Math.min(buffer.length, remaining))) != -1) {
          outputStrem.write(buffer, 0, read);
          remaining -= read;
        }
        // Returns temp path, target path and the number of bytes written.
        return (new Object[] { tempfilepath, filepath, length - remaining });
      } catch (Exception e) {
        fileSystem.delete(tempfilepath, false);
        throw e;
      }
    }
  }

  public void moveTmpFileToFlob(String tmpfilepth, String flobfilepath) throws IOException {
    // The file system is chosen from the temp path and also serves the target, whose parent
    // directory is created when missing before the move.
    try (FileSystem fileSystem = createFileSystem(tmpfilepth)) {
      String path = FilenameUtils.getPath(flobfilepath);
      if (fileSystem.exists(path) == false) {
        fileSystem.mkdir(path);
      }
      fileSystem.move(tmpfilepth, flobfilepath);
    }
  }

  /**
   * Returns the size of the flob file.
   * 
   * @param filename
   * @param location
   * @throws IOException
   */
  public long getLength(String filename, String location) throws IOException {
    final String path = getAbsoluteFilePath(location, filename);
    try (FileSystem fileSystem = createFileSystem(path);) {
      // A missing file or a directory raises DataspaceException before the size is asked for.
      checkFileExists(fileSystem, path);
      return fileSystem.getSize(path);
    }
  }

  public char[] getChars(Session session, String filename, String charset, String location, long offset, int length)
      throws IOException {
    final String path = getAbsoluteFilePath(location, filename);
    try (FileSystem fileSystem = createFileSystem(path);
        InputStream inputStream = fileSystem.open(path);
        Reader reader = new InputStreamReader(inputStream, charset == null ? session.getSessionCCSID().toString()
            : charset);) {
      // The offset counts decoded characters, not bytes.
      reader.skip(offset);
      char[] chars = new char[length];
      int read = 0;
      int count = 0;
      // Reads repeat until the array is full or a read returns 0 or -1.
      while (chars.length - read > 0 && (count = reader.read(chars, read, chars.length - read)) > 0) {
        read += count;
      }
      // Near end of file the result is shortened; asking for 10 chars with 4 left returns a 4-char
      // array.
      if (read != chars.length) {
        chars = Arrays.copyOf(chars, read);
      }
      return (chars);
    }
  }

  public byte[] getBytes(String filename, String location, long offset, int length) throws IOException {
    final String path = getAbsoluteFilePath(location, filename);
    try (FileSystem fileSystem = createFileSystem(path);
        InputStream inputStream = fileSystem.open(path);) {
      // Here the offset counts bytes.
      inputStream.skip(offset);
      byte[] bytes = new byte[length];
      int read = 0;
      int count = 0;
      while (bytes.length - read > 0 && (count = inputStream.read(bytes, read, bytes.length - read)) > 0) {
        read += count;
      }
      // A short read returns only the bytes read, as getChars does for chars.
      if (read != bytes.length) {
        bytes = Arrays.copyOf(bytes, read);
      }
      return (bytes);
    }
  }

  /**
   * Truncates flob file at given offset and returns the result of the file
   * system truncation.
   * 
   * @param filename
   * @param location
   * @param offset
   * @throws IOException
   */
  public long truncate(String filename, String location, long offset) throws IOException {
    String path = getAbsoluteFilePath(location, filename);
    try (FileSystem fileSystem = createFileSystem(path);) {
      // The value returned is whatever the file system's truncate returns.
      return (fileSystem.truncate(path, offset));
    }
  }

  public void deleteFlobFile(String filename, String location) throws IOException {
    String path = getAbsoluteFilePath(location, filename);
    try (FileSystem fileSystem = createFileSystem(path);) {
      // Passes false to delete, as the cleanup in createFlobTmpFile does.
      fileSystem.delete(path, false);
    }
  }

  public boolean isFlobFileExists(FlobData flobData) {
    final String path = getAbsoluteFilePath(flobData.getLocation(), flobData.getFilename());
    try {
      try (FileSystem fileSystem = createFileSystem(path);) {
        // An IOException while opening or closing the file system also yields false, like a
        // missing file.
        return (fileSystem.isFile(path));
      }
    } catch (IOException e) {
      return (false);
    }
  }

  public boolean isFlobLocationExists(String location) {
    final String path = getAbsoluteLocationPath(location);
    try {
      try (FileSystem fileSystem = createFileSystem(path)) {
        return (fileSystem.isDirectory(path));
      }
    } catch (Exception e) {
      return (false);
    }
  }

  public int position(FlobData flobData, long start, byte[] pattern) throws IOException {
    throw new IOException("Not yet implemented.");
  }

  public int position(FlobData flobData, long start, char[] pattern) throws IOException {
    throw new IOException("Not yet implemented.");
  }

  /**
   * Opens its own file system for the path and applies the same missing-file and directory checks.
   */
  public void checkFileExists(String path) throws IOException {
    try (FileSystem fileSystem = createFileSystem(path);) {
      checkFileExists(fileSystem, path);
    }
  }

  private void checkFileExists(FileSystem fileSystem, String path) throws IOException {
    if (fileSystem.exists(path) == false) {
      throw (new DataspaceException("File '" + path + "' does not exist."));
    }
    if (fileSystem.isDirectory(path)) {
      throw (new DataspaceException("Specified file '" + path + "' is directory."));
    }
  }

  /**
   * Non-drop-box paths always get a new LocalFileSystem.
   */
  public FileSystem createFileSystem(String path) {
    if (DropBoxUtils.isDropBoxURL(path)) {
      // The session comes from a thread-local, so the cache used depends on the calling thread.
      Session session = Session.sessionThreadLocal.get();
      // Without a session, the username comes from the dataspace context.
      String username = session != null ? session.getUsername() : DataspaceStore.getContext().getUserName();
      if (session != null) {
        // The cache key is the drop-box name and username joined by a colon, so each user gets a
        // separate cached file system per drop-box.
        String key = DropBoxUtils.getDropBoxNameFromURL(path) + ":" + username;
        FileSystem fileSystem = session.dropBoxFileSystems.get(key);
        if (fileSystem == null) {
          fileSystem = DropBoxUtils.createFileSystem(DataspaceStore.getContext(), username, path);
          // wrapper with a no-op close keeps the file system cached in the
          // session open when callers close it
          fileSystem = new FileSystemWrapper(fileSystem) {
            @Override
            public void close() throws IOException {
            }
          };
          // Later calls on this session with the same key reuse this wrapped instance.
          session.dropBoxFileSystems.put(key, fileSystem);
        }
        return (fileSystem);
      } else {
        // Without a session nothing is cached, and the caller's close does close this file system.
        return (DropBoxUtils.createFileSystem(DataspaceStore.getContext(), username, path));
      }
    } else {
      return (new LocalFileSystem());
    }
  }

}
