package com.alvitra.sdo.sql.dialect;

import com.alvitra.sdo.excp.DatabaseSQLException;
import com.alvitra.sdo.excp.SQLQueryValidationException;
import com.alvitra.sdo.sql.SQLQueryParameter;

import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.util.List;

/**
 * Interface for database dialect class.
 */
public interface IDatabaseDialect
{

	/**
	 * This method is executed after SQL query parameters MetaData has been loaded. It provides way to adjust
	 * prepared SQL statement object and it's parameters. This method may also be used to add new
	 * parameters and remove list of out parameters. <br>
	 * <br>
	 * WARNING: adjusting prepared statement and parameters list other way than this method may couse
	 * incorrect application behavior!
	 */
	@SuppressWarnings("unchecked")
	public List<SQLQueryParameter> onParameterMetaData(ParameterMetaData meta) throws DatabaseSQLException, SQLQueryValidationException;

	/**
	 * Method used to set particular array parameter value for given statement.
	 * 
	 * @param parameter Parameter to set in statement
	 * @param value Value to set in statement
	 * @param statement Statement to set parameter
	 * @throws DatabaseSQLException Exception thrown in case of errors while preparing statement
	 */
	void setArrayParameter(SQLQueryParameter parameter, Object value, PreparedStatement statement) throws DatabaseSQLException, SQLQueryValidationException;

}
