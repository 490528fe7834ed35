package com.alvitra.slex.lang.parameter;

import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLParameterValidationException;
import com.alvitra.slex.lang.DSLSyntaxValidationException;
import com.alvitra.slex.lang.PrefixTree;
import com.alvitra.slex.lang.ScriptParser;
import com.alvitra.slex.lang.completion.CompletionAdviser;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.ScriptCompleter;
import com.alvitra.slex.lang.completion.TokenSuggestion;
import com.alvitra.slex.lang.modifier.AbstractSyntaxToken;
import com.alvitra.slex.lang.trie.TrieNode;
import com.alvitra.slex.lang.value.StatementParameterValue;
import com.alvitra.slex.lang.value.StatementValueList;
import com.alvitra.tools.console.autocompletion.PrefixTreeCompleter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Base class for DSL statements parameters. 
 */
public abstract class AbstractParameter<T> extends AbstractSyntaxToken<T> implements SyntaxParameter<T> {
	private String syntaxName;
	protected Character startDelimiter = null;
	protected Character endDelimiter = null;
	private String prefix = null;
	private List<String> exclusionValues = null;
	private String excludedDelimiters = null;
	private boolean endDelimiterIsCommandEnd = false;
	private ParameterValueValidator valueValidator;
	private boolean throwOnValidationFailed = true;
	
	protected boolean skipOneLineComments = false;
	protected boolean ignoreQuotes = true;
	
	private CompletionAdviser completionAdviser = null;
	private ScriptCompleter completer = null;
	
	private boolean isAlwaysComplete = false;
	
	/**
	 * Creates parameter with no delimiters.
	 * @param syntaxName Name of parameter syntax (become name of parameter).
	 */
	protected AbstractParameter( String syntaxName ) {
		this( syntaxName, null, null );
	}
	
	/**
	 * Creates parameter with delimiters.
	 * @param syntaxName Name of parameter syntax (become name of parameter).
	 */
	protected AbstractParameter( String syntaxName, Character startDelimiter, Character endDelimiter ) {
		super( syntaxName );
		
		this.syntaxName = syntaxName;
		this.startDelimiter = startDelimiter;
		this.endDelimiter = endDelimiter;
		this.prefix = null;
		
		// A start delimiter without an end delimiter is rejected here, so every later use of
		// endDelimiter may assume it is set whenever startDelimiter is.
		if( startDelimiter != null && endDelimiter == null)
			throw new RuntimeException( "End delimiter should be also set if start delimiter is set." );
		
		// The '\0' character is reserved as the trie marker for parameter nodes in buildTrie, so
		// it cannot also serve as a delimiter.
		if( startDelimiter != null && ( startDelimiter.charValue() == '\0' || endDelimiter.charValue() == '\0' ) )
			throw new RuntimeException( "Start/end delimiter cannot be set to '\\0'." );
	}
	
	@Override
	public String getSyntaxName() {
		// The name is wrapped in escaped angle brackets, so the syntax text shows as <name> when
		// rendered as markup.
		return "&lt;" + syntaxName + "&gt;";
	}

	@Override
	protected String onGetSyntax( boolean isFull ) {
		StringBuilder builder = new StringBuilder();
		
		// Optional parameters are shown in square brackets, with the prefix and delimiters inside
		// the brackets.
		if( !isRequired() )
			builder.append( "[" );
		if( prefix != null )
			builder.append( prefix );
		if( startDelimiter != null )
			builder.append( startDelimiter );
		
		builder.append( getSyntaxName() );
		
		if( endDelimiter != null )
			builder.append( endDelimiter );
		
		if( !isRequired() )
			builder.append( "]" );

		return builder.toString();
	}
	
	@Override
	public T setEndDelimiterToCommandEnd() {
		endDelimiterIsCommandEnd = true;
		return (T)this;
	}
	
	@Override
	public boolean isEndDelimiterToCommandEnd() {
		return endDelimiterIsCommandEnd;
	}

	@Override
	public Character getStartDelimiter() {
		return startDelimiter;
	}
	
	@Override
	public Character getEndDelimiter() {
		return endDelimiter;
	}
	
	@Override
	public T setPrefix( String prefix ) {
		this.prefix = prefix;
		return (T)this;
	}
	
	@Override
	public String getPrefix() {
		return prefix;
	}

	@Override
	public T setValueValidator( ParameterValueValidator valueValidator ) {
		return setValueValidator( valueValidator, true );
	}
	
	@Override
	public T setValueValidator( ParameterValueValidator valueValidator, boolean throwOnValidationFailed ) {
		this.valueValidator = valueValidator;
		this.throwOnValidationFailed = throwOnValidationFailed;
		
		return (T)this;
	}

	@Override
	public ParameterValueValidator getValueValidator() {
		return valueValidator;
	}

	public T addExclusionValue( String name ) {
		if( exclusionValues == null )
			exclusionValues = new ArrayList<String>();
		
		// Exclusion values are stored lower-cased, and parse compares them against the lower-cased
		// token, so matching ignores case.
		exclusionValues.add( name.toLowerCase() );
		return (T)this;
	}
	
	public T addExclusionValues( String... names ) {
		if( exclusionValues == null )
			exclusionValues = new ArrayList<String>();
		
		for( String name : names )
			exclusionValues.add( name.toLowerCase() );
		
		return (T)this;
	}
	
	public String getExcludedDelimiters() {
		return excludedDelimiters;
	}
	
	public List<String> getExclusionValues() {
		return exclusionValues;
	}
	
	public T setExcludedDelimiters( String delimiters ) {
		this.excludedDelimiters = delimiters;
		return (T)this;
	}

	/**
	 * Cuts all text that corresponds statement parameter.
	 * Prefixes (and definitely delimiters too) are also processed.
	 * Exclusion conditions are checked, etc.
	 * Adds used parameter into specified statement value.
	 */
	@Override
	public StatementParameterValue parse( StatementValueList statement, ScriptParser parser ) throws DSLSyntaxValidationException {
		// Every failure path below seeks back to this position, so a rejected parameter never
		// consumes input.
		int startPosition = parser.getPosition();
		
		// Try to process prefix
		if( prefix != null && prefix.length() > 0 ) {
			String prefixStr = parser.next( prefix.length() );
			
			// The prefix match ignores case, and a null result means the script ended before the
			// prefix could be read.
			if( prefixStr == null || !prefixStr.equalsIgnoreCase( prefix ) ) {
				parser.seek( startPosition );
				
				if( isRequired() ) 
					throw new DSLParameterValidationException( "Expected parameter prefix '" + prefix + "' instead of '" + prefixStr + "'", 
															   getSyntax( true ), parser.getProcessedScript() );
				else
					return null;
			}
		}
		
		// Process dataspace variable reference and return it, if found
		StatementParameterValue dbReference = readDataspaceVariableReference( statement, parser );
		
		if( dbReference != null )
			return dbReference;
		
		// Continue standard processing of value
		String value;

		if( startDelimiter == null ) {
			// If parameter end_delimiter is command end, then take whole command tail as value
			if( endDelimiterIsCommandEnd ) {
				// The whole rest of the command becomes the value and the parser is moved to the
				// end, so no parameter can follow this one.
				value = parser.getRemainingScript();
				
				if( value != null )
					value = value.trim();
				
				parser.seek( parser.getLength() );
			}
			else 
				value = parser.nextTokenExcludeDelimiters( excludedDelimiters );
			
			// Check if parsed value matches with the exclusion condition
			if( value != null && exclusionValues != null && ( prefix == null || prefix.length() == 0 ) && exclusionValues.contains( value.toLowerCase() ) ) {
				value = null;
				parser.seek( startPosition );
			}
		}
		else {
			// Read the value between the delimiters, honouring the quote and one-line comment settings
			value = parser.nextTokenIn( startDelimiter.charValue(), endDelimiter.charValue(), ignoreQuotes, skipOneLineComments );
			
			// Without delimiters a StringParameter accepts only the literal null
			if( value == null &&  this instanceof StringParameter ) {
				value = parser.nextTokenExcludeDelimiters( excludedDelimiters );
				
				if( value != null && value.equalsIgnoreCase( "null" ) == false ) {
					parser.seek( startPosition );
					value = null;
				}
			}
		}
		
		// An empty or unmatched value is an error only for required parameters; optional ones
		// return null with the position restored.
		if( value == null ) {
			parser.seek( startPosition );
			
			if( isRequired() )
				throw new DSLParameterValidationException( "Expected parameter with syntax " + getSyntax() + ", after '" + parser.getProcessedScript() + "'." );
			
			return null;
		}
		
		// Now we have correct value for statement parameter. Validate it.
		validateValue( value, parser, startPosition );
		
		// Create parameter value object and add it to the statement values list 
		StatementParameterValue parameterValue = statement.addParameter( getName(), value );
		
		if( startDelimiter != null )
			parameterValue.setDelimiters( startDelimiter, endDelimiter );
		
		if( prefix != null )
			parameterValue.setPrefix( prefix );
		
		return parameterValue;
	}
	
	/**
	 * Read parameter value as @<reference>, if it matches.
	 * @param statement DSL statement for which reference values list will be created.
	 * @param parser ScriptParser instance at current position.
	 * @return StatementParameterValue object, if value was successfully read.
	 * @throws DSLParameterValidationException If symbols after @ are invalid name reference.
	 */
	protected StatementParameterValue readDataspaceVariableReference( StatementValueList statement, ScriptParser parser ) throws DSLParameterValidationException {
		
		// Parameters declared with a prefix are never treated as dataspace variable references.
		if( prefix != null && prefix.length() > 0 )
			return null;
		
		// Only a leading @ followed directly by a name is a reference. Whitespace after @ leaves
		// the position unchanged so the @ can be parsed as ordinary text.
		int startPosition = parser.getPosition();
		
		if( "@".equals( parser.next( 1 ) ) == false ) {
			parser.seek( startPosition );
			return null;
		}
		else {
			// A reference must have a name right after @; whitespace after @ means this is not a reference
			String remaining = parser.getRemainingScript();
			
			if( remaining.length() > 0 && Character.isWhitespace( remaining.charAt( 0 ) )  ) {
				parser.seek( startPosition );
				return null;
			}
			
			String _valueRef = parser.nextTokenExcludeDelimiters( excludedDelimiters );
			
			// An @ with no token after it is always an error, even for optional parameters.
			if( _valueRef == null || _valueRef.length() == 0 )
				throw new DSLParameterValidationException( "Expected dataspace variable reference after prefix @, after '" + parser.getProcessedScript() + "'." );
		
			StatementParameterValue parameterValue = statement.addParameter( getName(), _valueRef );
			
			// Set that its value has prefix @ and it is dataspace reference
			parameterValue.setDataspaceReference( true );
			// The parameter class is recorded so that later resolution knows which parameter type
			// the reference stands for.
			parameterValue.setParameterClass( getClass() );
			
			return parameterValue;
		}
	}
	
	/**
	 * Validates parameter value, if any validator was specified.
	 */
	protected void validateValue( String value, ScriptParser parser, int startPosition ) throws DSLSyntaxValidationException {
		if( valueValidator != null ) {
			try {
				valueValidator.validate( value );
			}
			catch( DSLParameterValidationException e ) {
				// The parser is reset before either exception is thrown. The flag only chooses the
				// exception type: DSLParameterValidationException or the more general
				// DSLSyntaxValidationException.
				parser.seek( startPosition );
				
				if( throwOnValidationFailed )
					throw new DSLParameterValidationException( "Validation failed for parameter with syntax '" + getSyntax() + "'.\nCause: " + e.getMessage() );
				else
					throw new DSLSyntaxValidationException( "Validation failed for parameter with syntax '" + getSyntax() + "'.\nCause: " + e.getMessage() );
			}
		}
	}
	
	@Override
	public String toString() {
		return getName();
	}
	
	/**
	 * Creates unique name. Needs to be used for base parameters like NumberParameter.
	 */
	protected static String makeUniqueName( String name ) {
		// A random UUID suffix keeps anonymous parameters such as compound ones from clashing by
		// name in one statement.
		return name + "_" + UUID.randomUUID().toString();
	}
	
	@Override
	public TrieNode buildTrie( TrieNode startNode ) {
		// Node will contain object of this AbstractParameter instance.
		// The '\0' child marks a parameter node.
		TrieNode parameterNode = startNode.createChild( '\0' );
		parameterNode.setData( this );
		
		parameterNode = parameterNode.add( " " );
		
		if( isRequired() == false )
			parameterNode.setBackwardLink( startNode );
		
		return parameterNode;
	}
	
	@Override
	public boolean isCompletionable() {
		return completionAdviser != null || completer != null;
	}
	
	@Override
	public T setCompletionAdviser( CompletionAdviser<?> completionAdviser ) {
		this.completionAdviser = completionAdviser;
		return (T)this;
	}

	@Override
	public T setCompleter( ScriptCompleter<?> completer ) {
		this.completer = completer;
		return (T)this;
	}
	
	public T setAlwaysComplete( boolean isAlwaysComplete ) {
		this.isAlwaysComplete = isAlwaysComplete;
		return (T)this;
	}
	
	@Override
	public boolean isAlwaysComplete() {
		return isAlwaysComplete;
	}
	
	@Override
	public DSLCompletion complete( String script, String parsedTail, Object previousStatement, MFSession session ) {
		if( this.completer != null )
			return (DSLCompletion)this.completer.complete( script, parsedTail, previousStatement, session );
		else {
			// Was used default suggester
			if( completionAdviser == null )
				return null;
			
			List<String> completionEntries = completionAdviser.getCompletions( script, parsedTail, previousStatement, session );
			if( completionEntries == null || completionEntries.size() == 0 )
				return null;
			
			// With empty input every entry is suggested. Otherwise the entries are put in a prefix
			// tree and filtered by what has been typed, honouring the adviser's case sensitivity.
			if( script == null || script.length() == 0 ) {
				DSLCompletion dslCompletion = new DSLCompletion();
				
				for( String entry : completionEntries )
					dslCompletion.addSuggestion( new TokenSuggestion( entry ) );
				
				return dslCompletion;
			}

			PrefixTree<Object> prefixTree = new PrefixTree( completionAdviser.isCaseSensitive() );
			// All entries share one placeholder object; only the keys of the tree matter here.
			Object nullValue = new Object();
			
			for( String entry : completionEntries )
				prefixTree.add( entry, nullValue );
			
			PrefixTreeCompleter completer = new PrefixTreeCompleter( prefixTree );
			
			return completer.completeDsl( script );
		}
	}
}
