package com.alvitra.ds.result;

import com.alvitra.ds.result.ResultLob.LobResultTypes;

import java.io.InputStream;
import java.io.Reader;

/**
 * Makes the requests and responses of the operations on large objects of one kind: the LOBs of
 * the lob manager or the FLOBs of the flob manager. The results it makes carry the kind, so the
 * session hands each operation to the manager that keeps the object.
 */
public class ResultLobFactory {

    private final boolean flob;

    ResultLobFactory(boolean flob) {
        this.flob = flob;
    }

    private ResultLob newLob(int subType, long id) {
        return new ResultLob(subType, id, flob);
    }

    // -- requests

    public ResultLob newLobGetLengthRequest(long id) {
        return newLob(LobResultTypes.REQUEST_GET_LENGTH, id);
    }

    public ResultLob newLobGetBytesRequest(long id, long offset, int length) {

        ResultLob result = newLob(LobResultTypes.REQUEST_GET_BYTES, id);

        result.blockOffset = offset;
        result.blockLength = length;

        return result;
    }

    public ResultLob newLobGetCharsRequest(long id, long offset, int length) {

        ResultLob result = newLob(LobResultTypes.REQUEST_GET_CHARS, id);

        result.blockOffset = offset;
        result.blockLength = length;

        return result;
    }

    public ResultLob newLobSetBytesRequest(long id, long offset, byte[] block) {

        ResultLob result = newLob(LobResultTypes.REQUEST_SET_BYTES, id);

        result.blockOffset = offset;
        result.byteBlock   = block;
        result.blockLength = block.length;

        return result;
    }

    public ResultLob newLobSetCharsRequest(long id, long offset, char[] chars) {

        ResultLob result = newLob(LobResultTypes.REQUEST_SET_CHARS, id);

        result.blockOffset = offset;
        result.charBlock   = chars;
        result.blockLength = chars.length;

        return result;
    }

    public ResultLob newLobTruncateRequest(long id, long offset) {

        ResultLob result = newLob(LobResultTypes.REQUEST_TRUNCATE, id);

        result.blockOffset = offset;

        return result;
    }

    /** The position of the pattern in the object, searched from the offset. */
    public ResultLob newLobGetBytePatternPositionRequest(long id, byte[] pattern, long offset) {

        ResultLob result = newLob(LobResultTypes.REQUEST_GET_BYTE_PATTERN_POSITION, id);

        result.blockOffset = offset;
        result.byteBlock   = pattern;
        result.blockLength = pattern.length;

        return result;
    }

    public ResultLob newLobGetCharPatternPositionRequest(long id, char[] pattern, long offset) {

        ResultLob result = newLob(LobResultTypes.REQUEST_GET_CHAR_PATTERN_POSITION, id);

        result.blockOffset = offset;
        result.charBlock   = pattern;
        result.blockLength = pattern.length;

        return result;
    }

    /**
     * The request to store the data of a new BLOB of the given id and length, read from the
     * stream.
     */
    public ResultLob newLobCreateBlobRequest(long sessionId, long lobId, InputStream stream,
                                            long length) {

        ResultLob result = newLob(LobResultTypes.REQUEST_CREATE_BYTES, lobId);

        result.sessionID   = sessionId;
        result.stream      = stream;
        result.blockLength = length;

        return result;
    }

    /**
     * The request to store the data of a new CLOB of the given id and length, read from the
     * reader, or from the stream set on the request when the reader is null.
     */
    public ResultLob newLobCreateClobRequest(long sessionId, long lobId, Reader reader,
                                            long length) {

        ResultLob result = newLob(LobResultTypes.REQUEST_CREATE_CHARS, lobId);

        result.sessionID   = sessionId;
        result.reader      = reader;
        result.blockLength = length;

        return result;
    }

    /** The request for a new object with the part of the given one from the offset. */
    public ResultLob newLobGetRequest(long id, long offset, long length) {

        ResultLob result = newLob(LobResultTypes.REQUEST_GET_LOB, id);

        result.blockOffset = offset;
        result.blockLength = length;

        return result;
    }

    public ResultLob newLobDuplicateRequest(long id) {
        return newLob(LobResultTypes.REQUEST_DUPLICATE_LOB, id);
    }

    // -- responses

    /** The response that reports the length of the object after a request. */
    public ResultLob newLobSetResponse(long id, long length) {

        ResultLob result = newLob(LobResultTypes.RESPONSE_SET, id);

        result.blockLength = length;

        return result;
    }

    public ResultLob newLobGetBytesResponse(long id, long offset, byte[] block) {

        ResultLob result = newLob(LobResultTypes.RESPONSE_GET_BYTES, id);

        result.blockOffset = offset;
        result.byteBlock   = block;
        result.blockLength = block.length;

        return result;
    }

    public ResultLob newLobGetCharsResponse(long id, long offset, char[] chars) {

        ResultLob result = newLob(LobResultTypes.RESPONSE_GET_CHARS, id);

        result.blockOffset = offset;
        result.charBlock   = chars;
        result.blockLength = chars.length;

        return result;
    }

    /** The response with the 1-based position found, or a negative value if not found. */
    public ResultLob newLobGetBytePatternPositionResponse(long id, long position) {

        ResultLob result = newLob(LobResultTypes.RESPONSE_GET_BYTE_PATTERN_POSITION, id);

        result.blockOffset = position;

        return result;
    }

    public ResultLob newLobGetCharPatternPositionResponse(long id, long position) {

        ResultLob result = newLob(LobResultTypes.RESPONSE_GET_CHAR_PATTERN_POSITION, id);

        result.blockOffset = position;

        return result;
    }

    public ResultLob newLobCreateBlobResponse(long id) {
        return newLob(LobResultTypes.RESPONSE_CREATE_BYTES, id);
    }

    public ResultLob newLobCreateClobResponse(long id) {
        return newLob(LobResultTypes.RESPONSE_CREATE_CHARS, id);
    }

    /** The response with the length of the object after it was truncated. */
    public ResultLob newLobTruncateResponse(long id, long length) {

        ResultLob result = newLob(LobResultTypes.RESPONSE_TRUNCATE, id);

        result.blockLength = length;

        return result;
    }
}
