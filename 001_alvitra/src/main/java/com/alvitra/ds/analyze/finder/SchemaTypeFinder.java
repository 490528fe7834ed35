package com.alvitra.ds.analyze.finder;

import com.alvitra.ds.analyze.ResultRow;
import com.alvitra.ds.analyze.TokenSet;
import com.alvitra.ds.navigator.RowSetNavigator;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.session.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks up one of the object schema types contained in SYS schemas:
 * 		SYSTEM_TABLES
 * 		TABLES
 * 		(.. etc)
 */

public abstract class SchemaTypeFinder implements TypeFinder {

	protected String typeName;
	protected String sysDataspace;
	protected String sysTableName;
	protected String columnName;
	protected String parentColumn;

	
	/**
	 * A null sysDataspace falls back to "SYS"; the other arguments are used verbatim as SQL
	 * identifiers.
	 */
	public SchemaTypeFinder(String typeName,String sysDataspace,String sysTableName,String columnName,String parentColumn) {
		this.typeName = typeName;
		
		if (sysDataspace==null)
			sysDataspace = "SYS";
		
		this.sysDataspace = sysDataspace;
		this.sysTableName = sysTableName;
		this.columnName = columnName;
		this.parentColumn = parentColumn;
	}
	

	@Override
	public List<ResultRow> find(Session session, TokenSet query) {
		List<ResultRow> rs = new ArrayList<>();		

		// Column 0 of each row is always columnName and, when parentColumn is set, column 1 is the
		// parent column.
		Result sqlResult = TypeFinder.executeCompiledStatement(session,
				generateStatement(), columnName, query);

		RowSetNavigator rowSet = sqlResult.getNavigator();

		while (rowSet.next()) {	
			Object[] currentRow = rowSet.getCurrent();
			
			// Subclasses can override findFilter to drop rows after the query has run.
			if (findFilter(currentRow)) {
				rs.add(new ResultRow(typeName, (String) currentRow[0], 
					parentNameString(session,currentRow)
				));
			}
			
		}
		return rs;
	}
	
	/**
	 * @param current Current row
	 * @return True if this is a row we want to return as an actual match,
	 * false if it's one we want to ignore
	 */
	public boolean findFilter(Object[] current) {
		return true;
	}
	

	/**
	 * Gives null when no parent column was configured; otherwise the dataspace name is prefixed
	 * with its type when known, e.g. "TYPE.NAME", or left bare when the dataspace is not found.
	 */
	private String parentNameString(Session session, Object[] currentRow) {
		if (parentColumn == null)
			return null;
		
		String dsType = Util.getSchemaType(session, (String) currentRow[1]);
		return (dsType != null ? dsType + "." : "") + currentRow[1];
	}

	/**
	 * The #LIKE# marker is replaced later by addLikeStatement, e.g. "SELECT
	 * SERVER_NAME,DATASPACE_NAME FROM SYS.SERVERS WHERE #LIKE#".
	 */
	protected String generateStatement() {
		String parentColumnNameSql;
		
		if (parentColumn!=null)
			parentColumnNameSql = ","+parentColumn;
		else
			parentColumnNameSql = "";
		
		
		return "SELECT " + columnName + parentColumnNameSql 
				+ " FROM " + sysDataspace + "." + sysTableName + " WHERE #LIKE#";
	}
}
