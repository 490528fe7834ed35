/*
 * Dumps and loads a file table collection by copying its backing data file as raw bytes. The
 * constructor records the table's data source string. On load, the part of that string before the
 * first ';' names the target file. That file is overwritten from the input stream and then linked
 * back to the table with a "link file table" statement. The statement uses the file descriptor's
 * delimiter, or the settings' field separator when there is no descriptor.
 */
package com.alvitra.ds.utils.schemaserialization;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.collection.fspace.table.FileTableCollection;
import com.alvitra.ds.session.Session;
import com.alvitra.lib.file.FileDescriptor;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public class FileTableDef extends CollectionDef {

    public String source;

    public FileTableDef(FileTableCollection collection) {
        super (collection);
        source = collection.getFileTable().getDataSource();
    }

    @Override
    protected void replaceMemoryModel(int modelType) {
        // no-op
    }

    @Override
    protected long dumpData(final SchemaDumper dumper, OutputStream output) throws Exception {
        // The file read for the dump comes from the live table settings, not from the recorded
        // source string.
        String filePath = ((FileTableCollection)collection).getFileTable()
                .getFileTableSettings(null).getFileName();

        dumper.logger.log("      Processing Data Source '" + filePath + "'...");
        
        File file = new File(filePath);
        DumpLoadUtil.dumpFile(dumper, output, file);
        dumper.logger.log(" Size(" + DumpLoadUtil.formatFileSize(file.length()) + ")");
        dumper.logger.log(" OK\n");

        // The returned count is the base table's sample count, not a count of bytes written.
        return collection.getBaseTable().getSampleCount(); 
    }

    @Override
    protected long loadData(final SchemaLoader loader, Session session, InputStream input)
    throws Exception {
        String filePath = getRelativeSourceFile();

        if (filePath == null) {
            return 0;
        }

        File file = new File(filePath);

        // Only a file already present at that path is written to; otherwise nothing is read from
        // the input and 0 is returned.
        if (!file.exists()) {
            return 0;
        }

        loader.logger.log("      Loading Data Source '" + filePath + "'...");


        DumpLoadUtil.loadFile(loader, input, file);
        loader.logger.log(" Size(" + DumpLoadUtil.formatFileSize(file.length()) + ")");
        loader.logger.log(" OK\n");

        loader.logger.log("      Linking File Table ...");

        FileDescriptor fd = ((FileTableCollection)object).getFileTable().getFileDescriptor();

        String delimiter;

        if (fd != null) {
            delimiter = fd.getDelimiter();
        } else {
            delimiter = ((FileTableCollection)object).getFileTable().getFileTableSettings(null).fs;
        }
        
        Result res = session.executeDirectStatement("link file table " +
                                                    statementName +
                                                    " source '" + filePath + ";fs=" + delimiter  + "'");

        // With ignoreErrors set, a failed link is neither logged nor thrown, and loading goes on.
        if (!loader.ignoreErrors && res.isError()) {
            Trace.logException(this, res.getException(), true);

            throw new DataspaceException(res.getException().getMessage());
        }

        Thread.sleep(3000);

        loader.logger.log(" OK\n");

        return 0;
    }
    
    private String getRelativeSourceFile() throws Exception {
        if (source == null) {
            return null;
        }
        
        // Example: the source "data/t.csv;fs=," gives "data/t.csv", while a source starting with
        // ";" gives an empty first part and so null.
        String[] splittedSource = source.split(";");
        
        if (splittedSource[0].isEmpty()) {
            return null;
        } 
        
        return splittedSource[0] ;
    }
}
