/*
 * Exposes a window of a file that starts at offset. seek adds offset to every position, and length
 * reports the given size rather than the file's length.
 */
package com.alvitra.ds.persist.jfq;

import com.alvitra.Trace;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;

public class FileQueueReaderAccessBounded implements FileQueueReaderAccess
{

  private RandomAccessFile readFile;

  private Path filepath;

  private final long offset;

  private final long size;

  public FileQueueReaderAccessBounded(Path filepath, long offset, long size) throws FileNotFoundException
  {
    readFile = new RandomAccessFile(filepath.toFile(), "r");
    this.filepath = filepath;
    this.offset = offset;
    this.size = size;
  }

  @Override
  public int read(byte[] buffer, int offset, int size) throws IOException
  {
    return readFile.read(buffer, offset, size);
  }

  @Override
  public Path getFilepath()
  {
    return filepath;
  }

  @Override
  public void close()
  {
    if (readFile != null)
    {
      try
      {
        readFile.close();
      }
      catch (IOException exception)
      {
        // The error is logged and swallowed, and the handle is cleared, so a second close does
        // nothing.
        Trace.logException(this, exception, false);
      }

      readFile = null;
    }
  }

  @Override
  public long length() throws IOException
  {
    return size;
  }

  @Override
  public void seek(long pos) throws IOException
  {
    // With offset 100, pos 0 goes to file byte 100.
    readFile.seek(offset + pos);
  }

} // FileQueueReaderAccessBounded
