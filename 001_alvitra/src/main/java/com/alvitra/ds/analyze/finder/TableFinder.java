/*
 * Searches SYS.SYSTEM_TABLES for rows of type TABLE whose name matches the query, then looks up
 * each as a user collection to label it with a collection kind. Rows that resolve to no user
 * collection, or to a Hadoop virtual table, are left out. Each kept row gets its dataspace type
 * and dataspace name, joined with a dot, as parent.
 */
package com.alvitra.ds.analyze.finder;

import com.alvitra.cli.ds.CollectionType;
import com.alvitra.ds.analyze.ResultRow;
import com.alvitra.ds.analyze.TokenSet;
import com.alvitra.ds.navigator.RowSetNavigator;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.schema.collection.fspace.hadoop.HadoopVirtualTableCollection;
import com.alvitra.ds.session.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableFinder implements TypeFinder {
	
	private String SYS_TABLE_NAME = "SYS.SYSTEM_TABLES";
	private String TABLE_NAME_COL = "TABLE_NAME";
	private String TABLE_NAME_DS = "TABLE_SCHEM";
	/**
	 * HashMap accepts a null key, and that entry holds the fallback label getTableType uses for
	 * collection types without their own entry.
	 */
	private static Map<CollectionType, String> typeNameMap = new HashMap<>();
	
	static {
		typeNameMap.put(CollectionType.QUEUE, "Queue");
		typeNameMap.put(CollectionType.SNAPSHOT_TABLE, "Snaptable");
		typeNameMap.put(CollectionType.MAP, "Map");
		typeNameMap.put(CollectionType.EVENT_QUEUE, "EventQueue");
		typeNameMap.put(CollectionType.EVENT_TABLE, "EventTable");
		typeNameMap.put(CollectionType.FILE_TABLE, "FileTable");
		typeNameMap.put(CollectionType.TABLE, "Table");
		
		// Fallback name for collections without a mapped type.
		
		typeNameMap.put(null, "Table");
	}

	@Override
	public List<ResultRow> find(Session session, TokenSet query) {
		List<ResultRow> rs = new ArrayList<>();
		
		// TABLE_NAME is selected first and TABLE_SCHEM second; the loop reads them by those
		// positions.
		String sql = "SELECT "+TABLE_NAME_COL+","+TABLE_NAME_DS
				+ " FROM "+SYS_TABLE_NAME
				+ " WHERE TABLE_TYPE = 'TABLE' AND (#LIKE#)";
		
		Result sqlResult = TypeFinder.executeCompiledStatement(session, sql, TABLE_NAME_COL, query);
		RowSetNavigator rowSet = sqlResult
				.getNavigator();
		while (rowSet.next()) {
			
			Object[]currentRow = rowSet.getCurrent();
			String tableName = (String) currentRow[0];
			String dsName = (String) currentRow[1];
			String dsType = Util.getSchemaType(session, dsName);
			// A null result here means the table is not reported.
			String tableType = getTableType(session, tableName, dsName);
			
			// Skip tables that aren't user collections or are Hadoop virtual tables.
			if (tableType==null) {
				continue;
			}
			
			rs.add(new ResultRow(tableType, tableName, dsType+"."+dsName));
		}
		
		return rs;
	}

	private String getTableType(Session session, String tableName,
			String dsName) {
		Collection collection = session.dataspaceStore.schemaManager
				.findUserCollection(session, tableName, dsName);
		
		if (collection!=null && !(collection instanceof HadoopVirtualTableCollection)) {
			String tableType = typeNameMap.get(collection.getCollectionType());
			// A collection type with no entry in the map falls back to Table here; a null type
			// already finds Table through the null key.
			if (tableType==null) {
				return typeNameMap.get(null);
			}
			return tableType;
		}
		return null;
	}
}
