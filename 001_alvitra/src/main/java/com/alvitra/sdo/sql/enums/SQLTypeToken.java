/*
 * Describes the SQL column types the SQL layer handles, each tied to a java.sql.Types code and a
 * name. Four flags tell whether a length, precision or scale may be given and whether the type is
 * supported. Two static maps, filled once in the static block, resolve a token from a numeric code
 * or from a name; both return null for anything not put there. Some keys are aliases: the code
 * Types.BIT and the name "BIT" both resolve to BOOLEAN, and two numeric codes resolve to
 * TIMESTAMP.
 */
package com.alvitra.sdo.sql.enums;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

public enum SQLTypeToken{
	// SQL numeric types 
	INTEGER(Types.INTEGER,"INTEGER",false,false,false,true),
	DOUBLE(Types.DOUBLE,"DOUBLE",false,false,false,true),
	TINYINT(Types.TINYINT,"TINYINT",false,false,false,true),
	SMALLINT(Types.SMALLINT,"SMALLINT",false,false,false,true),
	BIGINT(Types.BIGINT,"BIGINT",false,false,false,true),
	REAL(Types.REAL,"REAL",false,false,false,true),
	FLOAT(Types.FLOAT,"FLOAT",false,false,false,true),

	// SQL character types
	CHAR(Types.CHAR,"CHAR",true,false,false,true),
	VARCHAR(Types.VARCHAR,"VARCHAR",true,false,false,true),
	NVARCHAR(Types.NVARCHAR,"NVARCHAR",true,false,false,true),
	LONGVARCHAR(Types.LONGVARCHAR,"LONGVARCHAR",true,false,false,true),
	
	// SQL date types
	DATE(Types.DATE,"DATE",false,false,false,true),
	TIME(Types.TIME,"TIME",false,false,false,true),
	TIMESTAMP(Types.TIMESTAMP,"TIMESTAMP",false,false,false,true),
	
	// Java boolean type - we are translating SQL BIT to BOOLEAN if your database has different type it won't harm
	BOOLEAN(Types.BOOLEAN,"BOOLEAN",false,false,false,true),

	// SQL numeric types
	DECIMAL(Types.DECIMAL,"DECIMAL",false,true,true,true),
	/**
	 * DECIMAL and NUMERIC are the only tokens whose precision and scale flags are true.
	 */
	NUMERIC(Types.NUMERIC,"NUMERIC",false,true,true,true),

	// Unknown
	UNKNOWN(Integer.MIN_VALUE, "UNKNOWN",false,false,false,false),

	// SQL blobs, clobs and objects types
	BLOB(Types.BLOB, "BLOB", true,false,false,true),
	CLOB(Types.CLOB, "CLOB", true,false,false,true),
	OTHER(Types.OTHER, "OTHER", true,false,false,true),
	ARRAY(Types.ARRAY, "ARRAY", true,false,false,true),
	
	// SQL binary types
	BINARY(Types.BINARY, "BINARY",true,false,false,true),
	VARBINARY(Types.VARBINARY, "VARBINARY",true,false,false,true),
	LONGVARBINARY(Types.LONGVARBINARY, "LONGVARBINARY",true,false,false,true),
	
	// Special type for varchar that stores in db without distinction of word case
	VARCHAR_IGNORECASE(Types.VARCHAR, "VARCHAR_IGNORECASE",true,false,false,false);

	/**
	 * Keyed by numeric code, with extra keys beyond the tokens' own ids, so it is not the inverse
	 * of getId. VARCHAR_IGNORECASE carries Types.VARCHAR as its id, yet getTypeById(Types.VARCHAR)
	 * gives VARCHAR.
	 */
	private static Map<Integer, SQLTypeToken> typeMap = new HashMap<Integer, SQLTypeToken>();
	/**
	 * Keyed by exact, case-sensitive name. UNKNOWN has no entry, so getTypeByName("UNKNOWN")
	 * returns null.
	 */
	private static Map<String, SQLTypeToken> nameMap = new HashMap<String, SQLTypeToken>();
	private int id;
	private String name;
	/**
	 * True for the character, binary, BLOB, CLOB, OTHER and ARRAY tokens and false for all
	 * numeric, date and boolean ones.
	 */
	private boolean length;
	private boolean precision;
	private boolean scale;
	/**
	 * False only for UNKNOWN and VARCHAR_IGNORECASE; every other token is marked supported.
	 */
	private boolean supported;

	static
	{
		nameMap.put("INTEGER", SQLTypeToken.INTEGER);
		nameMap.put("DOUBLE", SQLTypeToken.DOUBLE);
		
		nameMap.put("VARCHAR_IGNORECASE", SQLTypeToken.VARCHAR_IGNORECASE);
		nameMap.put("VARCHAR", SQLTypeToken.VARCHAR);
		nameMap.put("CHAR", SQLTypeToken.CHAR);
		nameMap.put("LONGVARCHAR", SQLTypeToken.LONGVARCHAR);
		nameMap.put("NVARCHAR", SQLTypeToken.NVARCHAR);
		
		nameMap.put("DATE", SQLTypeToken.DATE);
		nameMap.put("TIME", SQLTypeToken.TIME);
		nameMap.put("DECIMAL", SQLTypeToken.DECIMAL);
		nameMap.put("BOOLEAN", SQLTypeToken.BOOLEAN);
		// The name "BIT" has no token of its own and resolves to BOOLEAN.
		nameMap.put("BIT", SQLTypeToken.BOOLEAN);
		nameMap.put("TINYINT", SQLTypeToken.TINYINT);
		nameMap.put("SMALLINT", SQLTypeToken.SMALLINT);
		nameMap.put("BIGINT", SQLTypeToken.BIGINT);
		nameMap.put("REAL", SQLTypeToken.REAL);
		nameMap.put("FLOAT", SQLTypeToken.FLOAT);
		nameMap.put("NUMERIC", SQLTypeToken.NUMERIC);
		nameMap.put("TIMESTAMP", SQLTypeToken.TIMESTAMP);
		
		nameMap.put("BINARY", SQLTypeToken.BINARY);
		nameMap.put("VARBINARY", SQLTypeToken.VARBINARY);
		nameMap.put("LONGVARBINARY", SQLTypeToken.LONGVARBINARY);
		nameMap.put("BLOB", SQLTypeToken.BLOB);
		nameMap.put("CLOB", SQLTypeToken.CLOB);
		nameMap.put("OTHER", SQLTypeToken.OTHER);
		nameMap.put("ARRAY", SQLTypeToken.ARRAY);

		
		typeMap.put(Types.INTEGER, SQLTypeToken.INTEGER);
		typeMap.put(Types.DOUBLE, SQLTypeToken.DOUBLE);
		
		
		// This key is the only way to reach VARCHAR_IGNORECASE from a numeric code, and it differs
		// from that token's own id.
		typeMap.put(100, SQLTypeToken.VARCHAR_IGNORECASE); 		// Magic number!!! -- Very important.!!!
		
		typeMap.put(Types.VARCHAR, SQLTypeToken.VARCHAR);
		typeMap.put(Types.NVARCHAR, SQLTypeToken.NVARCHAR);
		typeMap.put(Types.CHAR, SQLTypeToken.CHAR);
		typeMap.put(Types.LONGVARCHAR, SQLTypeToken.LONGVARCHAR);
		
		typeMap.put(Types.DATE, SQLTypeToken.DATE);
		typeMap.put(Types.TIME, SQLTypeToken.TIME);
		typeMap.put(Types.DECIMAL, SQLTypeToken.DECIMAL);
		typeMap.put(Types.BOOLEAN, SQLTypeToken.BOOLEAN);

		// Important one!
		typeMap.put(Types.BIT, SQLTypeToken.BOOLEAN);

		typeMap.put(Types.TINYINT, SQLTypeToken.TINYINT);
		typeMap.put(Types.SMALLINT, SQLTypeToken.SMALLINT);
		typeMap.put(Types.BIGINT, SQLTypeToken.BIGINT);
		typeMap.put(Types.REAL, SQLTypeToken.REAL);
		typeMap.put(Types.FLOAT, SQLTypeToken.FLOAT);
		typeMap.put(Types.NUMERIC, SQLTypeToken.NUMERIC);
		typeMap.put(Types.TIMESTAMP, SQLTypeToken.TIMESTAMP);
		// Second numeric key for TIMESTAMP, besides Types.TIMESTAMP.
		typeMap.put(9, SQLTypeToken.TIMESTAMP);
		
		typeMap.put(Types.BINARY, SQLTypeToken.BINARY);
		typeMap.put(Types.VARBINARY, SQLTypeToken.VARBINARY);
		typeMap.put(Types.LONGVARBINARY, SQLTypeToken.LONGVARBINARY);
		typeMap.put(Types.BLOB, SQLTypeToken.BLOB);
		typeMap.put(Types.CLOB, SQLTypeToken.CLOB);
		typeMap.put(Types.OTHER, SQLTypeToken.OTHER);
		typeMap.put(Types.ARRAY, SQLTypeToken.ARRAY);
	}

	SQLTypeToken(int id, String name, boolean length, boolean precision, boolean scale, boolean supported)
	{
		this.id = id;
		this.name = name;
		this.length = length;
		this.precision = precision;
		this.scale = scale;
		this.supported = supported;
	}

	/**
	 * Returns null for codes with no entry, including UNKNOWN's own Integer.MIN_VALUE.
	 */
	public static SQLTypeToken getTypeById(int id)
	{
		return typeMap.get(id);
	}

	/**
	 * Lookup is exact: "varchar" returns null, while "VARCHAR" returns VARCHAR.
	 */
	public static SQLTypeToken getTypeByName(String name)
	{
		return nameMap.get(name);
	}

	public int getId()
	{
		return this.id;
	}

	public String getName()
	{
		return this.name;
	}

	public boolean allowLength()
	{
		return this.length;
	}

	public boolean allowPrecision()
	{
		return this.precision;
	}

	public boolean allowScale()
	{
		return this.scale;
	}
	
	public boolean isSupported()
	{
		return this.supported;
	}
}
