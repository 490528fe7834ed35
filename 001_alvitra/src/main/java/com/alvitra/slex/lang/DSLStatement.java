package com.alvitra.slex.lang;

import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.rowset.RowSetPrinter;
import com.alvitra.slex.lang.value.StatementModifierValue;
import com.alvitra.slex.lang.value.StatementParameterValue;
import com.alvitra.slex.lang.value.StatementValue;
import com.alvitra.slex.lang.value.StatementValueList;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * An object of this class represents the canonical statement that the DSL represents, made of the parsed
 * StatementValue instances (action, predicate, subject and parameters).
 */
public class DSLStatement extends StatementValueList {
	
	/**
	 * Transient, so the raw statement text is not kept when the object is serialized.
	 */
	private transient String originalStatement;
	
	DSLStatement(String name) {
		super(name);
	}

	/**
	 * Returns the action to be performed by the query. 
	 * @return the action to be performed by the query.
	 */
	public StatementModifierValue getAction() {
		return getModifier("ACTION_VERB");
	}
	
	public StatementModifierValue setAction( String value ) {
		// Action, predicate and subject are stored as modifiers under fixed keys. The getters must
		// use the same key strings as the setters.
		return addModifier( "ACTION_VERB", value );
	}
	
	/**
	 * Returns the predicate of the query
	 * @return the predicate of the query
	 */
	public StatementModifierValue getPredicate() {
		return getModifier("ACTION_PREDICATE");
	}
	
	/**
	 * Returns true if a predicate value is specified, false otherwise. 
	 * @return true if a predicate value is specified, false otherwise.
	 */
	public boolean existsPredicate() {
		return existsModifier("ACTION_PREDICATE");
	}
	
	public StatementModifierValue setPredicate( String value ) {
		return addModifier( "ACTION_PREDICATE", value );
	}
	
	/**
	 * Returns the subject of the query
	 * @return the subject of the query
	 */
	public StatementModifierValue getSubject() {
		return getModifier("ACTION_SUBJECT");
	}
	
	public StatementModifierValue setSubject( String value ) {
		return addModifier( "ACTION_SUBJECT", value );
	}
	
	/**
	 * Builds a lowercased definition from the parts that are present, joined by single spaces. For
	 * example, action "LIST" and subject "FILES" with no predicate give "list files".
	 */
	public String getDefinition() {
		StringBuilder definitionString	=	new StringBuilder();
		
		// An absent action adds nothing, so a statement with only a predicate starts with a
		// leading space.
		if( getAction().isPresent() )
			definitionString.append( getAction().getToken() );
		if( getPredicate().isPresent() )
			definitionString.append( " " ).append(getPredicate().getToken());
		if( getSubject().isPresent() )
			definitionString.append( " " ).append( getSubject().getToken() );
		
		return definitionString.toString().toLowerCase();
	}
	
	public void setOriginalStatement( String originalStatement ) {
		this.originalStatement	=	originalStatement;
	}
	
	public String getOriginalStatement() {
		return originalStatement;
	}
	
	@Override
	public String toString() {
		StringBuilder returnValue = new StringBuilder();

		print(returnValue);

		return returnValue.toString();
	}

	public RowSet toRowSetParameters() throws Exception {
		RowMetaData meta = new RowMetaData(10);
		meta.addColumn("Name");
		meta.addColumn("Value");
		RowSet rowset = new RowSet(meta);
		// Parameter values are shown by value, modifiers by token, and anything else by
		// toString(). Each becomes a Name/Value row.
		for (StatementValue value : values) {
			String svalue = "";
			if (value instanceof StatementParameterValue) {
				svalue = ((StatementParameterValue) value).getValue();
			} else if (value instanceof StatementModifierValue) {
				svalue = ((StatementModifierValue) value).getToken();
			} else {
				svalue = value.toString();
			}
			rowset.addToRowSet(new Object[]{value.getName(), svalue});
		}
		
		return rowset;
	}
	
	public String toStringParameters() throws Exception {
		RowSetPrinter rsPrinter = new RowSetPrinter();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		rsPrinter.setPrintStream(new PrintStream(os));
		rsPrinter.print(this.toRowSetParameters());
		return os.toString();
	}
}
