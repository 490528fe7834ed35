package com.alvitra.ds.io.scriptio;

import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.error.Error;
import com.alvitra.ds.io.rowio.RowOutputTextLog;
import com.alvitra.ds.schema.table.Table;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The text format of the script and the recovery log: UTF-8 lines, values as SQL literals
 * (RowOutputTextLog).
 */
public class ScriptWriterText extends ScriptWriterBase {

    private final RowOutputTextLog rowOut = new RowOutputTextLog();

    /**
     * A script file.
     *
     * @param includeCachedData write the rows of persistent tables too
     * @param newFile the file must not exist yet
     * @param isDump the script is made for a SCRIPT statement or a backup
     */
    public ScriptWriterText(DataspaceStore store, String file, boolean includeCachedData,
                            boolean newFile, boolean isDump) {
        super(store, file, includeCachedData, newFile, isDump);
    }

    /**
     * The recovery log, appended to.
     */
    public ScriptWriterText(DataspaceStore store, String file) {
        super(store, file);
    }

    /**
     * Line breaks and backslashes are escaped, so a statement is always one line.
     */
    static String escape(String line) {

        if (line.indexOf('\n') < 0 && line.indexOf('\r') < 0 && line.indexOf('\\') < 0) {
            return line;
        }

        StringBuilder sb = new StringBuilder(line.length() + 16);

        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);

            switch (c) {

                case '\n' :
                    sb.append("\\n");
                    break;

                case '\r' :
                    sb.append("\\r");
                    break;

                case '\\' :
                    sb.append("\\\\");
                    break;

                default :
                    sb.append(c);
            }
        }

        return sb.toString();
    }

    protected synchronized void writeLine(String line) {

        if (isClosed) {
            throw Error.error(452, "file is closed: " + outFile);
        }

        byte[] bytes = escape(line).getBytes(StandardCharsets.UTF_8);

        try {
            out.write(bytes);
            out.write('\n');
        } catch (IOException e) {
            throw Error.error(e, 452, 0, new Object[] {
                e.toString(), outFile
            });
        }

        byteCount += bytes.length + 1;
    }

    protected synchronized String getValuesText(Table table, Object[] data) {

        rowOut.setMode(RowOutputTextLog.MODE_INSERT);
        rowOut.writeData(data, table.getColumnTypes());

        return rowOut.getText();
    }

    protected synchronized String getDeleteConditionText(Table table, Object[] data) {

        rowOut.setMode(RowOutputTextLog.MODE_DELETE);

        int[] keys = table.hasPrimaryKey() ? table.getPrimaryKey()
                                           : null;

        rowOut.writeData(table.getColumnCount(), table.getColumnTypes(), data,
                         table.columnList, keys);

        return rowOut.getText();
    }
}
