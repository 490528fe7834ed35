/*
 * Manages one queue data file together with its cached row count and key range, its append writer,
 * an optional transaction file and the readers opened on it. init loads the cached state from
 * disk. setAppendable(true) opens a writer and gives an empty file its header, and the append
 * methods then number rows, write them and update the cache. The kinds of writer and transaction
 * file follow the files manager's settings and are rebuilt by the two update methods. Those two
 * methods and close hold the write lock while they run.
 */
package com.alvitra.ds.persist.jfq;

import com.alvitra.Trace;
import com.alvitra.sef.FabricException;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class FileQueueFile
{

  private final FileQueueFilesManager queueFilesManager;

  private final Path filepath;

  private final FileQueueMinMaxKeysHolder minMaxKeysHolder;

  /**
   * Synchronized so that readers can be added and removed from different threads.
   */
  private List<FileQueueReader> readers;

  /**
   * Null whenever the file is not open for appending; isAppendable depends on this.
   */
  private FileAppendableWriter fileAppendableWriter;

  private FileQueueTransactionFilePersistent transactionalFile;

  private boolean isClosed;

  private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();

  private final ReentrantReadWriteLock.ReadLock readLock = readWriteLock.readLock();

  private final ReentrantReadWriteLock.WriteLock writeLock = readWriteLock.writeLock();

  public FileQueueFile(FileQueueFilesManager queueFilesManager, Path filepath) throws IOException
  {
    this.readers = Collections.synchronizedList(new ArrayList<>());

    this.isClosed = false;

    this.queueFilesManager = queueFilesManager;

    this.filepath = filepath;

    this.transactionalFile = null;

    this.minMaxKeysHolder = new FileQueueMinMaxKeysHolder(queueFilesManager.getTypesKeyHolder());
  }

  /**
   * Opens a separate reader only to load the min keys, max keys and row count, and closes it at
   * once. Until this runs, min keys are null, so isThisFor answers -1 and row numbering starts at
   * 1.
   */
  public void init() throws IOException
  {
    // Should read min and max keys values, rows count.
    try (FileQueueBinaryReader reader = new FileQueueBinaryReader(
      new FileQueueReaderAccessSimple(filepath),
      queueFilesManager.getTypesKeyHolder()
    ))
    {
      this.minMaxKeysHolder.setMinKeys(reader.getMinKeys());

      this.minMaxKeysHolder.setMaxKeys(reader.getMaxKeys());

      this.minMaxKeysHolder.setRowsCount(reader.getRowsCount());
    }
  }

  public FileQueueFilesManager getQueueFilesManager()
  {
    return queueFilesManager;
  }

  public Path getFilepath()
  {
    return filepath;
  }

  /**
   * Built on the first call from the manager's current persistence type and initialized once;
   * later calls return the same instance until it is cleared.
   */
  public FileQueueTransactionFilePersistent getTransactionFile() throws IOException
  {
    if (this.transactionalFile == null)
    {
      switch (getQueueFilesManager().getTransactionPersistentType())
      {
        case NIO: {
          this.transactionalFile = new FileQueueTransactionFilePersistentNio(this);

          break;
        }

        case RAF: {
          this.transactionalFile = new FileQueueTransactionFilePersistentRAF(this);

          break;
        }

        case NONE: {
          this.transactionalFile = new FileQueueTransactionFilePersistentStub(this);

          break;
        }
      }

      this.transactionalFile.init();
    }

    return this.transactionalFile;
  }

  public void setTransactionalFile(FileQueueTransactionFilePersistent transactionalFile)
  {
    this.transactionalFile = transactionalFile;
  }

  /**
   * Does nothing if no transaction file was ever built; otherwise swaps it for one of the type now
   * configured.
   */
  public void updateTransactionFileToNewType() throws IOException
  {
    writeLock();

    try
    {
      if (transactionalFile == null)
        return;

      // So, close and create new with new type.
      transactionalFile.close();

      transactionalFile = null;

      getTransactionFile();
    }
    finally
    {
      writeUnlock();
    }
  }

  public int getHeaderLength()
  {
    return FileQueueBinaryUtils.HEADER_LENGTH;
  }

  /**
   * The delayed-flush buffered writer is used only when both the buffer size and the flush timeout
   * are non-zero. A call with true while a writer is already open changes nothing.
   */
  public void setAppendable(boolean appendable) throws IOException
  {
    if (appendable && this.fileAppendableWriter == null)
    {
      if (
           (getQueueFilesManager().getWriteBufferSizeBytes() != 0)
             &&
           (getQueueFilesManager().getFlushTimeout() != 0)
         )
        fileAppendableWriter = new FileAppendableWriterBufferedWithDelay(
          filepath,
          getQueueFilesManager().getWriteBufferSizeBytes(),
          getQueueFilesManager().getFlushTimeout()
        );
      else
      this.fileAppendableWriter = new FileAppendableWriterRAF(filepath);

      // A zero-length file is new, so it gets the header before its first row.
      if (fileAppendableWriter.length() == 0)
        FileQueueBinaryUtils.initNewFile(this.fileAppendableWriter);
    }
    else // !appendable
      if (!appendable)
        closeAppendable();
  }

  /**
   * Replaces the writer when its kind no longer matches the settings, for example a buffered
   * writer after the flush timeout became 0. It then passes the current timeout and buffer size to
   * a buffered writer.
   */
  public void updateAppendableWriter() throws FabricException, IOException
  {
    writeLock();

    try
    {
      if (!isAppendable())
        return;

      if (
           (
             (getQueueFilesManager().getWriteBufferSizeBytes() == 0)
               ||
             (getQueueFilesManager().getFlushTimeout() == 0)
           )
             &&
           fileAppendableWriter instanceof FileAppendableWriterBufferedWithDelay
           ||
           (
             (getQueueFilesManager().getWriteBufferSizeBytes() > 0)
               &&
             (getQueueFilesManager().getFlushTimeout() > 0)
           )
             &&
           !(fileAppendableWriter instanceof FileAppendableWriterBufferedWithDelay)
         )
      {
        // Close and create a new one.
        if (fileAppendableWriter != null)
        {
          try
          {
            fileAppendableWriter.close();
          }
          catch (IOException exception)
          {
            // A close failure is only logged, so the new writer can still be opened.
            Trace.logError(this, "File {}.", filepath);

            Trace.logException(this, exception, false);
          }

          fileAppendableWriter = null;
        }

        try
        {
          this.setAppendable(true);
        }
        catch (IOException exception)
        {
          Trace.logError(this, "File {}.", filepath);

          Trace.logException(this, exception, true); // There is not known solution what to do in this case. This is a disaster.
        }
      } // if

      // Do update of FileAppendableWriterBufferedWithDelay.
      if (fileAppendableWriter instanceof FileAppendableWriterBufferedWithDelay)
      {
        FileAppendableWriterBufferedWithDelay fileAppendableWriterBufferedWithDelay =
          (FileAppendableWriterBufferedWithDelay) fileAppendableWriter;

        fileAppendableWriterBufferedWithDelay.updateFlushTimeout(getQueueFilesManager().getFlushTimeout());

        fileAppendableWriterBufferedWithDelay.setBufferSize(getQueueFilesManager().getWriteBufferSizeBytes());
      } // if
    }
    finally
    {
      writeUnlock();
    }
  }

  /**
   * Opens the file read-only for the check; throws when the version byte differs from VERSION.
   */
  public void checkFileVersion() throws IOException
  {
    // Check on read-only for this file.
    try (RandomAccessFile file = new RandomAccessFile(filepath.toFile(), "r"))
    {
      byte version = FileQueueBinaryUtils.readVersion(file);

      if (version != FileQueueBinaryUtils.VERSION)
        throw new IOException("Version mismatch: {" + version + ", but expected {" + FileQueueBinaryUtils.VERSION + ".");
    }
  }

  public boolean isAppendable()
  {
    return fileAppendableWriter != null;
  }

  /**
   * Rows are numbered from rowsCount + 1 before writing, so the counters on disk continue the
   * file's sequence. A malformed frame throws before anything is written. The count and keys
   * change only after the write returns. data becomes the max keys, and the min keys too if none
   * are set.
   */
  public void append(Object[] data, byte[] bytes, int offset, int size) throws IOException
  {
    if (!isAppendable())
      throw new IOException("This file is not appendable.");

    int count = FileQueueBinaryUtils.initRowCountersInBuffer(bytes, offset, size, minMaxKeysHolder.getRowsCount() + 1);

    fileAppendableWriter.append(bytes, offset, size);

    minMaxKeysHolder.incrementRowsCount(count);

    minMaxKeysHolder.reassignKeysFrom(data);
  }

  /**
   * Like the other append, but takes the key range from another holder: its max keys replace ours,
   * and its min keys are used only if none are set.
   */
  public void append(FileQueueMinMaxKeysHolder minMaxKeysHolder, byte[] bytes, int offset, int size) throws IOException
  {
    if (!isAppendable())
      throw new IOException("This file is not appendable.");

    int count = FileQueueBinaryUtils.initRowCountersInBuffer(bytes, offset, size, this.minMaxKeysHolder.getRowsCount() + 1);

    fileAppendableWriter.append(bytes, offset, size);

    this.minMaxKeysHolder.incrementRowsCount(count);

    this.minMaxKeysHolder.reassignKeysFrom(minMaxKeysHolder);
  }

  /**
   * Closes the writer and the transaction file; writer close errors are logged, not thrown.
   */
  public void closeAppendable()
  {
    if (fileAppendableWriter != null)
    {
      try
      {
        fileAppendableWriter.close();
      }
      catch (IOException exception)
      {
        Trace.logError(this, "File {}.", filepath);

        Trace.logException(this, exception, false);
      }

      fileAppendableWriter = null;
    }

    if (transactionalFile != null)
    {
      transactionalFile.close();

      transactionalFile = null;
    }
  }

  public void close()
  {
    writeLock();

    try
    {
      closeAppendable();

      for (FileQueueReader reader : readers)
        reader.close();

      readers.clear();

      isClosed = true;
    }
    finally
    {
      writeUnlock();
    }
  }

  public boolean isClosed()
  {
    return isClosed;
  }

  /**
   * Example: with stored keys 10 to 20, a comparator for key 5 gives -1, for 15 gives 0 and for 25
   * gives 1. It also gives -1 while no min keys are loaded.
   */
  public int isThisFor(FileQueueKeyComparator comparator)
  {
    // -1 - less
    // 0  - in this file
    // 1  - greater
    if ((minMaxKeysHolder.getMinKeys() != null) && comparator.compareTo(minMaxKeysHolder.getMinKeys()) >= 0)
    {
      if (comparator.compareTo(minMaxKeysHolder.getMaxKeys()) > 0)
        return 1;
      else
        return 0;
    }
    else
      return -1;
  }

  public FileQueueMinMaxKeysHolder getMinMaxKeysHolder()
  {
    return minMaxKeysHolder;
  }

  public int getRowsCount()
  {
    return minMaxKeysHolder.getRowsCount();
  }

  public long length() throws IOException
  {
    if (fileAppendableWriter == null)
      return filepath.toFile().length();
    else
      return fileAppendableWriter.length();
  }

  /**
   * Clamped at 0 for a file shorter than the 8-byte header.
   */
  public long lengthOfData() throws IOException
  {
    long length = length() - getHeaderLength();

    if (length < 0)
      length = 0;

    return length;
  }

  /**
   * Registered readers are closed by close(); releaseReader closes one earlier and drops it.
   */
  public FileQueueReader createReader() throws IOException
  {
    FileQueueReader reader = createReaderInternal();

    readers.add(reader);

    return reader;
  }

  public void releaseReader(FileQueueReader reader)
  {
    if (reader == null)
      return;

    reader.close();

    readers.remove(reader);
  }

  protected FileQueueReader createReaderInternal() throws IOException
  {
    return new FileQueueBinaryReader(
      new FileQueueReaderAccessSimple(filepath),
      queueFilesManager.getTypesKeyHolder()
    );
  }

  /**
   * append, setAppendable and closeAppendable take no lock themselves, so these methods are how
   * callers guard them.
   */
  public void readLock()
  {
    readLock.lock();
  }

  public void readUnlock()
  {
    readLock.unlock();
  }

  public void writeLock()
  {
    writeLock.lock();
  }

  public void writeUnlock()
  {
    writeLock.unlock();
  }

} // FileQueueFile
