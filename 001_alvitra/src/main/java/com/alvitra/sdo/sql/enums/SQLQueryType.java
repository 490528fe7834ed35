/*
 * Enumerates the kinds of SQL query, each with a numeric id, a display name and a flag that marks
 * only CALL and CALL_WITH_RETURN as callable. Static maps resolve a type from its id or its exact
 * name and return null when nothing matches. determineType guesses one of the four plain DML kinds
 * from the leading keyword of a script.
 */
package com.alvitra.sdo.sql.enums;

import java.util.HashMap;
import java.util.Map;

public enum SQLQueryType
{
	SELECT(1, "SELECT", false),
	INSERT(2, "INSERT", false),
	UPDATE(3, "UPDATE", false),
	DELETE(4, "DELETE", false),
	CALL(5, "CALL", true),
	CALL_WITH_RETURN(6, "CALL WITH RETURN", true),
	DYNAMIC(7, "DYNAMIC", false);

	private static Map<Integer, SQLQueryType> typeMap = new HashMap<Integer, SQLQueryType>();
	private static Map<String, SQLQueryType> nameMap = new HashMap<String, SQLQueryType>();
	static
	{
		typeMap.put(1, SELECT);
		typeMap.put(2, INSERT);
		typeMap.put(3, UPDATE);
		typeMap.put(4, DELETE);
		typeMap.put(5, CALL);
		typeMap.put(6, CALL_WITH_RETURN);
		typeMap.put(7, DYNAMIC);
		nameMap.put("SELECT", SELECT);
		nameMap.put("INSERT", INSERT);
		nameMap.put("UPDATE", UPDATE);
		nameMap.put("DELETE", DELETE);
		nameMap.put("CALL", CALL);
		nameMap.put("CALL WITH RETURN", CALL_WITH_RETURN);
		nameMap.put("DYNAMIC", DYNAMIC);
	}

	private int id;

	private String name;

	private boolean callable;

	/**
	 * Tries to determine query SQL type from script.
	 * @param sqlScript Simple insert/update/select/delete script
	 * @return Instance of matching {@link SQLQueryType}
	 */
	public static SQLQueryType determineType(String sqlScript)
	{
		// TODO: Add detection for other types (create table/function, ...)
		if (sqlScript.toUpperCase().startsWith("SELECT"))
			return SELECT;
		// Matching is a case-insensitive prefix test with no trimming. A script such as " select
		// 1" with a leading space returns null, while "SELECTED" would still match SELECT.
		if (sqlScript.toUpperCase().startsWith("INSERT"))
			return INSERT;
		if (sqlScript.toUpperCase().startsWith("UPDATE"))
			return UPDATE;
		if (sqlScript.toUpperCase().startsWith("DELETE"))
			return DELETE;

		// CALL, CALL_WITH_RETURN and DYNAMIC are never returned here, so scripts of those kinds
		// get null, as does any other script.
		return null;
	}

	/**
	 * An id with no entry makes getTypeById return null, so the call throws NullPointerException,
	 * for example isCallable(8).
	 */
	public static boolean isCallable(int id)
	{
		return getTypeById(id).isCallable();
	}

	public static SQLQueryType getTypeById(int id)
	{
		return typeMap.get(id);
	}

	public static SQLQueryType getTypeByName(String name)
	{
		return nameMap.get(name);
	}

	SQLQueryType(int id, String name, boolean callable)
	{
		this.id = id;
		this.name = name;
		this.callable = callable;
	}

	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public boolean isCallable()
	{
		return callable;
	}
}
