/*
 * Registers the built-in XSD simple types in one static table, keyed by local name, each as a
 * shared InternalType holding its XsdType, the matching EDL type name and a numeric flag.
 * createType resolves a prefixed XSD name against that table, and convertToXsdType goes the other
 * way, from an EDL type name to a prefixed XSD name. Per-type helpers then give numeric bounds as
 * strings and render enumeration values bare or quoted, depending on the numeric flag.
 */
package com.alvitra.omf.xsd;

import com.alvitra.sef.evtrigger.function.types.Types;
import com.alvitra.slex.lang.ScriptParser;

import java.util.HashMap;
import java.util.Map;

public class InternalType extends Type
{
	
	/**
	 * Constants whose XSD name is a Java keyword carry a Type suffix, such as byteType, intType
	 * and booleanType; the real XSD name is the string key passed to registerType, not the
	 * constant name.
	 */
	public enum XsdType
	{
		byteType,
		decimal, bigint, 
		
		intType, 
		integer,
		longType, negativeInteger,
		nonNegativeInteger, nonPositiveInteger, positiveInteger, shortType, 
		unsignedLong, unsignedInt, 
		
		unsignedShort, unsignedByte,

		booleanType, anyURI, base64Binary, doubleType, floatType, 
		hexBinary, NOTATION, QName, ENTITIES, ENTITY, ID, IDREF, IDREFS, language, 
		Name, NCName, NMTOKEN, NMTOKENS, normalizedString, 
		string, token, date, dateTime, duration, gDay, 
		gMonth, gMonthDay, gYear, gYearMonth, time
	}
	
	
	/**
	 * getMinValue and getMaxValue switch on this value.
	 */
	private XsdType type;
	/**
	 * Name of the EDL type, taken from Types, that values of this XSD type map to.
	 */
	private String edlType;
	/**
	 * Set at registration; boolean is registered as numeric, so it passes the isNumeric checks
	 * below and escapeValue leaves its values unquoted.
	 */
	private boolean isNumeric;
	
	/**
	 * Must be declared above the static block: static initializers run in textual order, and
	 * registerType would otherwise find the map still null.
	 */
	private static Map<String, InternalType> types = new HashMap<String, InternalType>();
	static
	{
		// Several XSD types share one EDL type: int and integer both map to INT, unsignedInt maps
		// to LONG, and every date and time type maps to STRING.
		registerType("unsignedInt", XsdType.unsignedInt, Types.LONG.getName(), true);
		registerType("byte", XsdType.byteType, Types.BYTE.getName(), true);
		registerType("short", XsdType.shortType, Types.SHORT.getName(), true);
		registerType("int", XsdType.intType, Types.INT.getName(), true);
		
		registerType("integer", XsdType.integer, Types.INT.getName(), true);
		registerType("long", XsdType.longType, Types.LONG.getName(), true);
		registerType("decimal", XsdType.decimal, Types.BIGDECIMAL.getName(), true);
		registerType("bigint", XsdType.bigint, Types.BIGINT.getName(), true);
		registerType("negativeInteger", XsdType.negativeInteger, Types.LONG.getName(), true);
		registerType("nonNegativeInteger", XsdType.nonNegativeInteger, Types.LONG.getName(), true);
		registerType("nonPositiveInteger", XsdType.nonPositiveInteger, Types.LONG.getName(), true);
		registerType("positiveInteger", XsdType.positiveInteger, Types.LONG.getName(), true);
		
		registerType("unsignedLong", XsdType.unsignedLong, Types.BIGINT.getName(), true);
		registerType("unsignedShort", XsdType.unsignedShort, Types.INT.getName(), true);
		registerType("unsignedByte", XsdType.unsignedByte, Types.SHORT.getName(), true);
		registerType("boolean", XsdType.booleanType, Types.BOOLEAN.getName(), true);
		registerType("anyURI", XsdType.anyURI, Types.STRING.getName(), false);
		
		registerType("base64Binary", XsdType.base64Binary, Types.STRING.getName(), false);
		registerType("double", XsdType.doubleType, Types.DOUBLE.getName(), true);
		registerType("float", XsdType.floatType, Types.FLOAT.getName(), true);
		registerType("hexBinary", XsdType.hexBinary, Types.STRING.getName(), false);
		registerType("NOTATION", XsdType.NOTATION, Types.STRING.getName(), false);
		
		registerType("QName", XsdType.QName, Types.STRING.getName(), false);
		registerType("string", XsdType.string, Types.STRING.getName(), false);
		registerType("NMTOKEN", XsdType.NMTOKEN, Types.STRING.getName(), false);
		registerType("ENTITIES", XsdType.ENTITIES, Types.STRING.getName(), false);
		registerType("ENTITY", XsdType.ENTITY, Types.STRING.getName(), false);
		registerType("ID", XsdType.ID, Types.STRING.getName(), false);
		registerType("IDREF", XsdType.IDREF, Types.STRING.getName(), false);
		
		registerType("IDREFS", XsdType.IDREFS, Types.STRING.getName(), false);
		registerType("language", XsdType.language, Types.STRING.getName(), false);
		registerType("Name", XsdType.Name, Types.STRING.getName(), false);
		registerType("NCName", XsdType.NCName, Types.STRING.getName(), false);
		registerType("NMTOKENS", XsdType.NMTOKENS, Types.STRING.getName(), false);
		
		registerType("normalizedString", XsdType.normalizedString, Types.STRING.getName(), false);
		registerType("token", XsdType.token, Types.STRING.getName(), false);
		registerType("date", XsdType.date, Types.STRING.getName(), false);
		registerType("dateTime", XsdType.dateTime, Types.STRING.getName(), false);
		registerType("duration", XsdType.duration, Types.STRING.getName(), false);
		
		registerType("gDay", XsdType.gDay, Types.STRING.getName(), false);
		registerType("gMonth", XsdType.gMonth, Types.STRING.getName(), false);
		registerType("gMonthDay", XsdType.gMonthDay, Types.STRING.getName(), false);
		registerType("gYear", XsdType.gYear, Types.STRING.getName(), false);
		
		registerType("gYearMonth", XsdType.gYearMonth, Types.STRING.getName(), false);
		registerType("time", XsdType.time, Types.STRING.getName(), false);
	}
	
	/**
	 * A repeated name would replace the earlier entry, so each name is registered once.
	 */
	private static void registerType(String name, XsdType type, String edlType, boolean isNumeric)
	{
		types.put(name, new InternalType(name, type, edlType, isNumeric));
	}
	
	/**
	 * Private, so instances exist only in the static table and every lookup of a name returns the
	 * same object.
	 */
	private InternalType(String name, XsdType type, String edlType, boolean isNumeric)
	{
		super(name);
		this.type = type;
		this.edlType = edlType;
		this.isNumeric = isNumeric;
	}
	
	public XsdType getType()
	{
		return type;
	}

	/**
	 * The result depends only on the flag and the registered EDL name: with isSimpleTypeAsString
	 * set every internal type reports string, otherwise int, for example, reports the INT name.
	 */
	@Override
	public String getEdlTypeName(XsdSchema schema, boolean isSimpleTypeAsString) throws XsdException
	{
		return isSimpleTypeAsString ? "string" : edlType;
	}
	
	/**
	 * A name with neither an xsd: nor an xs: prefix returns null rather than failing, while a
	 * prefixed name that is not registered throws. For example xs:int strips three characters to
	 * int and returns the intType entry, xsd:foo throws, and int or XS:int returns null because
	 * the prefix check is case-sensitive.
	 */
	public static InternalType createType(String typeName) throws XsdException
	{
		int pos = 0;
		if (typeName.startsWith("xsd:"))
		{
			pos = 4;
		}
		else if (typeName.startsWith("xs:"))
		{
			pos = 3;
		}
		else
		{
			return null;
		}
		
		InternalType result = types.get(typeName.substring(pos));
		if (result == null)
		{
			throw new XsdException("Unknown XSD type '" + typeName + "'.");
		}
		return result;
	}
	
	/**
	 * Matches an EDL type name case-insensitively, including the INT and BIGINT aliases, and
	 * returns an xs: name that createType accepts. Null, empty, already-prefixed and unrecognised
	 * names come back unchanged. INT becomes xs:integer rather than xs:int, and the date, SQL date
	 * and SQL timestamp types all become xs:string.
	 */
	public static String convertToXsdType(String type)
	{	
		if (type == null || type.length() == 0)
		{
			return type;
		}
		if (type.startsWith("xs:") || type.startsWith("xsd:"))
		{
			return type;
		}
		else if (type.equalsIgnoreCase(Types.BYTE.getName()))
		{
			return "xs:byte";
		}
		else if (type.equalsIgnoreCase(Types.SHORT.getName()))
		{
			return "xs:short";
		}
		else if (type.equalsIgnoreCase(Types.INT.getName()))
		{
			return "xs:integer";
		}
		else if (type.equalsIgnoreCase(Types.INT.getAlias()))
		{
			return "xs:integer";
		}
		else if (type.equalsIgnoreCase(Types.FLOAT.getName()))
		{
			return "xs:float";
		}
		else if (type.equalsIgnoreCase(Types.LONG.getName()))
		{
			return "xs:long";
		}
		else if (type.equalsIgnoreCase(Types.DOUBLE.getName()))
		{
			return "xs:double";
		}
		else if (type.equalsIgnoreCase(Types.BIGDECIMAL.getName()))
		{
			return "xs:decimal";
		}
		else if (type.equalsIgnoreCase(Types.BIGINT.getName()))
		{
			return "xs:bigint";
		}
		else if (type.equalsIgnoreCase(Types.BIGINT.getAlias()))
		{
			return "xs:bigint";
		}
		else if (type.equalsIgnoreCase(Types.BOOLEAN.getName()))
		{
			return "xs:boolean";
		}
		else if (type.equalsIgnoreCase(Types.STRING.getName()))
		{
			return "xs:string";
		}
		else if (type.equalsIgnoreCase(Types.DATE.getName()))
		{
			return "xs:string";
		}
		else if (type.equalsIgnoreCase(Types.SQL_DATE.getName()))
		{
			return "xs:string";
		}
		else if (type.equalsIgnoreCase(Types.SQL_TIMESTAMP.getName()))
		{
			return "xs:string";
		}
		return type;
	}

	public boolean isNumeric()
	{
		return isNumeric;
	}
	
	/**
	 * Returns the lower bound as a decimal string, for example -128 for byte and 0 for the
	 * unsigned types. Non-numeric types are rejected before the switch; boolean is flagged
	 * numeric, so it needs its own case in order to throw.
	 */
	public String getMinValue() throws XsdException
	{
		if (!isNumeric())
		{
			throw new XsdException("get min value allowed for numeric types only.");
		}
		switch (type)
		{
			case byteType:
				return Byte.toString(Byte.MIN_VALUE);
			case decimal:
				return Long.toString(Long.MIN_VALUE);
			case intType:
				return Integer.toString(Integer.MIN_VALUE);
			case integer:
				return Integer.toString(Integer.MIN_VALUE);
			case longType:
				return Long.toString(Long.MIN_VALUE);
			case negativeInteger:
				return Integer.toString(Integer.MIN_VALUE);
			case nonNegativeInteger:
				return "0";
			case nonPositiveInteger:
				return Integer.toString(Integer.MIN_VALUE);
			case positiveInteger:
				return "1";
			case shortType:
				return Short.toString(Short.MIN_VALUE);
			case unsignedLong:
				return "0";
			case unsignedInt:
				return "0";
			case unsignedShort:
				return "0";
			case unsignedByte:
				return "0";
			case booleanType:
				throw new XsdException("get min value not allowed for boolean type.");
			case doubleType:
				return Double.toString(Double.MIN_VALUE);
			case floatType:
				return Float.toString(Float.MIN_VALUE);
			default:
				throw new XsdException("get min value not allowed for type '" + type + "'.");
		}
	}
	
	/**
	 * Same structure as getMinValue with upper bounds, for example 127 for byte and -1 for
	 * negativeInteger; boolean again reaches the switch and throws there.
	 */
	public String getMaxValue() throws XsdException
	{
		if (!isNumeric())
		{
			throw new XsdException("get max value allowed for numeric types only.");
		}
		switch (type)
		{
			case byteType:
				return Byte.toString(Byte.MAX_VALUE);
			case decimal:
				return Long.toString(Long.MAX_VALUE);
			case intType:
				return Integer.toString(Integer.MAX_VALUE);
			case integer:
				return Integer.toString(Integer.MAX_VALUE);
			case longType:
				return Long.toString(Long.MAX_VALUE);
			case negativeInteger:
				return Integer.toString(-1);
			case nonNegativeInteger:
				return Integer.toString(Integer.MAX_VALUE);
			case nonPositiveInteger:
				return Integer.toString(Integer.MAX_VALUE);
			case positiveInteger:
				return Integer.toString(Integer.MAX_VALUE);
			case shortType:
				return Short.toString(Short.MAX_VALUE);
			case unsignedLong:
				return Long.toString(Long.MAX_VALUE);
			case unsignedInt:
				return Integer.toString(Integer.MAX_VALUE);
			case unsignedShort:
				return Short.toString(Short.MAX_VALUE);
			case unsignedByte:
				return Byte.toString(Byte.MAX_VALUE);
			case booleanType:
				throw new XsdException("get max value not allowed for boolean type.");
			case doubleType:
				return Double.toString(Double.MAX_VALUE);
			case floatType:
				return Float.toString(Float.MAX_VALUE);
			default:
				throw new XsdException("get max value not allowed for  type '" + type + "'.");
		}
	}

	/*
	 * Numeric enumeration values are used as is; all other values are
	 * escaped and wrapped in single quotes.
	 */
	public String escapeValue(String enumValue)
	{
		// Because boolean is flagged numeric, a value such as true is also returned without
		// quotes.
		if (isNumeric())
		{
			return enumValue;
		}
		// Escaping runs before the quotes are added, so only quotes inside the value are affected,
		// not the wrapping ones.
		return '\''	+ ScriptParser.escapeQuotes(enumValue) + '\'';
	}
}
