package com.alvitra.sdo.sql.dialect;

import com.alvitra.Trace;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DatabaseDialectsPool
{

	enum DatabaseVendor
	{
		ORACLE, DEFAULT;

		/**
		 * Get database vendor from database product name.
		 * @param connection Connection to read the database product name from
		 * @return - Vendor ID
		 */
		public static DatabaseVendor getDatabaseVendor(Connection connection)
		{
			try
			{
				final String db = connection.getMetaData().getDatabaseProductName().toLowerCase();
	
				// Matching is by substring on the lowercased product name, so any name containing
				// "oracle" selects the Oracle dialect.
				if (db.contains("oracle"))
				{
					return ORACLE;
				}
	
				return DEFAULT;
			}
			catch (SQLException e)
			{
				Trace.logError(DatabaseDialectsPool.class, "Failed to get dtabase product name: " + e.getMessage());
				return DEFAULT;
			}
		}
	}

	private static Map<DatabaseVendor, IDatabaseDialect> dialectsMap = new ConcurrentHashMap<DatabaseVendor, IDatabaseDialect>();
	private static DatabaseDialectsPool instance;
	/**
	 * Both vendors are registered here, so getDialect never returns null for a vendor the enum can
	 * produce.
	 */
	static
	{
		dialectsMap.put(DatabaseVendor.ORACLE, new OracleDatabaseDialect());
		dialectsMap.put(DatabaseVendor.DEFAULT, new DefaultDatabaseDialect());
	}

	/**
	 * Gets instance of database dialect pool. 
	 */
	public synchronized static DatabaseDialectsPool getInstance()
	{
		if (instance == null)
		{
			instance = new DatabaseDialectsPool();
		}
		return instance;
	}

	/**
	 * Gets database dialect from pool of dialects. 
	 */
	public IDatabaseDialect getDialect(Connection connection)
	{
		// The vendor is re-read from connection metadata on every call; nothing is cached per
		// connection.
		return dialectsMap.get(DatabaseVendor.getDatabaseVendor(connection));
	}

	private DatabaseDialectsPool()
	{
	}
}
