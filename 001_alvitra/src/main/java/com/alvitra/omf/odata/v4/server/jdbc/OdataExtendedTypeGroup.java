package com.alvitra.omf.odata.v4.server.jdbc;

/**
 * The enum contains list of type groups for internal use 
 */
public enum OdataExtendedTypeGroup {
	/**
	 * Constant names are lower case because the type group annotation writes them in lower case.
	 */
	primitive, /// OData primitive type
	complex, /// OData complex type
	collection, /// OData collection type
	map, /// Map type
	map_entry, /// Map entry type
	semantic_type, /// Semantic type
	java, /// Java type
	sql, /// SQL type
	table, /// SQL table type
	row /// SQL row type
}
