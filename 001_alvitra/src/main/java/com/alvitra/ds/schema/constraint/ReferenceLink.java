package com.alvitra.ds.schema.constraint;

import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.DataspaceStoreManager;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.NameManager.ObjectName;
import org.hsqldb.lib.OrderedHashSet;
import com.alvitra.ds.parser.expression.ExpressionLogicalAspect.AspectJoin;
import com.alvitra.ds.parser.expression.ExpressionLogicalFacet.FacetJoin;
import com.alvitra.ds.rights.Grantee;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.collection.AbstractCollection;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.state.DataspaceStateHolder;
import com.alvitra.ds.types.Type;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.sdo.sdrpath.ReferencePathException;

/**
 * Class implements reference link between two columns.
 * Each column can reference another column either directly over source/target column
 * objects or over special join facets/aspects.
 */
public class ReferenceLink implements SchemaObject {

    private DataspaceStore dataspaceStore;

    private ObjectName objectName;

    /**
     * source column schema object
     */
    private ColumnSchema sourceColumn;

    /**
     * name of the source column
     */
    private ObjectName sourceColumnObjectName;

    /**
     * spath expression when source column is a document column
     */
    private String sourceSpath;

    /**
     * name of the target column
     */
    private ObjectName targetColumnObjectName;

    /**
     * spath expression when target column is a document column
     */
    private String targetSpath;

    /**
     * description of reference link
     */
    private String description;

    /**
     * can reference link have null values in source document
     */
    private boolean nullable;

    /**
     * facet join operation
     */
    private FacetJoin facetsJoin;

    /**
     * aspect join operation
     */
    private AspectJoin aspectsJoin;

    /**
     * Constructor
     * @param sourceColumn source column as ColumnSchema object
     * @param sourceColumnObjectName source column name
     * @param sourceSpath source spath expression if source column is of document type
     * @param targetColumnObjectName target column name
     * @param targetSpath target spath expression if target column is of document type
     * @param description description for reference link
     */
    public ReferenceLink(DataspaceStore dataspaceStore, ObjectName objectName,
                         ColumnSchema sourceColumn, ObjectName sourceColumnObjectName, String sourceSpath,
                         ObjectName targetColumnObjectName, String targetSpath, String description) {
        super();
        this.dataspaceStore = dataspaceStore;
        this.objectName = objectName;

        this.sourceColumn = sourceColumn;
        this.sourceColumnObjectName = sourceColumnObjectName;
        this.sourceSpath = sourceSpath;
        this.targetColumnObjectName = targetColumnObjectName;
        this.targetSpath = targetSpath;
        this.description = description;

        // Null spaths are stored as empty strings, so getters and getSQL always see non-null
        // values and an empty spath means "no spath".
        if (sourceSpath == null) {
            this.sourceSpath = "";
        }

        if (targetSpath == null) {
            this.targetSpath = "";
        }
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public boolean isNullable() {
        return nullable;
    }

    public ColumnSchema getSourceColumn() {
        return sourceColumn;
    }

    public ObjectName getSourceColumnObjectName() {
        return sourceColumnObjectName;
    }

    /**
     * If a column name doesn't have schema prefix, then it inherits reference link schema prefix
     * @return schema for source column
     */
    public ObjectName getSourceColumnSchemaName() {
        return sourceColumnObjectName.schema != null ? sourceColumnObjectName.schema : objectName.schema;
    }

    public String getSourceSpath() {
        return sourceSpath;
    }

    public ObjectName getTargetColumnObjectName() {
        return targetColumnObjectName;
    }

    /**
     * If a column name doesn't have schema prefix, then it inherits reference link schema prefix
     * @return schema for target column
     */
    public ObjectName getTargetColumnSchemaName() {
        return targetColumnObjectName.schema != null ? targetColumnObjectName.schema : objectName.schema;
    }

    public String getTargetSpath() {
        return targetSpath;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public FacetJoin getFacetsJoin() {
        return facetsJoin;
    }

    public AspectJoin getAspectsJoin() {
        return aspectsJoin;
    }

    /**
     * Returns aggregated state holder from all dependent objects
     * @return DataspaceStateHolder
     */
    public DataspaceStateHolder aggregateStateHolder() {
        // The own state is cloned first so that aggregation marks the copy and leaves a fresh
        // getStateHolder() result untouched.
        DataspaceStateHolder stateHolder = (DataspaceStateHolder)getStateHolder().clone();
        if (dataspaceStore != null) {
            // Aggregation covers only what getReferences() returns: the source column and its
            // parent table, not the target.
            DataspaceStateHolder.aggregateState(stateHolder, getReferences(), dataspaceStore.schemaManager);
        } else {
            //no store to aggregate against, so mark recovery as failed
            stateHolder.setRecoveryFailedState();
        }

        return stateHolder;
    }

    /**
     * Returns own state holder identifies if object has valid state.
     * Note: aggregated state can differ, because dependent objects might have another state.
     * @return DataspaceStateHolder
     */
    public DataspaceStateHolder getStateHolder() {
        DataspaceStateHolder stateHolder = new DataspaceStateHolder();
        //try to find target column by the name and check if column is about the same type
        String targetColumnSchemaNameStatement = getTargetColumnSchemaName().name;
        // The target's parent name is looked up with the type code 4 first and then with 3;
        // whichever is found must be a Table or an AbstractCollection, or the cast below throws
        // ClassCastException.
        SchemaObject schemaObject = dataspaceStore.schemaManager.findSchemaObject(targetColumnObjectName.parent.name,
                targetColumnSchemaNameStatement, 4);
        if (schemaObject == null) {
            //fall back to lookup by the other object type
            schemaObject = dataspaceStore.schemaManager.findSchemaObject(targetColumnObjectName.parent.name,
                    targetColumnSchemaNameStatement, 3);
        }

        if (schemaObject != null) {
            Table table = null;
            if (schemaObject instanceof AbstractCollection) {
                // A collection contributes its base table, so target columns are resolved against
                // that table's columns.
                table = ((AbstractCollection)schemaObject).getBaseTable();
            } else {
                table = (Table)schemaObject;
            }

            ColumnSchema targetColumnSchema = table.getColumn(targetColumnObjectName.name);
            if (targetColumnSchema != null) {
                // Without any spath the two columns are compared directly, and a mismatch in JDBC
                // type code marks the link suspect rather than failing.
                if ((sourceSpath == null || sourceSpath.length() == 0) &&
                    (targetSpath == null || targetSpath.length() == 0)) {
                    //if columns from reference link don't have spath's they have to be of the same type
                    if (targetColumnSchema.getDataType().getJDBCTypeCode() !=
                            sourceColumn.getDataType().getJDBCTypeCode()) {
                        stateHolder.setSuspectState(DataspaceStateHolder.referenceLink(getObjectName()),
                            "source and target column types are differ");
                    }
                } else {
                    // The target spath is checked only when the source spath validated; a bad
                    // source leaves exactly one suspect reason, for the source. An empty source
                    // spath returns false here, so the target spath is then never checked.
                    if (validateSpath(stateHolder, sourceColumn, sourceSpath, "source")) {
                        validateSpath(stateHolder, targetColumnSchema, targetSpath, "target");
                    }
                }
            } else {
                stateHolder.setSuspectState(DataspaceStateHolder.referenceLink(getObjectName()),
                    "target column doesn't exist");
            }
        } else {
            stateHolder.setSuspectState(DataspaceStateHolder.referenceLink(getObjectName()),
                "target table doesn't exist");
        }

        return stateHolder;
    }

    /**
     * Changes the reference on the target column to the currently existing one
     * and re-aggregates the state
     * @param session
     */
    public void recompileReferenceLink(Session session) {
        //try to find target column by the name
        String targetColumnSchemaNameStatement = getTargetColumnSchemaName().name;
        SchemaObject schemaObject = dataspaceStore.schemaManager.findSchemaObject(targetColumnObjectName.parent.name,
                targetColumnSchemaNameStatement, 4);
        if (schemaObject == null) {
            //fall back to lookup by the other object type
            schemaObject = dataspaceStore.schemaManager.findSchemaObject(targetColumnObjectName.parent.name,
                    targetColumnSchemaNameStatement, 3);
        }

        if (schemaObject != null) {
            Table table = null;
            if (schemaObject instanceof AbstractCollection) {
                table = ((AbstractCollection)schemaObject).getBaseTable();
            } else {
                table = (Table)schemaObject;                
            }

            ColumnSchema targetColumnSchema = table.getColumn(targetColumnObjectName.name);
            if (targetColumnSchema != null) {
                // Records whether the old name carried an explicit schema, so the substituted name
                // keeps schema-less names schema-less and getTargetColumnSchemaName() still falls
                // back to the link's schema.
                boolean hasDataspaceName = targetColumnObjectName.schema != null;

                //substitute new object name
                targetColumnObjectName = session.dataspaceStore.nameManager.newObjectName(targetColumnSchema.getObjectName().name,
                        false, 10);
                // The new name takes the parent from the resolved column, so later lookups and
                // buildColumnName use the current table name.
                targetColumnObjectName.parent = targetColumnSchema.getObjectName().parent;
                if (hasDataspaceName) {
                    targetColumnObjectName.schema = targetColumnSchema.getObjectName().schema;
                }
            }
        }

        // If the target table or column is not found, the old name stays and only the state is
        // re-aggregated. The aggregated holder is returned, but its result is discarded here.
        aggregateStateHolder();
    }

    private boolean validateSpath(DataspaceStateHolder stateHolder, ColumnSchema columnSchema,
                                  String spath, String columnType) {
        //spath is validated only if it is given
        if (spath != null && spath.length() > 0) {
            // An spath is checked against the column's semantic type only when the column type
            // allows spaths; otherwise the link is marked suspect.
            if (isSpathAllowedForColumn(columnSchema)) {
                try {
                    // Only the exceptions matter here; the returned class is ignored, and a null
                    // result still counts as valid.
                    ReferenceLink.getTypeAtSpath(columnSchema, spath);
                    return true;
                } catch (ClassNotFoundException cnfe) {
                    stateHolder.setSuspectState(DataspaceStateHolder.referenceLink(getObjectName()),
                        "failed to load type class for " + columnType + " column");
                } catch (ReferencePathException rpe) {
                    stateHolder.setSuspectState(DataspaceStateHolder.referenceLink(getObjectName()),
                        "spath doesn't exist for " + columnType + " column");
                }
            } else {
                stateHolder.setSuspectState(DataspaceStateHolder.referenceLink(getObjectName()),
                    "spath is not allowed for " + columnType + " column");
            }
        }

        // Reached with false for an empty spath as well as for every suspect case, so callers
        // cannot tell "no spath" from "invalid spath".
        return false;
    }

    /**
     * Returns column name in the following format schemaName.tableName.columnName
     * @param columnObjectName
     */
    public static String buildColumnName(ObjectName columnObjectName) {

        // The schema part is used as stored and only table and column names are quoted, e.g.
        // schema S, table "my tab", column c gives the schema statement name, then the quoted
        // table name, then ".c".
        String name = "";
        if (columnObjectName.schema != null) {
            // Without a schema on the column name, the output is only table.column, so it resolves
            // against whatever schema applies when the SQL is run.
            name += columnObjectName.schema.statementName + ".";
        }
        name += NameManager.quoteNameIfNeeded(columnObjectName.parent.name) + "." +
                NameManager.quoteNameIfNeeded(columnObjectName.name);

        return name;
    }

    public int getObjectType() {
        return 37;
    }

    public void setObjectName(ObjectName objectName) {
        this.objectName = objectName;
    }

    public ObjectName getObjectName() {
        return objectName;
    }

    public ObjectName getSchemaName() {
        return objectName.schema;
    }

    public ObjectName getCatalogName() {
        // The catalog is the schema's own schema, so this throws if the link name has no schema.
        return objectName.schema.schema;
    }

    public Grantee getOwner() {
        return objectName.schema.owner;
    }

    public OrderedHashSet getReferences() {
        // Insertion order is kept: the column comes before its table.
        OrderedHashSet set = new OrderedHashSet();
        set.add(sourceColumn.getObjectName());
        set.add(sourceColumn.getObjectName().parent);

        return set;
    }

    public OrderedHashSet getComponents() {
        return new OrderedHashSet();
    }

    public void compile(Session session, SchemaObject parentObject) {
    }

    public String getSQL() {
        return getSQL(objectName.getSchemaQualifiedStatementName());
    }

    public String getSQL(String refLinkNameStatement) {
        StringBuilder sb = new StringBuilder();

        sb.append("CREATE").append(' ').append("REFERENCE").
           append(' ').append("LINK").append(' ').append(refLinkNameStatement).append(' ');

        // A link is written either as a column pair with optional spaths and NULLABLE, or as a
        // join; when both joins are set, the facet join wins.
        if (facetsJoin == null && aspectsJoin == null) {
            sb.append("SOURCE").append(' ');
            sb.append(buildColumnName(sourceColumnObjectName));
            if (sourceSpath != null && sourceSpath.length() > 0) {
                 // The spath is put between single quotes without escaping, so a quote inside it
                 // ends up in the generated statement as is.
                 sb.append(' ').append("SPATH").append(" '").append(sourceSpath).append("'");
            }

            sb.append(' ').append("TARGET").append(' ');
            sb.append(buildColumnName(targetColumnObjectName));
            if (targetSpath != null && targetSpath.length() > 0) {
                sb.append(' ').append("SPATH").append(" '").append(targetSpath).append("'");
            }

            if (nullable) {
                sb.append(' ').append("NULLABLE");
            }
        } else {
            sb.append("AS").append(' ');
            sb.append(facetsJoin != null ? "FACET" : "ASPECT").append(" JOIN ON ");
            sb.append(buildColumnName(sourceColumnObjectName));
            sb.append(", ").append(buildColumnName(targetColumnObjectName));
            sb.append(" ").append(facetsJoin != null ? facetsJoin.getSQL() : aspectsJoin.getSQL());
        }

        // The description is also appended without escaping quotes.
        if (description != null) {
            sb.append(" description '").append(description).append("'");
        }

        return sb.toString();
    }

    public long getChangeTimestamp() {
        return 0;
    }

    public static boolean isSpathAllowedForColumn(ColumnSchema columnSchema) {
        return isSpathAllowedForType(columnSchema.getDataType());
    }

    public static boolean isSpathAllowedForType(Type dataType) {
        // A column without a data type is treated as spath-capable; getColumnTypeName then returns
        // null for it, and getTypeAtSpath returns null.
        if (dataType == null) {
            return true;
        }

        // Only the JDBC type codes 1111, 1113 and 2000 accept spaths; every other type code
        // rejects them.
        switch(dataType.getJDBCTypeCode()) {
            case 1111:
            case 1113:
            case 2000: return true;
            default: return false;
        }
    }

    public static String getColumnTypeName(ColumnSchema columnSchema) {
        String colTypeName = null;
        if (isSpathAllowedForColumn(columnSchema)) {
            if (columnSchema.getDataType() != null) {
                colTypeName = columnSchema.getDataType().getNameString();
            }
        }

        return colTypeName;
    }

    /**
     * Finds semantic type by type name of the column and returns class for type
     * @param columnSchema
     * @param spath
     * @return type class
     * @exception ClassNotFoundException in case when class doesn't exist
     * @exception ReferencePathException in case spath doesn't exist
     */
    public static Class<?> getTypeAtSpath(ColumnSchema columnSchema, String spath)
            throws ClassNotFoundException, ReferencePathException {
        String colTypeName = getColumnTypeName(columnSchema);
        if (colTypeName != null) {
            // Type names "object" and "other", in any case, have no semantic type to resolve, so
            // no spath check is made and null is returned.
            if (!colTypeName.equalsIgnoreCase("object") && !colTypeName.equalsIgnoreCase("other")) {
                // The semantic type is found through the column's type name, its class is loaded
                // through the system class loader chain, and the path is resolved against that
                // class. If the lookup returns no semantic type, the next line throws
                // NullPointerException rather than a declared exception.
                SemanticType columnSemantic = DataspaceStoreManager.getContext().
                        getSemanticTypeCache().lookupSemanticType(colTypeName);
                Class<?> cl = DataspaceStoreManager.getContext().getSystemClassLoaderChain().
                        loadClass(columnSemantic.getClassName());

                return DataspaceStoreManager.getContext().getSDRManagerFactory().createManager().getTypeAtPath(spath, cl);
            }
        }

        return null;
    }

    public void setFacetsJoin(FacetJoin facetsJoin) {
        this.facetsJoin = facetsJoin;
    }

    public void setAspectsJoin(AspectJoin aspectsJoin) {
        this.aspectsJoin = aspectsJoin;
    }
}
