package com.alvitra.ds;

import com.alvitra.ds.io.rowio.RowInputBinary;
import com.alvitra.ds.io.rowio.RowOutputBinary;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.session.Session;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.utils.SDOUtils;
import org.hsqldb.lib.DataOutputStream;
import org.hsqldb.lib.HsqlByteArrayOutputStream;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * The server side of a JDBC client connection that reaches the store through a dataspace
 * accessor. Each request comes as the bytes of a result in a dataspace write message; it is run
 * in the session of the accessor and the response goes back the same way.
 */
public class ServerConnection {

    /** Size of the buffer the rows of a request and of its response are written to. */
    private static final int BUFFER_SIZE = 0x10000;

    private final Session session;

    private final RowOutputBinary rowOut;

    private final RowInputBinary rowIn;

    public ServerConnection(Session session) {
        this.session = session;
        this.rowOut  = new RowOutputBinary(new byte[BUFFER_SIZE]);
        this.rowIn   = new RowInputBinary(rowOut);
    }

    /**
     * Runs the request the message holds and returns the event that carries the response.
     */
    public synchronized ImmutableEventDatagram processDataspaceWriteMessage(
            DataspaceWriteMessage message) throws Exception {

        DataInputStream input = new DataInputStream(new ByteArrayInputStream(message.getBytes()));
        Result          request;

        rowOut.reset();

        request = Result.newResult(input, rowIn);

        request.readAdditionalResults(session, input, rowIn);

        Result response;

        if (request.getType() == 31) {
            response = connect(request);
        } else {
            response = session.execute(request);
        }

        HsqlByteArrayOutputStream memory = new HsqlByteArrayOutputStream();
        DataOutputStream          output = new DataOutputStream(memory);

        rowOut.reset();
        response.write(session, output, rowOut);
        output.flush();

        return SDOUtils.createOpaqueEvent(DataspaceWriteMessage.EVENT_ID,
                                          new DataspaceWriteMessage(memory.toByteArray()));
    }

    /**
     * Answers the login of the client: the user is the one of the accessor, already known; the
     * session moves to the dataspace the client names.
     */
    private Result connect(Result request) {

        try {
            String dataspace = request.getDatabaseName();

            if (dataspace != null && dataspace.length() > 0) {
                session.setDataspace(dataspace);
            }

            return Result.newConnectionAcknowledgeResponse(session.getId(),
                    session.dataspaceStore.getStoreId(), session.dataspaceStore.getUniqueName(),
                    session.dataspaceStore.getClientPropertiesAsString());
        } catch (Throwable t) {
            return Result.newErrorResult(t);
        }
    }
}
