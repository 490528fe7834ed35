package com.alvitra.slex.lang.parameter;

import com.alvitra.slex.lang.DSLParameterValidationException;
import com.alvitra.slex.lang.DSLSyntaxValidationException;
import com.alvitra.slex.lang.ScriptParser;
import com.alvitra.slex.lang.value.StatementParameterValue;
import com.alvitra.slex.lang.value.StatementValueList;

import java.util.ArrayList;
import java.util.List;

/**
 * Parser which parses other commands parsers, which all must be separated by the same separator symbol.
 */
public class CompoundParameter extends AbstractParameter<CompoundParameter> {
	private List<AbstractParameter<?>> parameters = new ArrayList<AbstractParameter<?>>();
	private char parametersDelimiter = ' ';
	private boolean reverseOrder = false;
	private int requiredPartsNumber = 0;

	/**
	 * Creates compound parser which uses default delimiter - space.
	 */
	public CompoundParameter() {
		super( makeUniqueName( "CompoundParameter" ) );
	}
	
	/**
	 * Creates compound parser with specified delimiter.
	 */
	public CompoundParameter( char partsDelimiter ) {
		this();
		setParametersDelimiter( partsDelimiter );
	}

	/**
	 * Creates compound parser with specified name which uses default delimiter - space.
	 */
	public CompoundParameter( String name ) {
		super( name );
	}
	
	/**
	 * Creates compound parser with specified name and delimiter.
	 */
	public CompoundParameter( String name, char partsDelimiter ) {
		super( name );
		setParametersDelimiter( partsDelimiter );
	}

	public boolean isReverseOrder() {
		return reverseOrder;
	}
	
	/**
	 * In reverse order required parts come first and optional parts follow them;
	 * part values are matched against parameters from the first one.
	 */
	public CompoundParameter setReverseOrder( boolean reverseOrder ) {
		this.reverseOrder = reverseOrder;
		return this;
	}
	
	@Override
	public String getSyntaxName() {
		StringBuilder sb = new StringBuilder();
		
		for( int i = 0; i < parameters.size(); i++ ) {
			if( i > 0 ) {
				// After an optional part, which ends with "]", the delimiter goes in before that
				// bracket, e.g. "[<a> ]<b>".
				if( parameters.get( i - 1 ).isRequired() )
					sb.append( parametersDelimiter );
				else
					sb.insert( sb.length() - 1, parametersDelimiter );
			}
			
			sb.append( parameters.get( i ).getSyntax() );
		}
		
		return sb.toString();
	}
	
	/**
	 * Adds parameter which can be used as list part.
	 */
	public CompoundParameter addParameter( AbstractParameter<?> parameter ) {
		if( reverseOrder ) {
			// In reverse order, once an optional part is added, no required part may follow. In
			// direct order, once a required part is added, no optional part may follow.
			if( parameters.size() > requiredPartsNumber && parameter.isRequired() )
				throw new RuntimeException( "Parameter already has optional parts. New part '" + parameter.getName() + "' must be optional." );
		}
		else {
			if( requiredPartsNumber > 0 && parameter.isRequired() == false )
				throw new RuntimeException( "Parameter already has required parts. New part '" + parameter.getName() + "' must be required." );
		}
		
		if( parameter.isRequired() )
			requiredPartsNumber++;
		
		parameters.add( parameter );
		return this;
	}
	
	/**
	 * Adds the list of different parameters.
	 */
	public CompoundParameter addParameters( AbstractParameter<?>... parsers ) {
		for( AbstractParameter<?> va : parsers )
			addParameter( va );
		
		return this;
	}
	
	/**
	 * Sets delimiter for parameters inside.
	 */
	public CompoundParameter setParametersDelimiter( char delimiter ) {
		this.parametersDelimiter = delimiter;
		return this;
	}
	
	@Override
	public StatementParameterValue parse( StatementValueList statement, ScriptParser parser ) throws DSLSyntaxValidationException {
		// First of all read whole list value, without defining exact parts
		int startPosition = parser.getPosition();
		
		// The base class reads the whole compound text as one value first, and that value is then
		// split into parts by the delimiter.
		StatementParameterValue pvalue = super.parse( statement, parser );
		if( pvalue == null )
			return null;
		
		String svalue = pvalue.getValue().trim();
		ScriptParser valueParser = new ScriptParser( svalue );
		List<String> parameterNames = new ArrayList<String>();
		
		// Collects every value name added during this parse, so an optional compound that fails
		// can remove them all from the statement.
		parameterNames.add( pvalue.getName() );

		// The value is split into parts by the delimiter. If there are fewer parts than parameters,
		// the optional parameters that get no part stay without value: in direct order these are
		// the leading ones, in reverse order the trailing ones.
		try {
			// A trailing delimiter at the end of the command is rejected, since it would otherwise
			// leave an empty last part.
			if( parser.isAtEnd() && parser.endsWith( String.valueOf( parametersDelimiter ) ) )
				throw new DSLParameterValidationException( "Parameter cannot ends with '" + parametersDelimiter + "'." );

			List<String> partValues = new ArrayList<String>();

			// Simply take all parts values first
			String partValue = null;
			String delimiter = null;
			
			while( (partValue = valueParser.nextToken( parametersDelimiter ) ) != null ) {
				delimiter = null;
				partValues.add( partValue );
				delimiter = valueParser.next( 1 );
			}
			
			// If there are more parts than parameters declared
			if( parameters.size() < partValues.size() )
				throw new DSLParameterValidationException( "Parameter has " + parameters.size() + " parts, but there are " + partValues.size() + "." );

			// Check also if at least all required parameters have value
			if( partValues.size() < requiredPartsNumber )
				throw new DSLParameterValidationException( "Parameter has " + requiredPartsNumber + " required parts, but there are only " + partValues.size() + "." );
				
			// Now go either in reverse our direct order of parameter parts and take appropriate values from list of found parts values,
			// and validate against corresponded syntax part
			if( reverseOrder )
				parseReverseOrder( statement, partValues, parameterNames );
			else
				parseDirectOrder( statement, partValues, parameterNames );
				
		}
		catch( DSLParameterValidationException dpve ) {
			// Any part failure rewinds the outer parser. An optional compound then returns null
			// after removing its partial values, and a required one rethrows with the cause
			// attached.
			parser.seek( startPosition );
				
			// If this parameter is not required, just return null, else throw exception, cause required one have not been matched
			if( !isRequired() ) {
				// Remove all parameters that has been matched before
				for( String name : parameterNames )
					statement.removeValue( name );
				
				return null;
			}
			
			throw new DSLParameterValidationException( "Invalid parameter value '" + svalue + "'", getSyntax(), parser.getProcessedScript(), dpve );
		}
		
		return pvalue;
	}
	
	/**
	 * Matches part values against the last parameters, so leading optional parts stay without value.
	 */
	private void parseDirectOrder( StatementValueList statement, List<String> partValues, List<String> errorParameterNames ) throws DSLSyntaxValidationException {
		// Parts are aligned to the last parameters, e.g. 4 parameters and 2 parts fill parameters
		// 2 and 3.
		int startParameterIndex = parameters.size() - partValues.size();
		
		for( int i = 0; i < partValues.size(); i++ ) {
			StatementParameterValue value = parameters.get( i + startParameterIndex ).parse( statement, new ScriptParser( partValues.get( i ) ) );
	
			addValue( value, errorParameterNames );
		}
	}
	
	/**
	 * Matches part values against the first parameters, so trailing optional parts stay without value.
	 */
	private void parseReverseOrder( StatementValueList statement, List<String> partValues, List<String> errorParameterNames ) throws DSLSyntaxValidationException {	
		for( int i = 0; i < partValues.size(); i++ ) {
			StatementParameterValue value = parameters.get( i ).parse( statement, new ScriptParser( partValues.get( i ) ) );
		
			addValue( value, errorParameterNames );
		}
	}
	
	private void addValue( StatementParameterValue value, List<String> errorParameterNames ) {
		if( value != null ) {
			errorParameterNames.add( value.getName() );
			// Part values are kept but marked not printable, since the compound value already
			// holds the text.
			value.setPrintable( false );
		}
	}
}
