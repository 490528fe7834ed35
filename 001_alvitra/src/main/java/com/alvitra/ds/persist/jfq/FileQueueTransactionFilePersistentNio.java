/*
 * Keeps a transaction log in a memory-mapped file whose first four bytes hold the length of the
 * stored transaction data. The file is mapped as a growing array of segments, and seek and move
 * helpers track an absolute position, switching or adding segments as reads and writes cross their
 * ends. init maps the file, reads the header, and then reads the row count and min and max keys
 * back through the inner reader access, which shares the same position. persistTransaction
 * overwrites the data after the header, and mergeTo reads it back and appends it to another queue
 * file.
 */
package com.alvitra.ds.persist.jfq;

import com.alvitra.Trace;
import com.alvitra.ds.io.rowio.RowOutputBinary;
import com.alvitra.lib.utils.FileIOUtils;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;

public class FileQueueTransactionFilePersistentNio implements FileQueueTransactionFilePersistent {
    private Path transactionFilepath;
    private FileQueueFile originalFile;

    private int transactionDataLength;
    private final FileQueueMinMaxKeysHolder minMaxKeysHolder;

    private RandomAccessFile file;
    private FileChannel channel;
    private FileDescriptor fileDescriptor;

    /**
     * Mapped segments in file order; segment i covers the bytes after the sum of the earlier
     * limits, and fileLength is that sum over all of them.
     */
    private MappedByteBuffer[] buffers = new MappedByteBuffer[0];
    /**
     * Current segment, its start offset in the file and its size; currentPosition is the absolute
     * file offset that buffer's own position corresponds to.
     */
    private MappedByteBuffer buffer;
    private int bufferLength;
    private int bufferPosition;
    private long currentPosition;
    private boolean buffersModified = false;
    private long fileLength;

    private static final int BUFFER_SIZE = 4096;
    private static final int HEADER_SIZE = Integer.BYTES;


    public FileQueueTransactionFilePersistentNio(FileQueueFile originalFile) {
        this.originalFile = originalFile;
        transactionFilepath = FileQueueTransactionFilePersistent.buildTransactionFilepath(originalFile.getFilepath());
        minMaxKeysHolder = new FileQueueMinMaxKeysHolder(originalFile.getQueueFilesManager().getTypesKeyHolder());
    }

    @Override
    public Path getFilePath() {
        return transactionFilepath;
    }

    @Override
    public void init() throws IOException {
        initWithoutRead();
        readTransactionHeader();
        try (FileQueueBinaryReader reader = new FileQueueBinaryReader(new FileQueueReaderAccessTransactionNio(),
                originalFile.getQueueFilesManager().getTypesKeyHolder())) {
            minMaxKeysHolder.setMinKeys(reader.getMinKeys());
            minMaxKeysHolder.setMaxKeys(reader.getMaxKeys());
            minMaxKeysHolder.setRowsCount(reader.getRowsCount());
        }
    }

    private void initWithoutRead() throws IOException {
        final boolean newFile = !Files.exists(transactionFilepath);
        if (newFile) {
            Files.createFile(transactionFilepath);
        }

        file = new RandomAccessFile(transactionFilepath.toFile(), "rw");
        channel = file.getChannel();
        fileDescriptor = file.getFD();

        // Maps the whole existing file as the first segment, or 4096 bytes when the file is
        // shorter. A 10000-byte file gives one 10000-byte segment, and a new file is grown to 4096
        // bytes. fileLength must be 0 here, as after construction or close.
        enlargeFile(Math.max(file.length(), BUFFER_SIZE));
        buffer = buffers[0];
        bufferLength = buffer.limit();
        bufferPosition = 0;
        currentPosition = 0;
        if (newFile) {
            // Write header
            writeTransactionHeader(0);
            sync();
        }
    }

    @Override
    public void close() {
        try {
            sync();
            channel.close();
            channel = null;
            // Unmap failures are logged inside unmap, so every segment is attempted; any other
            // failure is logged and leaves the remaining state unreset.
            for (int i = 0; i < buffers.length; i++) {
                unmap(buffers[i]);
                buffers[i] = null;
            }
            buffers = new MappedByteBuffer[0];
            buffer = null;
            bufferLength = 0;
            bufferPosition = 0;
            currentPosition = 0;
            buffersModified = false;
            fileLength = 0;
            file.close();
            file = null;
        } catch(Exception exception) {
            Trace.logException(this, exception, true);
        }
    }

    private void unmap(MappedByteBuffer buffer) throws IOException {
        if (buffer == null) {
            return;
        }
        try {
            FileIOUtils.unmap(buffer);
        } catch (Exception exception) {
            Trace.logException(this, exception, true);
        }
    }

    /**
     * Maps a further newBufferLength bytes starting at fileLength, first growing the file by
     * writing one zero byte at its new last offset when it is shorter. With fileLength 4096 and a
     * request of 4096, the file becomes at least 8192 bytes and the new segment covers 4096 to
     * 8191.
     */
    private void enlargeFile(long newBufferLength) throws IOException {
        final FileChannel.MapMode mapMode = FileChannel.MapMode.READ_WRITE;
        if (file.length() < (fileLength + newBufferLength)) {
            file.seek(fileLength + newBufferLength - 1);
            file.writeByte(0);
        }
        final MappedByteBuffer[] newBuffers = new MappedByteBuffer[buffers.length + 1];
        final MappedByteBuffer newBuffer;
        newBuffer = channel.map(mapMode, fileLength, newBufferLength);
        System.arraycopy(buffers, 0, newBuffers, 0, buffers.length);
        newBuffers[buffers.length] = newBuffer;
        buffers = newBuffers;
        fileLength += newBufferLength;
    }

    private void sync() {
        // Mapped buffers are not forced to disk
    }

    private void positionBufferSeek(long offset) throws IOException {
        if ((offset < bufferPosition) || (offset >= bufferPosition + bufferLength)) {
            setCurrentBuffer(offset);
        }
        buffer.position((int) (offset - bufferPosition));
        currentPosition = offset;
    }

    /**
     * Relative move that only checks the forward end of the current segment; reaching exactly its
     * end already selects, or maps, the next segment.
     */
    private void positionBufferMove(int relOffset) throws IOException {
        long offset = currentPosition + relOffset;
        if (offset >= bufferPosition + bufferLength) {
            setCurrentBuffer(offset);
        }
        buffer.position((int) (offset - bufferPosition));
        currentPosition = offset;
    }

    /**
     * Scans the segments for the one holding offset; past the mapped end it maps max(gap, 4096)
     * more bytes and retries. With segments totalling 4096 and offset 10000, it maps 5904 bytes,
     * which ends the mapping at 10000. The retry then maps 4096 more and finds offset 10000.
     */
    private void setCurrentBuffer(long offset) throws IOException {
        int totalOffset = 0;
        for (int i = 0; i < buffers.length; i++) {
            if ((totalOffset <= offset) && (offset < totalOffset + buffers[i].limit())) {
                buffer = buffers[i];
                bufferPosition = totalOffset;
                bufferLength = buffers[i].limit();
                return;
            }
            totalOffset += buffers[i].limit();
        }
        enlargeFile(Math.max(offset - totalOffset, BUFFER_SIZE));
        setCurrentBuffer(offset);
    }

    /**
     * Writes at the current buffer position, so the four bytes must fit in the current segment.
     */
    private void writeInt(int i) throws IOException {
        buffersModified = true;
        buffer.putInt(i);
        positionBufferMove(Integer.BYTES);
    }

    private int readInt() throws IOException {
        int value = buffer.getInt();
        positionBufferMove(Integer.BYTES);
        return value;
    }

    /**
     * Copies across segment boundaries, each step taking what is left in the current segment up to
     * the remaining length. It stops early at the end of the mapping and returns the bytes copied
     * so far, without moving the position past that end.
     */
    private int read(byte[] b, int offset, int length) throws IOException {
        int totalRead = 0, transferLength;
        do {
            transferLength = bufferPosition + bufferLength - (int) currentPosition;
            if (transferLength > length) {
                transferLength = length;
            }
            buffer.get(b, offset, transferLength);
            totalRead += transferLength;
            if (currentPosition + transferLength >= fileLength) {
                return totalRead;
            }
            positionBufferMove(transferLength);
            length -= transferLength;
            offset += transferLength;
        } while (length != 0);

        return totalRead;
    }

    /**
     * Leaves the position just after the header, at offset 4.
     */
    private void writeTransactionHeader(int size) throws IOException {
        positionBufferSeek(0);
        writeInt(size);
        transactionDataLength = size;
    }

    private void readTransactionHeader() throws IOException {
        positionBufferSeek(0);
        transactionDataLength = readInt();
    }

    /**
     * Unlike read, this never stops at the mapped end: moving past a segment end maps more of the
     * file.
     */
    private void write(byte[] b, int offset, int length) throws IOException {
        buffersModified = true;
        int transferLength;
        do {
            transferLength = bufferPosition + bufferLength - (int) currentPosition;
            if (transferLength > length) {
                transferLength = length;
            }
            buffer.put(b, offset, transferLength);
            positionBufferMove(transferLength);
            length -= transferLength;
            offset += transferLength;
        } while (length != 0);

    }


    @Override
    public long lengthOfData() throws IOException {
        return transactionDataLength;
    }

    @Override
    public void persistTransaction(FileQueueMinMaxKeysHolder minMaxKeysHolder, byte[] buffer, int offset, int size)
            throws IOException {
        // The next row number passed in is rowsCount + 1, and the returned count is added to this
        // log's row count once the bytes are written.
        final int count = FileQueueBinaryUtils.initRowCountersInBuffer(buffer, offset, size,
                minMaxKeysHolder.getRowsCount() + 1);
        // Takes the single-write path when the caller left room before offset for the 4-byte
        // length plus the queue file's header. With a 16-byte header, offset 40 and size 100, the
        // length 116 goes at buffer[20], and 120 bytes from there are written at file offset 0.
        if (offset >= (HEADER_SIZE + originalFile.getHeaderLength())) {
            // Put data length in the transactional file header just before raw data
            final RowOutputBinary rowOutputBinary = new RowOutputBinary(buffer);
            rowOutputBinary.setPosition(offset - (HEADER_SIZE + originalFile.getHeaderLength()));
            rowOutputBinary.writeInt(size + originalFile.getHeaderLength());

            positionBufferSeek(0);
            write(buffer, offset - (HEADER_SIZE + originalFile.getHeaderLength()),
                    size + (HEADER_SIZE + originalFile.getHeaderLength()));
            transactionDataLength = size + originalFile.getHeaderLength();
        } else {
            // When the sub-buffer is not large enough - write to the transactional file separately
            writeTransactionHeader(0);
            positionBufferSeek(HEADER_SIZE + originalFile.getHeaderLength());
            write(buffer, offset, size);
            writeTransactionHeader(size + originalFile.getHeaderLength());
        }
        sync();

        this.minMaxKeysHolder.incrementRowsCount(count);
        this.minMaxKeysHolder.reassignKeysFrom(minMaxKeysHolder);
    }

    @Override
    public void clear() throws IOException {
        // Only the header is reset; the old data bytes stay in the file but are no longer counted.
        minMaxKeysHolder.reset();
        writeTransactionHeader(0);
        sync();
    }

    @Override
    public void reassignTo(FileQueueFile toFile) throws IOException {
        // The rename needs the file closed, and if it fails the log stays closed. Reopening does
        // not reread the header, so transactionDataLength and the keys keep their values.
        close();
        final Path newFilepath = FileQueueTransactionFilePersistent.buildTransactionFilepath(toFile.getFilepath());
        if (!transactionFilepath.toFile().renameTo(newFilepath.toFile())) {
            throw new IOException("Failed to rename file '" + transactionFilepath + "' to '" + newFilepath + "'.");
        }
        transactionFilepath = newFilepath;
        initWithoutRead();
    }

    @Override
    public void mergeTo(FileQueueFile toFile) throws IOException {
        // Does nothing when no data is stored; otherwise throws when the mapping ends before all
        // transactionDataLength bytes are read.
        if (transactionDataLength > 0) {
            positionBufferSeek(BUFFER_SIZE + originalFile.getHeaderLength());
            byte[] transactionBytes = new byte[transactionDataLength];
            int read = read(transactionBytes, 0, transactionDataLength);
            if (read != (transactionDataLength)) {
                throw new IOException("Failed to read all transaction bytes. Only read "+ read + " instead of "
                        + transactionDataLength);
            }

            toFile.append(minMaxKeysHolder, transactionBytes, 0, transactionDataLength);
        }
    }

    /**
     * Lets FileQueueBinaryReader read this log through the outer mapped buffers and position, so
     * the two share state. close does nothing because the outer object owns the file, and
     * getFilepath reports the queue file's path rather than the log's.
     */
    public class FileQueueReaderAccessTransactionNio implements FileQueueReaderAccess {
        private final Path filepath;
        public FileQueueReaderAccessTransactionNio() throws FileNotFoundException {
            filepath = originalFile.getFilepath();
        }
        @Override
        public int read(byte[] b, int offset, int length) throws IOException {
            return FileQueueTransactionFilePersistentNio.this.read(b, offset, length);
        }

        @Override
        public Path getFilepath() {
            return filepath;
        }

        @Override
        public void close() {
            // Nothing here
        }

        @Override
        public long length() throws IOException {
            return transactionDataLength;
        }

        @Override
        public void seek(long position) throws IOException {
            // Positions are taken relative to transactionDataLength, so seek(p) moves to absolute
            // offset transactionDataLength + p.
            positionBufferSeek(transactionDataLength + position);
        }
    }
}
