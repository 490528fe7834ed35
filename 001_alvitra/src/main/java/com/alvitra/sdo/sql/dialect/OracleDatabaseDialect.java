/*
 * Oracle dialect that binds array parameters by building an Oracle array through the driver's
 * createARRAY method, reached by reflection so the Oracle driver classes are needed only at run
 * time. The statement's connection is first passed to getRawConnection, and the OracleConnection
 * interface is loaded from the returned connection's own class loader. The upper-cased parameter
 * type name then names the SQL collection type. Parameter metadata is not handled here;
 * onParameterMetaData returns null.
 */
package com.alvitra.sdo.sql.dialect;

import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.sdo.excp.DatabaseSQLException;
import com.alvitra.sdo.excp.SQLQueryValidationException;
import com.alvitra.sdo.sql.SQLQueryParameter;
import com.alvitra.sdo.sql.enums.SQLTypeToken;
import com.alvitra.service.osf.jdbc.DatabaseConnection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Array;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 * Implementation of database dialect for Oracle database.  
 */
public class OracleDatabaseDialect implements IDatabaseDialect
{
	@SuppressWarnings("unchecked")
	@Override
	public List<SQLQueryParameter> onParameterMetaData(ParameterMetaData meta) throws DatabaseSQLException, SQLQueryValidationException {
		return null;
	}

	@Override
	public void setArrayParameter(SQLQueryParameter parameter, Object value, PreparedStatement statement) throws DatabaseSQLException,
			SQLQueryValidationException
	{
		try
		{
			Connection oracleCon = DatabaseConnection.getRawConnection(statement.getConnection());
			// Loading through the connection class's loader finds the driver class even when this
			// class's own loader cannot see it.
			Class<?> oracleConnectionImpl = ClassUtils.loadClass("oracle.jdbc.OracleConnection", oracleCon.getClass().getClassLoader());
			Method createArrayMethod = oracleConnectionImpl.getMethod("createARRAY", new Class[] { String.class, Object.class });
			// Unlike the default dialect there is no null branch: the value is cast to Object[]
			// and passed as is. The parameter's type name must be non-null, since toUpperCase is
			// called on it.
			Object array = ClassUtils.invokeMethod(oracleCon, createArrayMethod, new Object[] { parameter.getTypeName().toUpperCase(), (Object[]) value });
			statement.setArray(parameter.getOrdinal(), (Array) array);
		}
		catch (SQLException exception)
		{
			throw new DatabaseSQLException(exception);
		}
		catch (InvocationTargetException e)
		{
			// Reflection wraps the driver's own exception. An SQLException cause is rethrown as a
			// database error; any other cause becomes validation error 5048, whose message names
			// the parameter and its SQL type.
			if (e.getCause() instanceof SQLException)
				throw new DatabaseSQLException(((SQLException) e.getCause()));
			throw new SQLQueryValidationException(5048, "Invalid variable '@" + parameter.getName() + "', SQL type " + SQLTypeToken.getTypeById(parameter.getType()).getName() + ". " + e.getCause().getMessage());
		}
		catch (UtilitiesException e)
		{
			e.printStackTrace();
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
	}
}
