/*
 * Implements LIST COLLECTION TYPES. onInvoke reads the table types reported by the JDBC metadata,
 * drops repeats while keeping first-seen order, and returns them as a one-column row set.
 */
package com.alvitra.sef.db.connection;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.service.osf.jdbc.DatabaseConnection;
import com.alvitra.slex.lang.DSLStatement;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.Set;

import org.antlr.v4.runtime.misc.OrderedHashSet;

/**
 * list collections:
 * 		list collection types
 */
class DBConnectionListCollectionTypesOperation extends AbstractDBConnectionOperation {

    public static final String NAME = "list collection types";

    public DBConnectionListCollectionTypesOperation() {
        createDSLSyntax(NAME);

        syntax.setAction("LIST COLLECTION TYPES");
        syntax.setDescription("Returns list of collection types.");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
        return new Definition();
    }

    @Override
    protected SLResponse onInvoke(SLStatement sLStatement, DatabaseConnection connection) throws Exception {
        DatabaseMetaData metaData = connection.getMetaData();
        ResultSet resultSet = metaData.getTableTypes();
        RowSet result = new RowSet(createResultDescriptor());

        try {
            // Any failure here is ignored, for example a forward-only result set rejecting
            // beforeFirst. Reading then starts from the cursor's current position.
            resultSet.beforeFirst(); // rewind where the driver supports it
        } catch (Exception e) { /* omit exception */ }

        // ANTLR's OrderedHashSet keeps insertion order and ignores repeats. For example, types
        // TABLE, VIEW, TABLE become the rows TABLE, VIEW.
        Set<String> set = new OrderedHashSet<>();
        while(resultSet.next()) {
            // Column 1 of getTableTypes holds the type name.
            String collectionType = resultSet.getString(1);
            set.add(collectionType);
        }

        Iterator<String> it = set.iterator();
        while (it.hasNext()) {
            result.addToRowSet(new Object[]{ it.next() });
        }

        return new SLResponse(result);
    }

    static RowMetaData createResultDescriptor() {
        RowMetaData result = new RowMetaData(10);
        addColumn(result, "Collection Type");

        return result;
    }

    static class Definition extends AbstractSLStatement {

        protected Definition() {
            super(NAME);
        }
    }
}
