/*
 * Keeps an ordered set of queue segment files in one directory and provides a transactional writer
 * and key-seeking readers over them. init loads matching files in sorted name order, removes or
 * sets aside ones it cannot use, and marks only the last one appendable. Writes go to the last
 * file and roll over to a new file once maxFileSizeBytes would be exceeded. Readers pick a
 * starting file by comparing a key with each file's min/max keys, then move to neighbouring files
 * as one runs out. One ReentrantLock guards the files list and the writer state, each file's read
 * lock guards reads within it, and init must run before createDataWriter returns a writer.
 */
package com.alvitra.ds.persist.jfq;

import com.alvitra.Trace;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FileQueueFilesManager {

	private final FileQueueFilesDirectoryProvider filesDirectoryProvider;
	private final FileQueueFilenameProvider queueFilenameProvider;
	/**
	 * Created once in init and returned by every createDataWriter call, so all callers share one
	 * transaction state.
	 */
	private FileQueueDataWriter dataWriter;
	private FileQueueRowTypesKeysHolder typesKeyHolder;
	
	/**
	 * Read under the lock by doAppendToFile and commit but written by setMaxFileSizeBytes without
	 * it; volatile makes a new limit visible to them. The default is 300 * 1024 * 1024 =
	 * 314,572,800 bytes.
	 */
	private volatile long maxFileSizeBytes = 300l * 1024 * 1024;
	/**
	 * Changing this value or writeBufferSizeBytes makes every loaded file rebuild its appendable
	 * writer through onUpdateWriteBufferSizeAndFlushTimeout.
	 */
	private long flushTimeout = 1 * 1000;
	private long writeBufferSizeBytes = 16 * 1024;
	/**
	 * Starts as NONE; setTransactionPersistentType pushes a new value to every loaded file.
	 */
	private FileQueueTransactionFilePersistent.TransactionPersistentType transactionPersistentType = FileQueueTransactionFilePersistent.TransactionPersistentType.NONE;

	private final ReentrantLock lock = new ReentrantLock();
	/**
	 * Ordered as listed on disk, with new segments added at the end; the code treats the last
	 * element as the current write target.
	 */
	private final List<FileQueueFile> files = new ArrayList<>();

	public FileQueueFilesManager(FileQueueFilesDirectoryProvider filesDirectoryProvider, 
			FileQueueFilenameProvider queueFilenameProvider, FileQueueRowTypesKeysHolder typesKeyHolder) {
		this.filesDirectoryProvider = filesDirectoryProvider;
		this.queueFilenameProvider = queueFilenameProvider;
		this.typesKeyHolder = typesKeyHolder;
	}
	
	/**
	 * Rebuilds the files list from disk under the lock. For example, with files a, b and c where b
	 * holds no data, a is kept, b is closed and deleted, and c is kept and made appendable even if
	 * empty, since only the last file takes appends.
	 */
	public void init() throws IOException {
		lock.lock();
		try {
			List<Path> filepaths = listFilePaths();
			
			for (int i = 0; i < filepaths.size(); i++) {
				Path filepath = filepaths.get(i);
				FileQueueFile file = new FileQueueFile(this, filepath);
				try {
					file.checkFileVersion();
				} catch (IOException exception) {
					// A file that fails the version check is renamed with an .oldversion suffix
					// and skipped instead of being loaded.
					Path newFilepath = filepath.getParent().resolve(filepath.getFileName().toString() + ".oldversion");
					Trace.logError(this, "Validation failed for file {}. Cause: {}. Renaming it to {} and skipping.", 
							file.getFilepath(), exception.getMessage(), newFilepath);
					file.close();
					Files.move(filepath, newFilepath);
					continue;
				}
				file.init();

				// Only a non-last file is deleted when empty; the last one is kept so writes have
				// a target.
				if (i < filepaths.size() - 1 && file.lengthOfData() == 0l) {
					file.close();
					Files.deleteIfExists(file.getFilepath());
				} else {
					if (i == filepaths.size() - 1)
						file.setAppendable(true);
					files.add(file);
				}
			}
			// If nothing was kept, getOrCreateCurrentFile creates or reopens a file so that
			// files.get below has an element.
			if (files.size() == 0)
				getOrCreateCurrentFile();
			// A leftover transaction is only logged here; checkOldTransaction later refuses
			// appends and new transactions until it is committed or rolled back.
			if (files.get(files.size() - 1).getTransactionFile().lengthOfData() > 0) {
				Trace.logError(this, "There is unfinished transaction of size {} for file {}.", files.get(files.size() - 1).getTransactionFile().lengthOfData(), files.get(files.size() - 1).getFilepath());
			}
			
			// Built after the files are loaded; before init, createDataWriter returns null.
			dataWriter = new FileQueueDataWriterTransactionalImpl(new FileQueueBinaryDataConverter(typesKeyHolder));
		} finally {
			lock.unlock();
		}

	}

	public long getFlushTimeout() {
		return flushTimeout;
	}

	public void setFlushTimeout(long flushTimeout) {
		this.flushTimeout = flushTimeout;
		onUpdateWriteBufferSizeAndFlushTimeout();
	}

	public long getWriteBufferSizeBytes() {
		return writeBufferSizeBytes;
	}

	public void setWriteBufferSizeBytes(long writeBufferSizeBytes) {
		this.writeBufferSizeBytes = writeBufferSizeBytes;
		onUpdateWriteBufferSizeAndFlushTimeout();
	}
	
	/**
	 * A failure on one file is logged and the loop goes on, so one bad file does not stop the
	 * others from picking up the new settings.
	 */
	private void onUpdateWriteBufferSizeAndFlushTimeout() {
		lock.lock();
		try {
			for (FileQueueFile file: files) {
				try {
					file.updateAppendableWriter();
				} catch (Exception exception) {
					Trace.logError(this, "Failed to update ru persistent type for file {}", file.getFilepath());
					Trace.logException(this, exception, true);
				}
			}
		} finally {
			lock.unlock();
		}
	}

	public FileQueueTransactionFilePersistent.TransactionPersistentType getTransactionPersistentType() {
		return transactionPersistentType;
	}

	/**
	 * The field is set before the lock is taken, then each file converts its transaction file to
	 * the new type; an IOException is logged per file and the loop continues.
	 */
	public void setTransactionPersistentType(FileQueueTransactionFilePersistent.TransactionPersistentType transactionPersistentType) {
		this.transactionPersistentType = transactionPersistentType;
		lock.lock();
		try {
			for (FileQueueFile file: files) {
				try {
					file.updateTransactionFileToNewType();
				} catch (IOException exception) {
					Trace.logError(this, "Failed to update ru persistent type for file {}", file.getFilepath());
					Trace.logException(this, exception, true);
				}
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Names are sorted again after mapping; because all paths share one directory this matches the
	 * order of listFilePaths.
	 */
	public List<String> listFileNames() {
		return listFilePaths().stream().map(x -> x.getFileName().toString()).sorted().collect(Collectors.toList());
	}
	
	/**
	 * Keeps entries whose whole file name matches the provider's regex (String.matches) and sorts
	 * them by path. Any IOException is logged and yields an empty list, so an unreadable directory
	 * looks empty to callers.
	 */
	public List<Path> listFilePaths() {
		try (Stream<Path> stream = Files.list(filesDirectoryProvider.getFilesDirectoryAbsolutePath())) {
			return stream
					.filter(path -> path.getFileName().toString().matches(queueFilenameProvider.getFilenamePattern()))
					.sorted()
					.collect(Collectors.toList());
		} catch (IOException exception) {
			Trace.logException(this, exception, true);
			return new ArrayList<>();
		}
	}

	public FileQueueDataWriter createDataWriter() {
		return dataWriter;
	}

	/**
	 * Writer that does nothing: append reports 0 bytes and every transaction call returns at once.
	 */
	class FileQueueDataWriterMock implements FileQueueDataWriter {

		@Override
		public int append(Object[] data) throws IOException {
			return 0;
		}

		@Override
		public void persistTransaction() throws IOException {
		}

		@Override
		public void setAutoCommit(boolean autoCommit) {
		}

		@Override
		public boolean getAutoCommit() {
			return false;
		}

		@Override
		public void startTransaction() throws IOException {}

		@Override
		public void commit() throws IOException {}

		@Override
		public void rollback() throws IOException {}

		@Override
		public boolean inTransaction() {
			return false;
		}

		
	}

	/**
	 * Keeps the full transactional bookkeeping, but doAppendToFile reports the size without
	 * writing anything and persistTransaction does nothing.
	 */
	class FileQueueDataWriterTransactionalNoWriteToFile extends FileQueueDataWriterTransactionalImpl {

		public FileQueueDataWriterTransactionalNoWriteToFile(FileQueueBinaryDataConverter dataConverter) {
			super(dataConverter);
		}
	
		@Override
		protected int doAppendToFile(FileQueueMinMaxKeysHolder minMaxKeysHolder, byte[] buffer, int offset, int size) throws IOException {
			return size;
		}
	
		@Override
		public void persistTransaction() throws IOException {
			// do nothing
		}
	
	}

	/**
	 * Writer with two modes. With autoCommit on and no open transaction, each append is encoded
	 * and written straight to the current file. Otherwise rows build up in memory: the first stays
	 * in the converter's buffer, and only when a second arrives are both copied into
	 * transactionBuffer. commit then writes the whole block to the current file as a single
	 * append.
	 */
	class FileQueueDataWriterTransactionalImpl implements FileQueueDataWriter {
	
		private boolean autoCommit = true;
		
		private boolean inTransaction = false;
		private boolean persisted = false;
		
		/**
		 * Initial size of the transaction buffer; it grows as needed.
		 */
		static final int TRANSACTION_BUFFER_SIZE = 10 * 1024;
		/**
		 * Grown with Arrays.copyOf when a row does not fit, and never shrunk, not even by
		 * resetTransactionBuffer.
		 */
		private byte[] transactionBuffer = new byte[TRANSACTION_BUFFER_SIZE]; 
		private int transactionBufferOffset = 0;
		private int transactionBufferSize = 0;
		
		/**
		 * True while the only pending row still sits in the converter's buffer and has not been
		 * copied into transactionBuffer.
		 */
		private boolean bufferFromConverter = false;
	
		private FileQueueDataConverter dataConverter;	
		
		/**
		 * Holds the key range of the pending transaction; appendToTransaction feeds it each row
		 * and resetTransactionBuffer clears it.
		 */
		private FileQueueMinMaxKeysHolder minMaxKeysHolder;
		
		public FileQueueDataWriterTransactionalImpl(FileQueueBinaryDataConverter dataConverter) {
			this.minMaxKeysHolder = new FileQueueMinMaxKeysHolder(typesKeyHolder);
			this.dataConverter = dataConverter;
			
			// Rows start at index 16 in both the converter buffer and transactionBuffer; every
			// write passes offset and size, so the 16 leading bytes are not part of any row.
			this.dataConverter.setOffset(16);
			this.transactionBufferOffset = 16;
		}
		
		/**
		 * Throws after persistTransaction until commit or rollback clears persisted. With
		 * autoCommit and no open transaction, it first refuses to write if the current file has
		 * unfinished transaction data, then writes the one row with its own min/max keys. With
		 * autoCommit off, the first append opens a transaction implicitly. In a transaction the
		 * row is buffered. The return value is the row's encoded size in bytes.
		 */
		@Override
		public int append(Object[] data) throws IOException {
			lock.lock();
			try {
				if (persisted)
					throw new IOException("Transaction already persisted.");
				
				if (autoCommit && !inTransaction) {
					FileQueueFile currentFile = getOrCreateCurrentFile();
					checkOldTransaction(currentFile);
					
					dataConverter.write(data);
					
					return doAppendToFile(new FileQueueMinMaxKeysHolder(typesKeyHolder, data),
							dataConverter.getBuffer(), dataConverter.getOffset(), dataConverter.getSize());
				} else {
					if (!autoCommit)
						startTransaction();
					
					return appendToTransaction(data);
				}
			} finally {
				lock.unlock();
			}
		}

		/**
		 * Writes the pending rows, from whichever buffer holds them, to the current file's
		 * transaction file and sets persisted, which blocks further appends. Outside a transaction
		 * nothing happens; an empty transaction only sets the flag.
		 */
		@Override
		public void persistTransaction() throws IOException {
			lock.lock();
			try {
				if (inTransaction) {
					FileQueueFile currentFile = getOrCreateCurrentFile();
					FileQueueTransactionFilePersistent transactionFile = currentFile.getTransactionFile();

					if (bufferFromConverter)
						transactionFile.persistTransaction(minMaxKeysHolder, dataConverter.getBuffer(), dataConverter.getOffset(), dataConverter.getSize());
					else if (transactionBufferSize > 0)
						transactionFile.persistTransaction(minMaxKeysHolder, transactionBuffer, transactionBufferOffset, transactionBufferSize);

					persisted = true;
				}
			} finally {
				lock.unlock();
			}
		}

		/**
		 * Does nothing if a transaction is already open. Fails if the current file's transaction
		 * file still holds data, and clears the buffer and key range before setting inTransaction.
		 */
		@Override
		public void startTransaction() throws IOException {
			lock.lock();
			try {
				if (!inTransaction) {
					FileQueueFile currentFile = getOrCreateCurrentFile();
					currentFile.getTransactionFile();
					checkOldTransaction(currentFile);

					resetTransactionBuffer();
					persisted = false;
					inTransaction = true;
				}
			} finally {
				lock.unlock();
			}
		}

		/**
		 * Covers three cases: a single row is written from the converter buffer, several rows from
		 * transactionBuffer, and with nothing buffered the transaction file's data is merged into
		 * the current file. Afterwards the transaction file is cleared, and the finally block
		 * resets the in-memory state whether or not the writes succeed.
		 */
		@Override
		public void commit() throws IOException {
			lock.lock();
			try {
				if (inTransaction) {
					try {
						FileQueueFile currentFile = getOrCreateCurrentFile();
						FileQueueTransactionFilePersistent transactionFile = currentFile.getTransactionFile();
						
						if (bufferFromConverter)
							doAppendToFile(minMaxKeysHolder, dataConverter.getBuffer(), dataConverter.getOffset(), dataConverter.getSize());
						else if (transactionBufferSize > 0)
							doAppendToFile(minMaxKeysHolder, transactionBuffer, transactionBufferOffset, transactionBufferSize);
						else {
							// A merge that would push the file over the limit first moves to a new
							// file, and createNewCurrentFile carries the transaction file along,
							// so mergeTo targets the new file.
							if (currentFile.length() + transactionFile.lengthOfData() > maxFileSizeBytes) {
								FileQueueFile previousFile = currentFile; 
								currentFile = createNewCurrentFile(previousFile);
								previousFile.closeAppendable();
							}
							transactionFile.mergeTo(currentFile);
						}
						transactionFile.clear();
					} catch (IOException exception) {
						Trace.logError(this, "Failed to commit file {}.", getOrCreateCurrentFile().getFilepath());
						throw exception;
					} finally {
						resetTransactionBuffer();
						persisted = false;
						inTransaction = false;
					}
				}
			} finally {
				lock.unlock();
			}
		}

		/**
		 * Discards both the buffered rows and any data already persisted to the transaction file;
		 * outside a transaction it does nothing.
		 */
		@Override
		public void rollback() throws IOException {
			lock.lock();
			try {
				if (inTransaction) {
					try {
						FileQueueFile currentFile = getOrCreateCurrentFile();
						FileQueueTransactionFilePersistent transactionFile = currentFile.getTransactionFile();
						
						transactionFile.clear();
					} catch (IOException exception) {
						Trace.logError(this, "Failed to rollback file {}.", getOrCreateCurrentFile().getFilepath());
						throw exception;
					} finally {
						resetTransactionBuffer();
						persisted = false;
						inTransaction = false;
					}
				}
			} finally {
				lock.unlock();
			}
		}

		/**
		 * Only changes the flag; an open transaction stays open until commit or rollback.
		 */
		@Override
		public void setAutoCommit(boolean autoCommit) {
			this.autoCommit = autoCommit;
		}

		@Override
		public boolean getAutoCommit() {
			return autoCommit;
		}
		
		@Override
		public boolean inTransaction() {
			return inTransaction;
		}
		
		/**
		 * Appends one block to the last file, rolling over first when the block would push the
		 * file past maxFileSizeBytes. With the 300 MiB default, a 299 MiB file and a 2 MiB block
		 * give 301 MiB, so a new file is created and the old one stops being appendable. A block
		 * larger than the limit still goes whole into the new file, since size is checked only
		 * once.
		 */
		protected int doAppendToFile(FileQueueMinMaxKeysHolder minMaxKeysHolder, byte[] buffer, int offset, int size) throws IOException {
			lock.lock();
			try {
				FileQueueFile currentFile = getOrCreateCurrentFile();
				if (currentFile.length() + size > maxFileSizeBytes) {
					FileQueueFile previousFile = currentFile; 
					currentFile = createNewCurrentFile(previousFile);
					previousFile.closeAppendable();
				}
				currentFile.append(minMaxKeysHolder, buffer, offset, size);
				return size;
			} finally {
				lock.unlock();
			}
		}
		
		/**
		 * First row: encoded and left in the converter (bufferFromConverter true). Second row: the
		 * first row is copied into transactionBuffer, then the method calls itself and takes the
		 * last branch, which encodes the new row and copies it too. Later rows are encoded, then
		 * copied. Keys are merged once per row, and the result is the last row's encoded size.
		 */
		private int appendToTransaction(Object[] data) throws IOException {
			if (!bufferFromConverter && transactionBufferSize == 0) {
				dataConverter.write(data);
				bufferFromConverter = true;
			} else { // transaction already started
				if (bufferFromConverter) {
					writeFromDataConverterToTransactionBuffer();
					return appendToTransaction(data);
				} else {
					dataConverter.write(data);
					writeFromDataConverterToTransactionBuffer();
				}
			}
			minMaxKeysHolder.reassignKeysFrom(data);
			return dataConverter.getSize();
		}
		
		/**
		 * Copies the converter's current row after the used part of transactionBuffer and marks it
		 * as no longer held only by the converter.
		 */
		private void writeFromDataConverterToTransactionBuffer() {
			if (transactionBufferOffset + transactionBufferSize + dataConverter.getSize() > transactionBuffer.length) {
				// Grows to the larger of the exact need and 1.5 times the current length. With
				// 10,240 bytes, offset 16, 10,000 used and a 300-byte row, the need is 10,316, so
				// the new length is max(10,316, 15,360) = 15,360.
				transactionBuffer = Arrays.copyOf(transactionBuffer, (int) Math.max(transactionBufferOffset + transactionBufferSize + dataConverter.getSize(), transactionBuffer.length * 1.5));
			}
			System.arraycopy(dataConverter.getBuffer(), dataConverter.getOffset(), transactionBuffer, transactionBufferOffset + transactionBufferSize, dataConverter.getSize());
			transactionBufferSize += dataConverter.getSize();
			bufferFromConverter = false;
		}
		
		private void resetTransactionBuffer() {
			bufferFromConverter = false;
			transactionBufferSize = 0;
			minMaxKeysHolder.reset();
		}
		
		/**
		 * Raises an IOException while the file's transaction file still holds data, so a leftover
		 * transaction must be finished before new writes.
		 */
		private void checkOldTransaction(FileQueueFile file) throws IOException {
			if (file.getTransactionFile().lengthOfData() > 0) {
					throw new IOException("There is still unfinished transaction of size " + file.getTransactionFile().lengthOfData() 
							+ " on file '" + file.getFilepath() + "'. Finish it first.");
			}
		}
		
	}
	
	/**
	 * Comparison used to choose both a start file and a start position; LESS_EQUALS_OR_NEXT shares
	 * the LESS branches when picking a file and, on a first seek, keeps the current file even when
	 * the key equals its min or max key.
	 */
	public enum SeekType {
		EQUALS, GREATER, GREATER_EQUALS, LESS, LESS_EQUALS, LESS_EQUALS_OR_NEXT
	}
	
	public interface FileQueueDataReader extends AutoCloseable {
		void reset();
		void seekToFirstUnread() throws IOException;
		boolean seekToFirst() throws IOException;
		boolean seekToLast() throws IOException;
		boolean seekToFirst(FileQueueKeyComparator comparator, FileQueueKeyColumnIndexes indexes, SeekType seekType) throws IOException;
		boolean seekToLast(FileQueueKeyComparator comparator, FileQueueKeyColumnIndexes indexes, SeekType seekType) throws IOException;
		
		Object[] readNext() throws IOException;
		Object[][] readNextBatch(int size) throws IOException;
		Object[] skipNext() throws IOException;

		Object[] skipPrevious() throws IOException;

		Object[] readNext(FileQueueKeyComparator comparator) throws IOException;
		Object[][] readNextBatch(FileQueueKeyComparator comparator, int size) throws IOException;
		
		Object[] readPrevious() throws IOException;
		Object[][] readPreviousBatch(int size) throws IOException;
		Object[] readPrevious(FileQueueKeyComparator comparator) throws IOException;
		Object[][] readPreviousBatch(FileQueueKeyComparator comparator, int size) throws IOException;
		
		long getLastReadSizeInBytes();
		
		@Override
		void close();
	}
	
	public interface FileQueueDataWriter {
		int append(Object[] data) throws IOException;

		void persistTransaction() throws IOException;

		void setAutoCommit(boolean autoCommit);
		boolean getAutoCommit();
		
		void startTransaction() throws IOException;
		void commit() throws IOException;
		void rollback() throws IOException;
		
		boolean inTransaction();
	}
	
	/**
	 * Cursor holding one file and a FileQueueReader taken from it. The reader goes back to its
	 * file through releaseReader whenever the cursor moves, and both are null when it is not
	 * positioned. A seek chooses a file under the manager lock and then positions inside it under
	 * that file's read lock; reads cross to the neighbouring file when the current one runs out.
	 */
	class FileQueueDataReaderImpl implements FileQueueDataReader {

		private FileQueueFile file;
		private FileQueueReader reader;
		
		private long lastReadSizeInBytes;

		public void reset() {
			if (reader != null) {
				file.releaseReader(reader);
				reader = null;
			}
			file = null;
		}
		
		public void seekToFirstUnread() throws IOException {
			throw new IOException("seekToFirstUnread() not yet implemented.");
		}
		
		/**
		 * Passes a comparator that returns -1 for every key and no key indexes.
		 */
		public boolean seekToFirst() throws IOException {
			return seekToFirst(keys -> -1, () -> null, SeekType.LESS_EQUALS);
		}
		
		public boolean seekToLast() throws IOException {
			return seekToFirst(keys -> 1, () -> null, SeekType.LESS_EQUALS);
		}
		
		public boolean seekToFirst(FileQueueKeyComparator comparator, FileQueueKeyColumnIndexes indexes, SeekType seekType) throws IOException {
			return seekTo(comparator, indexes, seekType, true);
		}
		
		public boolean seekToLast(FileQueueKeyComparator comparator, FileQueueKeyColumnIndexes indexes, SeekType seekType) throws IOException {
			return seekTo(comparator, indexes, seekType, false);
		}
		
		/**
		 * First phase, under the manager lock: drop a closed file or reader, keep the current file
		 * when isThisFor returns 0 unless the key equals its min or max key (then choose again,
		 * since a neighbour may also hold that key), otherwise pick a file from files by seekType.
		 * Second phase, under only the file's read lock: position the reader; -1 from
		 * reader.seekTo means no match and clears the cursor.
		 */
		private boolean seekTo(FileQueueKeyComparator comparator, FileQueueKeyColumnIndexes indexes, SeekType seekType, boolean first) throws IOException {
			lock.lock();
			try {
				if (file != null && file.isClosed())
					file = null;
				if (reader != null && reader.isClosed()) {
					reader = null;
				}

				if (file != null) {
					if (file.isThisFor(comparator) == 0) {
						// the key lies on a boundary of the current file, so pick the file again
						if (!(first && seekType == SeekType.LESS_EQUALS_OR_NEXT) 
								&& ((file.getMinMaxKeysHolder().getMaxKeys() != null
									&& comparator.compareTo(file.getMinMaxKeysHolder().getMaxKeys()) == 0)
								|| (file.getMinMaxKeysHolder().getMinKeys() != null
									&& comparator.compareTo(file.getMinMaxKeysHolder().getMinKeys()) == 0))) {
							file.releaseReader(reader);
							reader = null;
							file = null;
						} 
						
						if (file != null && reader == null) {
							reader = file.createReader();
						}
					} else {
						file.releaseReader(reader);
						reader = null;
						file = null;
					}
				}
				
				if (file == null) {
					switch (seekType) {
					// A first seek scans from the oldest file and a last seek from the newest,
					// taking the first file whose isThisFor is 0; with no match, file stays null
					// and the seek returns false.
					case EQUALS:
						if (first) {
							for (FileQueueFile f: files) {
								if (f.isThisFor(comparator) == 0) {
									file = f;
									break;
								}
							}
						} else {
							for (int i = files.size() - 1; i >= 0; i--) {
								if (files.get(i).isThisFor(comparator) == 0) {
									file = files.get(i);
									break;
								}
							}
						}
						break;
					// files.get(0) needs at least one file, as left by init. A first seek tries
					// only the oldest file, and GREATER rejects it when the key equals its min
					// key.
					case GREATER:
					case GREATER_EQUALS:
						if (first) {
							if (files.get(0).isThisFor(comparator) >= 0) {
								file = files.get(0);
								if (seekType == SeekType.GREATER && file.getMinMaxKeysHolder().getMinKeys() != null
										&& comparator.compareTo(file.getMinMaxKeysHolder().getMinKeys()) == 0)
									file = null;
							}
						} else {
							for (int i = files.size() - 1; i >= 0; i--) {
								if (files.get(i).isThisFor(comparator) >= 0
										&& !(seekType == SeekType.GREATER && files.get(i).getMinMaxKeysHolder().getMinKeys() != null
												&& comparator.compareTo(files.get(i).getMinMaxKeysHolder().getMinKeys()) == 0)) {
									file = files.get(i);
									break;
								}
							}
						}
						
						break;
					case LESS:
					case LESS_EQUALS:
					case LESS_EQUALS_OR_NEXT:
						// A first seek takes the earliest file with isThisFor <= 0, where LESS
						// rejects a file whose max key equals the key, and falls back to the last
						// file when none fits. A last seek always takes the last file.
						if (first) {
							for (FileQueueFile f: files) {
								if (f.isThisFor(comparator) <= 0
										&& !(seekType == SeekType.LESS && f.getMinMaxKeysHolder().getMaxKeys() != null
												&& comparator.compareTo(f.getMinMaxKeysHolder().getMaxKeys()) == 0)) {
									file = f;
									break;
								}
							}
							if (file == null)
								file = files.get(files.size() - 1);
						} else if (file == null) {
							file = files.get(files.size() - 1);
						}
						break;
					}
					
				}
				
				if (file != null && reader == null)
					reader = file.createReader();
			} finally {
				lock.unlock();
			}
			
			if (file != null) {
				file.readLock();
				try {
					if (reader != null) {
						if (reader.seekTo(comparator, indexes, seekType, first) == -1) {
							file.releaseReader(reader);
							reader = null;
							file.readUnlock();
							file = null;
							return false;
						} else
							return true;
					} else {
						file.readUnlock();
						file = null;
						return false;
					}
				} finally {
					// The explicit readUnlock calls above set file to null first, so this block
					// unlocks only on the success or exception path, and the lock is released
					// exactly once.
					if (file != null)
						file.readUnlock();
				}
			} else
				return false;
		}
		
		@Override
		public Object[] readNext() throws IOException {
			return readSkipNext(false);
		}
		
		@Override
		public Object[] skipNext() throws IOException {
			return readSkipNext(true);
		}
		
		/**
		 * Returns null when there is no cursor. Reads from the current file while it has rows. An
		 * appendable file with no more rows returns null, since it is still the tail of the queue.
		 * Otherwise, under the manager lock, it finds the next entry in files and, if a new reader
		 * on it can be positioned, moves the cursor there and reads. With skip set, an empty array
		 * stands in for the row.
		 */
		private Object[] readSkipNext(boolean skip) throws IOException {
			lastReadSizeInBytes = 0;
			if (file == null)
				return null;
			
			if (reader == null)
				return null;

			// The lambda reads the reader field when it runs, so after the cursor switches files
			// below it reads from the new reader; the finally records the byte size even if the
			// read throws.
			ReadIOException readSkipNext = () -> {
				try {
					if (skip) {
						reader.skipNext();
						return new Object[0];
					} else
						return reader.nextRow();
				} finally { 
					lastReadSizeInBytes = reader.getLastReadSizeInBytes();
				}
			};
			
			file.readLock();
			try {
				if (reader.hasNext())
					return readSkipNext.read();
				else if (file.isAppendable()) {
					return null;
				}
			} finally {
				file.readUnlock();
			}

			// current file is exhausted, move on to the next one
			FileQueueFile newFile = null;
			lock.lock();
			try {
				// A file closed by close or cleanUp ends the read with null instead of moving on.
				if (file.isClosed())
					return null;
				if (!file.isAppendable()) {
					for (int i = 0; i < files.size(); i++) {
						if (file == files.get(i)) {
							if (i < files.size() - 1)
								newFile = files.get(i + 1);
							break;
						}
					}
				} else
					return null;
			} finally {
				lock.unlock();
			}

			if (newFile != null) {
				newFile.readLock();
				try {
					FileQueueReader newReader = newFile.createReader();
					
					// The cursor moves only when the new reader's seek returns a non-negative
					// result; otherwise it stays on the old file and null is returned.
					if (newReader.seekTo(keys -> -1, () -> null, SeekType.LESS_EQUALS, true) >= 0) {
						file.releaseReader(reader);
						reader = null;
						file = null;
						
						file = newFile;
						reader = newReader;
						
						if (reader.hasNext())
							return readSkipNext.read();
					}
				} finally {
					newFile.readUnlock();
				}
			}
			
			return null;
		}

		/**
		 * Stops after size rows or at the first null; a size of 0 or less gives an empty array. An
		 * exception on the first row is rethrown, while a later one is logged and the loop
		 * continues with the next row. lastReadSizeInBytes ends as the sum over the returned rows.
		 */
		public Object[][] readNextBatch(int size) throws IOException {
			lastReadSizeInBytes = 0;
			long currentReadSize = 0;
			
			ArrayList<Object[]> array = new ArrayList<>();
			while (size-- > 0) {
				try {
					Object[] next = readNext();
					
					if (next != null) {
						currentReadSize += lastReadSizeInBytes;
						array.add(next);
					} else
						break;
				} catch(Exception exception) {
					if (array.size() == 0)
						throw exception;
					Trace.logException(this, exception, true);
				}
			}
			lastReadSizeInBytes = currentReadSize; 
			
			return array.toArray(new Object[array.size()][]);
		}
		
		@Override
		public Object[] readNext(FileQueueKeyComparator comparator) throws IOException {
			throw new IOException("readNext(FileQueueKeyComparator comparator) not yet implemented.");
		}

		@Override
		public Object[][] readNextBatch(FileQueueKeyComparator comparator, int size) throws IOException {
			throw new IOException("readNext(FileQueueKeyComparator comparator, int size) not yet implemented.");
		}

		@Override
		public Object[] readPrevious() throws IOException {
			return readSkipPrevious(false);
		}
		
		@Override
		public Object[] skipPrevious() throws IOException {
			return readSkipPrevious(true);
		}
		
		/**
		 * Works like readSkipNext but backwards and with no appendable check: a file with no
		 * earlier rows hands over to the entry before it in files, positioned with a comparator
		 * that returns 1 for every key.
		 */
		private Object[] readSkipPrevious(boolean skip) throws IOException {
			lastReadSizeInBytes = 0;
			if (file == null)
				return null;
			
			if (reader == null)
				return null;
			
			ReadIOException readSkipPrevious = () -> {
				try {
					if (skip) {
						reader.skipPrevious();
						return new Object[0];
					} else
						return reader.previousRow();
				} finally {
					lastReadSizeInBytes = reader.getLastReadSizeInBytes();
				}
			};
				
			file.readLock();
			try {
				if (reader.hasPrevious())
					return readSkipPrevious.read();
			} finally {
				file.readUnlock();
			}
			
			// current file is exhausted, move back to the previous one
			FileQueueFile newFile = null;
			lock.lock();
			try {
				if (file.isClosed())
					return null;
				for (int i = 0; i < files.size(); i++) {
					if (file == files.get(i)) {
						if (i > 0)
							newFile = files.get(i - 1);
						break;
					}
				}
			} finally {
				lock.unlock();
			}
				
			if (newFile != null) {
				newFile.readLock();
				try {
					FileQueueReader newReader = newFile.createReader();
					if (newReader.seekTo(keys -> 1, () -> null, SeekType.LESS_EQUALS, true) >= 0) {
						file.releaseReader(reader);
						reader = null;
						file = null;
						
						file = newFile;
						reader = newReader;
						
						if (reader.hasPrevious())
							return readSkipPrevious.read();
					}
				} finally {
					newFile.readUnlock();
				}
			}
				
			return null;
		}
			
		/**
		 * Unlike readNextBatch, any exception propagates and the rows gathered so far are not
		 * returned; each call's size is added before the null check.
		 */
		@Override
		public Object[][] readPreviousBatch(int size) throws IOException {
			lastReadSizeInBytes = 0; 
			long currentReadSize = 0;
			
			ArrayList<Object[]> array = new ArrayList<>();
			while (size-- > 0) {
				Object[] next = readPrevious();
				currentReadSize += lastReadSizeInBytes;
				if (next != null)
					array.add(next);
				else
					break;
			}
			lastReadSizeInBytes = currentReadSize;
			
			return array.toArray(new Object[array.size()][]);
		}

		@Override
		public Object[] readPrevious(FileQueueKeyComparator comparator) throws IOException {
			throw new IOException("readPrevious(FileQueueKeyComparator comparator) not yet implemented.");
		}
		
		@Override
		public Object[][] readPreviousBatch(FileQueueKeyComparator comparator, int size) throws IOException {
			throw new IOException("readPreviousBatch(FileQueueKeyComparator comparator, int size) not yet implemented.");
		}

		public long getLastReadSizeInBytes() {
			return lastReadSizeInBytes;
		}
		
		@Override
		public void close() {
			if (file != null && reader != null) {
				file.releaseReader(reader);
				reader = null;
				file = null;
			}
		}
	}
	
	/**
	 * Each call returns an independent cursor with no position; readNext and readPrevious return
	 * null until a seek succeeds.
	 */
	public FileQueueDataReader createDataReader() {
		return new FileQueueDataReaderImpl();
	}

	/**
	 * Closes every file and empties the list; the next write reloads the last file from disk
	 * through getOrCreateCurrentFile.
	 */
	public void close() {
		lock.lock();
		try {
			for (FileQueueFile file: files) {
				file.close();
			}
			files.clear();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Skips the appendable file. Any other file is deleted when it holds no data, or when
	 * isThisFor(comparator) is positive, in which case its transaction file is deleted too. If
	 * deleting an empty file throws, the exception is logged and the comparator check still runs
	 * on that file.
	 */
	public void cleanUp(FileQueueKeyComparator comparator) {
		lock.lock();
		try {
			Iterator<FileQueueFile> iterator = files.iterator();
			while (iterator.hasNext()) {
				FileQueueFile file = iterator.next();
				if (!file.isAppendable()) {
					try {
						if (file.lengthOfData() == 0) {
							file.close();
							Files.deleteIfExists(file.getFilepath());
							iterator.remove();
							continue;
						}
					} catch (IOException exception) {
				       Trace.logException(this, exception, true);
					}
					if (file.isThisFor(comparator) > 0) {
						file.close();
						try {
							Files.deleteIfExists(file.getFilepath());
							Files.deleteIfExists(file.getTransactionFile().getFilePath());
							iterator.remove();
						} catch (IOException exception) {
					       Trace.logException(this, exception, true);
						}
					}
				}
			}
		} finally {
			lock.unlock();
		}
	}

	public FileQueueRowTypesKeysHolder getTypesKeyHolder() {
		return typesKeyHolder;
	}

	public long getMaxFileSizeBytes() {
		return maxFileSizeBytes;
	}

	/**
	 * Applies from the next size check in doAppendToFile or commit; files that are already larger
	 * are not split.
	 */
	public void setMaxFileSizeBytes(long maxFileSizeBytes) {
		this.maxFileSizeBytes = maxFileSizeBytes;
	}
	
	/**
	 * Sums per-file counts without taking the lock.
	 */
	public long getRowsCount() {
		long rowsCount = 0l;
		for (FileQueueFile file: files) {
			rowsCount += (long)file.getRowsCount();
			
		}
		return rowsCount;
	}
	
	/**
	 * Lets the read lambdas throw IOException, which the java.util.function types do not allow.
	 */
	private interface ReadIOException {
		Object[] read() throws IOException;
	}
	
	/**
	 * The last matching path in sorted order is the current file; a new empty file is created only
	 * when the directory has none.
	 */
	private Path getOrCreateCurrentFilePath() throws IOException {
		List<Path> paths = listFilePaths();
		
		if (paths.size() > 0) {
			return paths.get(paths.size() - 1);
		} else
			return createNewFilePath();
	}
	
	/**
	 * When files is empty, for example after close, it loads the last file on disk or a new one
	 * and makes it appendable; otherwise it returns the last element.
	 */
	private FileQueueFile getOrCreateCurrentFile() throws IOException {
		lock.lock();
		try {
			if (files.size() == 0) {
				FileQueueFile file = new FileQueueFile(this, getOrCreateCurrentFilePath());
				file.init();
				file.setAppendable(true);
				files.add(file);
			}
			return files.get(files.size() - 1);
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Callers hold the lock. The new file is made appendable and added last. The previous file's
	 * transaction file is moved to it, so an open transaction follows the current file; callers
	 * then close the previous file's appendable writer.
	 */
	private FileQueueFile createNewCurrentFile(FileQueueFile previousFile) throws IOException {
		FileQueueFile file = new FileQueueFile(this, createNewFilePath());
		file.setAppendable(true);
		if (previousFile != null) {
			previousFile.getTransactionFile().reassignTo(file);
			file.setTransactionalFile(previousFile.getTransactionFile());
			previousFile.setTransactionalFile(null);
		}
		files.add(file);
		return file;
	}
	
	/**
	 * Asks the provider for names until one does not exist yet, then creates the empty file;
	 * Files.createFile throws if the file appears in the meantime.
	 */
	private Path createNewFilePath() throws IOException {
		Path path = null;
		while (path == null || path.toFile().exists()) {
			path = Paths.get(filesDirectoryProvider.getFilesDirectoryAbsolutePath().toString(), 
					queueFilenameProvider.getNextFilename());
		}
		Files.createFile(path);
		
		return path;
	}

	/**
	 * Closes and forgets all files, then deletes every matching file and its transaction file; the
	 * first IOException ends the loop and is only printed.
	 */
	public void deleteAll() {
		lock.lock();
		try {
			close();
			try {
				for (Path path: listFilePaths()) {
					Files.deleteIfExists(path);
					Files.deleteIfExists(FileQueueTransactionFilePersistent.buildTransactionFilepath(path));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Leaves the queue with one new, empty, appendable file; the lock is re-entrant, so deleteAll
	 * and close can take it again while it is held.
	 */
	public void truncate() throws IOException {
		lock.lock();
		try {
			deleteAll();
			createNewCurrentFile(null);
		} finally {
			lock.unlock();
		}
	}
	
}
