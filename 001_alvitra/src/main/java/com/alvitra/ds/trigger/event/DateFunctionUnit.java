/*
 * Date function unit that registers two entries: toString formats a Date, and fromString parses a
 * String into a Date. Both entries take the value in args[0] and an optional pattern in args[1]. A
 * null pattern falls back to the store's dtspace.serializer.sqltimestamp_format property, and to
 * yyyy-MM-dd HH:mm:ss.SSS when that property is unset or "millis". Formatting and parsing use a
 * SimpleDateFormat set to the session's time zone, and both entries share one parameter signature
 * from their abstract base.
 */
package com.alvitra.ds.trigger.event;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.Type;
import com.alvitra.omf.json.jackson.JsonDateTimeSerializers;
import com.alvitra.sef.evtrigger.function.expression.function.DateFunctionsUnit;
import com.alvitra.sef.evtrigger.function.expression.function.FunctionMetaData;
import com.alvitra.sef.evtrigger.function.expression.function.FunctionsUnitType;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFunctionUnit extends FunctionUnit{
    
    /**
     * Both entries are registered here, in this order, under the DATE unit type.
     */
    DateFunctionUnit(){
    	super(FunctionsUnitType.DATE);
    	addEntry(new ToStringUnitEntry());
    	addEntry(new FromStringUnitEntry());
    }
    
    abstract class AbstractDateFunctionUnitEntry extends AbstractFunctionUnitEntry{
    	
    	/**
    	 * One parameter signature serves both entries, and each call returns a new array, so no
    	 * caller can alter a copy that another caller sees.
    	 */
    	@Override
    	public short[] getParameters(){
			return new short[]{786, 788, 842, 2, 774, 788, 772};
		}
    }
    
    class ToStringUnitEntry extends AbstractDateFunctionUnitEntry{

		@Override
		public FunctionMetaData getMetaData() {
			return DateFunctionsUnit.ToStringFunction.metadata;
		}

		@Override
		public String getName() {
			 return "toString";
		}

		@Override
		public Type resolveReturnDataType(Session session, Expression[] params) {
			return Type.STRING;
		}

		@Override
		public Object getResult(Session session, Object[] args, Expression[] nodes) {
			// A null args[0] fails the instanceof test and is rejected, while args[1] may be null
			// to ask for the fallback pattern.
			if(!(args[0] instanceof Date)){
				throw new DataspaceException("Invalid first parameter is passed to 'toString' function of '"+DateFunctionUnit.this.getType().name()+"' function unit.");
			}
			Date date = (Date) args[0];
			if(args[1] != null && !(args[1] instanceof String)){
				throw new DataspaceException("Invalid second parameter is passed to 'toString' function of '"+DateFunctionUnit.this.getType().name()+"' function unit.");
			}
			String format = (String) args[1];
			if(format == null){
				format = session.dataspaceStore.getProperties().getStringProperty("dtspace.serializer.sqltimestamp_format");
				// "millis" is not a usable SimpleDateFormat pattern, so it is treated the same as
				// an absent property.
				if(format == null || "millis".equals(format)) {
					format = "yyyy-MM-dd HH:mm:ss.SSS";
				}
			}
			// A new formatter on each call means no SimpleDateFormat state is shared between
			// calls. Setting the session zone makes the output show session-local time.
			SimpleDateFormat sdf = new SimpleDateFormat(format);
	        sdf.setTimeZone(session.getTimeZone());
			return JsonDateTimeSerializers.formatDateOrTimestampMillis(date.getTime(), sdf);
		}
    	
    }
    
    class FromStringUnitEntry extends AbstractDateFunctionUnitEntry{
    	
		@Override
		public FunctionMetaData getMetaData() {
			return DateFunctionsUnit.FromStringFunction.metadata;
		}

		@Override
		public String getName() {
			return "fromString";
		}

		@Override
		public Type resolveReturnDataType(Session session, Expression[] params) {
			// The return type is looked up among system types by the simple class name "Date".
			return Type.getSystemType(Date.class.getSimpleName());
		}

		@Override
		public Object getResult(Session session, Object[] args, Expression[] nodes) {
			if(!(args[0] instanceof String)){
				throw new DataspaceException("Invalid first parameter is passed to 'fromString' function of '"+DateFunctionUnit.this.getType().name()+"' function unit.");
			}
			String date = (String) args[0];
			if(args[1] != null && !(args[1] instanceof String)){
				throw new DataspaceException("Invalid second parameter is passed to 'fromString' function of '"+DateFunctionUnit.this.getType().name()+"' function unit.");
			}
			String format = (String) args[1];
			if(format == null){
				format = session.dataspaceStore.getProperties().getStringProperty("dtspace.serializer.sqltimestamp_format");
				if(format == null || "millis".equals(format)) {
					format = "yyyy-MM-dd HH:mm:ss.SSS";
				}
			}
			// The pattern is checked before the formatter is built, so an invalid pattern is
			// rejected before parsing starts.
			JsonDateTimeSerializers.validJavaDateFormatOrThrowException(format);
	        SimpleDateFormat sdf = new SimpleDateFormat(format);
	        sdf.setTimeZone(session.getTimeZone());
	        try {
				return new Date(JsonDateTimeSerializers.parseDateOrTimestampToMillis(date, sdf));
			} catch (ParseException | IOException e) {
				throw new DataspaceException("Unable to parse date '"+date+"' using the '"+format +"' pattern.");
			}
		}
    }
    
}
