/*
 * Generic dialect that binds an array parameter with the standard PreparedStatement.setArray,
 * wrapping the value in ArrayImpl. It does nothing with parameter metadata, since
 * onParameterMetaData returns null.
 */
package com.alvitra.sdo.sql.dialect;

import com.alvitra.sdo.excp.DatabaseSQLException;
import com.alvitra.sdo.excp.SQLQueryValidationException;
import com.alvitra.sdo.rowset.ArrayImpl;
import com.alvitra.sdo.sql.SQLQueryParameter;

import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

public class DefaultDatabaseDialect implements IDatabaseDialect {

	@Override
	public void setArrayParameter(SQLQueryParameter parameter, Object value, PreparedStatement statement) throws DatabaseSQLException, SQLQueryValidationException {
		try {
			// A null value is bound as SQL NULL of the parameter's type code. Any other value must
			// be an Object[], or the cast throws ClassCastException.
			if (value != null)
				statement.setArray(parameter.getOrdinal(), new ArrayImpl((Object[]) value));
			else
				statement.setNull(parameter.getOrdinal(), parameter.getType());
		} catch (SQLException e) {
			throw new DatabaseSQLException(e);
		}
	}

	@Override
	public List<SQLQueryParameter> onParameterMetaData(ParameterMetaData meta) throws DatabaseSQLException, SQLQueryValidationException {
		return null;
	}

}
