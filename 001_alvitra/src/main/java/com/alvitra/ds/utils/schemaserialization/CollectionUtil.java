/*
 * Writes, reads and skips the row stream that follows a collection definition in a dump. Each row
 * is an int byte count followed by that many encoded bytes, and the stream ends with the int -1.
 * writeData and writeEnd produce this stream. readData inserts the rows into the collection's base
 * table in committed batches, and skipData consumes them without inserting anything.
 */
package com.alvitra.ds.utils.schemaserialization;

import com.alvitra.ds.io.rowio.DumperRowOutputBinary;
import com.alvitra.ds.io.rowio.LoaderRowInputBinary;
import com.alvitra.ds.io.rowio.RowInputBinaryDecode;
import com.alvitra.ds.io.rowio.RowInputInterface;
import com.alvitra.ds.navigator.RowIterator;
import com.alvitra.ds.parser.statement.StatementDML;
import com.alvitra.ds.persist.PersistentStore;
import com.alvitra.ds.persist.row.Row;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.Type;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class CollectionUtil {

    public static long readData(SchemaLoader loader, SchemaObjectDef cdef, InputStream inFromServer,
            Collection c) throws Exception {
        Session session = loader.session;
        // One decoder instance is reused for every row read.
        LoaderRowInputBinary rowIn = new LoaderRowInputBinary(loader.session, new byte[256]);
        rowIn.setIgnoreFlobs(loader.ignoreFlobs);

        Table t = c.getBaseTable();
        PersistentStore store = t.getRowStore(session);

        List<Object[]>  insertedRows = new ArrayList<Object[]>();
        long cnt = 0;
        // A positive limit stops the loop once the count passes it; zero or a negative value reads
        // up to the end marker.
        long limit = loader.limit;
        int batchRowCounter = 0;
        while (true) {
            if (limit > 0 && cnt > limit) {
                break;
            }
            try {
                // A batch commit ends the transaction, so a new one is started before the next
                // row.
                if(!session.isTransaction){
                    session.startTransaction();
                }
                int rowSize = loader.doReadInt(inFromServer);
                if(rowSize == -1) break;

                // The decoder is reset to rowSize + 4 bytes and the body is read in at offset 4,
                // after the buffer's first four bytes.
                rowIn.resetRow(0, rowSize + 4);
                loader.doRead(inFromServer, rowIn.getBuffer(), 4, rowSize);
                Object[] data = rowIn.readData(t.colTypes);

                t.insertSingleRow(session, store, data, null);

                // Integrity checks run after the insert; foreign keys are checked only while
                // referential integrity is enabled.
                StatementDML.performIntegrityChecks(session, t,null, data, null);
                insertedRows.add(data);
                cnt++;

                if(session.dataspaceStore.isReferentialIntegrity()) {
                    for (int i = 0, size = t.fkConstraints.length; i < size; i++) {
                        t.fkConstraints[i].checkInsert(session, t, data, true);
                    }
                }
                // Example: with a batch size of 500 and 1,200 good rows, commits happen after rows
                // 500 and 1,000, and the last 200 are committed after the loop.
                if(++batchRowCounter >= loader.getBatchSize()){
                    batchRowCounter = 0;
                    session.commit(false);
                    // The fetch monitor is told about each committed batch; clearing the list then
                    // leaves it holding only the rows since the last commit.
                    t.dfetchMonitor.rowsInserted(session, insertedRows);
                    insertedRows.clear();
                }
            } catch (Throwable err) {
                // With ignoreErrors the failure is logged and reading goes on with the next row;
                // otherwise the work so far is committed before the error propagates.
                if(loader.ignoreErrors){
                    loader.logger.logError(err.getMessage(), false);
                }else {
                    session.commit(false);
                    throw err;
                }
            }
        }
        // This commits the last partial batch, and the monitor is then told about those remaining
        // rows.
        if(session.isTransaction){
            session.commit(false);
        }
        t.dfetchMonitor.rowsInserted(session, insertedRows);
        return cnt;
    }

    public static long writeData(SchemaDumper schemaDumper, OutputStream outputStream, Collection c) throws Exception {
        DumperRowOutputBinary rowOut =new DumperRowOutputBinary(schemaDumper.session, 256,8);
        // FLOB values are left out when FLOB is not an available object type for this dump.
        rowOut.setIgnoreFlobs(!schemaDumper.isAvailableObjectType(ObjectType.FLOB));

        Table t = c.getBaseTable();

        RowIterator it = t.rowIterator(schemaDumper.session);

        long cnt = 0;
        long limit = schemaDumper.limit;
        // A limit of zero or less means no limit; with a limit of 10, at most 10 rows are written.
        while (it.hasNext() && (limit <= 0 || cnt < limit)) {
            Row r = it.getNextRow();
            // the iterator may return null at the end
            if(r == null) {
                break;
            }
            rowOut.reset();
            rowOut.writeData(r, c.getBaseTable().colTypes);
            // The byte count is written first, then exactly that many bytes from the output
            // buffer, matching what the readers expect.
            schemaDumper.doWriteInt(outputStream, rowOut.getOutputStream().size());
            schemaDumper.doWrite(outputStream, rowOut.getOutputStream().getBuffer(), rowOut.getOutputStream().size());
            cnt++;
        }

        // The end marker is written after the rows, whether the loop ended at the last row or at
        // the limit.
        writeEnd(schemaDumper,outputStream);
        return cnt;
    }

    public static void writeEnd(SchemaDumper schemaDumper, OutputStream outputStream) throws IOException{
        schemaDumper.doWriteInt(outputStream, -1);
    }

    /**
     * Consumes one collection's row stream up to and including the -1 marker, without inserting
     * anything.
     */
    public static void skipData(AbstractSchemaSerializationReader schemaSerializationReader, InputStream inFromServer, Collection c) throws Exception {
        Table t;
        // When the collection is known, each row is decoded so its LOB columns can be found.
        if (c != null) {
            Session session = schemaSerializationReader.session;
            RowInputInterface rowIn =new RowInputBinaryDecode(session.dataspaceStore.dataspaceLogger.getCrypto(),new byte[256]);
                t = c.getBaseTable();
                while (true) {
                    try {
                        int rowSize = schemaSerializationReader.doReadInt(inFromServer);
                        if (rowSize == -1) break;

                        rowIn.resetRow(0, rowSize + 4);
                        schemaSerializationReader.doRead(inFromServer, rowIn.getBuffer(), 4, rowSize);
                        Object[] data = rowIn.readData(t.colTypes);

                        // skip the remaining bytes of each lob value
                        if(t.hasLobColumn()) {
                            for (int j = 0; j < t.columnCount; j++) {
                                Type currentType = t.colTypes[j];
                                // Each non-null LOB or FLOB value is followed in the stream by an
                                // int length and that many more bytes, which are skipped.
                                if ((currentType.isLobType() || currentType.isFlobType()) && data[j] != null) {
                                    //we don't need to parse the data, just need to skip the bytes
                                    int length = schemaSerializationReader.doReadInt(inFromServer);
                                    inFromServer.skip(length);
                                }
                            }
                        }
                    } catch (Throwable err) {
                    }
                }

            } else {
                // Without a collection the column types are unknown, so each size-prefixed body is
                // simply read and dropped.
                while (true){
                    int rowSize = schemaSerializationReader.doReadInt(inFromServer);
                    if(rowSize == -1) break;

                    schemaSerializationReader.doRead(inFromServer, new byte[4+rowSize], 4, rowSize);
                }
            }
    }

}
