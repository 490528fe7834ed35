/*
 * Boolean parameter built as an enum parameter whose possible values are TRUE and FALSE.
 */
package com.alvitra.slex.lang.parameter;

public class BooleanParameter extends EnumParameter {

	public BooleanParameter( String name ) {
		super( name );
		
		addPossibleValue( "TRUE" );
		addPossibleValue( "FALSE" );
		
		setToUpperCase( false );
	}
}
