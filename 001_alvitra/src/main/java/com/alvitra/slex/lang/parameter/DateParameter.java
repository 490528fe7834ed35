package com.alvitra.slex.lang.parameter;

import com.alvitra.slex.lang.DSLParameterValidationException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Parameter for date parsing.
 * You can set any format supported by Java SimpleDateFormat class.
 */
public class DateParameter extends StringParameter {
	public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public static final String DEFAULT_DATE_FORMAT_MILLIS = "yyyy-MM-dd HH:mm:ss.SSS";
	
    public class DateValidator implements ParameterValueValidator {
    	private String dateFormat;
    	
    	public DateValidator( String format ) {
    		this.dateFormat = format;
    	}
    	
    	@Override
		public void validate( String value ) throws DSLParameterValidationException {
			try {
				// A fresh SimpleDateFormat is created per call by parseDate(String, String), so
				// the validator shares no formatter state.
				parseDate( value, dateFormat );
			}
			catch( Exception e ) {
				throw new DSLParameterValidationException( "Illegal parameter value: '" + value + "', it should be in format '" + dateFormat + "'." );
			}
		}
    }

	public DateParameter( String name ) {
		this( name, DEFAULT_DATE_FORMAT );
	}
	
	/**
	 * Creates date parameter with specified Java date format pattern.
	 * Pattern should be of one of Java dates formats
	 */
	public DateParameter( String name, String format ) {
		super( name );

		setValueValidator( new DateValidator( format ) );
	}
	
	public DateParameter( String name, SimpleDateFormat format ) {
		super( name );
		
		// Only the pattern is kept, so locale or time zone settings of the given format are not
		// used in validation.
		setValueValidator( new DateValidator( format.toPattern() ) );
	}
	
	/**
	 * Parses date by the specified format.
	 * @param value String value of date.
	 * @param format Java format pattern.
	 * @return Date instance.
	 * @throws ParseException if parsing fails.
	 */
	public static Date parseDate( String value, SimpleDateFormat format ) throws ParseException {
		// SimpleDateFormat.parse may stop before the end of the text, so trailing characters after
		// a valid date do not cause a failure.
		return format.parse( value );
	}
	
	public static Date parseDate( String value, String format ) throws ParseException {
		return parseDate( value, new SimpleDateFormat( format ) );
	}
	/**
	 * Formats date in specified Java date format.
	 * @param date Date to format.
	 * @param format Java date format pattern.
	 * @return String value of date formatted by specified format.
	 */
	public static String formatDate( Date date, SimpleDateFormat format ) {
		return format.format( date );
	}

	public static String formatDate( Date date, String format ) {
		return formatDate( date, new SimpleDateFormat( format ) );
	}
	
	/**
	 * Formats date in default format.
	 * @param date Date to format.
	 * @return String value of date formatted by default date format.
	 */
	public static String formatDate( Date date ) {
		return formatDate( date, DEFAULT_DATE_FORMAT );
	}
	
	/**
	 * Formats date in specified Java date format.
	 * @param millis UTC time in milliseconds.
	 * @param format Java date format pattern.
	 * @return String value of date formatted by specified format.
	 */
	public static String formatDate( long millis, String format ) {
		return formatDate( new Date( millis ), format );
	}
	
	public static String formatDate( long millis ) {
		return formatDate( millis, DEFAULT_DATE_FORMAT );
	}
	
	/**
	 * Formats date in default date format with milliseconds.
	 * @param date Date to format.
	 * @return String value of date formatted by format "yyyy-MM-dd HH:mm:ss.SSS".
	 */
	public static String formatDateMillis( Date date ) {
		return formatDate( date, DEFAULT_DATE_FORMAT_MILLIS );
	}
	
	public static String formatDateMillis( long millis ) {
		return formatDate( millis, DEFAULT_DATE_FORMAT_MILLIS );
	}
}
