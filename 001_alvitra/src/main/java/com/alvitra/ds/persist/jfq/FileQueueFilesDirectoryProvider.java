package com.alvitra.ds.persist.jfq;

import com.alvitra.ds.DataspaceException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FileQueueFilesDirectoryProvider
{

  private final String dataspaceStoreLocation;

  private final Path filesAbsolutePath;

  /**
   * The path is resolved relative to the dataspace store location, normalized, then made absolute.
   */
  public FileQueueFilesDirectoryProvider(String dataspaceStoreLocation, String filesLocation)
  {
    this.dataspaceStoreLocation = dataspaceStoreLocation;

    // Use Path.normalize() method that removes any redundant elements in the path, for example . or .. elements.
    this.filesAbsolutePath = Paths.get(dataspaceStoreLocation, filesLocation).normalize().toAbsolutePath();
  }

  /**
   * Throws if the path cannot be created or an existing non-directory occupies it. An existing
   * directory is accepted as is.
   */
  public void init() throws IOException
  {
    // Create directory only if it does not exist yet.
    if (!Files.exists(filesAbsolutePath))
      Files.createDirectories(filesAbsolutePath);

    if (!Files.exists(filesAbsolutePath))
      throw new DataspaceException("Failed to create directory '" + filesAbsolutePath.toString() + "'.");

    if (!Files.isDirectory(filesAbsolutePath))
      throw new DataspaceException("There is a file instead of directory at path '" + filesAbsolutePath.toString() + "'.");
  }

  public Path getFilesDirectoryAbsolutePath()
  {
    return filesAbsolutePath;
  }

} // FileQueueFilesDirectoryProvider
