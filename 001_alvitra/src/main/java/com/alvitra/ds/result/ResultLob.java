package com.alvitra.ds.result;

import com.alvitra.ds.io.rowio.RowOutputInterface;
import com.alvitra.ds.session.SessionInterface;

import org.hsqldb.lib.DataOutputStream;
import org.hsqldb.result.ResultConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * A request or response of an operation on a large object: a BLOB or CLOB kept by the lob
 * manager, or a FLOB kept in a file by the flob manager. The sub type tells the operation
 * ({@link LobResultTypes}); the flob flag tells which manager serves it. Instances are made by
 * the factories of {@link ResultLobFactoryFactory}.
 */
public final class ResultLob extends Result {

    /** The operations on large objects. */
    public interface LobResultTypes {

        int REQUEST_GET_BYTES                  = 1;
        int REQUEST_SET_BYTES                  = 2;
        int REQUEST_GET_CHARS                  = 3;
        int REQUEST_SET_CHARS                  = 4;
        int REQUEST_GET_BYTE_PATTERN_POSITION  = 5;
        int REQUEST_GET_CHAR_PATTERN_POSITION  = 6;
        int REQUEST_CREATE_BYTES               = 7;
        int REQUEST_CREATE_CHARS               = 8;
        int REQUEST_TRUNCATE                   = 9;
        int REQUEST_GET_LENGTH                 = 10;
        int REQUEST_GET_LOB                    = 11;
        int REQUEST_DUPLICATE_LOB              = 12;
        int RESPONSE_GET_BYTES                 = 21;
        int RESPONSE_SET                       = 22;
        int RESPONSE_GET_CHARS                 = 23;
        int RESPONSE_GET_BYTE_PATTERN_POSITION = 25;
        int RESPONSE_GET_CHAR_PATTERN_POSITION = 26;
        int RESPONSE_CREATE_BYTES              = 27;
        int RESPONSE_CREATE_CHARS              = 28;
        int RESPONSE_TRUNCATE                  = 29;
    }

    long    lobID;
    int     subType;
    long    blockOffset;
    long    blockLength;
    byte[]  byteBlock;
    char[]  charBlock;
    Reader  reader;
    boolean flob;

    /** The data of a create request, when it comes as a stream of bytes. */
    public InputStream stream;

    ResultLob(int subType, long lobID, boolean flob) {

        super(ResultConstants.LARGE_OBJECT_OP);

        this.subType = subType;
        this.lobID   = lobID;
        this.flob    = flob;
    }

    public long getLobID() {
        return lobID;
    }

    public int getSubType() {
        return subType;
    }

    /** Tells whether the object is a FLOB, served by the flob manager. */
    public boolean isFlob() {
        return flob;
    }

    public long getOffset() {
        return blockOffset;
    }

    /** The length of the block, or of the object in a response that reports a length. */
    public long getBlockLength() {
        return blockLength;
    }

    public byte[] getByteArray() {
        return byteBlock;
    }

    public char[] getCharArray() {
        return charBlock;
    }

    public InputStream getInputStream() {
        return stream;
    }

    public Reader getReader() {
        return reader;
    }

    /**
     * Writes the operation. The data of a create request is read from its stream or reader and
     * written in full.
     */
    @Override
    void writeBody(SessionInterface session, DataOutputStream out,
                   RowOutputInterface rowOut) throws IOException {

        out.writeByte(mode);
        out.writeInt(databaseID);
        out.writeLong(sessionID);
        out.writeInt(subType);
        out.writeByte(flob ? 1 : 0);
        out.writeLong(lobID);
        out.writeLong(blockOffset);
        out.writeLong(blockLength);

        switch (subType) {

            case LobResultTypes.REQUEST_SET_BYTES :
            case LobResultTypes.REQUEST_GET_BYTE_PATTERN_POSITION :
            case LobResultTypes.RESPONSE_GET_BYTES :
                writeBytes(out, byteBlock);
                break;

            case LobResultTypes.REQUEST_SET_CHARS :
            case LobResultTypes.REQUEST_GET_CHAR_PATTERN_POSITION :
            case LobResultTypes.RESPONSE_GET_CHARS :
                writeChars(out, charBlock);
                break;

            case LobResultTypes.REQUEST_CREATE_BYTES :
                writeBytes(out, readAll(stream, blockLength));
                break;

            case LobResultTypes.REQUEST_CREATE_CHARS :
                out.writeByte(reader != null ? 1 : 0);

                if (reader != null) {
                    writeChars(out, readAll(reader, blockLength));
                } else {
                    writeBytes(out, readAll(stream, -1));
                }
                break;

            default :
                break;
        }
    }

    /** Reads an operation written by {@link #writeBody}, after its mode and ids. */
    static ResultLob readBody(DataInput in) throws IOException {

        int     subType = in.readInt();
        boolean flob    = in.readByte() == 1;

        ResultLob result = new ResultLob(subType, in.readLong(), flob);

        result.blockOffset = in.readLong();
        result.blockLength = in.readLong();

        switch (subType) {

            case LobResultTypes.REQUEST_SET_BYTES :
            case LobResultTypes.REQUEST_GET_BYTE_PATTERN_POSITION :
            case LobResultTypes.RESPONSE_GET_BYTES :
                result.byteBlock = readBytes(in);
                break;

            case LobResultTypes.REQUEST_SET_CHARS :
            case LobResultTypes.REQUEST_GET_CHAR_PATTERN_POSITION :
            case LobResultTypes.RESPONSE_GET_CHARS :
                result.charBlock = readChars(in);
                break;

            case LobResultTypes.REQUEST_CREATE_BYTES :
                result.stream = new ByteArrayInputStream(readBytes(in));
                break;

            case LobResultTypes.REQUEST_CREATE_CHARS :
                if (in.readByte() == 1) {
                    result.reader = new CharArrayReader(readChars(in));
                } else {
                    result.stream = new ByteArrayInputStream(readBytes(in));
                }
                break;

            default :
                break;
        }

        return result;
    }

    private static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static byte[] readBytes(DataInput in) throws IOException {

        byte[] bytes = new byte[in.readInt()];

        in.readFully(bytes);

        return bytes;
    }

    private static void writeChars(DataOutputStream out, char[] chars) throws IOException {
        out.writeInt(chars.length);
        out.writeChars(chars);
    }

    private static char[] readChars(DataInput in) throws IOException {

        char[] chars = new char[in.readInt()];

        for (int i = 0; i < chars.length; i++) {
            chars[i] = in.readChar();
        }

        return chars;
    }

    /** Reads the stream to its end, or the given number of bytes when not negative. */
    private static byte[] readAll(InputStream input, long length) throws IOException {

        ByteArrayOutputStream bytes  = new ByteArrayOutputStream();
        byte[]                buffer = new byte[8192];
        long                  left   = length < 0 ? Long.MAX_VALUE : length;

        while (left > 0) {
            int count = input.read(buffer, 0, (int) Math.min(buffer.length, left));

            if (count < 0) {
                break;
            }

            bytes.write(buffer, 0, count);

            left -= count;
        }

        return bytes.toByteArray();
    }

    /** Reads the reader to its end, or the given number of characters when not negative. */
    private static char[] readAll(Reader input, long length) throws IOException {

        CharArrayWriter chars  = new CharArrayWriter();
        char[]          buffer = new char[8192];
        long            left   = length < 0 ? Long.MAX_VALUE : length;

        while (left > 0) {
            int count = input.read(buffer, 0, (int) Math.min(buffer.length, left));

            if (count < 0) {
                break;
            }

            chars.write(buffer, 0, count);

            left -= count;
        }

        return chars.toCharArray();
    }
}
