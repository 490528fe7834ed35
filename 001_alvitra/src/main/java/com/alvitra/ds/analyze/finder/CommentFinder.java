/*
 * Searches the text of SYS.SYSTEM_COMMENTS for the tokens and reports each matching comment as a
 * MetaInfo row. The comment text is used as the row's name, and the parent is built as schema
 * type, schema and object name joined by dots. Comments on system dataspaces are skipped.
 */
package com.alvitra.ds.analyze.finder;

import com.alvitra.ds.analyze.ResultRow;
import com.alvitra.ds.analyze.TokenSet;
import com.alvitra.ds.navigator.RowSetNavigator;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.session.Session;
import com.alvitra.sef.dispatcher.AbstractOperation;

import java.util.ArrayList;
import java.util.List;

public class CommentFinder implements TypeFinder
{
    @Override
    public List<ResultRow> find(Session session, TokenSet query)
    {
        List<ResultRow> rs = new ArrayList<>();
        String sql = "SELECT OBJECT_SCHEMA, OBJECT_NAME, OBJECT_TYPE, COMMENT FROM SYS.SYSTEM_COMMENTS WHERE #LIKE#";
        // The COMMENT column is the one matched against the tokens.
        Result sqlResult = TypeFinder.executeCompiledStatement(session, sql,  "COMMENT", query);
        RowSetNavigator rowSet = sqlResult.getNavigator();
        while (rowSet.next())
        {
            Object[] currentRow = rowSet.getCurrent();
            String comment = (String)currentRow[3];

            String schemaName = (String)currentRow[0];

            // Skipped after the SQL query, so rows for system dataspaces are still fetched but
            // never reported.
            if (AbstractOperation.isSystemDataspace(schemaName)){
                continue;
            }

            String parentType = Util.getSchemaType(session, schemaName) + "." +  schemaName +  "." +  currentRow[1];
            ResultRow row = new ResultRow("MetaInfo", comment, parentType);
            rs.add(row);
        }

        return rs;
    }
}
