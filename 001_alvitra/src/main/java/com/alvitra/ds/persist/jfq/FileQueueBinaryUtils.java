/*
 * Low-level byte format helpers for queue files: writing and checking the file header, escaping
 * the row delimiter inside payloads and undoing it, stamping row counters into a buffer of framed
 * rows, and big-endian int encoding. A file starts with the 4-byte signature, whose last byte is
 * the format version, followed by 4 zero bytes. Each row is framed as size, payload, the same size
 * again, a row counter and DELIMITER. Payloads go through escapeBuffer before framing and
 * unescapeBuffer after reading, so payload bytes are never mistaken for a row boundary.
 */
package com.alvitra.ds.persist.jfq;

import org.hsqldb.lib.HsqlByteArrayOutputStream;

import java.io.IOException;
import java.io.RandomAccessFile;

public class FileQueueBinaryUtils
{

  public static final byte VERSION = (byte) 2;
  public static final byte[] VERSION_SIGNATURE = new byte[]
  {
    (byte) 0x11,
    (byte) 0x12,
    (byte) 0x13,
    VERSION
  };
  public static final byte[] INITIAL_HEADER = new byte[]
  {
    (byte) 0,
    (byte) 0,
    (byte) 0,
    (byte) 0
  };
  /**
   * 4 + 4 = 8 bytes; row data starts at this offset.
   */
  public static final int HEADER_LENGTH = VERSION_SIGNATURE.length + INITIAL_HEADER.length;
  public static final byte[] DELIMITER = new byte[]
  {
    (byte) '|',
    (byte) '~',
    (byte) '~',
    (byte) '~'
  };
  public static final byte[] ESCAPE = new byte[]
  {
    (byte) '{',
    (byte) '}',
    (byte) '}',
    (byte) '}'
  };
  public static final int INT_LENGTH = 4;
  public static final int SIZE_LENGTH = INT_LENGTH;
  public static final int COUNT_LENGTH = INT_LENGTH;
  /**
   * Framing overhead around each payload: 4 + 4 + 4 + 4 = 16 bytes.
   */
  public static final int ROW_META_LENGTH = SIZE_LENGTH * 2 + COUNT_LENGTH + DELIMITER.length;

  /**
   * Writes the header and flushes it before any row can be appended.
   */
  public static void initNewFile(FileAppendableWriter file) throws IOException
  {
    file.append(VERSION_SIGNATURE, 0, VERSION_SIGNATURE.length);
    file.append(INITIAL_HEADER, 0, INITIAL_HEADER.length);
    file.flush();
  }

  /**
   * Only the first three signature bytes are compared; the fourth is returned for the caller to
   * check against VERSION.
   */
  public static byte readVersion(RandomAccessFile file) throws IOException
  {
    if (file.length() < FileQueueBinaryUtils.INITIAL_HEADER.length)
      throw new IOException("Invalid file length. Should be at least " + INITIAL_HEADER.length + " bytes.");

    file.seek(0);

    byte[] signature = new byte[VERSION_SIGNATURE.length];

    file.read(signature, 0, signature.length);

    if (signature[0] != VERSION_SIGNATURE[0] || signature[1] != VERSION_SIGNATURE[1]
      || signature[2] != VERSION_SIGNATURE[2])
      throw new IOException("Invalid file signature.");

    return signature[3];
  }

  /**
   * Does no bounds checks, so callers must ensure that start + delimiter.length fits in buffer.
   */
  public static boolean equals(byte[] delimiter, byte[] buffer, int start)
  {
    for (int index = 0; index < delimiter.length; ++index)
      if (buffer[start + index] != delimiter[index])
        return false;

    return true;
  }

  /**
   * Returns null when the range holds neither DELIMITER nor ESCAPE, so the caller can write the
   * source bytes as they are. Otherwise it writes into a stream over buffer2 from offset on,
   * turning each DELIMITER into ESCAPE plus DELIMITER xor ESCAPE and each ESCAPE into ESCAPE plus
   * four zero bytes. Example: "ab" followed by DELIMITER, 6 bytes, becomes 10 bytes.
   */
  public static HsqlByteArrayOutputStream escapeBuffer(byte[] buffer1, int offset, int size, byte[] buffer2)
  {
    HsqlByteArrayOutputStream rowBuffer = null;

    int position = 0;

    while (position < size)
      if (
        position + DELIMITER.length <= size // Prevent overflow byte array.
          &&
          equals(DELIMITER, buffer1, position + offset)
        )
      // Found the delimiter while escaping.
      {
        // First match: only now is the output created and the bytes passed so far copied in one
        // block.
        if (rowBuffer == null)
        {
          rowBuffer = new HsqlByteArrayOutputStream(buffer2);

          rowBuffer.ensureRoom(offset);

          rowBuffer.setPosition(offset);

          rowBuffer.write(buffer1, offset, position);
        }

        // Replace delimiter with ESCAPE+DELIMITER.^ESCAPE.
        rowBuffer.write(ESCAPE);

        for (int index = 0; index < DELIMITER.length; ++index)
          rowBuffer.write(DELIMITER[index] ^ ESCAPE[index]);

        position += DELIMITER.length;
      } else
      if (
        position + ESCAPE.length <= size // Prevent overflow byte array.
          &&
          equals(ESCAPE, buffer1, position + offset)
        )
      // Found the ESCAPE while escaping (again).
      {
        if (rowBuffer == null)
        {
          rowBuffer = new HsqlByteArrayOutputStream(buffer2);

          rowBuffer.ensureRoom(offset);

          rowBuffer.setPosition(offset);

          rowBuffer.write(buffer1, offset, position);
        }

        // Escape this ESCAPE too.
        rowBuffer.write(ESCAPE);

        for (int index = 0; index < DELIMITER.length; ++index)
          rowBuffer.write(ESCAPE[index] ^ ESCAPE[index]);

        position += ESCAPE.length;
      } else // All other symbols.
      {
        // Before any match there is nothing to copy, because those bytes are copied in bulk on the
        // first match.
        if (rowBuffer != null)
          rowBuffer.write(buffer1[offset + position]);

        ++position;
      }

    return rowBuffer;
  }

  /**
   * Reverses escapeBuffer in place and returns the shorter length. Each ESCAPE collapses with the
   * four bytes after it into those bytes xor ESCAPE, which gives back DELIMITER or ESCAPE. The
   * write index never passes the read index, so no byte is overwritten before it is read. The
   * 10-byte example above shrinks back to 6.
   */
  public static int unescapeBuffer(byte[] buffer, int offset, int length)
  {
    int delimiterPosition = 0;

    int position = 0;

    while (position < length)
      if (
        position + ESCAPE.length <= length
          &&
          FileQueueBinaryUtils.equals(ESCAPE, buffer, offset + position)
        )
      {
        position += ESCAPE.length;

        // Print XOR'ed DELIMITER over it.
        for (int index = 0; index < FileQueueBinaryUtils.ESCAPE.length; ++index)
          buffer[offset + delimiterPosition++] = (byte) (buffer[offset + position + index] ^ FileQueueBinaryUtils.ESCAPE[index]);

        position += DELIMITER.length;
      } else // A regular symbol.
      {
        buffer[offset + delimiterPosition] = buffer[offset + position];

        ++position;

        ++delimiterPosition;
      }

    return delimiterPosition;
  }

  /**
   * Numbers the rows from the holder's count + 1, then adds the number of rows found to the
   * holder's count.
   */
  public static int initRowCountersInBuffer(byte[] buffer, int offset, int size, FileQueueMinMaxKeysHolder minMaxKeysHolder) throws IOException
  {
    int count = initRowCountersInBuffer(buffer, offset, size, minMaxKeysHolder.getRowsCount() + 1);

    minMaxKeysHolder.incrementRowsCount(count);

    return count;
  }

  /**
   * Walks consecutive frames, checks each one and writes startCount, startCount + 1 and so on into
   * the counter slots; returns the number of rows. Example: a 10-byte payload gives a 26-byte
   * frame with its counter at bytes 18 to 21. A bad frame throws after earlier rows were already
   * stamped.
   */
  public static int initRowCountersInBuffer(byte[] buffer, int offset, int size, int startCount) throws IOException
  {
    int count = 0;

    int position = 0;

    while (position < size)
    {
      int rowSize = readInt(buffer, offset + position);

      if (position + rowSize + SIZE_LENGTH * 2 + COUNT_LENGTH + DELIMITER.length > size)
        throw new IOException("Invalid row of size " + rowSize + " in buffer of size " + size + " at position " + position + ".");

      position += rowSize + SIZE_LENGTH;

      int rowSizeEnd = readInt(buffer, offset + position);

      if (rowSize != rowSizeEnd)
        throw new IOException("Invalid row of size " + rowSize + " in buffer of size " + size + " at position " + (position - (rowSize + SIZE_LENGTH)) + ". Row size at the end mismatch: " + rowSizeEnd + ".");

      position += INT_LENGTH;

      writeInt(startCount, buffer, offset + position); // Row count.

      position += COUNT_LENGTH + DELIMITER.length;

      ++startCount;

      ++count;
    } // while

    return count;
  }

  /**
   * Most significant byte first: 0x01020304 is stored as 01 02 03 04.
   */
  public static void writeInt(int value, byte[] buffer, int offset)
  {
    int currentValue = value;

    // Big-endian: start from the most significant byte.
    buffer[offset++] = (byte) (currentValue >>> Byte.SIZE * 3);

    buffer[offset++] = (byte) (currentValue >>> Byte.SIZE * 2);

    buffer[offset++] = (byte) (currentValue >>> Byte.SIZE);

    buffer[offset++] = (byte) currentValue;
  } // writeInt

  /**
   * The 0xFF masks stop sign extension, so FF FF FF FE reads back as -2.
   */
  public static int readInt(byte[] buffer, int offset)
  {
    // Big-endian: start from the most significant byte.
    int ch1 = buffer[offset++] & 0xFF;

    int ch2 = buffer[offset++] & 0xFF;

    int ch3 = buffer[offset++] & 0xFF;

    int ch4 = buffer[offset++] & 0xFF;

    return (ch1 << Byte.SIZE * 3) + (ch2 << Byte.SIZE * 2) + (ch3 << Byte.SIZE) + ch4;
  } // readInt

} // FileQueueBinaryUtils
