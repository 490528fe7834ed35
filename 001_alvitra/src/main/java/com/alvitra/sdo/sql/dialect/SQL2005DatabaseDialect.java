/*
 * Package-private dialect whose two methods do nothing. onParameterMetaData returns null, and
 * setArrayParameter leaves the statement unchanged, so no array value or NULL is ever bound
 * through it.
 */
package com.alvitra.sdo.sql.dialect;

import com.alvitra.sdo.excp.DatabaseSQLException;
import com.alvitra.sdo.excp.SQLQueryValidationException;
import com.alvitra.sdo.sql.SQLQueryParameter;

import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.util.List;

class SQL2005DatabaseDialect implements IDatabaseDialect {

	@SuppressWarnings("unchecked")
	@Override
	public List<SQLQueryParameter> onParameterMetaData(ParameterMetaData meta) throws DatabaseSQLException, SQLQueryValidationException {
		return null;
	}

	@Override
	public void setArrayParameter(SQLQueryParameter parameter, Object value, PreparedStatement statement) throws DatabaseSQLException, SQLQueryValidationException {
	}

}
