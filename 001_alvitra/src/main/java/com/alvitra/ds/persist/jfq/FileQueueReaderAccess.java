/*
 * A random-access byte source for a reader: seek, read, length and close over one file path.
 */
package com.alvitra.ds.persist.jfq;

import java.io.IOException;
import java.nio.file.Path;

public interface FileQueueReaderAccess
{

  void close();

  long length() throws IOException;

  void seek(long pos) throws IOException;

  int read(byte[] buffer, int offset, int size) throws IOException;

  Path getFilepath();

} // FileQueueReaderAccess
