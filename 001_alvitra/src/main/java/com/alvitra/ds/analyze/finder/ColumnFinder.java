/*
 * Finds columns whose names match the search tokens by querying the system column catalogue,
 * joined to the system tables so that only tables of type TABLE are included. Each matching row is
 * kept only if its table resolves to a user collection that is not a Hadoop virtual table. It is
 * reported as "column", plus the column type in parentheses, under a dotted parent path that names
 * the table.
 */
package com.alvitra.ds.analyze.finder;

import com.alvitra.ds.analyze.ResultRow;
import com.alvitra.ds.analyze.TokenSet;
import com.alvitra.ds.navigator.RowSetNavigator;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.schema.collection.fspace.hadoop.HadoopVirtualTableCollection;
import com.alvitra.ds.session.Session;

import java.util.ArrayList;
import java.util.List;

public class ColumnFinder implements TypeFinder
{

    private String TYPE_NAME = "column";

    private String getStatement()
    {
        // The result columns are read by position below: 0 column name, 1 schema, 2 table, 3 type
        // name. The #LIKE# marker is left in the text for executeCompiledStatement, which is given
        // sc.COLUMN_NAME as the column to match.
        return "SELECT sc.COLUMN_NAME, sc.TABLE_SCHEM, sc.TABLE_NAME, sc.TYPE_NAME "
            + "FROM SYS.SYSTEM_COLUMNS sc "
            + " INNER JOIN SYS.SYSTEM_TABLES st    "
            + " ON sc.TABLE_NAME = st.TABLE_NAME AND sc.TABLE_SCHEM = st.TABLE_SCHEM"
            + " WHERE st.TABLE_TYPE = 'TABLE' "
            + " AND (#LIKE#)";
    }

    @Override
    public List<ResultRow> find(Session session, TokenSet query)
    {
        List<ResultRow> rs = new ArrayList<>();
        Result sqlResult = TypeFinder.executeCompiledStatement(session, getStatement(), "sc.COLUMN_NAME", query);
        RowSetNavigator rowSet = sqlResult.getNavigator();

        while (rowSet.next())
        {
            Object[] currentRow = rowSet.getCurrent();
            String columnTypeName = (String)currentRow[3];
            // A type of VARCHAR labels the row "column(VARCHAR)"; a null type leaves just
            // "column".
            String columnTypeAddition = columnTypeName == null ? "" : "(" + columnTypeName + ")";
            if (isUserCollection(session, (String)currentRow[1], (String)currentRow[2]))
            {
                rs.add(new ResultRow(TYPE_NAME + columnTypeAddition, (String)currentRow[0], parentName(session, currentRow)));
            }
        }

        return rs;
    }

    boolean isUserCollection(Session session, String dsName, String tableName)
    {
        // The collection is looked up from the table name and schema name in the row, so a
        // catalogue table with no matching user collection is skipped.
        Collection collection = session.dataspaceStore.schemaManager.findUserCollection(session, tableName, dsName);
        if (collection == null) {
            return false;
        }

        // Hadoop virtual table collections are excluded even though they resolve as user
        // collections.
        if (collection instanceof HadoopVirtualTableCollection){
            return false;
        }

        return true;
    }

    private String parentName(Session session, Object[] values)
    {
        if (values == null){
            return null;
        }

        String dsType = Util.getSchemaType(session, (String)values[1]);
        // With schema type X, schema S1 and table T the parent is "X.S1.T"; when no schema type is
        // found the prefix is dropped, giving "S1.T".
        return (dsType != null ? dsType + "." : "") + values[1] + "." + values[2];
    }
}
