package com.alvitra.sdo.sql;

import com.alvitra.Trace;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.omf.FactoryManagerException;
import com.alvitra.omf.SerializerSupport;
import com.alvitra.omf.SerializerSupportException;
import com.alvitra.omf.serializer.SerializerFactory;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.sdo.StructuredDataObject;
import com.alvitra.sdo.excp.DatabaseSQLException;
import com.alvitra.sdo.excp.SQLQueryException;
import com.alvitra.sdo.excp.SQLQueryParseException;
import com.alvitra.sdo.excp.SQLQueryValidationException;
import com.alvitra.sdo.rowset.ColumnDescriptor;
import com.alvitra.sdo.rowset.MetaDataException;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.rowset.RowSetFactory;
import com.alvitra.sdo.sql.enums.SQLQueryParameterMode;
import com.alvitra.sdo.sql.enums.SQLQueryType;
import com.alvitra.sdo.sql.enums.SQLTypeToken;
import com.alvitra.sdo.sql.syntax.SQLQuerySyntax;
import com.alvitra.sef.dispatcher.AbstractFabricContextFactory;
import com.alvitra.sef.mf.admin.FabricContextType;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * This class is responsible for the creation of various SQLQuery object structures.  It is also responsible for the creation and 
 * parsing of SQLQuery objects as well as object structure verification and it also executes operations on SQLQuery objects 
 * (precompiled database operations).  
 * 
 */
public class SQLQueryFactory extends AbstractFabricContextFactory implements SerializerSupport {

    private static final String SET_CLAUSE = "SET";
    private static final String WHERE_CLAUSE = "WHERE";

    protected static SQLQueryFactory instance = null;

    /**
     * Get the shared factory instance, creating it on first use.
     * 
     * @return Returns the instance.
     */
    public static SQLQueryFactory getInstance() {
        // Creation is not synchronized, so two threads calling this at the same time may each
        // build an instance.
        if (instance == null) {
            instance = new SQLQueryFactory();
        }
        return instance;
    }//end of getInstance()

    /**
     * Initialize serializer support.  Alias all supported types that are not aliased yet.
     * 
     * @param factory The serializer factory.
     * @param serializerName The serializer name.
     * @throws SerializerSupportException
     */
    @Override
    public void initSerializer(SerializerFactory factory, String serializerName) throws SerializerSupportException {
        // Types already aliased under their name are skipped, so calling this again on the same
        // factory leaves existing aliases unchanged.
        for (SemanticType type : getSupportedTypes()) {
            try {
                if (!factory.isAliased(type.getTypeName())) {
                    factory.alias(type);
                }
            } catch (FactoryManagerException ex) {
                throw new SerializerSupportException(ex);
            }
        }
    }

    /**
     * Get the semantic type by instantiating an instance and resolving the name and
     * description.
     *
     * @return The semantic type.
     * @throws UtilitiesException
     */
    public static SemanticType getSQLQueryType() throws UtilitiesException {
        StructuredDataObject sdo = (SQLQuery)ClassUtils.createFromClassName
                (SQLQueryFactory.class, SQLQuery.class.getName(), true);
        SemanticType type = new SemanticType("SQLQuery", sdo.getClass().getName());
        type.setDescription("A data object that represents an SQL Query.");
        type.setAncestorType("StructuredDataObject");
        return type;
    }//end of getSQLQueryType()
    
    
    /**
     * Get the default sql query parameter semantic type by instantiating 
     * an instance and resolving the name and description. 
     *
     * @return The semantic type.
     * @throws UtilitiesException
     */
    public static SemanticType getSQLParameterType() throws UtilitiesException{
        StructuredDataObject sdo = new SQLQueryParameter();
        SemanticType type = new SemanticType("SQLQueryParameter", sdo.getClass().getName());
        type.setDescription("A data object that represents an SQL Query parameter.");
        type.setAncestorType("SQLQuery");        
        return type;
    }//end of getSQLParameterType()
    

    /**
     * Get the semantic type by instantiating an instance and resolving the name and
     * description.
     *
     * @return The semantic type.
     * @throws UtilitiesException
     */
    public static SemanticType getSQLQueryBatchType() throws UtilitiesException {
        StructuredDataObject sdo = (SQLQueryBatch)ClassUtils.createFromClassName(SQLQueryFactory.class, SQLQueryBatch.class.getName(), true);
        SemanticType type = new SemanticType("SQLQueryBatch", sdo.getClass().getName());
        type.setDescription("A data object that represents an SQL Query Batch.");
        type.setAncestorType("StructuredDataObject");
        return type;

    }//end of getSQLQueryBatchType()

    /* --------------------------------------------------------------------------------
       C R E A T E      SQLQueryStatement METHODS 
       -------------------------------------------------------------------------------- */


    /**
     * Create a new instance of column set.
     * 
     * @return The new instance.
     */
    public static SQLColumnSet createColumnSet() {
        return new SQLColumnSet();
    }//end of createColumnSet()


    /**
     * Create a new instance of column set.
     * 
     * @param resultSet
     * @return The new instance of column set.
     * @throws java.sql.SQLException
     * @throws com.alvitra.sdo.excp.SQLQueryValidationException
     * @throws com.alvitra.sdo.rowset.MetaDataException
     */
    public static SQLColumnSet createColumnSet(ResultSet resultSet) throws java.sql.SQLException, SQLQueryValidationException, MetaDataException {
        // A RowSet supplies its own column descriptors, so it is routed to the RowSet overload
        // rather than JDBC metadata.
        if (resultSet instanceof RowSet) {
            return createColumnSet((RowSet)resultSet);
        }

        ResultSetMetaData metaData = resultSet.getMetaData();
        SQLQueryParameter param;

        if (metaData == null) {
            throw new java.sql.SQLException("Result set meta data is null.");
        }

        SQLColumnSet sqlColumnSet = createColumnSet();
        // JDBC column indexes are 1-based; each column keeps its index as ordinal.
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            param = new SQLQueryParameter(metaData.getColumnName(i),
                    metaData.getColumnType(i),
                    metaData.getColumnTypeName(i),
                    (metaData.isNullable(i) == ResultSetMetaData.columnNullable) ? true : false,
                    null, //no default value
                    null, //no value
                    0, //length not specified
                    0, //precision not specified
                    0, //scale not specified
                    false, //not searchable
                    false, //not a return code
                    i, //ordinal
                    SQLQueryParameterMode.IN.getMode()); //IN mode

            // This result is discarded; the value actually stored comes from the
            // generateDefaultValue call in addColumn below.
            if (!param.isNullable()) {
                param.generateDefaultValue();
            }

            sqlColumnSet.addColumn(param.getName(),
                    SQLTypeToken.getTypeById(param.getType()),
                    param.generateDefaultValue());
        }

        return sqlColumnSet;
    }//end of createColumnSet()

    /**
     * Create a new instance of SQLColumnSet.
     * 
     * @param rowSet
     * @return The instance of SQLColumnSet.
     * @throws com.alvitra.sdo.rowset.MetaDataException
     * @throws com.alvitra.sdo.excp.SQLQueryValidationException
     */
    public static SQLColumnSet createColumnSet(RowSet rowSet) throws MetaDataException, SQLQueryValidationException {

        RowMetaData metaData = rowSet.getRowMetaData();
        SQLQueryParameter param;
        ColumnDescriptor columnDescriptor;
        SQLColumnSet sqlColumnSet = createColumnSet();

        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            columnDescriptor = metaData.getColumnDescriptor(i);
            param = new SQLQueryParameter(columnDescriptor.getName(),
                    columnDescriptor.getSQLType(),
                    null,
                    columnDescriptor.isNullable(),
                    null, //no default value
                    null, //no value
                    0, //length not specified
                    0, //precision not specified
                    0, //scale not specified
                    false, //not searchable
                    false, //not a return code
                    i, //ordinal
                    SQLQueryParameterMode.IN.getMode()); //IN mode

            if (!param.isNullable()) {
                param.generateDefaultValue();
            }

            sqlColumnSet.addColumn(param.getName(),
                    SQLTypeToken.getTypeById(param.getType()),
                    param.generateDefaultValue());
        }

        return sqlColumnSet;
    }//end of createColumnSet()


    /**
     * Create a new instance of SQLQuery object.
     * 
     * @param sqlScript
     * @return The instance of SQLQuery object.
     * @throws SQLQueryParseException
     * @throws SQLQueryValidationException
     */
    public static SQLQuery createQuery(String sqlScript) throws SQLQueryParseException, SQLQueryValidationException {

        checkContext();

        // A null script is rejected before parsing, so the parser always receives text.
        if (sqlScript == null) {
            throw new NullPointerException();
        }

        return parse(null, sqlScript);

    }//end of createQuery()

    /**
     * Create a new instance of SQL query batch.
     * 
     * @param sqlScript
     * @return The instance of SQL query batch.
     * @throws SQLQueryParseException
     * @throws SQLQueryValidationException
     */
    public static SQLQueryBatch createBatch(String sqlScript) throws SQLQueryParseException, SQLQueryValidationException {

        checkContext();


        if (sqlScript == null) {
            throw new NullPointerException();
        }

        List<String> saveStrings = new ArrayList<String>();
        String sql = extractStrings(sqlScript, saveStrings);

        List<String> scripts = new ArrayList<String>();
        StringBuffer script;
        int i = 0;

        // Semicolons are split only after quoted text has been pulled out, so a ';' inside a
        // string literal does not end a statement.
        StringTokenizer proc = new StringTokenizer(sql, ";", /*no*/false);
        while (proc.hasMoreTokens()) {

            String token = proc.nextToken().trim();
            if ("".equals(token)) {
                continue;
            }

            script = new StringBuffer();
            // Each "?" brick stands for one extracted string, restored in order; the shared index
            // i runs across all statements because extractStrings numbered them over the whole
            // script.
            String[] bricks = token.split("\\s");
            for (String brick : bricks) {
                // A bare "?" written by the user as a placeholder also matches here and consumes
                // the next saved string, shifting every later restoration by one.
                if ("?".equals(brick)) {
                    script.append(saveStrings.get(i++));
                } else {
                    script.append(brick);
                }

                // Whitespace runs collapse to single spaces; split on single whitespace characters
                // yields empty bricks for consecutive blanks, each still followed by a space.
                script.append(" ");
            }

            scripts.add(script.toString().trim());
        }


        List<SQLQuery> objects = new ArrayList<SQLQuery>();
        SQLQuery object;
        for (String scriptTemp : scripts) {
            object = createQuery(scriptTemp);
            objects.add(object);
        }

        return new SQLQueryBatch(objects);
    }

    /**
     * Convert the SQL query object to SQL.
     * 
     * @param object
     * @return The SQL.
     * @throws SQLQueryParseException
     * @throws SQLQueryValidationException
     */
    public static String toSQL(SQLQuery object) throws SQLQueryParseException, SQLQueryValidationException {

        checkContext();

        List<Object> bricks = new ArrayList<Object>();
        parse(bricks, object);

        StringBuffer sql = new StringBuffer();

        for (Object brick : bricks) {

            if (brick instanceof String) {
                sql.append((String)brick).append(" ");

            } else if (brick instanceof SQLQueryParameter) {
                sql.append("? ");
            }
        }

        String out = sql.toString();

        if (object.isCallable()) {
            // A script already in brace form is not wrapped a second time.
            if (!out.trim().startsWith("{")) {
                out = "{" + out + "}";
            }
        }

        return out;
    }//end of toSQL()


    /*----------------------------------------------------------------------------------------------------------------------------
    D A T A B A S E    Q U E R Y    E X E C U T I O N      M E T H O D S
    ------------------------------------------------------------------------------------------------------------------------------*/

    /**
     * Render the SQL query as it would look without the prepared statement reference.
     * 
     * @param object
     * @return Returns the sql as it would look without the prepared statement reference.
     */
    private static String renderCallable(SQLQuery object) throws SQLQueryParseException, SQLQueryValidationException {

        SQLQueryParameter param;
        List<Object> bricks = new ArrayList<Object>();
        parse(bricks, object);

        StringBuffer sql = new StringBuffer();
        String value;

        for (Object brick : bricks) {

            if (brick instanceof String) {
                sql.append((String)brick).append(" ");
            } else if (brick instanceof SQLQueryParameter) {
                param = (SQLQueryParameter)brick;

                // OUT parameters have no input value, so their name is written in place of a
                // value.
                if (param.getMode() == SQLQueryParameterMode.OUT.getMode()) {
                    sql.append(param.getName()).append(" ");
                } else {
                    if ((value = param.renderValue()) != null) {
                        sql.append(value).append(" ");
                    } else {
                        sql.append("NULL ");
                    }
                }
            }
        }

        // The trailing space is trimmed before the braces so the output reads "{call p(...)}".
        return "{" + sql.toString().trim() + "}";
    }//end of renderCallable()
    
    
    /**
     * Render an SQL object as a string.
     * 
     * @param object 
     * @return Returns the string value of the SQL query object.
     * @throws SQLQueryParseException
     * @throws SQLQueryValidationException
     */
    private static String renderUpdateQuery(SQLQuery object) throws SQLQueryParseException, SQLQueryValidationException {
        
        StringBuffer sql = new StringBuffer();
        List<SQLQueryParameter> setParameters = new ArrayList<SQLQueryParameter>();
        List<SQLQueryParameter> whereClauseParameters = new ArrayList<SQLQueryParameter>();
        
        //ignore case
        int pos = object.getSqlScript().toUpperCase().indexOf(SET_CLAUSE);
        if (pos == -1){
            throw new SQLQueryParseException(5043, "Update query does not have 'set' statement.");
        }
        
        // Everything before SET, for example "UPDATE t ", is kept verbatim as the statement head.
        String updatedTable = object.getSqlScript().substring(0, pos);        
        
        // WHERE is searched only after SET, so a WHERE-like token in the table name cannot be
        // picked up.
        int wherePos = object.getSqlScript().toUpperCase().indexOf(WHERE_CLAUSE, pos);
        String whereClause = null;
        String setClause;
        if (wherePos != -1){
            // Skipping SET_CLAUSE.length() + 1 drops the keyword and the one character after it;
            // for "UPDATE t SET a = 1 WHERE b = 2" the set clause is "a = 1 " and the where clause
            // "b = 2".
            setClause = object.getSqlScript().substring(pos + 1 + SET_CLAUSE.length(), wherePos);
            whereClause = object.getSqlScript().substring(wherePos + 1 + WHERE_CLAUSE.length());
        } else {
            setClause = object.getSqlScript().substring(pos + 1 + SET_CLAUSE.length());
        }
        
        Iterator<SQLQueryParameter> iter = object.getParameterIterator();
        SQLQueryParameter param;
        int counter = 0;
        while (iter.hasNext()){
            param = iter.next();
            SQLQueryParameter temp;
            // Only parameters whose value was set are rendered; unset ones are left out of both
            // clauses and so out of the resulting SQL.
            if (param.isValueSet()){
                String name = param.getName(); 
                int type = param.getType(); 
                String typeName = param.getTypeName(); 
                boolean nullable = param.isNullable(); 
                String defaultValue = param.getDefaultValue(); 
                String value = param.getValue(); 
                int length = param.getLength();
                int precision = param.getPrecision(); 
                int scale = param.getScale(); 
                boolean searchable = param.isSearchable(); 
                boolean returnCode = param.isReturnCode();
                
                // Ordinals of the copies are renumbered 1, 2, ... over the set parameters only,
                // independent of their original ordinals.
                counter++;

                temp = new SQLQueryParameter(name, type, typeName, nullable, defaultValue,
                        value, length, precision, scale, searchable, returnCode, counter, param.getMode());                
                // Membership is a substring test on the clause text, so a parameter named "id" is
                // placed in SET if the set clause merely contains "id" inside another name; SET is
                // checked first and wins over WHERE.
                if (setClause.contains(temp.getName())){
                    setParameters.add(temp);
                }else if ((whereClause != null) && whereClause.contains(temp.getName())){
                    whereClauseParameters.add(temp);
                }
            }
            
         }
        
        sql.append(updatedTable);
        
        sql.append(SET_CLAUSE).append(' ');     
        
        boolean first = true;
        
        for (SQLQueryParameter queryParam : setParameters){
            if (!first){
                sql.append(',');
            }else{
                first = false;
            }
            
            sql.append(queryParam.getName() + " = " + queryParam.renderValue());
        }
        
        // With no matched WHERE parameters the WHERE clause is dropped entirely, not copied from
        // the original script.
        if (whereClauseParameters.size() > 0){
            sql.append(' ').append(WHERE_CLAUSE).append(' ');
            
            first = true;
            for (SQLQueryParameter queryParam : whereClauseParameters){
                if (!first){
                    sql.append(" AND ");
                }else{
                    first = false;
                }
                
                sql.append(queryParam.getName() + " = " + queryParam.renderValue());
            }
        }
        
        sql.toString();
        
        return sql.toString().trim();
    }

    
    
    


    /**
     * Render the SQL query as it would look without the prepared statement reference.
     * 
     * @param object
     * @return Returns the sql as it would look without the prepared statement reference.
     */
    public static String renderQuery(SQLQuery object) throws SQLQueryParseException, SQLQueryValidationException {

        checkContext();

        // Callable and UPDATE queries take dedicated renderers; only the remaining types go
        // through the generic brick rendering.
        if (object.isCallable()) {
            return renderCallable(object);
        }
        
        if (object.getQueryType() == SQLQueryType.UPDATE.getId()){
            return renderUpdateQuery(object);
        }

        SQLQueryParameter param;
        List<Object> bricks = new ArrayList<Object>();
        parse(bricks, object);

        StringBuffer sql = new StringBuffer();
        String value;

        for (Object brick : bricks) {

            if (brick instanceof String) {
                sql.append((String)brick).append(" ");
            } else if (brick instanceof SQLQueryParameter) {
                param = (SQLQueryParameter)brick;
                // A parameter without a rendered value is written as the SQL literal NULL.
                if ((value = param.renderValue()) != null) {
                    sql.append(value).append(" ");
                } else {
                    sql.append("NULL ");
                }
            }
        }

        return sql.toString();

    }//end of renderQuery()

    /**
     * Render all of the SQL queries in this SQLQuery batch as it would look without the prepared statement references. These queries should be executed sequentially,
     * as one would expect in a series of data base statements.
     * 
     * @param batch
     * @return Returns all of the queries in this SQLQueryBatch.
     */
    public static String renderBatch(SQLQueryBatch batch) throws SQLQueryParseException, SQLQueryValidationException {

        checkContext();

        StringBuffer result = new StringBuffer();
        String temp;
        SQLQuery query;
        Iterator<SQLQuery> iter = batch.getObjectIterator();

        while (iter.hasNext()) {
            query = iter.next();
            temp = renderQuery(query);
            result.append(temp).append(";\n");
        }

        return result.toString();
    }//end of renderBatch()

    /**
     * Create JDBC database callable statement for specified SQL query object.
     * 
     * @param connection A database connection. 
     * @param object SQL query object.
     * @return The new instance of callable statement.
     * @throws SQLQueryParseException
     * @throws SQLQueryValidationException
     * @throws DatabaseSQLException
     */
    public static CallableStatement createCallableStatement(Connection connection, SQLQuery object) throws SQLQueryParseException, SQLQueryValidationException, DatabaseSQLException {

        checkContext();

        if (!object.isCallable()) {
            throw new SQLQueryValidationException(5064, "SQL query is not a Callable Statement (stored procedure).");
        }

        return (CallableStatement)createStatement(connection, object);
    }//end of createCallableStatement()


    /**
     * Create JDBC data base prepared statement for the specified SQL query object.
     * 
     * @param connection A data base connection.
     * @param object The SQL query object.
     * @return The new instance of prepared statement.
     * @throws SQLQueryParseException
     * @throws SQLQueryValidationException
     */
    public static PreparedStatement createPreparedStatement(Connection connection, SQLQuery object) throws SQLQueryParseException, SQLQueryValidationException, DatabaseSQLException {

        checkContext();

        if (object.isCallable()) {
            throw new SQLQueryValidationException(5063, "SQL query is a Callable Statement and cannot be prepared.");            
        }
        if (object.getQueryType() == SQLQueryType.UPDATE.getId()){
            return (PreparedStatement)createStatementForUpdate(connection, object); 
        }

        return (PreparedStatement)createStatement(connection, object);
    }//end of createPreparedStatement()

    /**
     * Create the JDBC statement given the connection and the sql query object.
     * 
     * @param connection
     * @param object
     * @return The new instance of statement.
     * @throws SQLQueryParseException
     * @throws SQLQueryValidationException
     * @throws DatabaseSQLException
     */
    protected static Statement createStatement(Connection connection, SQLQuery object) throws SQLQueryParseException, SQLQueryValidationException, DatabaseSQLException {

            SQLQueryParameter param;
            List<Object> bricks = new ArrayList<Object>();
        parse(bricks, object);

        StringBuffer sql = new StringBuffer();
        List<SQLQueryParameter> parameters = new ArrayList<SQLQueryParameter>();

        // String bricks and parameter bricks come from the parse in statement order; each
        // parameter becomes one "?", and parameters are bound in the same order.
        for (Object brick : bricks) {

            if (brick instanceof String) {
                sql.append((String)brick).append(" ");

            } else if (brick instanceof SQLQueryParameter) {
                param = (SQLQueryParameter)brick;
                parameters.add(param);
                sql.append("? ");
            }
        }


        String sqlScript = sql.toString();

        Trace.logDebug(SQLQueryFactory.class, "Prepared Statement SQL : " + sqlScript);

        try {
            PreparedStatement statement;

            if (object.isCallable()) {
                // Callable statements are wrapped in braces to form the JDBC call escape before
                // prepareCall.
                sqlScript = "{" + sqlScript + "}";
                statement = connection.prepareCall(sqlScript);
            } else {
                statement = connection.prepareStatement(sqlScript);
            }

            for (SQLQueryParameter p : parameters) {
                p.prepareValue(statement);
            }

            return statement;

        } catch (java.sql.SQLException e) {
            throw new DatabaseSQLException(e);
        }
    }//end of createStatement()
    
    /**
     * Create the JDBC statement given the connection and the sql query object.
     * 
     * @param connection
     * @param object
     * @return The new instance of statement.
     * @throws SQLQueryParseException
     * @throws SQLQueryValidationException
     * @throws DatabaseSQLException
     */
    protected static Statement createStatementForUpdate(Connection connection, SQLQuery object) throws SQLQueryParseException, SQLQueryValidationException, DatabaseSQLException {

        StringBuffer sql = new StringBuffer();
        List<SQLQueryParameter> setParameters = new ArrayList<SQLQueryParameter>();
        List<SQLQueryParameter> whereClauseParameters = new ArrayList<SQLQueryParameter>();

        
      //ignore case
        int pos = object.getSqlScript().toUpperCase().indexOf(SET_CLAUSE);
        if (pos == -1){
            throw new SQLQueryParseException(5043, "Update query does not have 'set' statement.");
        }
        
        String updatedTable = object.getSqlScript().substring(0, pos);        
        
        int wherePos = object.getSqlScript().toUpperCase().indexOf(WHERE_CLAUSE, pos);
        String whereClause = null;
        String setClause;
        if (wherePos != -1){
            setClause = object.getSqlScript().substring(pos + 1 + SET_CLAUSE.length(), wherePos);
            whereClause = object.getSqlScript().substring(wherePos + 1 + WHERE_CLAUSE.length());
        } else {
            setClause = object.getSqlScript().substring(pos + 1 + SET_CLAUSE.length());
        }
        
        Iterator<SQLQueryParameter> iter = object.getParameterIterator();
        SQLQueryParameter param;
        int counter = 0;
        while (iter.hasNext()){
            param = iter.next();
            SQLQueryParameter temp;
            if (param.isValueSet()){
                String name = param.getName(); 
                int type = param.getType(); 
                String typeName = param.getTypeName(); 
                boolean nullable = param.isNullable(); 
                String defaultValue = param.getDefaultValue(); 
                String value = param.getValue(); 
                int length = param.getLength();
                int precision = param.getPrecision(); 
                int scale = param.getScale(); 
                boolean searchable = param.isSearchable(); 
                boolean returnCode = param.isReturnCode();
                
                counter++;

                temp = new SQLQueryParameter(name, type, typeName, nullable, defaultValue,
                        value, length, precision, scale, searchable, returnCode, counter, param.getMode());
                param.clearIsSetFlag();
                if (setClause.contains(temp.getName())){
                    setParameters.add(temp);
                }else if ((whereClause != null) && whereClause.contains(temp.getName())){
                    whereClauseParameters.add(temp);
                }
            }

        }
        
        sql.append(updatedTable);
        
        sql.append(SET_CLAUSE).append(' ');
        
        // When no set value was supplied the original set clause text is reused unchanged.
        if (setParameters.size() > 0 ){
            boolean first = true;
            
            for (SQLQueryParameter queryParam : setParameters){
                if (!first){
                    sql.append(',');
                }else{
                    first = false;
                }
                
                sql.append(queryParam.getName() + " = ? ");
            }
        } else {
            sql.append(setClause);
        }
        
        
        
        if (whereClauseParameters.size() > 0){
            sql.append(' ').append(WHERE_CLAUSE).append(' ');
            
            boolean first = true;
            
            for (SQLQueryParameter queryParam : whereClauseParameters){
                if (!first){
                    sql.append(" AND ");
                }else{
                    first = false;
                }
                
                sql.append(queryParam.getName() + " = ? ");
            }
        }else if ((whereClause != null) && (whereClause.length() > 0)){
            sql.append(' ').append(WHERE_CLAUSE).append(' ').append(whereClause);            
        }

        String sqlScript = sql.toString();

        Trace.logDebug(SQLQueryFactory.class, "Prepared Statement SQL : " + sqlScript);

        try {
            PreparedStatement statement;

            if (object.isCallable()) {
                sqlScript = "{" + sqlScript + "}";
                statement = connection.prepareCall(sqlScript);
            } else {
                statement = connection.prepareStatement(sqlScript);
            }

            // Binding order must match the "?" order written above: all SET parameters first, then
            // WHERE; the copies' ordinals 1..n are meant to line up with these positions.
            for (SQLQueryParameter p : setParameters) {
                p.prepareValue(statement); 
            }
            
            for (SQLQueryParameter p : whereClauseParameters){
                p.prepareValue(statement);
            }

            return statement;

        } catch (java.sql.SQLException e) {
            throw new DatabaseSQLException(e);
        }
    }//end of createStatementForUpdate()    


    /**
     * Create a callable SQLQuery object given the connection and the stored procedure name. The procedure parameters
     * are obtained from the JDBC database connection.
     * 
     * @param connection
     * @param procedure
     * @return The new instance of SQLQuery object.
     * @throws SQLQueryValidationException
     * @throws DatabaseSQLException
     * @throws SQLQueryParseException
     */
    public static SQLQuery createForCall(Connection connection, String procedure) throws SQLQueryValidationException, DatabaseSQLException, SQLQueryParseException {

        checkContext();

        List<SQLQueryParameter> params = DatabaseDescriptor.getStoredProcedureParameters(procedure, connection);

        StringBuffer str = new StringBuffer();

        str.append("call ").append(procedure).append("(");

        boolean hasReturnCode = false;
        String template;
        int i = 0;
        int last = params.size() - 1;

        for (SQLQueryParameter param : params) {

            // A return code is recognised only in the first position; it gets no placeholder in
            // the argument list and is expressed as "@ReturnCode = " in front of the call.
            if ((i == 0) && param.isReturnCode()) {
                hasReturnCode = true;
                i++;
            } else {

                template = SQLQuerySyntax.getSyntax().generateParameter(param.getName(), SQLTypeToken.getTypeById(param.getType()), param.getTypeName(),
                        param.generateDefaultValue(), SQLQueryParameterMode.getMode(param.getMode()));

                str.append(template);

                // The separator test uses the index over all params, including a skipped return
                // code, so the last argument gets no trailing comma.
                if (i < last) {
                    str.append(", ");
                }
                i++;

            }
        }

        str.append(")");

        String sql = str.toString();
        SQLQueryType type = SQLQueryType.CALL;

        if (hasReturnCode) {
            sql = "@ReturnCode = " + sql;
            type = SQLQueryType.CALL_WITH_RETURN;
        }

        //add the return codes and the expected parameter types
        SQLQuery object = new SQLQuery("{" + sql + "}", type.getId());

        // All parameters, including the return code, are attached to the query, so OUT handling
        // after execution can see every one.
        for (SQLQueryParameter param : params) {
            object.getParameters().add(param);
        }

        return object;
    }//end of createForCall()

    /**
     * Create the SQLQuery object given the connection and the table name. The table column data for the select statement will be obtained from the provided
     * table name and the JDBC database connection.
     * 
     * @param connection The database connection.
     * @param table The table name.
     * 
     * @return The SQLQuery object.
     * @throws com.alvitra.sdo.excp.SQLQueryParseException
     * @throws com.alvitra.sdo.excp.SQLQueryValidationException
     * @throws com.alvitra.sdo.excp.DatabaseSQLException
     */
    public static SQLQuery createForSelect(Connection connection, String table) throws SQLQueryParseException, SQLQueryValidationException, DatabaseSQLException {
        return createForSelect(connection, table, null, null);
    }//end of createForSelect()
    
    /**
     * Create the SQLQuery object given the connection, table name and SELECT column names. The table column 
     * data for the select statement will be obtained from the provided table name and the JDBC database
     * connection and SELECT columns will be verified to make sure they exist in the table.
     * 
     * @param connection The database connection.
     * @param table The table name.
     * @param selectColumns The select column names.
     * 
     * @return The SQLQuery object.
     * @throws com.alvitra.sdo.excp.SQLQueryParseException
     * @throws com.alvitra.sdo.excp.SQLQueryValidationException
     * @throws com.alvitra.sdo.excp.DatabaseSQLException
     */
    public static SQLQuery createForSelect(Connection connection, String table, String[] selectColumns) throws SQLQueryParseException, SQLQueryValidationException, DatabaseSQLException {
        return createForSelect(connection, table, selectColumns,null);
    }
    
    /**
     * Create the SQLQuery object given the connection, table name and SELECT and WHERE column names. The table column 
     * data for the select statement will be obtained from the provided table name and the JDBC database
     * connection and SELECT and WHERE columns will be verified to make sure they exist in the table.
     * 
     * @param connection The database connection.
     * @param table The table name.
     * @param selectColumns The select column names.
     * @param whereColumns The where column names.
     * @return The SQLQuery object.
     * @throws com.alvitra.sdo.excp.SQLQueryParseException
     * @throws com.alvitra.sdo.excp.SQLQueryValidationException
     * @throws com.alvitra.sdo.excp.DatabaseSQLException
     */
    public static SQLQuery createForSelect(Connection connection, String table, String[] selectColumns, String[] whereColumns) throws SQLQueryParseException, SQLQueryValidationException, DatabaseSQLException {
        checkContext();
        
        SQLTableName tableName = SQLTableName.parse(table);
        StringBuffer str = new StringBuffer();
        
        str.append("SELECT ");
        
        if (selectColumns != null){
            for (int i = 0; i < selectColumns.length; i++){
                if (i > 0){
                    str.append(", ");
                }
                str.append(selectColumns[i]);
            }
        } else {
            // Without a column list every column is selected.
            str.append(" * ");
        }              
        
        str.append(" FROM ").append(tableName);
        
        if (whereColumns == null){
            return new SQLQuery(str.toString(), SQLQueryType.SELECT.getId());
        }    
        
        // WHERE ordinals start at 1 because a SELECT has no other parameters before them.
        List<SQLQueryParameter> whereParams = appendWhereClause(connection, tableName, whereColumns, str, 1);        

        SQLQuery sqlQuery = new SQLQuery(str.toString(), SQLQueryType.SELECT.getId());
        for (SQLQueryParameter param : whereParams){
            sqlQuery.getParameters().add(param);
        }
        
        return sqlQuery;
    }//end of createForSelect()

    /**
     * Create the SQLQuery object given the connection and the table name. The table column data for the update statement will be obtained from the provided
     * table name and the JDBC database connection.
     * 
     * @param connection
     * @param table
     * @return The new instance of SQLQuery object.
     * @throws com.alvitra.sdo.excp.SQLQueryValidationException
     * @throws com.alvitra.sdo.excp.SQLQueryParseException 
     * @throws com.alvitra.sdo.excp.DatabaseSQLException 
     */
    public static SQLQuery createForUpdate(Connection connection, String table) throws SQLQueryValidationException, SQLQueryParseException, DatabaseSQLException {
        return createForUpdate(connection, table, null, null);
    }//end of createForUpdate()
    
    /**
     * Create the SQLQuery object given the connection, table name and UPDATE column names. The table column 
     * data for the UPDATE statement will be obtained from the provided table name and the JDBC database
     * connection and update columns will be verified to make sure they exist in the table.
     * 
     * @param connection The database connection.
     * @param table The table name.
     * @param updateColumns The update column names.
     * 
     * @return The SQLQuery object.
     * @throws com.alvitra.sdo.excp.SQLQueryParseException
     * @throws com.alvitra.sdo.excp.SQLQueryValidationException
     * @throws com.alvitra.sdo.excp.DatabaseSQLException
     */
    public static SQLQuery createForUpdate(Connection connection, String table, String[] updateColumns) throws SQLQueryValidationException, SQLQueryParseException, DatabaseSQLException {
        return createForUpdate(connection, table, updateColumns, null);
    }
    
    /**
     * Create the SQLQuery object given the connection, table name, UPDATE and WHERE column names. The table column 
     * data for the UPDATE statement will be obtained from the provided table name and the JDBC database
     * connection. Update and where columns will be verified to make sure they exist in the table.
     * 
     * @param connection The database connection.
     * @param table The table name.
     * @param updateColumns The columns used in the SET statement.
     * @param whereColumns The columns used in the WHERE statement.
     * @return The SQLQuery object.
     * @throws com.alvitra.sdo.excp.SQLQueryValidationException
     * @throws com.alvitra.sdo.excp.SQLQueryParseException
     * @throws com.alvitra.sdo.excp.DatabaseSQLException
     */
    public static SQLQuery createForUpdate(Connection connection, String table, String[] updateColumns, String[] whereColumns) throws SQLQueryValidationException, SQLQueryParseException, DatabaseSQLException {
        checkContext();
        SQLTableName tableName = SQLTableName.parse(table);
        List<SQLQueryParameter> updateParams = DatabaseDescriptor.getTableColumns(tableName, connection, updateColumns, 1);

        StringBuffer str = new StringBuffer();

        str.append("UPDATE ").append(tableName).append(" SET \n\t");

        String template;
        int i = 0;
        int last = updateParams.size() - 1;
        for (SQLQueryParameter param : updateParams) {
            str.append(param.getName()).append(" = ");

            template = SQLQuerySyntax.getSyntax().generateParameter(param.getName(), SQLTypeToken.getTypeById(param.getType()), param.getTypeName(), param.generateDefaultValue(), null);
            str.append(template);

            if (i < last) {
                str.append(", \n\t");
            }
            i++;
        }
                
        if (whereColumns == null){
            SQLQuery sqlQuery = new SQLQuery(str.toString(), SQLQueryType.UPDATE.getId());
            sqlQuery.getParameters().add(updateParams);

            return sqlQuery;
        }
        
        // WHERE ordinals continue after the SET parameters, so with 3 update columns the first
        // WHERE parameter gets ordinal 4.
        List<SQLQueryParameter> whereParams = appendWhereClause(connection, tableName, whereColumns, str, updateParams.size()+1);        

        SQLQuery sqlQuery = new SQLQuery(str.toString(), SQLQueryType.UPDATE.getId());
        sqlQuery.getParameters().add(updateParams);
        sqlQuery.getParameters().add(whereParams);


        return sqlQuery;
    }//end of createForUpdate()

    /**
     * Create the SQLQuery object given the table name and the SQL column set for the update statement.
     * 
     * @param table
     * @param columnSet
     * @return The new instance of SQLQuery object.
     * @throws com.alvitra.sdo.excp.SQLQueryParseException
     * @throws com.alvitra.sdo.excp.SQLQueryValidationException 
     */
    public static SQLQuery createForUpdate(String table, SQLColumnSet columnSet) throws SQLQueryParseException, SQLQueryValidationException {
        checkContext();

        SQLTableName tableName = SQLTableName.parse(table);
        StringBuffer str = new StringBuffer();

        str.append("UPDATE ").append(tableName).append(" SET \n\t");

        List<SQLQueryParameter> updateParams = new ArrayList<SQLQueryParameter>();

        SQLColumn column;
        SQLQueryParameter param;
        String template;

        // Columns in a column set are indexed from 1, matching the ordinals given to the
        // parameters.
        for (int i = 1; i <= columnSet.getColumnsCount(); i++) {

            column = columnSet.getColumn(i);

            param = new SQLQueryParameter(column.getName(), column.getType().getId(), //type
                    null, //no typename 
                    true, //nullable 
                    null, //default value
                    null, //no value
                    0, //length
                    0, //precision
                    0, false, false, i, SQLQueryParameterMode.IN.getMode()); //IN mode

            updateParams.add(param);

            str.append(param.getName()).append(" = ");

            template = SQLQuerySyntax.getSyntax().generateParameter(param.getName(), SQLTypeToken.getTypeById(param.getType()), param.getTypeName(), param.generateDefaultValue(), null);
            str.append(template);

            // No separator after the last column; the comparison uses the 1-based index against
            // the column count.
            if (i < columnSet.getColumnsCount()) {
                str.append(", \n\t");
            }
        }


        SQLQuery sqlQuery = new SQLQuery(str.toString(), SQLQueryType.UPDATE.getId());
        sqlQuery.getParameters().add(updateParams);

        return sqlQuery;
    }//end of createForUpdate()

    /**
     * Create the SQLQuery object given the connection and the table name. The table column data for the delete statement will be obtained from the provided
     * table name and the JDBC database connection.
     * 
     * @param connection 
     * @param table 
     * @return The new instance of SQLQuery object.
     * @throws com.alvitra.sdo.excp.SQLQueryValidationException
     * @throws DatabaseSQLException
     * @throws com.alvitra.sdo.excp.SQLQueryParseException
     */
    public static SQLQuery createForDelete(Connection connection, String table) throws SQLQueryValidationException, SQLQueryParseException, DatabaseSQLException {
        return createForDelete(connection, table, null);
    }//end of createForDelete()

    /**
     * Create the SQLQuery object given the connection and the table name. The table column data for the delete statement will be obtained from the provided
     * table name and the JDBC database connection. 
     * 
     * @param connection
     * @param table
     * @param whereColumns
     * @return The new instance of SQLQuery object.
     * @throws com.alvitra.sdo.excp.SQLQueryValidationException
     * @throws com.alvitra.sdo.excp.DatabaseSQLException
     * @throws com.alvitra.sdo.excp.SQLQueryParseException
     */
    public static SQLQuery createForDelete(Connection connection, String table, String[] whereColumns) throws SQLQueryValidationException, SQLQueryParseException, DatabaseSQLException {
        checkContext();

        SQLTableName tableName = SQLTableName.parse(table);
        
        StringBuffer str = new StringBuffer();


        str.append("DELETE FROM ").append(tableName);
        
        if (whereColumns == null){
            return new SQLQuery(str.toString(), SQLQueryType.DELETE.getId());
        }
        
        List<SQLQueryParameter> whereParams = appendWhereClause(connection, tableName, whereColumns, str, 1);        

        SQLQuery sqlQuery = new SQLQuery(str.toString(), SQLQueryType.DELETE.getId());
        sqlQuery.getParameters().add(whereParams);

        return sqlQuery;
    }//end of createForDelete()

    /**
     * Create the SQLQuery object given the connection and the table name. The table column data for the insert statement will be obtained from the provided
     * table name and the JDBC database connection.
     * 
     * @param connection
     * @param table
     * @return The new instance of SQLQuery object.
     * @throws com.alvitra.sdo.excp.SQLQueryValidationException
     * @throws com.alvitra.sdo.excp.DatabaseSQLException
     * @throws com.alvitra.sdo.excp.SQLQueryParseException
     */
    public static SQLQuery createForInsert(Connection connection, String table) throws SQLQueryValidationException, DatabaseSQLException, SQLQueryParseException {

        checkContext();

        SQLTableName tableName = SQLTableName.parse(table);
        List<SQLQueryParameter> params = DatabaseDescriptor.getTableColumns(tableName, connection, null, 1);

        StringBuffer str = new StringBuffer();

        str.append("INSERT INTO ").append(tableName).append(" (\n\t");

        int i = 0;
        int last = params.size() - 1;
        for (SQLQueryParameter param : params) {
            str.append(param.getName());

            if (i < last) {
                str.append(", \n\t");
            }
            i++;
        }

        str.append("\n) VALUES (\n\t");

        String template;
        i = 0;
        last = params.size() - 1;

        for (SQLQueryParameter param : params) {
            template = SQLQuerySyntax.getSyntax().generateParameter(param.getName(), SQLTypeToken.getTypeById(param.getType()), param.getTypeName(), param.generateDefaultValue(), null);

            str.append(template);

            if (i < last) {
                str.append(", \n\t");
            }
            i++;
        }

        str.append("\n)");

        SQLQuery object = new SQLQuery(str.toString(), SQLQueryType.INSERT.getId());
        object.getParameters().add(params);

        return object;
    }//end of createForInsert()

    /**
     * Create SQL dynamic query.
     * 
     * 
     * @param connection 
     * @param query The query script.
     * @return An instance of SQL dynamic query.
     * @throws com.alvitra.sdo.excp.SQLQueryParseException
     * @throws com.alvitra.sdo.excp.SQLQueryValidationException
     * @throws com.alvitra.sdo.excp.DatabaseSQLException
     */
    public static SQLQuery createForDynamicSQL(Connection connection, String query) throws SQLQueryParseException, SQLQueryValidationException, DatabaseSQLException {
        return SQLDynamicQueryParser.createForDynamicSQL(connection, query);
    }//end of createForDynamicSQL()
    

/* --------------------------------------------------------------------------------
   T Y P E S     S U P P O R T        F U N C T I O N S
   -------------------------------------------------------------------------------- */


    /**
     * Only checks the factory context; the query object is not stored.
     *
     * @param sqo The SQL query object.
     * @throws SQLQueryException
     */
    @Deprecated
    public static void saveQueryObject(SQLQuery sqo) throws SQLQueryException {
        // Deprecated: only the context is checked and nothing is written.
        checkContext();
    }//end of saveQueryObject()

    /**
     * Write the SQL query object to the working directory.
     *
     * @param workingDir The target directory.
     * @param query The SQL query object.
     * @throws SQLQueryException
     */
    public static void saveQueryObject(String workingDir, SQLQuery query) throws SQLQueryException {
        checkContext();

        try {
            XSerializer xf;

            // The serializer comes from the client or runtime context; any other context type
            // fails.
            if (getContextType().equals(FabricContextType.CLIENT)) {
                xf = com.alvitra.cli.ClientContext.getInstance().getXSerializer();
            } else if (getContextType().equals(FabricContextType.RUNTIME)) {
                xf = com.alvitra.runtime.RuntimeContext.getInstance().getXSerializer();
            } else {
                throw new RuntimeException("Application engine context is undefined.");
            }

            Trace.logDebug(SQLQueryFactory.class, "Saving query object resource: SQLQuery." + query.getName() + ".xdo");

            // The file name follows the pattern SQLQuery.<name>.xdo in the working directory, the
            // same pattern loadQueryObject reads.
            String fileName = workingDir + System.getProperty("file.separator") + "SQLQuery." + query.getName() + ".xdo";

            String xdoc = xf.serialize(query);

            File dfoFile = FileIOUtils.newFile(fileName);

            // Mode "rw" creates the file when absent; the serialized text is written from offset
            // 0, so a shorter document written over a longer file leaves the old tail in place.
            RandomAccessFile artifact = new RandomAccessFile(dfoFile, "rw");
            FileChannel afc = artifact.getChannel();

            Trace.logDebug(SQLQueryFactory.class, "Aquiring a lock on file resource: " + dfoFile.getAbsolutePath());

            // The lock is exclusive and blocks until granted, so saves and loads of the same query
            // file run one at a time.
            FileLock flock = afc.lock();

            artifact.writeBytes(xdoc);
            // Sync to the physical device before releasing the lock so a reader that takes the
            // lock next sees the complete document.
            artifact.getFD().sync(); // synchronized with physical device
            flock.release();
            artifact.close();

            Trace.logDebug(SQLQueryFactory.class, "Done.");

        } catch (Exception exception) {
            throw new SQLQueryException(5002, exception);
        }
    }//end of saveQueryObject()

    /**
     * Load a SQL query object from the working directory.
     *
     * @param workingDir The directory holding the query file.
     * @param queryName The query name.
     * @return A deserialized instance of SQLQuery.
     * @throws com.alvitra.sdo.excp.SQLQueryException
     */
    public static SQLQuery loadQueryObject(String workingDir, String queryName) throws SQLQueryException {
        checkContext();

        try {
            XSerializer xf;

            if (getContextType().equals(FabricContextType.CLIENT)) {
                xf = com.alvitra.cli.ClientContext.getInstance().getXSerializer();
            } else if (getContextType().equals(FabricContextType.RUNTIME)) {
                xf = com.alvitra.runtime.RuntimeContext.getInstance().getXSerializer();
            } else {
                throw new RuntimeException("Application engine context is undefined.");
            }

            Trace.logDebug(SQLQueryFactory.class, "Loading SQL query SQLQuery." + queryName + ".xdo..");

            File scoFile = FileIOUtils.openFile(workingDir + System.getProperty("file.separator") + "SQLQuery." + queryName + ".xdo");

            RandomAccessFile artifact = new RandomAccessFile(scoFile, "rw");
            FileChannel afc = artifact.getChannel();
            // An exclusive lock is taken even for reading, which is why the file is opened "rw"; a
            // concurrent save blocks until this read releases it.
            FileLock flock = afc.lock();

            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(artifact.getFD()));

            // The buffer is sized from the file length at this moment; files over
            // Integer.MAX_VALUE bytes overflow the int cast.
            byte[] bytes = new byte[(int)scoFile.length()];

            // A single read call fills the buffer; the bytes are handed to the deserializer as a
            // whole file.
            bis.read(bytes);
            flock.release();
            bis.close();
            artifact.close();

            return (SQLQuery)xf.deserialize("SQLQuery", bytes);

        } catch (Exception ex) {
            throw new SQLQueryException(5002, ex);
        }
    }//end of loadQueryObject()

    /**
     * Execute the specified query and return the row sets.
     * 
     * @param query
     * @param queryTimeout the number of seconds to wait for the Statement object to execute. 0 means there is no limit.
     * @param connection
     * @return The list of row sets.
     * @throws com.alvitra.sdo.excp.DatabaseSQLException
     * @throws com.alvitra.sdo.excp.SQLQueryParseException
     * @throws com.alvitra.sdo.excp.SQLQueryValidationException
     * @throws com.alvitra.sdo.excp.SQLQueryException
     */
    public static List<RowSet> execute(SQLQuery query, int queryTimeout, Connection connection) throws DatabaseSQLException, SQLQueryParseException, SQLQueryValidationException, SQLQueryException {
        List<RowSet> rowSets = null;

        if ((query.getSqlScript() == null) || query.getSqlScript().isEmpty()) {
            throw new SQLQueryException(5004, "SQL script is null or empty.");
        }

        
        // The value -99 marks a query whose type was never set; such a query is rejected before
        // any statement is created.
        if (query.getQueryType() == -99) {
            throw new SQLQueryException(5043, "SQL query type not set.");
        }

        PreparedStatement statement = null;
        try {
            // Scripts starting with "begin tran" or "commit" commit the connection's current
            // transaction instead of being sent as SQL, and "rollback" rolls it back; no row sets
            // are returned for these, so the result is null.
            if (query.getSqlScript().toLowerCase().startsWith("begin tran") ||
                    query.getSqlScript().toLowerCase().startsWith("commit")) {
                connection.commit();
            } else if (query.getSqlScript().toLowerCase().startsWith("rollback")) {
                connection.rollback();
            } else 
            if (query.isCallable()) {
                statement = SQLQueryFactory.createCallableStatement(connection, query);
                statement.setQueryTimeout(queryTimeout);
                rowSets = executeWithMutlipleResultSets(statement, query);                
            } else {
                statement = SQLQueryFactory.createPreparedStatement(connection, query);
                statement.setQueryTimeout(queryTimeout);
                rowSets = executeWithMutlipleResultSets(statement, query);
            }

        } catch (SQLException error) {
            Trace.logException(SQLQueryFactory.class, error, true);
            throw new DatabaseSQLException(error);            
        } finally {
            // The statement is closed on every path; a failure while closing is only logged so the
            // original error, if any, is what propagates.
            if (statement != null) {
                try {
                    if (Trace.isDebugEnabled(SQLQueryFactory.class)) {
                        Trace.logDebug(SQLQueryFactory.class, "Closing statement...");
                    }
                    statement.close();
                } catch (SQLException error) {
                    Trace.logException(SQLQueryFactory.class, error, true);
                }
            }
        }

        return rowSets;
    }//end of execute()

    /**
     * Execute the statement that has a set of result sets and update counts. 
     * 
     * @param statement May be CallableStatement or PreparedStatement.
     * @param query The SQL query object that contains query parameters that are out type.
     * @return A list of row sets that were returned during statement execution.
     */
    private static List<RowSet> executeWithMutlipleResultSets(PreparedStatement statement, SQLQuery query) throws SQLException {
        List<RowSet> rowSets = new ArrayList<RowSet>();
        boolean hasResultSet = statement.execute();
        int updateCount = -1;

        if (Trace.isDebugEnabled(SQLQueryFactory.class)) {
            Trace.logDebug(SQLQueryFactory.class, "Executed statement returned " + (hasResultSet ? "ResultSet" : "UpdateCount"));
        }
        
        RowSet result = null;

        // JDBC reports no more results only when getMoreResults is false and getUpdateCount is -1;
        // result sets and update counts are collected in the order the driver returns them.
        do {
            if (hasResultSet) {
                if (Trace.isDebugEnabled(SQLQueryFactory.class)) {
                    Trace.logDebug(SQLQueryFactory.class, "Adding result set...");
                }
                result = new RowSetFactory().createRowSet(statement.getResultSet());
                rowSets.add(result);
            } else {
                // updateCount is refreshed only when there is no result set, so after a result set
                // the loop condition relies on the last known count.
                updateCount = statement.getUpdateCount();
                if (updateCount > -1) {
                    if (Trace.isDebugEnabled(SQLQueryFactory.class)) {
                        Trace.logDebug(SQLQueryFactory.class, "Adding update count...");
                    }
                    // An update count is returned as a one-column row set named "UpdateCount".
                    result = new RowSet(new String[]{"UpdateCount"}, new Object[]{updateCount});
                    rowSets.add(result);
                }
            }
            hasResultSet = statement.getMoreResults();
        } while (hasResultSet || updateCount > -1);

        if (statement instanceof CallableStatement) {
            // A callable statement always yields a row set to carry OUT parameter values, even
            // when it produced no results.
            if (result == null) {
                result = new RowSet();
                rowSets.add(result);
            }

            if (Trace.isDebugEnabled(SQLQueryFactory.class)) {
                Trace.logDebug(SQLQueryFactory.class, "Populating out parameters...");
            }

            // OUT values are added to the last collected row set.
            result.populateOutParameters((CallableStatement)statement, query.getParameters());
        }

        if (rowSets.size() > 1) {
            Trace.logDebug(SQLQueryFactory.class, "Multiple row set detected during SQL query execution.");
        }
        
        return rowSets;
    }

    /**
     * Execute the specified SQL query batch.
     * 
     * @param batch
     * @param queryTimeout the number of seconds to wait for the Statement object to execute. 0 means there is no limit.
     * @param connection
     * @return Returns the number of executed queries.
     * @throws DatabaseSQLException
     * @throws SQLQueryParseException
     * @throws SQLQueryValidationException
     * @throws SQLQueryException
     */
    public static int execute(SQLQueryBatch batch, int queryTimeout, Connection connection) throws DatabaseSQLException, SQLQueryParseException, SQLQueryValidationException, SQLQueryException {
        if (batch == null) {
            throw new SQLQueryException(5004, "SQL query batch is empty.");
        }

        try {
            PreparedStatement statement;
            SQLQuery query;
            int counter = 0; //number of executed queries
            Iterator<SQLQuery> iter = batch.getObjectIterator();
            while (iter.hasNext()) {
                query = iter.next();
                // Each query in the batch runs on its own statement in iteration order; the first
                // failure stops the batch, and earlier queries are not undone here.
                if (query.isCallable()) {
                    statement = createCallableStatement(connection, query);
                } else {
                    statement = createPreparedStatement(connection, query);
                }
                try {
                    statement.setQueryTimeout(queryTimeout);
                    statement.execute();
                } finally {
                    // The statement is closed even if execute throws, before the error is wrapped.
                    statement.close();
                }

                // The count includes only queries whose execute returned without error.
                counter++;
            }
            int executedQueries = counter;
            return executedQueries;
        } catch (java.sql.SQLException error) {
            throw new DatabaseSQLException(error);
        }
    }//end of execute()

/* --------------------------------------------------------------------------------
   B A C K E N D    F U N C T I O N S
   -------------------------------------------------------------------------------- */

    /**
     * This method builds a list of those types that are currently being supported by the fabric component 
     * factory.
     *
     * @return A list of supported types.
     */
    public static List<SemanticType> getSupportedTypes() {
        List<SemanticType> types = new ArrayList<SemanticType>();
        SemanticType type;

        // Every supported type is reported with StructuredDataObject as its ancestor and as a
        // concrete class, not an interface.
        SQLQuery query = new SQLQuery();
        type = new SemanticType("SQLQuery", query.getClass().getName());
        type.setDescription("An object that holds an SQL Query.");
        type.setAncestorType("StructuredDataObject");
        type.setInterface(false);
        types.add(type);
        
        SQLQueryParameter parameter = new SQLQueryParameter();
        type = new SemanticType("SQLQueryParameter", parameter.getClass().getName());
        type.setDescription("An object that holds an SQL Query Parameter.");
        type.setAncestorType("StructuredDataObject");
        type.setInterface(false);
        types.add(type);
        
        SQLQueryBatch batch = new SQLQueryBatch();
        type = new SemanticType("SQLQueryBatch", batch.getClass().getName());
        type.setDescription("An object that holds a group(batch) of SQL Queries.");
        type.setAncestorType("StructuredDataObject");
        type.setInterface(false);
        types.add(type);

        return types;
    }//end of getSupportedTypes()    

    /*----------------------------------------------------------------------------------------------------------------------------
    B A C K E N D    M E T H O D S
    ------------------------------------------------------------------------------------------------------------------------------*/

    /**
     * Parse the input object.
     * 
     * @param sqlBricks
     * @param inObject
     * @return The parsed object.
     * @throws SQLQueryParseException
     * @throws SQLQueryValidationException
     */
    private static SQLQuery parse(List<Object> sqlBricks, Object inObject) throws SQLQueryParseException, SQLQueryValidationException {
        // All parsing goes through the active syntax, which fills the brick list when one is
        // given.
        return SQLQuerySyntax.getSyntax().parse(sqlBricks, inObject);
    }//end of parse()

    /**
     * Extract string within an SQL statement. Strings are inclosed in quotes or single quotes.
     * 
     * @param sql The SQL statement.
     * @param stringList Reference holder of string list.
     * @return The new SQL statement.
     */
    private static String extractStrings(String sql, List<String> stringList) {

        // Zero means "outside any quote"; while inside, only the same quote character closes the
        // string, so a single quote inside double quotes is kept literally.
        char quoteChar = 0;
        StringBuffer sb = new StringBuffer();
        StringBuffer sbString = null;

        int i = 0;
        while (i < sql.length()) {
            char c = sql.charAt(i++);

            if (quoteChar == 0) {
                if (c == '"' || c == '\'') {
                    quoteChar = c;
                    sbString = new StringBuffer();
                    sbString.append(c);
                } else {
                    sb.append(c);
                }
            } else if (quoteChar == c) {
                quoteChar = 0;

                sbString.append(c);
                stringList.add(sbString.toString());

                // Each closed string becomes one "?" in the output, and the string is stored in
                // stringList in the same order; for "a 'x;y' b" the result is "a ? b" with list
                // ["'x;y'"].
                sb.append('?');
            } else {
                sbString.append(c);
            }
        }

        // An unterminated quote is dropped: its text stays in sbString and neither it nor a "?"
        // reaches the output.
        return sb.toString();
    }//end of extractStrings()
    
    /**
     * Append where clause to the SQLQuery object.
     * 
     * @param connection
     * @param table
     * @param whereColumns
     * @param str
     * @param ordinal
     * @return All the SQL query parameters used in the where clause.
     * @throws com.alvitra.sdo.excp.SQLQueryParseException
     * @throws com.alvitra.sdo.excp.SQLQueryValidationException
     * @throws com.alvitra.sdo.excp.DatabaseSQLException
     */
    private static List<SQLQueryParameter> appendWhereClause(Connection connection, SQLTableName table, String[] whereColumns, StringBuffer str, int ordinal) 
                                                                            throws SQLQueryParseException, SQLQueryValidationException, DatabaseSQLException {
        
        List<SQLQueryParameter> whereParams = DatabaseDescriptor.getTableColumns(table, connection, whereColumns, ordinal);        
        
        str.append("\nWHERE\n\t");
        
        String template;
        int i = 0;
        int last = whereParams.size() - 1;
        for (SQLQueryParameter param : whereParams) {
            str.append(param.getName()).append(" = ");

            template = SQLQuerySyntax.getSyntax().generateParameter(param.getName(), SQLTypeToken.getTypeById(param.getType()), param.getTypeName(), param.generateDefaultValue(), null);
            str.append(template);

            if (i < last) {
                // Conditions are joined with AND, so each given column must match for a row to
                // qualify.
                str.append(" AND \n");
            }
            i++;
        }
        
        return whereParams;
    }
    
}//end of SQLQueryFactory
