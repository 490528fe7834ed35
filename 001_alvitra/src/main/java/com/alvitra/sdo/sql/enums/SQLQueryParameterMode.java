/*
 * Lists the directions a SQL query parameter can have, IN, OUT and INOUT, each with a numeric code
 * from 1 to 3 and a name. Two static maps resolve a mode from either value and return null for
 * unknown input. Name lookup is case-sensitive, so "in" gives null.
 */
package com.alvitra.sdo.sql.enums;

import java.util.HashMap;
import java.util.Map;

public enum SQLQueryParameterMode
{
	IN(1, "IN"), OUT(2, "OUT"), INOUT(3, "INOUT");

	private int mode;
	private String name;
	private static Map<Integer, SQLQueryParameterMode> modeMap = new HashMap<Integer, SQLQueryParameterMode>();
	private static Map<String, SQLQueryParameterMode> nameMap = new HashMap<String, SQLQueryParameterMode>();
	static
	{
		modeMap.put(IN.getMode(), IN);
		modeMap.put(OUT.getMode(), OUT);
		modeMap.put(INOUT.getMode(), INOUT);
		nameMap.put(IN.getName(), IN);
		nameMap.put(OUT.getName(), OUT);
		nameMap.put(INOUT.getName(), INOUT);
	}

	public static SQLQueryParameterMode getMode(int mode)
	{
		return modeMap.get(mode);
	}

	public static SQLQueryParameterMode getMode(String name)
	{
		return nameMap.get(name);
	}

	SQLQueryParameterMode(int mode, String name)
	{
		this.mode = mode;
		this.name = name;
	}

	public int getMode()
	{
		return this.mode;
	}

	public String getName()
	{
		return this.name;
	}

}
