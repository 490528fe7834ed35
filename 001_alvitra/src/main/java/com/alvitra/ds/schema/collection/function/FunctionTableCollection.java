/*
 * Presents the table result of an RplScript routine as a read-only virtual table. compile builds
 * the columns, optionally the routine's parameters followed by its result columns, and records the
 * parameter names. materialize later clears the rows, resolves each parameter from the session's
 * virtual-table parameters or the defaults, invokes the routine and inserts its rows. params is
 * filled by compile and read by materialize and hasParameter, so compile must run first. getSQL
 * renders the EXPORT FUNCTION statement that recreates the collection.
 */
package com.alvitra.ds.schema.collection.function;

import com.alvitra.Trace;
import com.alvitra.cli.ds.CollectionType;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.core.MemoryModel;
import org.hsqldb.lib.OrderedHashSet;
import com.alvitra.ds.navigator.RowSetNavigator;
import com.alvitra.ds.navigator.RowSetNavigatorData;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.persist.PersistentStore;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.collection.tspace.table.TableCollection;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.schema.procedure.RplScript;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.schema.table.TableUtil;
import com.alvitra.ds.schema.table.VirtualTable;
import com.alvitra.ds.session.Session;
import com.alvitra.sef.dii.AccessibleObject;
import com.alvitra.sef.dii.AccessibleObjectProxy;

import java.util.ArrayList;
import java.util.List;

public class FunctionTableCollection extends TableCollection implements AccessibleObject, VirtualTable.VirtualTableHelper {

	RplScript routine = null;
	/**
	 * Parameter names in routine order; null until compile, and index-aligned with defaultParams
	 * and with the values built in materialize.
	 */
	List<String> params = null;
	boolean includeParameters = false;
	/**
	 * One expression per routine parameter, matched by index; null when no defaults were given.
	 */
	protected List<Expression> defaultParams = null;

	public FunctionTableCollection(DataspaceStore database, NameManager.ObjectName name, RplScript routine) {
		super(database, name, CollectionType.FUNCTION_TABLE, MemoryModel.MEMORY, 2);
		this.routine = routine;
	}
		
	public void setDefaultParameters(List<Expression> exprs) {
        // The count is checked only when a routine is present: a two-parameter routine given three
        // expressions is rejected.
        if (routine != null && routine.getParameterCount() != exprs.size())
            throw new DataspaceException("Number of function parameters not match number of default values.");

        defaultParams = exprs;
    }

	public void includeParameters(boolean value) {
		includeParameters = value;
	}
	
	@Override
	public void compile(Session session, SchemaObject parentObject) {
		NameManager.ObjectName viewName = store.nameManager.newObjectName(name.name, name.isNameQuoted, 3);
		// The virtual table's name carries the collection's schema, so both resolve in the same
		// schema.
		viewName.schema = name.schema;

		table = TableUtil.newVirtualTable(store, viewName, this, 2);
		try {
			params = new ArrayList<>();
			for (int i = 0; i < routine.getParameterCount(); ++i)
				params.add(routine.getParameter(i).getObjectName().name);
			
			Table resultTable = routine.getTable();
			
			// Parameter columns come first so that materialize can copy parameter values into the
			// leading slots of each row.
			if(includeParameters) {
				for (int i = 0; i < routine.getParameterCount(); i++) {
					ColumnSchema column = routine.getParameter(i);
					this.addColumn(table, column.getObjectName().name, column.getDataType());
				}				
			}
			
			for (int i = 0; i < resultTable.getColumnCount(); i++) {
				ColumnSchema column = resultTable.getColumn(i);
				this.addColumn(table, column.getObjectName().name, column.getDataType());
			}
			
			table.createPrimaryKey();
			table.setColumnStructures();
		} 
		catch (Throwable error) {
			Trace.logException(this, error, true);
			
			// Any failure, including Errors, is logged and rethrown as a DataspaceException that
			// keeps only the message.
			throw new DataspaceException(error.getMessage());
		}
		super.compile(session, parentObject);
		
		// A collection compiled into a running store is opened at once; otherwise opening is left
		// to store startup.
		if(store.getStoreState().isStarted())
			open(session);
	}

	@Override
	public AccessibleObjectProxy getProxy() { 
		return new FunctionTableProxy(); 
	} 

	@Override
	public String getSQL() {
		StringBuilder buffer = new StringBuilder();
		
		buffer.append("EXPORT").append(' ')
			.append("FUNCTION").append(' ')
			.append(routine.getObjectName().getSchemaQualifiedStatementName()).append(' ')
			.append("AS").append(' ')
			.append("FUNCTION").append(' ')
			.append("TABLE").append(' ')
			.append(name.getSchemaQualifiedStatementName());
		
		// For a routine R, a table T, defaults 1 and 2 and included parameters, the result is
		// "EXPORT FUNCTION R AS FUNCTION TABLE T DEFAULT VALUES(1,2) INCLUDE PARAMETERS".
		if (defaultParams != null) {
			boolean first = true;
			buffer.append(' ')
				.append("DEFAULT").append(' ')
				.append("VALUES").append("(");
			for (Expression value : defaultParams) {
			    if (!first)
			        buffer.append(",");
			    else
			        first = false;
			    buffer.append(value.getSQL());
			}
			buffer.append(")");
		}
		if (includeParameters)
			buffer.append(' ').append("INCLUDE").append(' ').append("PARAMETERS");
		return buffer.toString();
	}

	public void checkStatements(Session session) {	
		super.compileInternalStatements(session);
	}

	@Override
	public Result getCollectionProperties(Session session) {
		Result result = super.getCollectionProperties(session);
		result.navigator.add(new Object[] { "Function Name", routine.getObjectName().name });		
		// Only the first default row carries the "Initial Values" label; later rows use an empty
		// label, so they read as its continuation.
		if (defaultParams != null) {
			boolean first = true;
			for (Expression param : defaultParams) {
				if (first) {
					result.navigator.add(new Object[] { "Initial Values", param.getSQL() });
					first = false;
				}
				else {
					result.navigator.add(new Object[] { "", param.getSQL() });
				}
			}
		}
	
		
		return result;
	}

	/**
	 * Writes are ignored: inserts do nothing and external updates report zero rows changed.
	 */
	@Override
	public void insertIntoExternal(Session session, Object[] data, int[] jdbcTypes) {
		// read-only
	}

	@Override
	public Result executeExternalUpdate(Session session, String sql, Object[] data, int[] jdbcTypes) {
		return Result.updateZeroResult; 
	}

	@Override
	public void materialize(Session session) {
		table.getRowStore(session).removeAll(); // virtual table, refilled on each materialization
		try {
			Object[] paramValues = new Object[params.size()];
			for (int i = 0; i < params.size(); ++i) {
				Expression paramValue = session.sessionContext.getVtableParameter(getObjectName(), params.get(i));
				// A value set in the session takes priority, then the default at the same index,
				// and otherwise the parameter is passed as null.
				if (paramValue != null)
					paramValues[i] = paramValue.getValue(session); 
				else
	    			if(defaultParams != null && defaultParams.get(i) != null)
	    				paramValues[i] = defaultParams.get(i).getValue(session);
	    			else
	    				paramValues[i] = null;
			}
			Result result = routine.invoke(session, paramValues, null, true);
			// An error result is rethrown as its own exception, and a non-data result is rejected,
			// before any rows are read.
			if(result.isError())
				throw result.getException();
			
			if(!result.isData())
				throw new DataspaceException("Unable to extract data out of function.");
			
			RowSetNavigator resultNavigator = result.getNavigator();
			if(resultNavigator==null)
				throw new DataspaceException("Function execution failure. Incompatible data type returned as a result of function execution.");

			// The routine's navigator is wrapped in a RowSetNavigatorData and put back on the
			// result before iteration begins.
			RowSetNavigatorData navigator = new RowSetNavigatorData(session, resultNavigator);
			result.setNavigator(navigator);

			PersistentStore store = table.getRowStore(session);

			for (RowSetNavigator nav = result.initialiseNavigator(); nav.hasNext(); ) {
				Object[] data = nav.getNext();
				// With two parameters and three result columns, each row becomes the five-element
				// array [p0, p1, r0, r1, r2], matching compile's column order.
				if(includeParameters) {
					Object[] newData = new Object[table.getColumnCount()];
					System.arraycopy(paramValues, 0, newData, 0, paramValues.length);
					System.arraycopy(data, 0, newData, paramValues.length, data.length);
					data = newData;
				}
				table.insertData(session, store, data);
			}
		}
		catch(Throwable error) {
			Trace.logException(this, error, true);

			// Every failure, including the DataspaceExceptions thrown above, is logged and then
			// wrapped in a new DataspaceException.
			throw new DataspaceException(error);
		}
	}

	@Override
	public boolean hasParameter(String name) {
		// Before compile there are no names, so every lookup fails; afterwards names match exactly
		// with equals, case included.
		if (params == null)
			return false;
		
		for (String param : params)
			if (param.equals(name))
				return true;
		
		return false;
	}

	@Override
	public OrderedHashSet getReferences() {
		OrderedHashSet set = super.getReferences();
		// Adding the routine's name makes the collection list the routine among the objects it
		// references.
		set.add(routine.getObjectName());
		
		return set;
	}
	
}
