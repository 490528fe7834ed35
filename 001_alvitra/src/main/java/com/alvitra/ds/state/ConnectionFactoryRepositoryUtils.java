/*
 * Checks whether a connection factory exists, given a dotted name of the form type.name. It asks
 * the JDBC factory registry first and then the client factory registry, and answers false for
 * malformed names or when either lookup throws.
 */
package com.alvitra.ds.state;

import com.alvitra.runtime.mf.admin.cfo.ClientConfigurationFactory;
import com.alvitra.runtime.mf.admin.dfo.JDBCConfigurationFactory;

public class ConnectionFactoryRepositoryUtils {
	static public boolean existsConnectionFactory(String connectionFactoryName) {
		// The string is split on every literal dot, so "jdbc.main" gives two parts, while "main"
		// or "a.b.c" give one or three parts and are rejected on the next line.
		String[] connectionFactoryNameParts = connectionFactoryName.split("\\.");
		if (connectionFactoryNameParts.length != 2)
			return false;
		String factoryType = connectionFactoryNameParts[0];
		String factoryName = connectionFactoryNameParts[1];

		// The second registry is only queried when the JDBC lookup returns false. An exception
		// from either lookup is treated as "does not exist".
		try {
			return JDBCConfigurationFactory.existsJDBCFactory(factoryName, factoryType) ||
					ClientConfigurationFactory.existsClientFactory(factoryName, factoryType);
		}
		catch (Exception ex) {
			//ignored
			return false;
		}
	}

}
