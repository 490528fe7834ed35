/*
 * Exposes listing, upload, download, copy, move, rename, delete, create and info operations on one
 * Dropbox file system held for the wrapper's lifetime; every method except ls passes its paths
 * through BufferUtils.unslashPath first. put reads a local file through the session and streams it
 * into a newly created remote file, while get streams a remote file into a file system created per
 * call from FileSystemProvider. Neither overwrites: when the target is an existing directory the
 * source file name is appended to it, and a target that still names an existing file raises
 * IOException. close releases the Dropbox file system and logs any failure instead of throwing.
 */
package com.alvitra.ds.types;

import com.alvitra.Trace;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.session.SessionData;
import com.alvitra.lib.fs.client.FileInfo;
import com.alvitra.lib.fs.client.FileSystem;
import com.alvitra.lib.fs.client.FileSystemProvider;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.dropbox.DropBoxFileInfo;
import com.alvitra.sef.dropbox.DropBoxFileSystem;
import com.alvitra.tools.lexer.BufferUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Type wrapper exposing file operations on a Dropbox file system.
 */
public class DropboxTypeWrapper implements CloseableWrapper {
  /**
   * Owned by this wrapper: close() closes it, so the wrapper must not be used after close.
   */
  private DropBoxFileSystem fileSystem;
  private Session session;
  
  public DropboxTypeWrapper(DropBoxFileSystem fileSystem, Session session) {
    this.fileSystem = fileSystem;
    this.session = session;
  }
  
  /**
   * The path goes to listDropBox unchanged, without the unslashPath step the other methods apply.
   */
  public List<DropBoxFileInfo> ls(String path) throws IOException{
    return fileSystem.listDropBox(path, false);
  }
  
  public List<DropBoxFileInfo> ls(String path, boolean recursive) throws IOException{
    return fileSystem.listDropBox(path, recursive);
  }
  
  public void put(String localFilePath, String targetFilePath) throws IOException{
     File sourceFile = new File(BufferUtils.unslashPath(localFilePath));
      File targetFile = new File(BufferUtils.unslashPath(targetFilePath));

      // Target resolution, e.g. put("a/x.txt", "docs") with docs an existing directory gives the
      // target docs/x.txt; if docs were an existing file, or docs/x.txt already exists, the upload
      // fails before anything is written.
      if (fileSystem.exists(targetFile.getPath())) {
        FileInfo info = fileSystem.getInfo(targetFile.getPath());
        if (info.isFile()) {
          throw new IOException("Target file already exist.");
        } else {
          // File(parent, child) joins the directory and the source's last name segment with the
          // platform separator.
          targetFile = new File(targetFile.getPath(), sourceFile.getName());
          if (fileSystem.exists(targetFile.getPath())) {
            throw new IOException("Target file already exist.");
          }
        }
      }
      
      // Streams nest so that the remote output closes before the local input; the catch belongs to
      // the middle try, so a UtilitiesException from the copy surfaces as IOException only after
      // the output stream is closed.
      try (InputStream sourceInputStream = SessionData.createFileInputStream(this.session, sourceFile.getPath() , false, true, null)) {
        try (OutputStream outputStream = fileSystem.create(targetFile.getPath())) {
          try (BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream)) {
            FileIOUtils.copy(new BufferedInputStream(sourceInputStream), bufferedOutputStream);
          }
        } catch (UtilitiesException e) {
          throw new IOException(e);
        }
      }
  }
  
  public void get(String remoteFilePath, String localFilePath) throws IOException{
    File sourceFile = new File(BufferUtils.unslashPath(remoteFilePath));
    File targetFile = new File(BufferUtils.unslashPath(localFilePath)); 
    
    // The local-side file system is resolved from the session and the target path, and
    // try-with-resources closes it after the copy or after an existence check throws.
    try (FileSystem targetFileSystem = (new FileSystemProvider(RuntimeContext.getInstance())).createFileSystem(this.session, targetFile.getPath())) {
      if (targetFileSystem.exists(targetFile.getPath())) {
        FileInfo info = targetFileSystem.getInfo(targetFile.getPath());
        if (info.isFile()) {
          throw new IOException("Target file already exist.");
        } else {
          targetFile = new File(targetFile.getPath(), sourceFile.getName());
          if (targetFileSystem.exists(targetFile.getPath())) {
            throw new IOException("Target file already exist.");
          }
        }
      }

      // Same directory and existence rules as put, applied to the local target instead of the
      // remote one.
      try (InputStream sourceInputStream = fileSystem.open(sourceFile.getPath())) {
        try (OutputStream outputStream = targetFileSystem.create(targetFile.getPath()); BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream)) {
          FileIOUtils.copy(new BufferedInputStream(sourceInputStream), outputStream);
        } catch (UtilitiesException e) {
          throw new IOException(e);
        }
      }
    }  
    
  }

  public void copy(String sourceFilePath, String targetFileOrDirectoryPath) throws IOException{
    fileSystem.copy(BufferUtils.unslashPath(sourceFilePath), BufferUtils.unslashPath(targetFileOrDirectoryPath));
  }

  public void move(String sourceFilePath, String targetFileOrDirectoryPath) throws IOException{
    fileSystem.move(BufferUtils.unslashPath(sourceFilePath), BufferUtils.unslashPath(targetFileOrDirectoryPath));
  }

  public void rename(String sourceFilePath, String targetFilePath) throws IOException{
    fileSystem.rename(BufferUtils.unslashPath(sourceFilePath), BufferUtils.unslashPath(targetFilePath));
  }
  
  public boolean delete(String fileOrDirectoryPath, boolean recursive) throws IOException{
    return (fileSystem.delete(BufferUtils.unslashPath(fileOrDirectoryPath), recursive));
  }
  
  public void createFile(String filePath) throws IOException{
    fileSystem.createNewFile(BufferUtils.unslashPath(filePath));
  }

  public void createDirectory(String directoryPath) throws IOException{
    fileSystem.mkdir(BufferUtils.unslashPath(directoryPath));
  }

  public boolean exists(String fileOrDirectoryPath) throws IOException {
    return fileSystem.exists(BufferUtils.unslashPath(fileOrDirectoryPath));
  }
  
  public FileInfo getInfo(String fileOrDirectoryPath) throws IOException{
    return fileSystem.getInfo(BufferUtils.unslashPath(fileOrDirectoryPath));
  }

  /**
   * Failures are logged as an error plus the exception, so callers never see an IOException from
   * close.
   */
  @Override
  public void close() {
    try {
      fileSystem.close();
    } catch (IOException e) {
      Trace.logError(this, "Failed to close dropbox file system.");
      Trace.logException(this, e, true);
    }
  }
  
}
