/*
 * Lists every file descriptor held in the repository as a table with one row per descriptor. The
 * constructor registers the DSL syntax, and convertDslToSl returns a Definition that carries no
 * parameters. invoke then takes each listed name, looks up its descriptor and adds a row whose
 * values follow the column order set by createResultDescriptor.
 */
package com.alvitra.runtime.mf.operation.file;

import com.alvitra.lib.file.FileDescriptor;
import com.alvitra.lib.file.FileDescriptorRepositoryUtils;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

/**
 * Operation to list files descriptors.
 *
 * @see com.alvitra.lib.file.FileDescriptor
 */
public class ListFileDescriptorsOperation extends AbstractFileDescriptorOperation {
    public static final String NAME = "list file descriptors";

    public ListFileDescriptorsOperation() {
        createDSLSyntax(NAME);
        syntax.setAction("LIST FILE DESCRIPTORS");
        syntax.setDescription("Returns a list of file descriptors in the node.");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
        // The statement has no parameters, so nothing is read from the DSL statement.
        return new Definition();
    }

    @Override
    public SLResponse invoke(SLStatement slStatement, MFSession mfSession, long l) throws Exception {
        RowSet result = new RowSet(createResultDescriptor());

        // Each name from the listing is resolved again by lookup, so a row reflects the descriptor
        // as it is at lookup time.
        for (String name : FileDescriptorRepositoryUtils.listFileDescriptors()) {
            FileDescriptor fileDescriptor = FileDescriptorRepositoryUtils.lookupFileDescriptor(name);
            // Values must stay in the same order as the columns in createResultDescriptor. The key
            // field becomes a range string: start 3 and end 10 give "3 - 10". System descriptors
            // are marked "x" and all others get an empty string.
            result.addToRowSet(new Object[]{name,
                               fileDescriptor.getDescription(),
                               fileDescriptor.getFileFormat().toString(),
                               fileDescriptor.getKeyFieldStart() + " - " + fileDescriptor.getKeyFieldEnd(),
                               fileDescriptor.getRecordGroupKey(),
                               fileDescriptor.getRecords().size(),
                               fileDescriptor.isSystem() ? "x" : ""
            });
        }

        return new SLResponse(result);
    }

    static RowMetaData createResultDescriptor() {
        RowMetaData result = new RowMetaData(10);
        // Seven columns are added here, and their order fixes the row layout that invoke fills.
        addColumn(result, "Name");
        addColumn(result, "Description");
        addColumn(result, "File Format");
        addColumn(result, "Key Field Positions");
        addColumn(result, "Record Group Key");
        addColumn(result, "Records Count");
        addColumn(result, "Is System");
        return result;
    }

    public static class Definition extends AbstractSLStatement {
        public Definition() {
            super(NAME);
        }
    }
}
