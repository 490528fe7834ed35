/*
 * Builds the OData v4 metadata (CSDL) that Apache Olingo serves from the JDBC model of one
 * dataspace. Each public lookup that needs table data calls initJdbc first, which connects once
 * and caches the JdbcModel and the schema named after the dataspace; later calls reuse that cached
 * state. Tables become entity types and entity sets, primary keys become entity keys, columns
 * become properties typed through ComplexTypesHelper, and reference links and foreign keys become
 * navigation properties and bindings. SQL functions become unbound, composable functions with
 * matching function imports. getSchemas gathers all of these into one schema, reading the helper's
 * complex types only after the entity types and functions that register them have been built.
 */
package com.alvitra.omf.odata.v4.server.jdbc;

import com.alvitra.Trace;
import com.alvitra.cli.ds.CollectionType;
import com.alvitra.cli.ds.collection.DirectoryTable;
import com.alvitra.cli.ds.collection.VirtualTable;
import com.alvitra.ds.core.MemoryModel;
import com.alvitra.lib.utils.SemanticTypeResolver;
import org.apache.olingo.commons.api.ODataException;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeKind;
import org.apache.olingo.commons.api.edm.FullQualifiedName;
import org.apache.olingo.commons.api.edm.provider.CsdlAction;
import org.apache.olingo.commons.api.edm.provider.CsdlActionImport;
import org.apache.olingo.commons.api.edm.provider.CsdlAliasInfo;
import org.apache.olingo.commons.api.edm.provider.CsdlAnnotatable;
import org.apache.olingo.commons.api.edm.provider.CsdlAnnotations;
import org.apache.olingo.commons.api.edm.provider.CsdlComplexType;
import org.apache.olingo.commons.api.edm.provider.CsdlEdmProvider;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityContainer;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityContainerInfo;
import org.apache.olingo.commons.api.edm.provider.CsdlEntitySet;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityType;
import org.apache.olingo.commons.api.edm.provider.CsdlEnumType;
import org.apache.olingo.commons.api.edm.provider.CsdlFunction;
import org.apache.olingo.commons.api.edm.provider.CsdlFunctionImport;
import org.apache.olingo.commons.api.edm.provider.CsdlNavigationProperty;
import org.apache.olingo.commons.api.edm.provider.CsdlNavigationPropertyBinding;
import org.apache.olingo.commons.api.edm.provider.CsdlParameter;
import org.apache.olingo.commons.api.edm.provider.CsdlProperty;
import org.apache.olingo.commons.api.edm.provider.CsdlPropertyRef;
import org.apache.olingo.commons.api.edm.provider.CsdlReferentialConstraint;
import org.apache.olingo.commons.api.edm.provider.CsdlReturnType;
import org.apache.olingo.commons.api.edm.provider.CsdlSchema;
import org.apache.olingo.commons.api.edm.provider.CsdlSingleton;
import org.apache.olingo.commons.api.edm.provider.CsdlTerm;
import org.apache.olingo.commons.api.edm.provider.CsdlTypeDefinition;
import com.alvitra.omf.odata.v4.server.jdbc.connector.Jdbc;
import com.alvitra.omf.odata.v4.server.jdbc.connector.JdbcOverFabricConnectionImpl;
import com.alvitra.omf.odata.v4.server.jdbc.model.JdbcModel;
import com.alvitra.omf.odata.v4.server.jdbc.model.JdbcModelGenerator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import static com.alvitra.omf.odata.v4.server.jdbc.ComplexTypesHelper.isPrecisionAndScaleAllowed;
import static com.alvitra.omf.odata.v4.server.jdbc.ComplexTypesHelper.setPropertyAnnotations;
import static com.alvitra.omf.odata.v4.server.jdbc.ODataHelper.encodeEntityName;
import static com.alvitra.omf.odata.v4.server.jdbc.OdataExtendedTypeGroup.table;

public class JdbcEdmProvider implements CsdlEdmProvider {
    private Jdbc jdbc;
    /**
     * Stays null until the first successful model generation in initJdbc; a non-null value is what
     * stops later calls from reconnecting.
     */
    private JdbcModel jdbcModel;
    /**
     * The one schema of the model whose name equals the dataspace name. getFunctions and
     * getFunctionImport read it without calling initJdbc, so another lookup must have loaded it
     * first.
     */
    private JdbcModel.JdbcSchema schema;
    private ComplexTypesHelper complexTypesHelper;
    /**
     * When false, a failure while building one entity type, entity set or function is logged and
     * that item is left out of the result. When true, the failure is thrown to the caller.
     */
    private boolean throwExceptionOnError = false;

    /**
     * The helper receives the namespace here, so the Jdbc instance must already report its
     * dataspace name before any connection is made.
     */
    public JdbcEdmProvider(Jdbc jdbc, SemanticTypeResolver semanticTypeResolver) {
        this.jdbc = jdbc;
        this.complexTypesHelper = new ComplexTypesHelper(semanticTypeResolver, this.getNamespace());
    }

    /**
     * For a dataspace whose full name without node is "ds.sales", the namespace is "ds.sales" and
     * the container name is "ds.sales.Container". The container's qualified name is then namespace
     * "ds.sales" with name "ds.sales.Container".
     */
    private String getNamespace() {
        return jdbc.getDataspaceFullNameWithoutNodeName();
    }

    private String getContainerName() {
        return jdbc.getDataspaceFullNameWithoutNodeName() + ".Container";
    }

    private FullQualifiedName getContainerFQN() {
        return new FullQualifiedName(getNamespace(), getContainerName());
    }

    /**
     * initDefaultComplexTypes runs on every call, while connecting and generating the model happen
     * only while jdbcModel is null. A connect failure is rethrown with only its message, whereas a
     * model generation failure keeps the SQLException as the cause.
     */
    private void initJdbc() throws ODataException {
        complexTypesHelper.initDefaultComplexTypes();
        if (jdbcModel == null) {
            try {
                jdbc.connect();
            } catch (SQLException exception) {
                throw new ODataException("Failed to connect to specified dataspace. Cause: " + exception.getMessage());
            }
            try {
                jdbcModel = new JdbcModelGenerator(JdbcModelGenerator.Scope.ODATA).createJdbcModel(jdbc);
            } catch (SQLException exception) {
                throw new ODataException("Failed to initialize jdbc model. Cause: " + exception.getMessage(), exception);
            }
            // The schema is looked up by getDataspaceName, but the error below reports
            // getDataspaceFullName.
            schema = jdbcModel.schemas.get(jdbc.getDataspaceName());
            if (schema == null) {
                throw new ODataException("Specified schema '" + jdbc.getDataspaceFullName() + "' doesn't exist.");
            }
        }
    }

    @Override
    public CsdlEntityType getEntityType(FullQualifiedName entityTypeName) throws ODataException {
        initJdbc();
        JdbcModel.JdbcTable table = schema.tables.get(ODataHelper.decodeEntityName(entityTypeName.getName()));

        if (table != null) {
            CsdlEntityType entityType = new CsdlEntityType();

            entityType.setName(ODataHelper.encodeEntityName(table.tableName));
            List<CsdlPropertyRef> keys = new ArrayList<>();
            if (table.primaryKey != null) {
                keys.addAll(table.primaryKey.columnNames.stream().map(columnName -> new CsdlPropertyRef().setName(encodeEntityName(columnName))).collect(Collectors.toList()));
            }
            entityType.setKey(keys);

            List<CsdlProperty> properties = new ArrayList<>();
            for (JdbcModel.JdbcColumn column : table.columns) {
                // Resolves the column's SqlEdmType through the helper, whose complex-type map is
                // what getSchemas and getComplexType read later. Any exception from the helper
                // ends the whole entity type.
                SqlEdmType sqlEdmType = complexTypesHelper.getAndAddJdbcTypeOrThrowException(column);
                CsdlProperty property = new CsdlProperty();
                property.setName(encodeEntityName(column.columnName));
                property.setNullable(column.isNullable);
                property.setType(sqlEdmType.getTypeName(getNamespace()));
                property.setCollection(sqlEdmType.isCollection());
                // Precision and scale are copied only for types the helper accepts; for all other
                // types both stay unset on the property.
                if (isPrecisionAndScaleAllowed(sqlEdmType)) {
                    property.setPrecision(column.precision);
                    property.setScale(column.scale);
                }
                setPropertyAnnotations(property, sqlEdmType);
                properties.add(property);
            }
            entityType.setProperties(properties);

            List<CsdlNavigationProperty> navigationProperties = new ArrayList<>();

            // links for reference links
            for (JdbcModel.ReferenceLink referenceLink : table.sourceReferenceLinks) {
                // Only links whose target table is present in this schema become navigation
                // properties; links to any other table are skipped silently.
                JdbcModel.JdbcTable referenceTable = schema.tables.get(referenceLink.targetTableName);
                if (referenceTable != null) {
                    CsdlNavigationProperty navigationProperty = new CsdlNavigationProperty();
                    navigationProperty.setName(encodeEntityName(referenceLink.referenceLinkName));
                    navigationProperty.setType(new FullQualifiedName(this.getNamespace(), encodeEntityName(referenceLink.targetTableName)));
                    navigationProperty.setNullable(referenceLink.nullable);
                    // A nav-prop is collection when primary key of target table is not a sole key or is not the target column
                    navigationProperty.setCollection(referenceTable.primaryKey == null ||
                                                     referenceTable.primaryKey.columnNames.size() > 1 ||
                                                     !referenceTable.primaryKey.columnNames.contains(referenceLink.targetColumnName));
                    navigationProperty.getAnnotations().add(OdataAnnotations.navigationSourceColumn(referenceLink.sourceColumnName));
                    navigationProperty.getAnnotations().add(OdataAnnotations.navigationTargetColumn(referenceLink.targetColumnName));
                    if (referenceLink.description != null) navigationProperty.getAnnotations().add(OdataAnnotations.navigationLinkDescription(referenceLink.description));
                    // The spath and join SQL annotations are added only for non-empty strings,
                    // while the description annotation only needs to be non-null.
                    if (referenceLink.sourceSpath != null && referenceLink.sourceSpath.length() > 0)
                        navigationProperty.getAnnotations().add(OdataAnnotations.navigationSourceSpath(referenceLink.sourceSpath));
                    if (referenceLink.targetSpath != null && referenceLink.targetSpath.length() > 0)
                        navigationProperty.getAnnotations().add(OdataAnnotations.navigationTargetSpath(referenceLink.targetSpath));
                    if (referenceLink.facetsJoinSql != null && referenceLink.facetsJoinSql.length() > 0)
                        navigationProperty.getAnnotations().add(OdataAnnotations.navigationLinkFacetsJoin(referenceLink.facetsJoinSql));
                    if (referenceLink.aspectsJoinSql != null && referenceLink.aspectsJoinSql.length() > 0)
                        navigationProperty.getAnnotations().add(OdataAnnotations.navigationLinkAspectsJoin(referenceLink.aspectsJoinSql));
                    navigationProperties.add(navigationProperty);
                }
            }

            // links for foreign keys
            for (JdbcModel.JdbcForeignKey foreignKey : table.foreignKeys) {
                // The table is the key owner when it holds the foreign key column. The property
                // then points to the referenced (primary key) table; otherwise it points back to
                // the table that holds the foreign key.
                boolean keyOwner = foreignKey.fkTableName.equals(table.tableName);
                String navigationTableName = (keyOwner) ? foreignKey.pkTableName : foreignKey.fkTableName;
                StringBuilder navigationPropertyName = new StringBuilder(ODataHelper.encodeEntityName(navigationTableName));

                // Avoids clashing with names already taken by reference links or earlier keys. The
                // first clash appends "_fk" and each further one appends "1", so the names run
                // orders, orders_fk, orders_fk1, orders_fk11.
                int i = 0;
                while (navigationProperties.stream().filter(p -> p.getName().equals(navigationPropertyName.toString())).count() > 0)
                    navigationPropertyName.append(i++ > 0 ? "1" : "_fk");

                CsdlNavigationProperty navigationProperty = new CsdlNavigationProperty();
                navigationProperty.setName(navigationPropertyName.toString());
                navigationProperty.setType(new FullQualifiedName(this.getNamespace(), encodeEntityName(navigationTableName)));
                // The partner is always named after the current table, regardless of which suffix
                // this property received.
                navigationProperty.setPartner(encodeEntityName(table.tableName));

                // From the owning side the property is contained, non-nullable and single-valued;
                // from the referenced side it is a nullable collection.
                navigationProperty.setContainsTarget(keyOwner);
                navigationProperty.setNullable(!keyOwner);
                navigationProperty.setCollection(!keyOwner);
                // The constraint's property is always the column on this table's side: the foreign
                // key column when this table owns the key, otherwise the primary key column.
                CsdlReferentialConstraint constraint = new CsdlReferentialConstraint();
                if (keyOwner) {
                    constraint.setProperty(encodeEntityName(foreignKey.fkColumnName)).setReferencedProperty(encodeEntityName(foreignKey.pkColumnName));
                } else {
                    constraint.setProperty(encodeEntityName(foreignKey.pkColumnName)).setReferencedProperty(encodeEntityName(foreignKey.fkColumnName));
                }
                navigationProperty.getReferentialConstraints().add(constraint);

                navigationProperties.add(navigationProperty);
            }

            entityType.setNavigationProperties(navigationProperties);
            setCollectionTypeAndModel(entityType, table);

            // Index and trigger annotations are added only when the table has at least one of
            // each.
            if (table.indexes.size() > 0)
                entityType.getAnnotations().add(OdataAnnotations.indexes(table.indexes));
            if (table.triggers.size() > 0)
                entityType.getAnnotations().add(OdataAnnotations.triggers(table.triggers));

            return entityType;
        }
        return null;
    }

    /**
     * Does nothing unless extended types are enabled. The defaults are collection type TABLE with
     * no memory model, and they stay in place when no collection object can be found.
     */
    private void setCollectionTypeAndModel(CsdlEntityType entityType, JdbcModel.JdbcTable table) {
        if (ODataHelper.withExtendedTypes()) {
            CollectionType collectionType = CollectionType.TABLE;
            MemoryModel memoryModel = null;

            if (table.collection == null) {
                // collection object is still not created. Try to find it using corresponding methods.
                if (jdbc instanceof JdbcOverFabricConnectionImpl) {
                    try {
                        table.collection = ((JdbcOverFabricConnectionImpl)jdbc).getDataspaceAccessor().lookupCollection(table.tableName);
                    } catch (Exception exception) {
                        Trace.logException(this, exception, true);
                    }
                }
            }

            if (table.collection != null) {
                collectionType = table.collection.getCollectionType();
                memoryModel = table.collection.getMemoryModel();
            }
            entityType.getAnnotations().add(OdataAnnotations.collectionType(collectionType));
            if (memoryModel != null)
                entityType.getAnnotations().add(OdataAnnotations.collectionMemoryModel(memoryModel));

            // Virtual and directory tables both carry the same server-type annotation, each taken
            // from its own getServerType.
            if (table.collection instanceof VirtualTable) {
                entityType.getAnnotations().add(OdataAnnotations.virtualServerType(((VirtualTable) table.collection).getServerType()));
            }
            if (table.collection instanceof DirectoryTable) {
                entityType.getAnnotations().add(OdataAnnotations.virtualServerType(((DirectoryTable) table.collection).getServerType()));
            }
        }
    }

    @Override
    public CsdlEntitySet getEntitySet(final FullQualifiedName entityContainer, final String entitySetName) throws ODataException {
        initJdbc();
        if (entityContainer.equals(getContainerFQN())) {
            JdbcModel.JdbcTable table = schema.tables.get(ODataHelper.decodeEntityName(entitySetName));
            if (table != null) {
                CsdlEntitySet entitySet = new CsdlEntitySet();
                entitySet.setName(encodeEntityName(table.tableName));
                entitySet.setType(new FullQualifiedName(this.getNamespace(), encodeEntityName(table.tableName)));

                List<CsdlNavigationPropertyBinding> navigationPropertyBindings = new ArrayList<>();
                // Each foreign key yields a binding whose path and target are both the other
                // table's encoded name, chosen the same way as in getEntityType.
                for (JdbcModel.JdbcForeignKey foreignKey : table.foreignKeys) {
                    String navigationTableName = (foreignKey.fkTableName.equals(table.tableName)) ? foreignKey.pkTableName : foreignKey.fkTableName;
                    CsdlNavigationPropertyBinding navigationPropertyBinding = new CsdlNavigationPropertyBinding();
                    navigationPropertyBinding.setPath(encodeEntityName(navigationTableName));
                    navigationPropertyBinding.setTarget(encodeEntityName(navigationTableName));
                    navigationPropertyBindings.add(navigationPropertyBinding);
                }

                // Reference-link bindings use the link name as path and follow the same rule as
                // getEntityType: only links whose target table exists get one.
                for (JdbcModel.ReferenceLink referenceLink : table.sourceReferenceLinks) {
                    if (schema.tables.get(referenceLink.targetTableName) != null) {
                        CsdlNavigationPropertyBinding navigationPropertyBinding = new CsdlNavigationPropertyBinding();
                        navigationPropertyBinding.setPath(encodeEntityName(referenceLink.referenceLinkName));
                        navigationPropertyBinding.setTarget(encodeEntityName(referenceLink.targetTableName));
                        navigationPropertyBindings.add(navigationPropertyBinding);
                    }
                }
                entitySet.setNavigationPropertyBindings(navigationPropertyBindings);

                return entitySet;
            }
        }
        return null;
    }


    @Override
    public List<CsdlSchema> getSchemas() throws ODataException {
        initJdbc();
        List<CsdlSchema> schemas = new ArrayList<>();
        CsdlSchema schema = new CsdlSchema();
        schema.setNamespace(this.getNamespace());

        List<CsdlEntityType> entityTypes = new ArrayList<>();
        // Table names are encoded here and decoded again inside getEntityType.
        for (String tableName : this.schema.tables.keySet()) {
            try {
                entityTypes.add(getEntityType(new FullQualifiedName(this.getNamespace(), encodeEntityName(tableName))));
            } catch (ODataException exception) {
                if (throwExceptionOnError)
                    throw exception;
                else
                    Trace.logError(this, "Failed to get entity type for table '" + tableName + "'. Cause: " + exception.getMessage());
            }
        }
        schema.setEntityTypes(entityTypes);

        schema.setFunctions(this.getFunctions(null));
        schema.setComplexTypes(new ArrayList<>(complexTypesHelper.getComplexTypes().values()));
        schema.setEntityContainer(this.getEntityContainer());
        schemas.add(schema);
        return schemas;
    }

    @Override
    public CsdlEntityContainer getEntityContainer() throws ODataException {
        initJdbc();
        CsdlEntityContainer container = new CsdlEntityContainer();
        container.setName(this.getContainerName());

        List<CsdlEntitySet> entitySets = new ArrayList<>();
        for (String tableName : schema.tables.keySet()) {
            try {
                entitySets.add(getEntitySet(this.getContainerFQN(), encodeEntityName(tableName)));
            } catch (ODataException exception) {
                if (throwExceptionOnError)
                    throw exception;
                else
                    Trace.logError(this, "Failed to get entity set for table '" + tableName + "'. Cause: " + exception.getMessage());
            }
        }
        container.setEntitySets(entitySets);

        List<CsdlFunctionImport> functionImports = new ArrayList<>();
        for (String functionName : schema.functions.keySet()) {
            functionImports.add(getFunctionImport(this.getContainerFQN(), encodeEntityName(functionName)));
        }
        container.setFunctionImports(functionImports);

        return container;
    }

    @Override
    public List<CsdlFunction> getFunctions(FullQualifiedName functionName) throws ODataException {
        List<CsdlFunction> functions = new ArrayList<>();

        if (functionName == null) {
            // create all functions
            for (JdbcModel.JdbcFunction jdbcFunction : schema.functions.values()) {
                try {
                    functions.add(createFunction(jdbcFunction));
                } catch (ODataException exception) {
                    if (throwExceptionOnError)
                        throw exception;
                    else
                        Trace.logError(this, "Failed to create function '" + jdbcFunction.functionName + "'. Cause: " + exception.getMessage());
                }
            }
        } else {
            // try to create and return corresponding function only
            JdbcModel.JdbcFunction jdbcFunction = schema.functions.get(ODataHelper.decodeEntityName(functionName.getName()));
            if (jdbcFunction != null)
                functions.add(createFunction(jdbcFunction));
        }

        return functions;
    }

    /**
     * Every function is unbound and composable. Arguments are mapped like table columns, including
     * the precision and scale rule and the type annotations.
     */
    private CsdlFunction createFunction(JdbcModel.JdbcFunction jdbcFunction) throws ODataException {
        CsdlFunction function = new CsdlFunction();
        function.setName(ODataHelper.encodeEntityName(jdbcFunction.functionName));
        function.setBound(false);
        function.setComposable(true);

        List<CsdlParameter> parameters = new ArrayList<>();
        for (JdbcModel.JdbcColumn argument : jdbcFunction.arguments) {
            SqlEdmType sqlEdmType = complexTypesHelper.getAndAddJdbcTypeOrThrowException(argument);
            CsdlParameter parameter = new CsdlParameter();
            parameter.setName(encodeEntityName(argument.columnName));
            parameter.setNullable(argument.isNullable);
            parameter.setType(sqlEdmType.getTypeName(getNamespace()));
            parameter.setCollection(sqlEdmType.isCollection());
            if (isPrecisionAndScaleAllowed(sqlEdmType)) {
                parameter.setPrecision(argument.precision);
                parameter.setScale(argument.scale);
            }
            setPropertyAnnotations(parameter, sqlEdmType);
            parameters.add(parameter);
        }
        function.setParameters(parameters);

        // A scalar result takes precedence over a result table. A function with neither gets no
        // return type.
        if (jdbcFunction.result != null) {
            // atomic or java type result
            CsdlReturnType returnType = new CsdlReturnType();
            SqlEdmType sqlEdmType = complexTypesHelper.getAndAddJdbcTypeOrThrowException(jdbcFunction.result);

            // For a result in the collection type group, the Java Object type is registered first.
            // The helper's SqlEdmType is then cloned before it is switched to a collection of
            // OBJECT_TYPE, so that the original instance is left as it was.
            if (sqlEdmType.getTypeGroup() == OdataExtendedTypeGroup.collection) {
                // define Java type object making it collection and changing complexTypeName to Object.
                complexTypesHelper.getAndAddJavaTypeOrThrowException("", Object.class);

                sqlEdmType = sqlEdmType.clone();
                sqlEdmType.setCollection(true);
                sqlEdmType.setComplexTypeName(SqlEdmType.OBJECT_TYPE);

                // No precision or scale is set on this path, whatever the underlying type.
                returnType.setType(sqlEdmType.getTypeName(getNamespace()));
                returnType.setNullable(jdbcFunction.result.isNullable);
                returnType.setCollection(true);
            } else {
                returnType.setType(sqlEdmType.getTypeName(getNamespace()));
                returnType.setNullable(jdbcFunction.result.isNullable);
                returnType.setCollection(sqlEdmType.isCollection());
                if (isPrecisionAndScaleAllowed(sqlEdmType)) {
                    returnType.setPrecision(jdbcFunction.result.precision);
                    returnType.setScale(jdbcFunction.result.scale);
                }
            }
            function.setReturnType(returnType);

            // The function is annotated from the final SqlEdmType, so a collection result carries
            // the annotations of the altered clone.
            setPropertyAnnotations(function, sqlEdmType);
        } else if (jdbcFunction.resultTable.size() > 0) {
            // For a function named top_sales, the row type is top_salesResultRow. It is built from
            // the unencoded function name and registered with the helper as a complex type, and
            // the function returns a collection of it.
            String resultComplexTypeName = jdbcFunction.functionName + "ResultRow";
            complexTypesHelper.addComplexTypeForTableRow(resultComplexTypeName, jdbcFunction.resultTable);

            CsdlReturnType returnType = new CsdlReturnType();
            returnType.setType(new FullQualifiedName(this.getNamespace(), resultComplexTypeName));
            returnType.setCollection(true);

            function.setReturnType(returnType);

            // With extended types on, the function is also annotated with the table type group,
            // marking a tabular result.
            if (ODataHelper.withExtendedTypes()) {
                // provide group as table
                function.getAnnotations().add(OdataAnnotations.typeGroup(table));
            }
        }

        return function;
    }

    @Override
    public CsdlFunctionImport getFunctionImport(FullQualifiedName entityContainer, String functionImportName) throws ODataException {
        CsdlFunctionImport functionImport = null;
        JdbcModel.JdbcFunction jdbcFunction = schema.functions.get(ODataHelper.decodeEntityName(functionImportName));

        if (jdbcFunction != null) {
            functionImport = new CsdlFunctionImport();
            functionImport.setName(encodeEntityName(functionImportName));
            functionImport.setFunction(new FullQualifiedName(this.getNamespace(), encodeEntityName(functionImportName)));
            functionImport.setIncludeInServiceDocument(true);
            // For the .NET database client, the import's entity set is the first table name the
            // schema's table map yields. If the schema has no tables, no entity set is set.
            if (ODataHelper.isDatabaseDotNetClient())
                // uses the first entity set only
                for (String entitySetName : schema.tables.keySet()) {
                    functionImport.setEntitySet(entitySetName);
                    break;
                }
        }
        return functionImport;
    }

    @Override
    public CsdlTerm getTerm(FullQualifiedName termName) throws ODataException {
        // Accepts any term name and returns a String-typed term named with the full qualified
        // string, for example "ns.Label".
        return new CsdlTerm().setName(termName.getFullQualifiedNameAsString()).setType(EdmPrimitiveTypeKind.String.name());
    }

    @Override
    public CsdlEntityContainerInfo getEntityContainerInfo(final FullQualifiedName entityContainerName) throws ODataException {
        // A null name also matches, so callers without a container name receive this provider's
        // container.
        if (entityContainerName == null || this.getContainerFQN().equals(entityContainerName))
            return new CsdlEntityContainerInfo().setContainerName(this.getContainerFQN());
        else return null;
    }

    @Override
    public CsdlEnumType getEnumType(FullQualifiedName enumTypeName) throws ODataException {
        return null;
    }

    @Override
    public CsdlTypeDefinition getTypeDefinition(FullQualifiedName typeDefinitionName) throws ODataException {
        return null;
    }

    @Override
    public CsdlComplexType getComplexType(FullQualifiedName complexTypeName) throws ODataException {
        // Looks up by simple name only, ignoring the namespace. It returns null for any type the
        // helper has not registered yet, for example a result-row type before its function has
        // been built.
        return (CsdlComplexType) complexTypesHelper.getComplexTypes().get(complexTypeName.getName());
    }

    @Override
    public List<CsdlAction> getActions(FullQualifiedName actionName) throws ODataException {
        return null;
    }

    @Override
    public CsdlSingleton getSingleton(FullQualifiedName entityContainer, String singletonName) throws ODataException {
        return null;
    }

    @Override
    public CsdlActionImport getActionImport(FullQualifiedName entityContainer, String actionImportName) throws ODataException {
        return null;
    }

    @Override
    public List<CsdlAliasInfo> getAliasInfos() throws ODataException {
        return null;
    }

    @Override
    public CsdlAnnotations getAnnotationsGroup(FullQualifiedName targetName) throws ODataException {
        return null;
    }

    @Override
    public CsdlAnnotatable getAnnoatatable(FullQualifiedName annotatedName) throws ODataException {
        return null;
    }

}
