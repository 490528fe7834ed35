/*
 * Base class for one named server inside a dataspace, which subclasses make concrete by supplying
 * the start, stop, running and connection-state hooks. compile binds the server as producer of two
 * advisory topics and loads its stored type, and destroy unbinds the same two topics. open
 * restarts the server only if its persisted STARTED flag is true. startServer and stopServer first
 * write that flag and the type through SysServersManager, then call the subclass hook, so the next
 * open repeats the last choice. Log calls go to the dataspace log tagged with role and name, or to
 * Trace when no dataspace was found.
 */
package com.alvitra.ds.schema.server;

import com.alvitra.Logger;
import com.alvitra.Trace;
import com.alvitra.ds.AbstractDataspace;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager.ObjectName;
import com.alvitra.ds.lib.DataspaceDateTime;
import org.hsqldb.lib.OrderedHashSet;
import com.alvitra.ds.navigator.RowSetNavigatorClient;
import com.alvitra.ds.rights.Grantee;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.SemanticTypeAndPrototypeSchemaObjectsCache;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.utils.SourceEventFlowData;
import com.alvitra.lib.utils.Utils;
import com.alvitra.sdo.advisory.VirtualServerStateChangeAdvisory;
import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.moderator.EventFlowEntity;

import java.util.HashMap;

public abstract class ServerObject 
		implements SchemaObject, Logger, SourceEventFlowData  {
	/**
	 * store, name and serverRole come from the constructor, and dataspace is derived from them
	 * there.
	 */
	protected DataspaceStore       store	   = null;
	protected AbstractDataspace     dataspace = null;
	protected ObjectName	       name      = null;
	protected ServerRole           serverRole = null;
	/**
	 * Server type read in compile and written back by saveServerType; null until found, and shown
	 * as "Unknown" by getServerType.
	 */
	protected String               serverType = null;
	
	
	/**
	 * Factory type and name matter only as a pair: getReferences adds a reference only when both
	 * are set.
	 */
	protected String factoryType = null;
	protected String factoryName = null;
	
	/**
	 * Always changed together with lastErrorTimeStamp through setLastError, so the timestamp is 0
	 * exactly when there is no error.
	 */
	private String lastError = null; 
	private long   lastErrorTimeStamp = 0;
		
	public ServerObject(DataspaceStore store, ObjectName name, ServerRole serverRole) {
		this.name   = name;
		this.serverRole = serverRole;
		this.store  = store;
		// Resolves the owning dataspace as the schema named by the server's schema part; the cast
		// requires that schema to be an AbstractDataspace.
		this.dataspace = (AbstractDataspace)store.schemaManager.findSchema(name.schema.name);
    }

	public AbstractDataspace getDataspace() {
		return dataspace;
	}
	
	public String getFactoryType() {
		return factoryType;
	}

	public void setFactoryType(String factoryType) {
		this.factoryType = factoryType;
	}

	public String getFactoryName() {
		return factoryName;
	}

	public void setFactoryName(String factoryName) {
		this.factoryName = factoryName;
	}
	
	/**
	 * Reverses the two producer bindings made in compile.
	 */
	public void destroy() {
		dataspace.unbindProducerFor("advisory.connection.StateChange", this);
		dataspace.unbindProducerFor("advisory.virtual.server.StateChange", this);
	}

	/**
	 * @see com.alvitra.ds.schema.SchemaObject#getObjectType()
	 */
	public int getObjectType() {
		return 27;
	}
	
	public ServerRole getServerRole() {
		return this.serverRole;
	}

	/**
	 * @see com.alvitra.ds.schema.SchemaObject#getObjectName()
	 */
	public ObjectName getObjectName() {
		return name;
	}

	/**
	 * @see com.alvitra.ds.schema.SchemaObject#getSchemaName()
	 */
	public ObjectName getSchemaName() {
		return name.schema;
	}
	
	/**
	 * @see com.alvitra.ds.schema.SchemaObject#getCatalogName()
	 */
	public ObjectName getCatalogName() {
		return store.getCatalogName();
	}

	/**
	 * @see com.alvitra.ds.schema.SchemaObject#getOwner()
	 */
	public Grantee getOwner() {
		return name.schema.owner;
	}

	/**
	 * @see com.alvitra.ds.schema.SchemaObject#getReferences()
	 */
	public OrderedHashSet getReferences() {
		OrderedHashSet set = new OrderedHashSet();
		if (factoryType != null && factoryName != null) {
			// The key is "type.name"; for example, type "jdbc" and name "orders" give
			// "jdbc.orders".
			set.add(SemanticTypeAndPrototypeSchemaObjectsCache.createOrGetConnectionFactoryObjectName(factoryType + "." + factoryName));			
		}
		return set;
	}

	/**
	 * @see com.alvitra.ds.schema.SchemaObject#getComponents()
	 */
	public OrderedHashSet getComponents() {
		return new OrderedHashSet();
	}

	/**
	 * @see com.alvitra.ds.schema.SchemaObject#getChangeTimestamp()
	 */
	public long getChangeTimestamp() {
		return 0;
	}

	public abstract ConnectionState getConnectionState();
	
	/**
	 * Each bind sits in its own try block, so a dispatcher failure on the first still lets the
	 * second bind and the type lookup run.
	 */
	public void compile(Session session, SchemaObject parentObject) {		
		try {
			dataspace.bindProducerForSystem("advisory.virtual.server.StateChange", this);
		} catch (FabricEventDispatcherException e) {}
		try {
			dataspace.bindProducerForSystem("advisory.connection.StateChange", this);
		} catch (FabricEventDispatcherException e) {}	
		
		// Gets null when the TYPE column is absent, the row is missing or the query fails.
		serverType = session.dataspaceStore.getSysTablesManager().getSysServersManager().getServerType(session, getObjectName());

	}
	
	/**
	 * Starts nothing when no row exists, because getServerStateConfiguration then returns false;
	 * the stored flag is only read here, never changed.
	 */
	public void open(Session session) {
		if (session.dataspaceStore.getSysTablesManager().getSysServersManager().getServerStateConfiguration(session, getObjectName())) {
			onStartServer(session);
		}
	}

	/**
	 * These three methods are synchronized on the instance, so a start and a stop never
	 * interleave. The flag is saved before onStartServer runs, so it reads true even if the hook
	 * fails.
	 */
	public final synchronized void startServer(Session session) {
		logInfo("Starting server...");
		session.dataspaceStore.getSysTablesManager().getSysServersManager().updateServerStateConfiguration(session, getObjectName(), true);
		saveServerType(session);
		onStartServer(session);
		logInfo("Server started.");
	}
	
	public final synchronized void stopServer(Session session) {
		logInfo("Stopping server...");
		session.dataspaceStore.getSysTablesManager().getSysServersManager().updateServerStateConfiguration(session, getObjectName(), false);
		saveServerType(session);
		onStopServer(session);
		logInfo("Server stopped.");
	}
	
	/**
	 * Stops without touching the stored flag, so a flag left at true makes the next open start the
	 * server again.
	 */
	public final synchronized void stopServerWithoutStateUpdate(Session session) {
		logInfo("Stopping server...");
		onStopServer(session);
		logInfo("Server stopped.");
	}
	
	/**
	 * Skipped when serverType is null, so an unknown type never overwrites a stored value.
	 */
	protected void saveServerType(Session session) {
		if (serverType != null) {
			session.dataspaceStore.getSysTablesManager().getSysServersManager().updateServerType(session, getObjectName(), serverType);
		}
	}

	
	/**
	 * A non-null error is stamped with the current time; clearing it resets the stamp to 0.
	 */
	protected void setLastError(String error) {
		lastError = error;
		if (lastError != null) {
			lastErrorTimeStamp = System.currentTimeMillis();
		} else {
			lastErrorTimeStamp = 0;
		}
	}
	
	public String getLastError() {
		return lastError;
	}
	
	public long getLastErrorTimeStamp() {
		return lastErrorTimeStamp;
	}

	public String getServerType() {
		if (serverType == null) {
			return "Unknown";
		}
		return serverType;
	}
		
	protected abstract void onStartServer(Session session);
	protected abstract void onStopServer(Session session);
		
	public abstract boolean isRunning();
	
	
	public void checkBeforeDrop(Session session, boolean isCascade) {
	}

	/**
	 * The advisory carries the current isRunning value and the state passed in. Any failure is
	 * logged and traced instead of thrown, so callers' state changes go ahead.
	 */
	protected void raiseVirtualServerStateChangeAdvisory(ConnectionState connectionState) {
		try {
			VirtualServerStateChangeAdvisory advisory = new VirtualServerStateChangeAdvisory();
			advisory.setServerName(getObjectName().name);
			// Component name is "dataspaceType.dataspaceName".
			advisory.setComponentName(dataspace.getType() + "." + dataspace.getName());
			advisory.setFactoryName(this.factoryName);
			advisory.setFactoryType(this.factoryType);
			advisory.setStarted(this.isRunning());
			advisory.setConnectionState(connectionState);
			
			dataspace.raiseSystemAdvisory(advisory);
		} catch (Exception e) {
			this.logError("Failed to send virtual server state change advisory");
			Trace.logException(this, e, true);
		}
	}
	

	/**
	 * Adds one name/value row per property in a fixed order, nine rows in all.
	 */
	public void describeProperties(Session session, RowSetNavigatorClient n) {
		n.add(new Object[] { "Name", getObjectName().name });
		n.add(new Object[] { "Factory Type", getFactoryType() });
		n.add(new Object[] { "Factory Name", getFactoryName() });
		n.add(new Object[] { "Started", isRunning() });
		n.add(new Object[] { "Server Role", getServerRole().toString() });
		n.add(new Object[] { "Server Type", getServerType() });
		
		// Printed as "x" when invalid and empty otherwise.
		n.add(new Object[] { "Invalid", isInvalid()? "x" : "" });
		n.add(new Object[] { "Last Error", getLastError()!=null ? getLastError() : "" });
		// With no error the timestamp passed in is 0.
		n.add(new Object[] { "Last Error Timestamp", DataspaceDateTime.formatTimestampForResultSet(session, getLastErrorTimeStamp()) });
	}
	
	
	/**
	 * True only when an error is recorded and the connection is not CONNECTED; a CONNECTED server
	 * with an old error still counts as valid.
	 */
	public boolean isInvalid() {
		return getLastError() != null && getConnectionState() != ConnectionState.CONNECTED;
	}
	
	@Override
	public void logError(String msg) {
		// Each log method passes dataspace messages through getServerEntity and Trace messages
		// through buildTraceMessage.
		if (dataspace != null) {
			dataspace.logError(getServerEntity(), msg);
		} else {
			Trace.logError(this, buildTraceMessage(msg));
		}
	}

	@Override
	public void logDebug(String msg) {
		if (dataspace != null) {
			dataspace.logDebug(getServerEntity(), msg);
		} else {
			Trace.logDebug(this, buildTraceMessage(msg));
		}
	}

	@Override
	public void logInfo(String msg) {
		if (dataspace != null) {
			dataspace.logInfo(getServerEntity(), msg);
		} else {
			Trace.logInfo(this, buildTraceMessage(msg));
		}
	}
	
	private String buildTraceMessage(String msg) {
		return "[" + getEntity() + "] " + msg;
	}
	
	/**
	 * Role display name, a slash, then server name, for example "Web Server/orders".
	 */
	private String getServerEntity() {
		return serverRole.getRoleName() + "/" + name.name;
	}

	@Override
	public EventFlowEntity getEntity() {
		return EventFlowEntity.DATASPACE_SERVER;
	}

	@Override
	public String getEntityName() {
		return name.name;
	}

	@Override
	public EventScope getEntityScope() {
		return null;
	}
	
	@Override
	public HashMap<String, String> getEntityParameters() {
		// A single parameter named serverRole, holding the role's display name.
		return Utils.createMap("serverRole", serverRole.getRoleName());
	}
	
	@Override
	public String getSQL() {
		// Both SQL getters pass a schema-qualified statement name to getSQL(String), either in the
		// server's own schema or in the schema given.
		return getSQL(getObjectName().getSchemaQualifiedStatementName());
	}
	
	@Override
	public String getSQLInSchema(String schemaName) {
		return getSQL(getObjectName().getSchemaQualifiedStatementName(schemaName));
	}
	
}
