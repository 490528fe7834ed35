package com.alvitra.ds.schema.table;

import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.parser.ParserDQL;
import com.alvitra.ds.parser.Scanner;
import com.alvitra.ds.parser.expression.QueryExpression;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.session.Session;
import org.hsqldb.lib.HashMappedList;
import org.hsqldb.lib.OrderedHashSet;

/**
 * A table whose rows are those of a query. The columns are the columns of the query, named by
 * the column list of the view when it has one.
 */
public class View extends Table {

    /** The query of the view, resolved when the view is compiled. */
    public QueryExpression queryExpression;

    private String                   statement;
    private NameManager.ObjectName[] columnNames;
    private int                      checkOption;
    private Table                    baseTable;
    private OrderedHashSet           references;

    /**
     * Creates a view with the given column names, or the names of the query when there are
     * none, and the given check option: 0 none, 1 local, 2 cascaded.
     */
    public View(DataspaceStore database, NameManager.ObjectName name,
                NameManager.ObjectName[] columnNames, int check) {

        super(database, name, VIEW_TABLE);

        this.columnNames = columnNames;
        this.checkOption = check;
        this.references  = new OrderedHashSet();
    }

    public int getObjectType() {
        return SchemaObject.VIEW;
    }

    /**
     * Sets the query text of the view; the view takes its columns from it when it is compiled.
     */
    public void setStatement(String sql) {
        this.statement = sql;
    }

    public String getStatement() {
        return statement;
    }

    public int getCheckOption() {
        return checkOption;
    }

    /**
     * Returns the table the query of the view reads, when it reads a single table; the view
     * itself otherwise.
     */
    public Table getBaseTable() {
        return baseTable == null ? this
                                 : baseTable;
    }

    /**
     * Parses and resolves the query of the view and sets the columns of the view from the
     * columns of the query.
     */
    public void compile(Session session, SchemaObject parentObject) {

        if (statement == null) {
            return;
        }

        ParserDQL p = new ParserDQL(session, new Scanner(statement));

        p.read();

        QueryExpression query = p.XreadQueryExpression();

        query.setView(this);
        query.resolve(session);

        HashMappedList queryColumns = query.getColumns();
        int            count        = queryColumns.size();

        if (columnNames != null && columnNames.length != count) {
            throw com.alvitra.ds.error.Error.error(5593, getObjectName().statementName);
        }

        if (columnCount == 0) {
            for (int i = 0; i < count; i++) {
                ColumnSchema queryColumn = (ColumnSchema) queryColumns.get(i);
                NameManager.ObjectName columnName = columnNames == null
                    ? database.nameManager.newObjectName(queryColumn.getNameString(),
                        queryColumn.getObjectName().isNameQuoted, SchemaObject.COLUMN)
                    : columnNames[i];

                columnName.schema = getObjectName().schema;
                columnName.parent = getObjectName();

                addColumn(new ColumnSchema(columnName, queryColumn.getDataType(),
                                           queryColumn.isNullable(), false, null));
            }

            createPrimaryKey();
        }

        baseTable  = query.getBaseTable();
        references = new OrderedHashSet();

        query.getBaseTableNames(references);

        queryExpression = query;
    }

    /**
     * Returns the names of the tables the query of the view reads.
     */
    public OrderedHashSet getReferences() {
        return references;
    }

    public String getSQL() {
        return getSQL(getObjectName().getSchemaQualifiedStatementName());
    }

    /**
     * Returns CREATE VIEW with the column list, the query and the check option.
     */
    public String getSQL(String name) {

        StringBuffer sb = new StringBuffer(128);

        sb.append("CREATE").append(' ').append("VIEW").append(' ');
        sb.append(name).append(' ');

        if (columnNames != null) {
            sb.append('(');

            for (int i = 0; i < columnNames.length; i++) {
                if (i > 0) {
                    sb.append(',');
                }

                sb.append(columnNames[i].statementName);
            }

            sb.append(')').append(' ');
        }

        sb.append("AS").append(' ').append(statement);

        if (checkOption == 1) {
            sb.append(' ').append("WITH").append(' ').append("LOCAL").append(' ');
            sb.append("CHECK").append(' ').append("OPTION");
        } else if (checkOption == 2) {
            sb.append(' ').append("WITH").append(' ').append("CASCADED").append(' ');
            sb.append("CHECK").append(' ').append("OPTION");
        }

        return sb.toString();
    }
}
