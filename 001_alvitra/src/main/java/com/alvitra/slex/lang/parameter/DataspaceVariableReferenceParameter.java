package com.alvitra.slex.lang.parameter;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.utils.RowSetFactoryForDSResult;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.sef.dispatcher.AbstractRuntimeServiceMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.SLSessionData;
import com.alvitra.slex.lang.DSLParameterValidationException;
import com.alvitra.slex.lang.DSLSyntaxValidationException;
import com.alvitra.slex.lang.ScriptParser;
import com.alvitra.slex.lang.value.StatementParameterValue;
import com.alvitra.slex.lang.value.StatementValueList;

/**
 * Parameter type which correctly parses references to dataspace variables (starts with @)
 */
public class DataspaceVariableReferenceParameter extends AbstractParameter<DataspaceVariableReferenceParameter> {

	public DataspaceVariableReferenceParameter( String name ) {
		super( name );
		
		// The "@" prefix is required for the value to match, which also stops the base class from
		// reading this value as a reference.
		setPrefix( "@" );
	}
	
	@Override
	public StatementParameterValue parse( StatementValueList statement, ScriptParser parser ) throws DSLSyntaxValidationException {
		int startPos = parser.getPosition();
		StatementParameterValue parameter = super.parse( statement, parser );
		
		// Only present values are checked for valid object name symbols; the position is restored
		// before throwing.
		if( parameter != null && parameter.isPresent() && StringUtils.validateObjectName( parameter.getValue() ) == false ) {
			parser.seek( startPos );
			throw new DSLParameterValidationException( "Invalid symbols in value '" + parameter.getValue() + "'", getSyntax( true ), parser.getProcessedScript() );
		}

		return parameter;
	}
	
	/**
	 * Get value of variable reference through the dataspace session of an AbstractRuntimeServiceMFSession.
	 * @param session MFSession instance of the current execution. 
	 * @param variableName Name of dataspace variable to get value of.
	 * @return Value of variable of Java object type in which SDS stores it.
	 * @throws Exception If value cannot be read or parsed.
	 */
	public static Object getVariableValue( MFSession session, String variableName ) throws Exception {
		// Only sessions backed by a dataspace session can resolve references, and any other
		// session type is refused.
		if( !(session instanceof AbstractRuntimeServiceMFSession ) )
			throw new Exception( "Current session doesn't have dataspace session and cannot resolve dataspace reference for variable @" + variableName + "." );
		
		Session dsmsSession = ((AbstractRuntimeServiceMFSession)session).getDataspaceSDSSession();
		
		Result result = null;
		
		try {
			// The variable is read by running "select <name>" and converting the first column of
			// the first row. Any error or an empty result raises an exception.
			Statement st = dsmsSession.compileStatement( "select " + variableName );
			
			result = st.execute( dsmsSession );
			result.setStatement( st );
		}
		catch( DataspaceException e ) {
			result = Result.newErrorResult( e );
		}
		
        if( result.getException() != null )
            throw result.getException();

        if( result.isError() )
            throw new Exception( "Failed to get value of dataspace variable @" + variableName + "." );

        if( result.getNavigator().next() == false )
            throw new Exception( "No result in sql query." );
        
    	return RowSetFactoryForDSResult.convertValue(dsmsSession, result.getNavigator().getCurrent()[0], result.metaData.columnTypes[0], true, false, SLSessionData.DataObjectNotation.none);
	}
}
