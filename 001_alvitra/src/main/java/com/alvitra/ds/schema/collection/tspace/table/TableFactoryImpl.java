package com.alvitra.ds.schema.collection.tspace.table;

import com.alvitra.cli.ds.CollectionType;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.schema.collection.AbstractCollectionFactoryImpl;
import com.alvitra.ds.session.Session;
import com.alvitra.lib.utils.SQLType;
import com.alvitra.sef.dataspace.DataspaceManager;
import com.alvitra.sef.dii.AccessibleObjectProxy;

import java.util.ArrayList;
import java.util.List;

/**
 * Table factory implementation.
 */
public class TableFactoryImpl extends AbstractCollectionFactoryImpl {

    /**
     * Both lists are returned by reference from their getters, so callers can modify the factory
     * state directly.
     */
    protected List<String> primaryKeys = new ArrayList<>();
    protected List<TableColumn> columns = new ArrayList<>();

    /**
     * Constructor.
     */
    public TableFactoryImpl() {
        super(CollectionType.TABLE);
    }


    /**
     * Constructor.
     */
    protected TableFactoryImpl(CollectionType type) {
        super(type);
    }

    /**
     * Sets columns.
     *
     * @param session dataspace session.
     * @param columns list of column instances.
     */
    public void setColumns(Session session, List<TableColumn> columns) {
        this.columns.clear();
        // Primary keys are cleared together with columns because every key must name an existing
        // column.
        this.primaryKeys.clear();
        for (TableColumn column : columns) {
            // Goes through addColumn so that duplicate names within the new list are rejected. A
            // duplicate leaves the earlier columns already added.
            addColumn(session, column);
        }
    }

    /**
     * Append new column.
     *
     * @param session dataspace session instance.
     * @param column  column to append.
     */
    public void addColumn(Session session, TableColumn column) {
        // Names are compared case-insensitively, so "Id" and "ID" collide. A column with a null
        // name throws NullPointerException in this check once another column exists.
        if (containsColumn(session, column.getName())) {
            throw new DataspaceException("Column with name '" + column.getName() + "' already exists.");
        }
        this.columns.add(column);
    }

    /**
     * Check if column exists.
     *
     * @param session    dataspace session instance.
     * @param columnName column name.
     * @return true if column exists, otherwise false.
     */
    public boolean containsColumn(Session session, String columnName) {
        for (TableColumn column : columns) {
            if (column.getName().equalsIgnoreCase(columnName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns instance of table column.
     *
     * @param session    dataspace session instance.
     * @param columnName column name.
     * @return instance of table column.
     */
    public TableColumn lookupColumn(Session session, String columnName) {
        for (TableColumn column : columns) {
            if (column.getName().equalsIgnoreCase(columnName)) {
                return column;
            }
        }
        return null;
    }

    /**
     * Returns list of column names.
     *
     * @return list of column names.
     */
    public List<String> listColumns(Session session) {
        List<String> names = new ArrayList<>();
        for (TableColumn column : columns) {
            names.add(column.getName());
        }
        return names;
    }

    /**
     * Returns list of columns.
     *
     * @return list of columns.
     */
    public List<TableColumn> getColumns(Session session) {
        return columns;
    }

    /**
     * Set primary key column names.
     *
     * @param session dataspace session instance.
     * @param columns list of column names.
     */
    public void setPrimaryKeyColumns(Session session, List<String> columns) {
        // All names are validated before any is added, so a missing column leaves the keys
        // untouched. Calls append and do not replace, and duplicates are not removed.
        for (String name : columns) {
            TableColumn column = lookupColumn(session, name);
            if (column == null) {
                throw new DataspaceException("Column " + name + " doesn't exist.");
            }
        }
        this.primaryKeys.addAll(columns);
    }

    /**
     * Return list of primary key column names.
     *
     * @param session dataspace session instance.
     * @return list of primary key column names.
     */
    public List<String> getPrimaryKeyColumns(Session session) {
        return primaryKeys;
    }

    /**
     * Returns table factory proxy.
     *
     * @return AbstractCollection factory proxy instance.
     */
    @Override
    public AccessibleObjectProxy getProxy() {
        return new TableFactory();
    }

    /**
     * Generate Create SQL string for current table.
     *
     * @param session        dataspace session instance.
     * @param collectionName collection name.
     * @return create SQL string.
     */
    @Override
    public String getCreateSql(Session session, String collectionName) {
        for (TableColumn column : columns) {
            // Semantic types are checked at SQL generation time, not when set, so a column can
            // name a type that is only created later.
            if (column.getSemanticTypeName() != null && !DataspaceManager.getContext().getSemanticTypeFactory().existsSemanticType(column.getSemanticTypeName())) {
                throw new DataspaceException("Semantic type " + column.getSemanticTypeName() + " doesn't exist.");
            }
        }

        StringBuilder SQL = new StringBuilder();
        SQL.append("create ");
        if (collectionType == CollectionType.FILE_TABLE) {
            SQL.append(" file");
        } else if (collectionType == CollectionType.JOURNAL_FILE_TABLE) {
            SQL.append(" journal file");
        } else {
            // For other table kinds the memory model's enum name becomes the keyword that follows
            // "create".
            SQL.append(getMemoryModel(session).name());
        }
        SQL.append(" table ").append(collectionName).append(" (\n");

        for (TableColumn column : columns) {
            SQL.append(column.getName()).append(" ");
            // Type branches run in order. A null type falls through to the raw SQL type string,
            // which is the only case that uses it.
            if (column.getType() == SQLType.OTHER) {
                String semanticType = column.getSemanticTypeName();
                if (semanticType != null) {
                    SQL.append(semanticType);
                } else {
                    SQL.append(" other ");
                }
            } else if (column.getType() == SQLType.ARRAY) {
                if (column.getArrayType() == null) {
                    SQL.append(" object ");
                } else {
                    SQL.append(column.getArrayType().getTypeName());
                }
                SQL.append(" array ");

                // Length lives in the precision field. A zero length emits an unsized array.
                if (column.getLength() != 0) {
                    SQL.append("[").append(column.getLength()).append("]");
                }
            } else if (column.getType() == SQLType.SQLTIME) {
                SQL.append(" sqltime ");
            } else if (column.getType() == SQLType.SQLDATE) {
                SQL.append(" sqldate ");
            } else if (column.getType() == SQLType.SQLTIMESTAMP) {
                SQL.append(" sqltimestamp ");
            } else if (column.getType() != null) {
                SQL.append(column.getType().getTypeName());
                // Scale is emitted only with a nonzero precision, e.g. precision 10 and scale 2
                // give "(10,2)". A scale without precision is dropped.
                if (column.getPrecision() != 0) {
                    SQL.append("(").append(column.getPrecision());
                    if (column.getScale() != 0) {
                        SQL.append(",").append(column.getScale());
                    }
                    SQL.append(")");
                }
            } else {
                SQL.append(column.getSqlTypeString());
            }

            if (!column.isNullable()) {
                SQL.append(" not  null");
            }
            SQL.append(",\n");
        }

        if (primaryKeys.size() > 0) {
            SQL.append("primary key(");
            for (String key : primaryKeys) {
                SQL.append(key).append(", ");
            }
            // Removes the trailing ", " after the last key. The ",\n" after the last column is
            // kept as the separator before "primary key".
            SQL.setLength(SQL.length() - 2);
            SQL.append(")");
        } else if (columns.size() > 0) {
            // Removes the final ",\n" after the last column. With no columns and no keys nothing
            // is removed, giving "( )".
            SQL.setLength(SQL.length() - 2);
        }

        SQL.append(")");

        return SQL.toString();
    }
}
