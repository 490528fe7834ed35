/*
 * Answers the describe connection factory statement with a four-column row set that lists one
 * stored factory's settings. The DSL text is parsed into a Definition holding type and name, and
 * invoke passes them to getResultRowSet, which tries client, JDBC and transport factories in that
 * order and describes the first kind that exists. Each kind loads its factory from the repository
 * accessor, emits a fixed sequence of rows, and then lists its free-form properties flagged as
 * user defined. The nested parameter and completion adviser let the shell parse and suggest the
 * Type.Name argument.
 */
package com.alvitra.runtime.mf.operation.factory;

import com.alvitra.Trace;
import com.alvitra.lib.http.client.HTTPConnection;
import com.alvitra.repository.cli.RepositoryAccessor;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.service.osf.clients.ClientFactory;
import com.alvitra.service.osf.jdbc.JDBCFactory;
import com.alvitra.service.osf.transports.TransportFactory;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.completion.CompletionAdviser;
import com.alvitra.slex.lang.parameter.AbstractParameter;
import com.alvitra.slex.lang.parameter.CompoundParameter;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.SyntaxParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>Management Functions operation for the <code>describe connection factory</code> statement.</p>
 */
public class DescribeConnectionFactoryOperation extends AbstractConnectionFactoryOperation {
	public static final String NAME = "describe connection factory";

	/** DSL specific properties */
	public static final String PROPERTY_FACTORY_SCOPE 							 = "Scope";
	/**
	 * The labels in this group fill the Property column. They are only displayed and are never
	 * used to look anything up in this class.
	 */
	public static final String PROPERTY_FACTORY_TYPE 							 = "Type";
	public static final String PROPERTY_FACTORY_NAME 							 = "Name";
	public static final String PROPERTY_FACTORY_DESCRIPTION 					 = "Description";
	public static final String PROPERTY_FACTORY_VENDOR_STRING 					 = "Vendor";
	public static final String PROPERTY_FACTORY_URL 							 = "URL";
	public static final String PROPERTY_FACTORY_DEFAULT_USER 					 = "Default User";
	public static final String PROPERTY_FACTORY_DEFAULT_PASSWORD 				 = "Default Password";
	public static final String PROPERTY_FACTORY_MAJOR_VERSION 				 = "Major Version";
	public static final String PROPERTY_FACTORY_MINOR_VERSION 				     = "Minor Version";
	public static final String PROPERTY_FACTORY_CONNECTION_CLASS_NAME 			 = "Connection Class Name";
	public static final String PROPERTY_FACTORY_CONNECTION_CHECK_INTERVAL 		 = "Check Interval";
	public static final String PROPERTY_FACTORY_CONNECTION_TIMEOUT 			 = "Connection Timeout";
	public static final String PROPERTY_FACTORY_RECONNECTION_RETRIES 			 = "Reconnection Retries";
	public static final String PROPERTY_FACTORY_IS_LIFE_CYCLE_MANAGED 			 = "Is Life Cycle Managed";
	public static final String PROPERTY_FACTORY_IS_RELIABLE_CONNECTION 		 = "Is Reliable";
	
	/** Columnar Alvitra specific properties */
	public static final String PROPERTY_FACTORY_CONNECTION_CLASS_NAME_C = "jdbcDriverClass";
	/**
	 * The names in this group go into the Editable column as the setting name paired with a
	 * displayed row; rows that are given no such name show a dash instead.
	 */
	public static final String PROPERTY_FACTORY_DESCRIPTION_CS = "description";
	public static final String PROPERTY_FACTORY_URL_CS = "url";
	public static final String PROPERTY_FACTORY_DEFAULT_USER_CS = "defaultUser";
	public static final String PROPERTY_FACTORY_DEFAULT_PASSWORD_CS = "defaultPassword";
	public static final String PROPERTY_FACTORY_CONNECTION_CHECK_INTERVAL_CS = "checkInterval";
	public static final String PROPERTY_FACTORY_CONNECTION_TIMEOUT_CS = "connectionTimeout";
	public static final String PROPERTY_FACTORY_RECONNECTION_RETRIES_CS = "reconnectionRetries";
	public static final String PROPERTY_FACTORY_IS_RELIABLE_CONNECTION_CS = "isReliable";
	
	/** Jdbc specific properties */
	public static final String JDBC_PROPERTY_FACTORY_RECONNECT_INTERVAL = "Reconnect Interval";
	/**
	 * Labels in this group appear only in JDBC factory descriptions, after the rows shared by all
	 * kinds.
	 */
	public static final String JDBC_PROPERTY_FACTORY_CATALOG = "Catalog";
	public static final String JDBC_PROPERTY_FACTORY_AUTO_COMMIT = "Auto Commit";
	public static final String JDBC_PROPERTY_FACTORY_HOLDABILITY = "Holdability";
	public static final String JDBC_PROPERTY_FACTORY_POLLING_QUERY = "Polling Query";
	public static final String JDBC_PROPERTY_FACTORY_QUERY_TIMEOUT = "Query Timeout";
	public static final String JDBC_PROPERTY_FACTORY_READOLNY = "Read Only";
	public static final String JDBC_PROPERTY_FACTORY_ISOLATION_LEVEL = "Isolation Level";
	
	/** Columnar Alvitra specific properties */
	public static final String JDBC_PROPERTY_FACTORY_RECONNECT_INTERVAL_CS = "reconnectInterval";
	/**
	 * Editable-column names for the JDBC-only rows, paired one to one with the labels above.
	 */
	public static final String JDBC_PROPERTY_FACTORY_CATALOG_CS = "catalog";
	public static final String JDBC_PROPERTY_FACTORY_AUTO_COMMIT_CS = "autocommit";
	public static final String JDBC_PROPERTY_FACTORY_HOLDABILITY_CS = "holdability";
	public static final String JDBC_PROPERTY_FACTORY_POLLING_QUERY_CS = "pollingQuery";
	public static final String JDBC_PROPERTY_FACTORY_QUERY_TIMEOUT_CS = "queryTimeout";
	public static final String JDBC_PROPERTY_FACTORY_READOLNY_CS = "isReadOnly";
	public static final String JDBC_PROPERTY_FACTORY_ISOLATION_LEVEL_CS = "isolationLevel";
	
	/**
	 * Builds the syntax DESCRIBE CONNECTION FACTORY Type.Name. Completion covers every scope, and
	 * because registered is off and notregistered is on, it suggests only the names that
	 * listConnectionFactories returns when called with false.
	 */
	public DescribeConnectionFactoryOperation() {
		createDSLSyntax(NAME);
		syntax
			.setAction("DESCRIBE CONNECTION FACTORY")
			.addActionParameter(
				(SyntaxParameter) new ConnectionFactoryTypeNameParameter().setCompletionAdviser(new ConnectionFactoryTypeNameCompletionAdviser()
					.scopes(ListConnectionFactoriesOperation.FactoryScope.ALL).registered(false).notregistered(true)));
		syntax.setDescription("Shows information about the specified connection factory.");
		syntax.setExamples("describe connection factory ExampleType.ExampleName");
	}

	@Override
	public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
		// FactoryType and FactoryName are the names that the no-argument constructor of
		// ConnectionFactoryTypeNameParameter gives to its two parts, so renaming either side
		// breaks this lookup.
		return new Definition(
				dslStatement.getParameter("FactoryType").getValue(),
				dslStatement.getParameter("FactoryName").getValue());
	}

	@Override
	public SLResponse invoke(SLStatement statement, MFSession session, long watchdogInterval) throws Exception {
		// The cast holds because convertDslToSl always returns a Definition; the session and
		// watchdog interval are not used.
		Definition definition = (Definition)statement;
		return new SLResponse(
				getResultRowSet(callable, definition.factoryType, definition.factoryName));		
	}
	
	static public RowSet getResultRowSet(RuntimeContext callable, String factoryType, String factoryName) throws Exception {
		RowSet rowSet;
		// Each helper returns null when its kind has no such factory, so null here means the next
		// kind is tried. Because the order is client, JDBC, transport, only the first match is
		// described when the same type and name exist in more than one kind.
		if ((rowSet = invokeClientFactory(callable, factoryType, factoryName)) == null) {
			if ((rowSet = invokeJDBCFactory(callable, factoryType, factoryName)) == null) {
				if ((rowSet = invokeTransportFactory(callable, factoryType, factoryName)) == null) {
					// The statement fails only when all three lookups return null.
					throw new Exception("Connection factory not found.");
				}				
			}
		}
		return rowSet;
	}
	
	public static RowSet invokeClientFactory(RuntimeContext callable, String factoryType, String factoryName) throws Exception 
	{
		RepositoryAccessor repository = callable.getRepositoryAccessor();		
		// Returning null rather than throwing lets getResultRowSet fall through to the JDBC and
		// transport lookups.
		if (!repository.existsClientFactory(factoryName, factoryType)) {
			return null;
		}
		
		ClientFactory factory = repository.loadClientFactory(factoryName, factoryType);
		// Rows appear in the order they are added. Rows passed a null editable name, such as
		// Scope, Type and Name, show a dash in the Editable column.
		RowSet resultRowSet = new RowSet(createResultDescriptor());
		addToResult(resultRowSet, PROPERTY_FACTORY_SCOPE, ListConnectionFactoriesOperation.FactoryScope.CLIENT.name().toLowerCase(), null, false);
		addToResult(resultRowSet, PROPERTY_FACTORY_TYPE, factory.getFactoryType(), null, false);
		addToResult(resultRowSet, PROPERTY_FACTORY_NAME, factory.getFactoryName(), null, false);
		addToResult(resultRowSet, PROPERTY_FACTORY_DESCRIPTION, factory.getDescription(), PROPERTY_FACTORY_DESCRIPTION_CS, false);
		addToResult(resultRowSet, PROPERTY_FACTORY_VENDOR_STRING, factory.getVendorString(), null, false);
		addToResult(resultRowSet, PROPERTY_FACTORY_URL, factory.getUrl(), PROPERTY_FACTORY_URL_CS, false);
		addToResult(resultRowSet, PROPERTY_FACTORY_DEFAULT_USER, factory.getDefaultUser(), PROPERTY_FACTORY_DEFAULT_USER_CS, false);
		// The stored password is never read. A fixed mask is shown, while the row still carries
		// defaultPassword as its editable name.
		addToResult(resultRowSet, PROPERTY_FACTORY_DEFAULT_PASSWORD, "*******", PROPERTY_FACTORY_DEFAULT_PASSWORD_CS, false);
		addToResult(resultRowSet, PROPERTY_FACTORY_MAJOR_VERSION, factory.getMajorVersion(), null, false);
		addToResult(resultRowSet, PROPERTY_FACTORY_MINOR_VERSION, factory.getMinorVersion(), null, false);
		addToResult(resultRowSet, PROPERTY_FACTORY_CONNECTION_CLASS_NAME, factory.getConnectionClassName(), null, false);
		addToResult(resultRowSet, PROPERTY_FACTORY_CONNECTION_CHECK_INTERVAL, factory.getCheckInterval(), PROPERTY_FACTORY_CONNECTION_CHECK_INTERVAL_CS, false);
		addToResult(resultRowSet, PROPERTY_FACTORY_CONNECTION_TIMEOUT, factory.getConnectionTimeout(), PROPERTY_FACTORY_CONNECTION_TIMEOUT_CS, false);
		addToResult(resultRowSet, PROPERTY_FACTORY_RECONNECTION_RETRIES, factory.getReconnectRetries(), PROPERTY_FACTORY_RECONNECTION_RETRIES_CS, false);
		addToResult(resultRowSet, PROPERTY_FACTORY_IS_LIFE_CYCLE_MANAGED, factory.isManaged(), null, false);
		addToResult(resultRowSet, PROPERTY_FACTORY_IS_RELIABLE_CONNECTION, factory.isReliable(), PROPERTY_FACTORY_IS_RELIABLE_CONNECTION_CS, false);

		// Factories whose connection class is HTTPConnection list a fixed set of HTTP settings
		// first, with defaults filled in for absent ones; any other client factory lists its
		// stored properties as they are.
		if (HTTPConnection.class.getName().equals(factory.getConnectionClassName())) {
			addHttpPropertiesToResultSet(resultRowSet, factory);
		} else {
			for (String key : factory.listProperties()) {
				// Each free property uses its own key as both label and editable name and is
				// flagged x in User Defined.
				addToResult(resultRowSet, key, factory.getProperty(key), key, true);
			}
		}
		return resultRowSet;
	}
	
	/**
	 * Works on a copy of the factory's properties, so removing entries leaves the factory's own
	 * map untouched. Each listed name is removed from the copy and shown with its value, or with a
	 * default when it is absent. Whatever remains is then listed as ordinary user properties, so a
	 * name shown by the first loop is not listed again by the second.
	 */
	private static void addHttpPropertiesToResultSet(RowSet resultRowSet, ClientFactory factory) throws Exception {
		List<String> httpPropertyNames =
		    Arrays.asList("Name","EnableOAuth","ProxyHost","ProxyPort","ProxyUser","ProxyPort",
			   	          "TrustStore.file", "KeyStore.password", "TrustStore.file", "TrustAllCertificates", "Realms", "DefaultAuth");
		
		Map<Object, Object> map = new HashMap<Object, Object>(factory.getProperties());
		
		for (String propName : httpPropertyNames) {
			Object propValue = map.remove(propName);
			// For example, with no EnableOAuth entry the row shows "false", with no ProxyHost
			// entry it shows an empty string, and a stored value is shown unchanged.
			propValue = (propValue == null) 
					? propName.equals("EnableOAuth") || propName.equals("TrustAllCertificates") 
							? "false" 
							: "" 
					: propValue; 
			// Each listed name serves as its own editable name and is flagged x, in the same way
			// as the free properties.
			resultRowSet.addToRowSet(new Object[] {propName, propValue, propName, "x"});
		}
		
		// The remaining entries are the properties outside the HTTP list. Keys are cast to String,
		// so a key of any other type would raise ClassCastException.
		for (Map.Entry<Object, Object> entry : map.entrySet()) {
			addToResult(resultRowSet, (String)entry.getKey(), (Object)entry.getValue(), (String)entry.getKey(), true);
		}
	};
	
	public static RowSet invokeJDBCFactory(RuntimeContext callable, String factoryType, String factoryName) throws Exception {
		RepositoryAccessor repository = callable.getRepositoryAccessor();
		if (!repository.existsJDBCFactory(factoryName, factoryType)) {
			return null;
		}
		
		// The same shared rows as in the client case are built from the JDBC getters for driver
		// class, check interval, lifecycle and reliability, and the JDBC-only rows follow them.
		JDBCFactory factory = repository.loadJDBCFactory(factoryName, factoryType);
		RowSet resultRowSet = new RowSet(createResultDescriptor());
		addToResult(resultRowSet, PROPERTY_FACTORY_SCOPE, ListConnectionFactoriesOperation.FactoryScope.DB.name().toLowerCase(), null, false);
		addToResult(resultRowSet, PROPERTY_FACTORY_TYPE, factory.getFactoryType(), null, false);
		addToResult(resultRowSet, PROPERTY_FACTORY_NAME, factory.getFactoryName(), null, false);
		addToResult(resultRowSet, PROPERTY_FACTORY_DESCRIPTION, factory.getDescription(), PROPERTY_FACTORY_DESCRIPTION_CS, false);
		addToResult(resultRowSet, PROPERTY_FACTORY_VENDOR_STRING, factory.getVendorString(), null, false);
		addToResult(resultRowSet, PROPERTY_FACTORY_URL, factory.getUrl(), PROPERTY_FACTORY_URL_CS, false);
		addToResult(resultRowSet, PROPERTY_FACTORY_DEFAULT_USER, factory.getDefaultUser(), PROPERTY_FACTORY_DEFAULT_USER_CS, false);
		addToResult(resultRowSet, PROPERTY_FACTORY_DEFAULT_PASSWORD, "*******", PROPERTY_FACTORY_DEFAULT_PASSWORD_CS, false);
		addToResult(resultRowSet, PROPERTY_FACTORY_MAJOR_VERSION, factory.getMajorVersion(), null, false);
		addToResult(resultRowSet, PROPERTY_FACTORY_MINOR_VERSION, factory.getMinorVersion(), null, false);
		addToResult(resultRowSet, PROPERTY_FACTORY_CONNECTION_CLASS_NAME, factory.getJDBCDriverClassName(), null, false);
		addToResult(resultRowSet, PROPERTY_FACTORY_CONNECTION_CHECK_INTERVAL, factory.getConnectionCheckInterval(), PROPERTY_FACTORY_CONNECTION_CHECK_INTERVAL_CS, false);
		addToResult(resultRowSet, PROPERTY_FACTORY_CONNECTION_TIMEOUT, factory.getConnectionTimeout(), PROPERTY_FACTORY_CONNECTION_TIMEOUT_CS, false);
		addToResult(resultRowSet, PROPERTY_FACTORY_RECONNECTION_RETRIES, factory.getReconnectRetries(), PROPERTY_FACTORY_RECONNECTION_RETRIES_CS, false);
		addToResult(resultRowSet, PROPERTY_FACTORY_IS_LIFE_CYCLE_MANAGED, factory.isLifeCycleManaged(), null, false);
		addToResult(resultRowSet, PROPERTY_FACTORY_IS_RELIABLE_CONNECTION, factory.isReliableConnection(), PROPERTY_FACTORY_IS_RELIABLE_CONNECTION_CS, false);
		addToResult(resultRowSet, JDBC_PROPERTY_FACTORY_RECONNECT_INTERVAL, factory.getReconnectInterval(), JDBC_PROPERTY_FACTORY_RECONNECT_INTERVAL_CS, false);
		addToResult(resultRowSet, JDBC_PROPERTY_FACTORY_CATALOG, factory.getCatalog(), JDBC_PROPERTY_FACTORY_CATALOG_CS, false);
		addToResult(resultRowSet, JDBC_PROPERTY_FACTORY_AUTO_COMMIT, factory.getAutoCommit(), JDBC_PROPERTY_FACTORY_AUTO_COMMIT_CS, false);
		addToResult(resultRowSet, JDBC_PROPERTY_FACTORY_HOLDABILITY, factory.getHoldability(), JDBC_PROPERTY_FACTORY_HOLDABILITY_CS, false);
		addToResult(resultRowSet, JDBC_PROPERTY_FACTORY_POLLING_QUERY, factory.getPollingQuery(), JDBC_PROPERTY_FACTORY_POLLING_QUERY_CS, false);
		addToResult(resultRowSet, JDBC_PROPERTY_FACTORY_QUERY_TIMEOUT, factory.getQueryTimeout(), JDBC_PROPERTY_FACTORY_QUERY_TIMEOUT_CS, false);
		addToResult(resultRowSet, JDBC_PROPERTY_FACTORY_READOLNY, factory.getReadOnly(), JDBC_PROPERTY_FACTORY_READOLNY_CS, false);
		addToResult(resultRowSet, JDBC_PROPERTY_FACTORY_ISOLATION_LEVEL, factory.getTransactionIsolation(), JDBC_PROPERTY_FACTORY_ISOLATION_LEVEL_CS, false);
		// Every entry of the properties map is listed after the fixed rows as a user-defined row;
		// nothing is filtered here.
		for (Map.Entry<Object, Object> entry : factory.getProperties().entrySet()) {
			addToResult(resultRowSet, (String)entry.getKey(), (Object)entry.getValue(), (String)entry.getKey(), true);
		}
		return resultRowSet;
	}
	
	public static RowSet invokeTransportFactory(RuntimeContext callable, String factoryType, String factoryName) throws Exception {
		RepositoryAccessor repository = callable.getRepositoryAccessor();
		if (!repository.existsTransportFactory(factoryName, factoryType)) {
			return null;
		}
		
		// The transport rows fill the shared slots from the default URL, the connection factory
		// class and the transport reconnect retry count.
		TransportFactory factory = repository.loadTransportFactory(factoryName, factoryType);
		RowSet resultRowSet = new RowSet(createResultDescriptor());
		addToResult(resultRowSet, PROPERTY_FACTORY_SCOPE, ListConnectionFactoriesOperation.FactoryScope.CLIENT.name().toLowerCase(), null, false);
		addToResult(resultRowSet, PROPERTY_FACTORY_TYPE, factory.getFactoryType(), null, false);
		addToResult(resultRowSet, PROPERTY_FACTORY_NAME, factory.getFactoryName(), null, false);
		addToResult(resultRowSet, PROPERTY_FACTORY_DESCRIPTION, factory.getDescription(), PROPERTY_FACTORY_DESCRIPTION_CS, false);
		addToResult(resultRowSet, PROPERTY_FACTORY_VENDOR_STRING, factory.getVendorString(), null, false);
		addToResult(resultRowSet, PROPERTY_FACTORY_URL, factory.getDefaultUrl(), PROPERTY_FACTORY_URL_CS, false);
		addToResult(resultRowSet, PROPERTY_FACTORY_DEFAULT_USER, factory.getDefaultUser(), PROPERTY_FACTORY_DEFAULT_USER_CS, false);
		addToResult(resultRowSet, PROPERTY_FACTORY_DEFAULT_PASSWORD, "*******", PROPERTY_FACTORY_DEFAULT_PASSWORD_CS, false);
		addToResult(resultRowSet, PROPERTY_FACTORY_MAJOR_VERSION, factory.getMajorVersion(), null, false);
		addToResult(resultRowSet, PROPERTY_FACTORY_MINOR_VERSION, factory.getMinorVersion(), null, false);
		addToResult(resultRowSet, PROPERTY_FACTORY_CONNECTION_CLASS_NAME, factory.getConnectionFactoryClass(), null, false);
		addToResult(resultRowSet, PROPERTY_FACTORY_CONNECTION_CHECK_INTERVAL, factory.getConnectionCheckInterval(), PROPERTY_FACTORY_CONNECTION_CHECK_INTERVAL_CS, false);
		addToResult(resultRowSet, PROPERTY_FACTORY_CONNECTION_TIMEOUT, factory.getConnectionTimeout(), PROPERTY_FACTORY_CONNECTION_TIMEOUT_CS, false);
		addToResult(resultRowSet, PROPERTY_FACTORY_RECONNECTION_RETRIES, factory.getTransportReconnectRetries(), PROPERTY_FACTORY_RECONNECTION_RETRIES_CS, false);
		addToResult(resultRowSet, PROPERTY_FACTORY_IS_LIFE_CYCLE_MANAGED, factory.isLifeCycleManaged(), null, false);
		addToResult(resultRowSet, PROPERTY_FACTORY_IS_RELIABLE_CONNECTION, factory.isReliableConnection(), PROPERTY_FACTORY_IS_RELIABLE_CONNECTION_CS, false);
		
		// Free properties are named by listFactoryProperties and read one by one with getProperty.
		for (String key : factory.listFactoryProperties()) {
			addToResult(resultRowSet, key, factory.getProperty(key), key, true);
		}
		
		return resultRowSet;
	}

	/**
	 * Builds one four-cell row: the label, the value, the editable name or "-" when none is given,
	 * and "x" or an empty string for the user-defined flag. For example, ("Major Version", 2,
	 * null, false) adds {Major Version, 2, "-", ""}.
	 */
	private static void addToResult(RowSet resultRowSet, String property, Object value, String editableName, 
			boolean autoDefined) throws Exception 
	{
		resultRowSet.addToRowSet(new Object[] {property, value, (editableName != null ? editableName : "-"), 
				(autoDefined ? "x" : "")});
	}
	
	/**
	 * The column order must match the cell order written by addToResult and
	 * addHttpPropertiesToResultSet.
	 */
	static RowMetaData createResultDescriptor() {
		RowMetaData rowset = new RowMetaData();
		addColumn(rowset, "Property");
		addColumn(rowset, "Value");
		addColumn(rowset, "Editable");
		addColumn(rowset, "User Defined");
		return rowset;
	}
	
	/**
	 * The parsed form of the statement carries only the factory type and name, which invoke reads
	 * directly; the statement keyword is passed to the superclass.
	 */
	static public class Definition extends AbstractSLStatement {
		String factoryType, factoryName;
		public Definition(String factoryType, String factoryName) {
			super(NAME);
			this.factoryType = factoryType;
			this.factoryName = factoryName;
		}
	}

	/**
	 * Factory type and name parameter (<code>Type.Name</code>) for the <code>describe connection factory</code> statement.
	 */
	public static class ConnectionFactoryTypeNameParameter extends CompoundParameter {
		public ConnectionFactoryTypeNameParameter() {
			this("FactoryType", "FactoryName");
		}
		/**
		 * Splits the argument at the dot into two identifier parts, so Type.Name yields values
		 * stored under typeName and nameName. The public constructor fixes those names to
		 * FactoryType and FactoryName.
		 */
		ConnectionFactoryTypeNameParameter(String typeName, String nameName) {
			setParametersDelimiter('.');
			addParameter((AbstractParameter) new IdentifierParameter("Type").setName(typeName));
			addParameter((AbstractParameter) new IdentifierParameter("Name").setName(nameName));
		}
	}

	/**
	 * {@link CompletionAdviser} for the <code>describe connection factory</code> statement.
	 */
	public static class ConnectionFactoryTypeNameCompletionAdviser implements CompletionAdviser<RuntimeContext> {
		/**
		 * By default every scope is covered and both registered and not registered factories are
		 * suggested; the fluent setters below narrow this.
		 */
		private ListConnectionFactoriesOperation.FactoryScope[] scopes = new ListConnectionFactoriesOperation.FactoryScope[] {ListConnectionFactoriesOperation.FactoryScope.ALL};
		private boolean registered = true;
		private boolean notregistered = true;
		
		@Override
		public boolean isCaseSensitive() {
			return true;
		}

		@Override
		public List<String> getCompletions(String peekAndGuessScript, String candidate,
				RuntimeContext callable, MFSession session) {
			try {
				List<String> result = new ArrayList<String>();
				// For each scope, the registered and not registered lists are appended separately,
				// and nothing removes an entry that more than one call returns.
				for (ListConnectionFactoriesOperation.FactoryScope scope : this.scopes) {
					if (registered) {
						result.addAll(ListConnectionFactoriesOperation.listConnectionFactories(callable, scope, true));
					}
					if (notregistered) {
						result.addAll(ListConnectionFactoriesOperation.listConnectionFactories(callable, scope, false));
					}
				}
				return result;
			} catch (Exception ex) {
				// A failure is logged and null is returned instead of an empty list, so callers
				// get no suggestions rather than an exception.
				Trace.logError(this, "Failed to get list of factories. Cause: " + ex.getMessage());
				return null;
			}
		}
		
		/**
		 * Replaces the scope array rather than adding to it, and keeps a reference to the array
		 * that was passed in.
		 */
		public ConnectionFactoryTypeNameCompletionAdviser scopes(ListConnectionFactoriesOperation.FactoryScope... scopes) {
			this.scopes = scopes;
			return this;
		}
		
		public ConnectionFactoryTypeNameCompletionAdviser registered(boolean registered) {
			this.registered = registered;
			return this;
		}
		
		public ConnectionFactoryTypeNameCompletionAdviser notregistered(boolean notregistered) {
			this.notregistered = notregistered;
			return this;
		}
	};		
}
