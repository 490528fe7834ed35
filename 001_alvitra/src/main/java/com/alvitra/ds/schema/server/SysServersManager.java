/*
 * Keeps the SYSSERVERS table, with one row per schema and server name holding the STARTED flag and
 * the server TYPE. initialize must run first: it creates the table, or adds TYPE to an existing
 * table that lacks it. Each SQL statement is compiled on first use and cached in a field for later
 * calls. The public methods wrap their work in the inherited execute helpers; the two update
 * methods update a row when it exists and insert it otherwise. Only initialize throws on a failed
 * statement; the other methods log the failure and return a default.
 */
package com.alvitra.ds.schema.server;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.NameManager.ObjectName;
import com.alvitra.ds.SysTableManager;
import com.alvitra.ds.SysTablesManager;
import org.hsqldb.lib.OrderedHashSet;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.collection.tspace.table.TableCollection;
import com.alvitra.ds.session.Session;

public class SysServersManager extends SysTableManager {
	/**
	 * Every statement field starts null and is filled the first time its method runs.
	 */
	private Statement	createServerConfiguration;
	private Statement	dropServerConfiguration;
	private Statement	updateServerStateConfiguration;
	private Statement	getServerStateConfiguration;
	private Statement	existServerConfiguration;
	private Statement	getServerTypeConfiguration;
	private Statement	updateServerTypeConfiguration;
	
		
	public SysServersManager(SysTablesManager tablesManager) {
		super(tablesManager, "SYSSERVERS");
	}
	
	public void initialize(Session session) {
		// Looks the table up by name in the "SDS" schema before creating it, so calling initialize
		// again changes nothing.
		if (session.dataspaceStore.schemaManager.findSchemaObject(getTableName(), 
				  "SDS", 
				  4) == null) {
			Result result = 
				session.executeDirectStatement("create persistent table " + getFullTableName() +
							  				   "(SCHEMA_NAME varchar(255), SERVER_NAME varchar(255), STARTED boolean, TYPE varchar(255), PRIMARY KEY(SCHEMA_NAME, SERVER_NAME))");
			if (result.isError()) {
				throw new DataspaceException(result);
			}
		} else {
			// An existing table is given the TYPE column only when existsTypeColumn finds it
			// missing.
			if (!existsTypeColumn(session)) {
				Result result = 
						session.executeDirectStatement("alter table " + getFullTableName() + " add TYPE varchar(255)");
				if (result.isError()) {
					throw new DataspaceException(result);
				}
			}
		}
	}
	
	/**
	 * Called only after existServerConfiguration has reported no row; a failed insert is logged,
	 * not thrown.
	 */
	private void createServerConfiguration(Session session, ObjectName serverName, boolean started, String type) {
		if (createServerConfiguration == null) {
			String SQL = 
					"insert into " + getFullTableName() + 
					"(  SCHEMA_NAME,   SERVER_NAME,   STARTED,  TYPE)" + 
					"values (?, ?, ?, ?)";
			createServerConfiguration = session.compileStatement(SQL);			
		}
		
		Result result = 
				session.executeCompiledStatement(createServerConfiguration, new Object[] {serverName.schema.name, serverName.name, started, type});
		if (result.isError()) {
			logError(result, "Unable to create server configuration.", serverName);
		}
	}
	
	public void dropServerConfiguration(Session session, final ObjectName serverName) {
		// The delete may match no row, and that is not reported as an error.
		execute(new Executor() {
			@Override
			public void execute(Session session) {
				if (dropServerConfiguration == null) {
					String SQL = 
							"delete from " + getFullTableName() + 
							" where SCHEMA_NAME = ? and SERVER_NAME = ?";
					dropServerConfiguration = session.compileStatement(SQL);			
				}
				
				Result result = 
						session.executeCompiledStatement(dropServerConfiguration, new Object[] {serverName.schema.name, serverName.name});
				if (result.isError()) {
					logError(result, "Unable to drop server configuration.", serverName);
				}
			}			
		}, session);		
	}
	
	public void updateServerStateConfiguration(final Session session, final ObjectName serverName, final boolean started) {
		execute(new Executor() {
			@Override
			public void execute(Session session) {
				if (updateServerStateConfiguration == null) {
					String SQL = 
							"update " + getFullTableName() + 
							" set STARTED = ? where SCHEMA_NAME = ? and SERVER_NAME = ?";
					updateServerStateConfiguration = session.compileStatement(SQL);			
				}				
				
				// Checks for the row first, because an UPDATE on a missing row changes nothing;
				// when none exists, a row is inserted with a null TYPE.
				if (existServerConfiguration(session, serverName)) {
					Result result = 
							session.executeCompiledStatement(updateServerStateConfiguration, new Object[] {Boolean.valueOf(started), serverName.schema.name, serverName.name});
					if (result.isError()) {
						logError(result, "Unable to update virtual server state configuration to started " + started + ".", serverName);
					}					
				} else {
					SysServersManager.this.createServerConfiguration(session, serverName, started, null);
				}
			}			
		}, session);
	}
	
	/**
	 * Returns true only when the query succeeds and yields a row; a failed query counts as no row,
	 * so callers go on to insert.
	 */
	private boolean existServerConfiguration(Session session, ObjectName serverName) {
		if (existServerConfiguration == null) {
			String SQL = 
					"select STARTED from  " + getFullTableName() + 
					" where SCHEMA_NAME = ? and SERVER_NAME = ?";
			existServerConfiguration = session.compileStatement(SQL);			
		}

		Result result = 
				session.executeCompiledStatement(existServerConfiguration, new Object[] {serverName.schema.name, serverName.name});
		if (result.isError()) {
			logError(result, "Unable to check if exsist server state configuration.", serverName);
		} else {			
			if (result.navigator.next()) {
				//server exists
				return true; 
			}
		}
		return false;
	}
	
	/**
	 * Get previously started state for a server
	 */
	public boolean getServerStateConfiguration(Session session, final ObjectName serverName) {
		// Returns false on query error or when no row exists, so a server that was never started
		// stays stopped at open.
		return execute(new ExecutorWithReturn<Boolean>() {
			@Override
			public Boolean execute(Session session) {
				if (getServerStateConfiguration == null) {
					String SQL = 
							"select STARTED from  " + getFullTableName() + 
							" where SCHEMA_NAME = ? and SERVER_NAME = ?";
					getServerStateConfiguration = session.compileStatement(SQL);			
				}
				
				Result result = 
						session.executeCompiledStatement(getServerStateConfiguration, new Object[] {serverName.schema.name, serverName.name});
				if (result.isError()) {
					logError(result, "Unable to get server state configuration.", serverName);
					return false;
				} else {
					if (result.navigator.next()) {
						return (Boolean)result.navigator.getCurrent(0);
					}
				}
				return false;
			}			
		}, session).booleanValue();				
	}
	
	/**
	 * Returns null if the TYPE column is missing, the query fails or no row exists; ServerObject
	 * keeps that null and shows it as "Unknown".
	 */
	public String getServerType(final Session session, final ObjectName serverName) {
		return execute(new ExecutorWithReturn<String>() {
			@Override
			public String execute(Session session) {
				// Checked on every call, since the SELECT cannot compile without the column.
				if (!existsTypeColumn(session)) {
					Trace.logError(this, "Failed to get server type for " + serverName.name + " TYPE column still doesn't exist."); 
					return null;
				}
				
				if (getServerTypeConfiguration == null) {
					String SQL = 
							"select TYPE from  " + getFullTableName() + 
							" where SCHEMA_NAME = ? and SERVER_NAME = ?";
					getServerTypeConfiguration = session.compileStatement(SQL);			
				}
				
				Result result = 
						session.executeCompiledStatement(getServerTypeConfiguration, new Object[] {serverName.schema.name, serverName.name});
				if (result.isError()) {
					logError(result, "Unable to get server type configuration.", serverName);
				} else {
					if (result.navigator.next()) {
						return (String)result.navigator.getCurrent(0);
					}
				}
				return null;
			}			
		}, session);
	}
	
	/**
	 * Stores the type by UPDATE on an existing row, or inserts a new row with STARTED false and
	 * this type.
	 */
	public void updateServerType(Session session, final ObjectName serverName, final String serverType) {
		execute(new Executor() {
			@Override
			public void execute(Session session) {
				if (!existsTypeColumn(session)) {
					Trace.logError(this, "Failed to save server type for " + serverName.name + " TYPE column still doesn't exist."); 
					return;
				}

				if (updateServerTypeConfiguration == null) {
					String SQL = 
							"update " + getFullTableName() + 
							" set TYPE = ? where SCHEMA_NAME = ? and SERVER_NAME = ?";
					updateServerTypeConfiguration = session.compileStatement(SQL);			
				}				
				
				if (existServerConfiguration(session, serverName)) {
					Result result = 
							session.executeCompiledStatement(updateServerTypeConfiguration, new Object[] {serverType, serverName.schema.name, serverName.name});
					if (result.isError()) {
						logError(result, "Unable to update server type configuration to " + serverType + ".", serverName);
					}					
				} else {
					SysServersManager.this.createServerConfiguration(session, serverName, false, serverType);
				}				
			}			
		}, session);
	}
	
	/**
	 * False when the table is not found; otherwise scans the column names for an exact,
	 * case-sensitive "TYPE".
	 */
	private boolean existsTypeColumn(Session session) {
		//check if TYPE column exists
		TableCollection sysServersTable = 
				(TableCollection)session.dataspaceStore.schemaManager.findSchemaObject(getTableName(), "SDS", 4);
		if (sysServersTable != null) {
			OrderedHashSet columns = sysServersTable.getBaseTable().getColumnNameSet();
			for (int i = 0; i < columns.size(); i++) {
				if (((ObjectName)columns.get(i)).name.equals("TYPE")) {
					return true;
				}
			}
		}
		return false;
	}

	
	/**
	 * Writes two trace lines: the message with the schema-qualified server name, then the result's
	 * main string.
	 */
	private void logError(Result result, String message, ObjectName serverName) {
		Trace.logError(SysServersManager.class, message + " For server '" + serverName.schema.name + "." + serverName.name + "'."); 
		Trace.logError(SysServersManager.class, result.getMainString());
	}

}
