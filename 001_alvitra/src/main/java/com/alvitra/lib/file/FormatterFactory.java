package com.alvitra.lib.file;

import com.alvitra.omf.json.jackson.JsonDateTimeSerializers;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.function.Function;

/**
 * Makes the formatters of the record fields of a file descriptor. A field format is a date
 * pattern for date fields and a decimal pattern for number fields; the date format "millis"
 * stands for the milliseconds since the epoch. A date field without a format takes the default
 * format set here for its type and, without one, the text form of its type.
 */
public class FormatterFactory {

	private static final String MILLIS_FORMAT = "millis";

	/**
	 * The text form of a java.util.Date value when no format is given.
	 */
	private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

	private String dateFormat;
	private String sqlDateFormat;
	private String sqlTimeFormat;
	private String sqlTimestampFormat;

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public void setSqlDateFormat(String sqlDateFormat) {
		this.sqlDateFormat = sqlDateFormat;
	}

	public void setSqlTimeFormat(String sqlTimeFormat) {
		this.sqlTimeFormat = sqlTimeFormat;
	}

	public void setSqlTimestampFormat(String sqlTimestampFormat) {
		this.sqlTimestampFormat = sqlTimestampFormat;
	}

	/**
	 * The formatter of an untyped field, whose data type is a dataspace type such as "integer",
	 * "decimal(10,2)", "timestamp" or "varchar(20)". Character and other types keep their text.
	 */
	public Formatter<?> formatterOrDefault(String dataType, String format) {
		return formatterOrDefault(typeOf(dataType), dataType, format);
	}

	/**
	 * The formatter of a field whose values are of the given class. A data type names the class
	 * more closely where it is a subclass of the given one, for example "sqldate" for Date.
	 */
	public Formatter<?> formatterOrDefault(Class<?> type, String dataType, String format) {
		Class<?> dataTypeClass = typeOf(dataType);
		if (dataTypeClass != null && (type == null || type.isAssignableFrom(dataTypeClass))) {
			type = dataTypeClass;
		}
		if (format != null && format.length() == 0) {
			format = null;
		}
		if (type == null || type == String.class) {
			return new TextFormatter();
		}
		if (type.isPrimitive()) {
			type = wrapperOf(type);
		}

		if (Date.class.isAssignableFrom(type)) {
			return new DateFormatter(type, format != null ? format : defaultFormatOf(type));
		}
		DecimalFormat decimalFormat = (format != null && Number.class.isAssignableFrom(type)) ? new DecimalFormat(format) : null;
		if (type == Integer.class) {
			return new ValueFormatter<>(Integer.class, Integer::valueOf, decimalFormat);
		} else if (type == Long.class) {
			return new ValueFormatter<>(Long.class, Long::valueOf, decimalFormat);
		} else if (type == Short.class) {
			return new ValueFormatter<>(Short.class, Short::valueOf, decimalFormat);
		} else if (type == Byte.class) {
			return new ValueFormatter<>(Byte.class, Byte::valueOf, decimalFormat);
		} else if (type == Double.class) {
			return new ValueFormatter<>(Double.class, Double::valueOf, decimalFormat);
		} else if (type == Float.class) {
			return new ValueFormatter<>(Float.class, Float::valueOf, decimalFormat);
		} else if (type == BigDecimal.class) {
			return new ValueFormatter<>(BigDecimal.class, BigDecimal::new, decimalFormat);
		} else if (type == BigInteger.class) {
			return new ValueFormatter<>(BigInteger.class, BigInteger::new, decimalFormat);
		} else if (type == Boolean.class) {
			return new ValueFormatter<>(Boolean.class, Boolean::valueOf, null);
		} else if (type == Character.class) {
			return new ValueFormatter<>(Character.class, text -> text.charAt(0), null);
		} else if (type.isEnum()) {
			return enumFormatter((Class) type);
		}
		return new TextFormatter();
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static <E extends Enum<E>> Formatter<E> enumFormatter(Class<E> type) {
		return new ValueFormatter<>(type, text -> Enum.valueOf(type, text), null);
	}

	private String defaultFormatOf(Class<?> type) {
		if (type == java.sql.Date.class) {
			return sqlDateFormat;
		} else if (type == Time.class) {
			return sqlTimeFormat;
		} else if (type == Timestamp.class) {
			return sqlTimestampFormat;
		}
		return dateFormat;
	}

	/**
	 * The class of the values of a data type, taken from the name before any length, precision or
	 * further words; null for character types and for types whose values keep their text.
	 */
	private static Class<?> typeOf(String dataType) {
		if (dataType == null) {
			return null;
		}
		String name = dataType.trim().toLowerCase(Locale.ENGLISH);
		int end = 0;
		while (end < name.length() && (Character.isLetterOrDigit(name.charAt(end)) || name.charAt(end) == '_')) {
			end++;
		}
		switch (name.substring(0, end)) {
			case "int":
			case "integer":
				return Integer.class;
			case "bigint":
			case "long":
				return Long.class;
			case "smallint":
			case "short":
				return Short.class;
			case "tinyint":
			case "byte":
				return Byte.class;
			case "decimal":
			case "numeric":
				return BigDecimal.class;
			case "double":
			case "float":
			case "real":
				return Double.class;
			case "boolean":
				return Boolean.class;
			case "date":
			case "sqldate":
				return java.sql.Date.class;
			case "time":
			case "sqltime":
				return Time.class;
			case "timestamp":
			case "sqltimestamp":
				return Timestamp.class;
			default:
				return null;
		}
	}

	private static Class<?> wrapperOf(Class<?> primitive) {
		if (primitive == int.class) return Integer.class;
		if (primitive == long.class) return Long.class;
		if (primitive == short.class) return Short.class;
		if (primitive == byte.class) return Byte.class;
		if (primitive == double.class) return Double.class;
		if (primitive == float.class) return Float.class;
		if (primitive == boolean.class) return Boolean.class;
		if (primitive == char.class) return Character.class;
		return primitive;
	}

	/**
	 * Text of a value: BigDecimal in plain notation, anything else through toString.
	 */
	private static String toText(Object value) {
		if (value == null) {
			return null;
		}
		return (value instanceof BigDecimal) ? ((BigDecimal) value).toPlainString() : value.toString();
	}

	/**
	 * Keeps the value as it is read; used for character fields and for types that have no
	 * conversion of their own.
	 */
	private static class TextFormatter implements Formatter<Object> {

		@Override
		public Object parse(Object value) {
			return value;
		}

		@Override
		public String format(Object value) {
			return toText(value);
		}
	}

	/**
	 * Parses the trimmed text with the parser of the type; empty text is null. With a decimal
	 * format the text is read and written in that format.
	 */
	private static class ValueFormatter<T> implements Formatter<T> {

		private final Class<T> type;
		private final Function<String, T> parser;
		private final DecimalFormat decimalFormat;

		ValueFormatter(Class<T> type, Function<String, T> parser, DecimalFormat decimalFormat) {
			this.type = type;
			this.parser = parser;
			this.decimalFormat = decimalFormat;
			if (decimalFormat != null) {
				decimalFormat.setParseBigDecimal(true);
			}
		}

		@Override
		public T parse(Object value) throws ParseException {
			if (value == null || type.isInstance(value)) {
				return type.cast(value);
			}
			String text = value.toString().trim();
			if (text.length() == 0) {
				return null;
			}
			if (decimalFormat != null) {
				// DecimalFormat keeps state, and one formatter serves every record of the field.
				synchronized (decimalFormat) {
					text = ((BigDecimal) decimalFormat.parse(text)).toPlainString();
				}
			}
			return parser.apply(text);
		}

		@Override
		public String format(Object value) {
			if (decimalFormat != null && value instanceof Number) {
				synchronized (decimalFormat) {
					return decimalFormat.format(value);
				}
			}
			return toText(value);
		}
	}

	/**
	 * Reads and writes dates of one of the java.util.Date classes in a date pattern, in
	 * milliseconds or, without a format, in the text form of the class.
	 */
	private static class DateFormatter implements Formatter<Date> {

		private final Class<?> type;
		private final String format;

		DateFormatter(Class<?> type, String format) {
			this.type = type;
			this.format = format;
		}

		@Override
		public Date parse(Object value) throws ParseException {
			if (value == null || type.isInstance(value)) {
				return (Date) value;
			}
			if (value instanceof Date) {
				return create(((Date) value).getTime());
			}
			String text = value.toString().trim();
			if (text.length() == 0) {
				return null;
			}
			if (MILLIS_FORMAT.equals(format)) {
				return create(Long.parseLong(text));
			}
			if (format == null) {
				if (type == java.sql.Date.class) {
					return java.sql.Date.valueOf(text);
				} else if (type == Time.class) {
					return Time.valueOf(text);
				} else if (type == Timestamp.class) {
					return Timestamp.valueOf(text);
				}
			}
			try {
				return create(JsonDateTimeSerializers.parseDateOrTimestampToMillis(text,
						JsonDateTimeSerializers.createSimpleDateFormat(format != null ? format : DEFAULT_DATE_FORMAT)));
			} catch (IOException e) {
				throw new ParseException(e.getMessage(), 0);
			}
		}

		@Override
		public String format(Object value) {
			if (!(value instanceof Date)) {
				return toText(value);
			}
			long millis = ((Date) value).getTime();
			if (MILLIS_FORMAT.equals(format)) {
				return String.valueOf(millis);
			}
			if (format == null && type != Date.class) {
				// The text form of the field class, e.g. 2020-01-31 for a java.sql.Date field.
				return (type.isInstance(value) ? value : create(millis)).toString();
			}
			return JsonDateTimeSerializers.formatDateOrTimestampMillis(millis,
					JsonDateTimeSerializers.createSimpleDateFormat(format != null ? format : DEFAULT_DATE_FORMAT));
		}

		private Date create(long millis) {
			if (type == java.sql.Date.class) {
				return new java.sql.Date(millis);
			} else if (type == Time.class) {
				return new Time(millis);
			} else if (type == Timestamp.class) {
				return new Timestamp(millis);
			}
			return new Date(millis);
		}
	}
}
