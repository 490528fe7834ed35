/*
 * Holds the line parsing shared by the script and log readers; a subclass supplies readLine and
 * advances lineCount. readQualifiedName scans a dotted name that may be quoted and reports where
 * it stopped, and getTable resolves that name. The single rowIn parser reads SQL literals from a
 * given position. readInsert and readDelete turn a line into its table and a full row of values,
 * deleteRow finds and removes a matching row, and setIndexRoots applies a SET TABLE ... INDEX
 * line.
 */
package com.alvitra.ds.io.scriptio;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.io.rowio.RowInputTextLog;
import com.alvitra.ds.navigator.RowIterator;
import com.alvitra.ds.persist.PersistentStore;
import com.alvitra.ds.persist.index.Index;
import com.alvitra.ds.persist.row.Row;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.Type;

import java.io.IOException;

/**
 * Reads the lines of a script or of a recovery log that ScriptWriterBase wrote, and applies the
 * rows of INSERT and DELETE lines to the tables directly; other statements are run by the
 * session.
 */
public abstract class ScriptReaderBase {

    /**
     * Takes the statements that fail while a log is read.
     */
    public interface FailureListener {

        /**
         * Receives the count of lines read so far, the current dataspace name (null when the
         * session has none), the statement text and the error; the readers then go on with the
         * next line.
         */
        void statementFailed(long lineNumber, String dataspace, String statement,
                             Throwable error);
    }

    protected final DataspaceStore  store;
    protected final String          fileName;
    protected final FailureListener failureListener;
    /**
     * Lines read so far, empty lines included; this is the line number given to the failure
     * listener.
     */
    protected long                  lineCount;
    /**
     * One parser serves every line, and setSource repositions it before each use, so its state
     * only ever belongs to the line being parsed.
     */
    protected final RowInputTextLog rowIn = new RowInputTextLog();

    ScriptReaderBase(DataspaceStore store, String fileName, FailureListener listener) {
        this.store           = store;
        this.fileName        = fileName;
        this.failureListener = listener;
    }

    /**
     * The next line, unescaped, or null at the end.
     */
    protected abstract String readLine() throws IOException;

    public abstract void close();

    public long getLineNumber() {
        return lineCount;
    }

    /**
     * A backslash makes the next character literal, except that \n and \r stand for a line feed
     * and a carriage return; a lone backslash at the end is kept. A line with no backslash is
     * returned as is, without copying.
     */
    static String unescape(String line) {

        if (line.indexOf('\\') < 0) {
            return line;
        }

        StringBuilder sb = new StringBuilder(line.length());

        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);

            if (c == '\\' && i + 1 < line.length()) {
                char next = line.charAt(++i);

                switch (next) {

                    case 'n' :
                        sb.append('\n');
                        break;

                    case 'r' :
                        sb.append('\r');
                        break;

                    default :
                        sb.append(next);
                }
            } else {
                sb.append(c);
            }
        }

        return sb.toString();
    }

    static boolean startsWithIgnoreCase(String line, String prefix) {
        return line.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    /**
     * Reads a name such as "SCHEMA"."TABLE" or SCHEMA.TABLE from position start.
     *
     * @return the parts of the name, the last part last; the end position is in end[0]
     */
    static String[] readQualifiedName(String line, int start, int[] end) throws IOException {

        java.util.ArrayList<String> parts = new java.util.ArrayList<>();
        int                         i     = start;

        while (i < line.length() && line.charAt(i) == ' ') {
            i++;
        }

        while (true) {
            // An empty remainder has no name and is an error, including the remainder after a
            // trailing dot.
            if (i >= line.length()) {
                throw new IOException("name expected in: " + line);
            }

            StringBuilder sb = new StringBuilder();

            // Leading spaces were skipped above. A quoted part ends at a single quote mark, and
            // two quote marks inside it stand for one. An unquoted part ends at a dot, a space, (
            // or =.
            if (line.charAt(i) == '"') {
                i++;

                while (true) {
                    if (i >= line.length()) {
                        throw new IOException("end of name expected in: " + line);
                    }

                    char c = line.charAt(i++);

                    if (c == '"') {
                        if (i < line.length() && line.charAt(i) == '"') {
                            sb.append('"');

                            i++;
                        } else {
                            break;
                        }
                    } else {
                        sb.append(c);
                    }
                }
            } else {
                while (i < line.length()) {
                    char c = line.charAt(i);

                    if (c == '.' || c == ' ' || c == '(' || c == '=') {
                        break;
                    }

                    sb.append(c);

                    i++;
                }
            }

            parts.add(sb.toString());

            // A new part follows only a dot directly after a part. For "S"."T" VALUES( the parts
            // are S and T, and end[0] points at the space after "T".
            if (i < line.length() && line.charAt(i) == '.') {
                i++;

                continue;
            }

            break;
        }

        end[0] = i;

        return parts.toArray(new String[0]);
    }

    /**
     * The table of a qualified name; an unqualified name is in the current dataspace of the
     * session.
     */
    protected Table getTable(Session session, String[] name) {

        // Only the last two parts count: the last is the table and the one before it is the
        // schema. A one-part name takes the session's current dataspace as its schema.
        String tableName  = name[name.length - 1];
        String schemaName = name.length > 1 ? name[name.length - 2]
                                            : session.getCurrentDataspaceName().name;

        return store.schemaManager.getTable(session, tableName, schemaName);
    }

    /**
     * The table and the values of an INSERT INTO t VALUES(...) line.
     */
    protected Object[] readInsert(Session session, String line,
                                  Table[] tableOut) throws IOException {

        int[]    end   = new int[1];
        String[] name  = readQualifiedName(line, ScriptWriterBase.INSERT_INTO.length(), end);
        Table    table = getTable(session, name);
        // The values start after the first ( that follows the name, and rowIn reads one value per
        // column type from there.
        int      i     = line.indexOf('(', end[0]);

        if (i < 0) {
            throw new IOException("VALUES expected in: " + line);
        }

        rowIn.setSource(session, line, i + 1);

        tableOut[0] = table;

        return rowIn.readData(table.getColumnTypes());
    }

    /**
     * The table and the values of a DELETE FROM t WHERE "C"=v AND ... line; the columns not in
     * the condition are null.
     */
    protected Object[] readDelete(Session session, String line,
                                  Table[] tableOut) throws IOException {

        int[]    end   = new int[1];
        String[] name  = readQualifiedName(line, ScriptWriterBase.DELETE_FROM.length(), end);
        Table    table = getTable(session, name);
        Type[]   types = table.getColumnTypes();
        Object[] data  = new Object[types.length];
        int      i     = line.indexOf(" WHERE ", end[0]);

        if (i < 0) {
            throw new IOException("WHERE expected in: " + line);
        }

        // Skips " WHERE ", which is seven characters.
        i += 7;

        // Each pass reads one condition: optional spaces, an optional AND, a column name, then
        // either IS NULL or = and a literal, where rowIn.getIndex gives the position after the
        // literal. For WHERE "ID"=5 AND "N" IS NULL, data[ID] becomes 5 and data[N] stays null.
        while (i < line.length()) {
            while (i < line.length() && line.charAt(i) == ' ') {
                i++;
            }

            if (startsWithIgnoreCase(line.substring(i), "AND ")) {
                i += 4;

                continue;
            }

            String[] column = readQualifiedName(line, i, end);
            // The column is found by its last name part; an unknown column fails the whole line.
            int      index  = table.findColumn(column[column.length - 1]);

            if (index < 0) {
                throw new IOException("column not found in: " + line);
            }

            i = end[0];

            if (startsWithIgnoreCase(line.substring(i), " IS NULL")) {
                data[index] = null;
                i           += 8;

                continue;
            }

            if (i >= line.length() || line.charAt(i) != '=') {
                throw new IOException("= expected in: " + line);
            }

            rowIn.setSource(session, line, i + 1);

            data[index] = rowIn.readData(types[index]);
            i           = rowIn.getIndex();
        }

        tableOut[0] = table;

        return data;
    }

    /**
     * Removes the row equal to data: found through the primary key when the table has one,
     * otherwise by comparing all columns.
     */
    protected void deleteRow(Session session, Table table, Object[] data) {

        PersistentStore rowStore = table.getRowStore(session);
        Index           index    = table.getPrimaryIndex();
        boolean         byKey    = table.hasPrimaryKey();
        // With a primary key, the scan starts at the first row found for the key of data and stops
        // at the first row whose key differs. Without one, it walks the primary index from its
        // first row and compares every column.
        RowIterator     it       = byKey ? index.findFirstRow(session, rowStore, data)
                                         : index.firstRow(session, rowStore);
        Type[]          types    = table.getColumnTypes();
        int[]           keys     = byKey ? table.getPrimaryKey()
                                         : null;

        try {
            while (it.hasNext()) {
                Row      row     = it.getNextRow();
                Object[] rowData = row.getData();
                boolean  equal   = true;

                if (byKey) {
                    for (int k : keys) {
                        if (types[k].compare(session, rowData[k], data[k]) != 0) {
                            equal = false;

                            break;
                        }
                    }

                    if (!equal) {
                        break;
                    }
                } else {
                    for (int k = 0; k < types.length; k++) {
                        if (types[k].compare(session, rowData[k], data[k]) != 0) {
                            equal = false;

                            break;
                        }
                    }

                    if (!equal) {
                        continue;
                    }
                }

                // Only the first matching row is removed, from the table and then from the store
                // by its position; any duplicate rows stay.
                rowStore.delete(session, row);
                rowStore.remove(row.getPos());

                return;
            }
        } finally {
            // Releases the iterator on every exit, including the return above and any exception.
            it.release();
        }

        // Reached when no row matched, so a row that is missing raises an error.
        throw new DataspaceException("Row to delete not found in table "
                                     + table.getObjectName().getSchemaQualifiedStatementName()
                                     + ".");
    }

    /**
     * Gives the roots of the indexes of a persistent table from a SET TABLE t INDEX 'roots
     * count' line.
     */
    protected void setIndexRoots(Session session, String line) throws IOException {

        int[]    end   = new int[1];
        String[] name  = readQualifiedName(line, ScriptWriterBase.SET_TABLE.length(), end);
        Table    table = getTable(session, name);
        int      start = line.indexOf('\'', end[0]);
        int      stop  = line.lastIndexOf('\'');

        if (start < 0 || stop <= start) {
            throw new IOException("index roots expected in: " + line);
        }

        // The quoted text is split on whitespace: the last item is the row count, and the items
        // before it are the roots, each followed by a space. For '12 40 3' the roots are "12 40 "
        // and the count is 3.
        String[] values = line.substring(start + 1, stop).trim().split("\\s+");
        int      count  = values.length - 1;
        StringBuilder roots = new StringBuilder();

        for (int i = 0; i < count; i++) {
            roots.append(values[i]).append(' ');
        }

        table.setIndexRoots(session, roots.toString());

        long            size     = Long.parseLong(values[count]);
        PersistentStore rowStore = store.persistentStoreCollection.getStore(table);

        // The element count is set only when the table has an index, and both counts passed are
        // the same row total.
        if (table.getIndexCount() > 0) {
            rowStore.setElementCount(table.getPrimaryIndex(), size, size);
        }
    }

    /**
     * True for a SET TABLE t INDEX '...' line.
     */
    static boolean isIndexRootsLine(String line) {
        // The index part must come after the start of the line, not at it.
        return startsWithIgnoreCase(line, ScriptWriterBase.SET_TABLE)
               && line.indexOf(ScriptWriterBase.INDEX_ROOTS) > 0;
    }
}
