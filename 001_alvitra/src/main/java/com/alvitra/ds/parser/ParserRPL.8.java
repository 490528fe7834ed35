package com.alvitra.ds.parser;
import com.alvitra.ds.DataspaceCompleteException;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.SqlInvariants;
import com.alvitra.ds.core.MemoryModel;
import org.hsqldb.lib.HsqlArrayList;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.parser.expression.ExpressionColumn;
import com.alvitra.ds.parser.expression.ExpressionValue;
import com.alvitra.ds.parser.expression.QuerySpecification;
import com.alvitra.ds.parser.expression.SubQuery;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.parser.statement.StatementCompound;
import com.alvitra.ds.parser.statement.StatementExpression;
import com.alvitra.ds.parser.statement.StatementQuery;
import com.alvitra.ds.parser.statement.StatementSession;
import com.alvitra.ds.parser.statement.StatementSimple;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.schema.collection.qspace.queue.BlockingQueueCollection;
import com.alvitra.ds.schema.collection.tspace.map.MapCollection;
import com.alvitra.ds.schema.collection.tspace.table.TableCollection;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.schema.procedure.FunctionSQLInvoked;
import com.alvitra.ds.schema.procedure.RplScript;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.types.Type;
import com.alvitra.ds.types.Types;
import com.alvitra.sdo.excp.LanguageException;

import java.util.ArrayList;
import java.util.List;

/**
 * Parser for SQL statements
 */
public abstract class ParserRPL extends ParserDML {

	//----------------------------------------------------------------------------
	//  TRANSIENT COLLECTION RULE
	//----------------------------------------------------------------------------
    /**
     * <transient collection rule>
     */
    final Statement compileTransientVariable(RplScript routine, StatementCompound context, boolean preserveRows){
        Collection collection = null;
        // Saved so that, if no collection keyword matches, the tokens can be parsed again as a
        // Java-style local variable declaration.
        int position = super.getPosition();
        switch (token.tokenType) {
		    case 908: {
                read();

                NameManager.ObjectName name = super.readNewSchemaObjectName(4, false);
                // The schema is always set to the module name, whatever qualifier was written.
                name.schema = SqlInvariants.MODULE_NAME;
                
                readThis(786);
                Type queueObjectType = readTypeDefinition(false, true);
                readThis(772);
                
                collection = new BlockingQueueCollection(session.dataspaceStore, name, 
                		MemoryModel.MEMORY);
                ((BlockingQueueCollection) collection).setConstraint(queueObjectType);
                
                // With no compound context the collection is still registered with the session
                // further down.
                if (context != null){
                	context.addTransientCollection(collection);
                }
                
                break;
            }
		    case 436: {
		        read();

                NameManager.ObjectName name = super.readNewSchemaObjectName(4, false);
                name.schema = SqlInvariants.MODULE_NAME;
                
                readThis(786);
                Type keyType = readTypeDefinition(false, true);
                readThis(774);
                Type valueType = readTypeDefinition(false, true);
                readThis(772);

	            collection = new MapCollection(session.dataspaceStore, name, MemoryModel.MEMORY);
                ((MapCollection) collection).defineKeyColumn(keyType, keyType.getNameString());
                ((MapCollection) collection).defineValueColumn(valueType, valueType.getNameString());
	            
                if (context != null){
                	context.addTransientCollection(collection);
                }
	            
		        break;
		    }
		    case 278: {
                read();

                NameManager.ObjectName name = super.readNewSchemaObjectName(4, false);
                name.schema = SqlInvariants.MODULE_NAME;

                if (token.tokenType == 396) {
					read();
					
                    Expression expr = XreadValueExpressionWithContext();

                    if (expr instanceof FunctionSQLInvoked) {
					    resolveOuterReferencesAndTypes(context.getRangeVariables(), expr);
					    
					    Collection returnCollection = ((FunctionSQLInvoked)expr).routine.returnCollection;

                        // The new table takes the columns of the function's return collection in
                        // the same order; the primary key is created only after all columns are
                        // added.
                        collection = new TableCollection(store, name, MemoryModel.MEMORY, 12);
                        Table baseTable = returnCollection.getBaseTable();
                        Table newBaseTable = collection.getBaseTable();

                        for (int i = 0; i < baseTable.getColumnCount(); i++) {
                            newBaseTable.addColumn(baseTable.getColumn(i));
                        }

                        newBaseTable.createPrimaryKey();
                        newBaseTable.persistenceId = baseTable.persistenceId;

                        if (context != null){
                        	context.addTransientCollection(collection);
                        }
                    }
                    else {
					    // Any initializer other than a function call is rejected.
					    throw new DataspaceException("Transient collection can only be initialized from function call which returns collection.");
                    }
				}
				else {
				    collection = new TableCollection(store, name, MemoryModel.MEMORY, 12);
                    readTableDefinition(routine, collection.getBaseTable());

                    if (context != null){
                    	context.addTransientCollection(collection);
                    }
                }
                
                break;
            }
		}

        if (collection != null){
            // compile() and compileInternalStatements() may run their own parsing on this parser,
            // so the SQL text and position are saved here and restored after both steps before
            // parsing continues.
            String currentSql = scanner.sqlString;
            int currentPosition = super.getPosition();

            // suspend statement recording while the collection is compiled
            HsqlArrayList recStat = recordedStatement;
            boolean isRecordingValue = isRecording;
            recordedStatement = null;

            collection.compile(session, null);

            // preserveRows chooses the persistence scope; it is set after compile() and before the
            // collection is added to the session.
            if (preserveRows){
                collection.getBaseTable().persistenceScope = 22;
            }
            else {
                collection.getBaseTable().persistenceScope = 21;
            }

            // Add the collection to the collections of the current session,
            // so that it can be used out of the routine context
            session.sessionContext.addSessionCollection(collection);
            // Internal statements are compiled only when not in complete mode.
            if(!isCompleteMode()){
                collection.compileInternalStatements(session);
            }

            // reset() must come before rewind(), because rewind() moves to a position inside the
            // SQL text that reset() reloads.
            reset(currentSql);
            rewind(currentPosition);

            recordedStatement = recStat;
            isRecording = isRecordingValue;

            return new StatementSession(3170, new Object[] {collection});
        }
        else{
            // No collection was declared, so the same tokens are read again as a variable
            // declaration; a declaration that yields no names is a syntax error.
            rewind(position);
            NameManager.ObjectName[] objects = readLocalVariableDeclarationAndAddJavaStyle(context, true);
            if (objects.length == 0) {
                throw unexpectedToken();
            }
            return new StatementSession(1076, new Object[] {Boolean.valueOf(false), null});
        }
    }
	
	
    //----------------------------------------------------------------------------
    //  TYPE DEFINITION METHOD CALL OR FUNCTION UNIT CALL STATEMENT RULE
    //----------------------------------------------------------------------------
	/**
	* <type definition method call or function unit call statement rule>
	*/
	final Statement compileTypeDefinitionMethodCallOrFunctionUnitCall(StatementCompound context) {

	    Statement cs = null;
        RangeVariable[] rangeVariables = null;
        
        if (context != null) {
        	rangeVariables = context.getRangeVariables();
        }
        else{
            rangeVariables = session.sessionContext.sessionVariablesRange;
        }
        
        if (isTypeToken(true) || (getDataspaceCollectionType() != null)) {
            // Variable declaration: Java style
            // Add this variable(s) as a compound statement local variable
            NameManager.ObjectName[] objects;
            int tokenType0 = token.tokenType;
            objects = readLocalVariableDeclarationAndAddJavaStyle(context, false);
            // Declaring the variables adds them to the context, so its range variables are fetched
            // again to include them.
            if (context != null && objects.length > 0) {
                rangeVariables = context.getRangeVariables();
            }
            try {
            	// Assignment statement; on failure the declared variable/s are
                // removed from the session variables list
            	int j2 = super.getPosition();
                cs = compileSetStatement(rangeVariables, false, true);
                // No assignment followed the declaration; a declaration alone still produces a
                // placeholder statement.
                if (cs == null && objects.length > 0) {
                    // return a dummy statement for the variable declaration
                    cs = new StatementSession(1076, new Object[] {Boolean.valueOf(false), null});
                }

                // After a declaration that began with token 901, token 13 or 794 may not follow.
                if (tokenType0 == 901) {
                    if (token.tokenType == 13 || token.tokenType == 794) {
                        throw unexpectedToken();
                    }
                }
                
                if (cs == null) {
                	rewind(j2);
                }
            }
            catch (Exception ex1) {
                // Variables declared above are removed again so that a failed statement leaves
                // none of them in the session.
                if (objects.length > 0) {
                    session.sessionContext.removeSessionVariables(objects);
                }
                throw ex1;
            }
        }
        else {
            int currentPosition = super.getPosition();
            try {
                cs = compileSetStatement(rangeVariables, false, false);
                if (cs == null) {
                    rewind(currentPosition);
                }
            }
            catch (DataspaceException error) {
                // Apart from the three codes below, a failed assignment is not reported here; an
                // object-not-found error is kept as lastError only if its level is higher, and
                // parsing moves on to the expression form.
                rewind(currentPosition);
                // these errors are always passed to the caller
                if (error.getErrorCode() == 2500 || error.getErrorCode() == -5561
                        || error.getErrorCode() == -5612) {
                    throw error;
                }
                if (isObjectNotFoundException(error)
                        && (lastError == null || lastError.getLevel() < error.getLevel())) {
                    lastError = error;
                }
            }
        }
        
        // The expression form is tried only when nothing was compiled and the current token is
        // none of 848, 94 and 793.
        if (cs == null && token.tokenType != 848
                && token.tokenType != 94
                && token.tokenType != 793) {
            // method call or function unit call
            int position = super.getPosition();
            
            try{
                Expression expr = XreadValueExpressionWithContext();
                
                if (expr == null) {
                    rewind(position);
                }
                else {
                    // A single-node expression of type 103 whose only node has type 2 has that
                    // node marked with canBeStaticCall = 1.
                    if (expr.opType == 103 && expr.nodes != null
                            && expr.nodes.length == 1
                            && expr.nodes[0].opType == 2) {
                        expr.nodes[0].canBeStaticCall = 1;
                    }
                    resolveOuterReferencesAndTypes(rangeVariables, expr);

                    cs = new StatementExpression(session, compileContext, 3125, expr);
                }
            }catch(DataspaceCompleteException dce){
                // This exception is rethrown unchanged; it is never recorded in lastError and the
                // position is not rewound.
                throw dce;
            }catch(DataspaceException ex){
                // A line number of -1 means positions have not been set on the error yet.
                if (ex.getLineNumber() == -1) {
                    initPositions(ex);
                }

                // Only an error of strictly higher level replaces lastError, so on equal levels
                // the first error is kept.
                if (lastError == null || lastError.getLevel() < ex.getLevel()) {
                	lastError = ex;
                }
                
                rewind(position);
            }catch(Exception e){
                // Other exceptions are recorded only when no error is stored yet.
                if (lastError == null) {
                    lastError = new DataspaceException(e.getMessage());
                }

                rewind(position);
            }
	    }
        
        // May return null, with the position rewound to where the expression attempt began.
        return cs;
	}
	
    /**
     * Compiles the value of a RETURN statement
     */
    final Statement compileReturnValue(RplScript routine, StatementCompound context) {
        Expression e = XreadValueExpressionOrNull();
        
        if (e == null) {
            checkIsValue();
            
            if (token.tokenValue == null) {
                e = new ExpressionValue(null, null);
            }
        }

        try {
            resolveOuterReferencesAndTypes(routine, context, e);
        }catch(DataspaceException e0){
        	// A resolution failure is tolerated only when the value is a column name matching a
        	// transient collection of this context; any other failure is rethrown with positions
        	// set.
        	if(!(e instanceof ExpressionColumn) || context == null
            		|| !context.hasTransientCollection(e.getColumnName())){
        		initPositions(e0); // set position and rethrow
        		throw e0;
        	}
        	
        	// reference to a transient collection: wrap its table in a subquery
        	Collection transientCollection = context.getTransientCollection(e.getColumnName());
			// The transient collection's base table is wrapped in a query and subquery, and the
			// new expression is resolved in place of the column reference.
			QuerySpecification query = new QuerySpecification(session, transientCollection
			        .getBaseTable(), compileContext, false);

            query.resolve(session);

            SubQuery sq = new SubQuery(store, compileContext.subqueryDepth, query, 23);
            e = new Expression(23, sq);
        	
            resolveOuterReferencesAndTypes(routine, context, e);
        	
        	read();
        }

        // The value is parsed and resolved before this check, so a procedure fails here only after
        // its RETURN value has been read.
        if (routine.isProcedure()){
            throw com.alvitra.ds.error.Error.error(5602);
        }
        
        return new StatementExpression(session, compileContext, 58, e);
    }
    
    final Statement compileIterate() {

        Statement cs;

        readThis(143);

        NameManager.ObjectName label = readNewSchemaObjectName(22, false);

        cs = new StatementSimple(102, label);  

        return cs;
    }

    final Statement compileLeave(RplScript routine, StatementCompound context) {

        Statement cs;

        readThis(152);

        NameManager.ObjectName label = readNewSchemaObjectName(22, false);
        
        cs = new StatementSimple(89, label);  

        return cs;
    }

    /**
     * Compile WHILE statement: a bracketed search condition followed by a
     * block or a single statement, optionally followed by the label.
     */
    final Statement compileWhile(RplScript routine, StatementCompound context,
    		NameManager.ObjectName label) {

        boolean blockStatment = false;
        readThis(322);
        readThis(786);
        Expression e = XreadBooleanValueExpression();
        readThis(772);
        
        resolveOuterReferencesAndTypes(routine, context, e);

        // A block needs the closing token 793; otherwise a single statement is read and any
        // following 791 tokens are skipped.
        blockStatment = token.tokenType == 792;

        StatementExpression condition = null;
        condition = new StatementExpression(session, compileContext, 1201, e);
        
        HsqlArrayList list   = new HsqlArrayList();
        
        if(blockStatment){
        	readThis(792);
        	Statement[] statements = compileSQLProcedureStatementList(routine, context);
        	
            for (int i = 0; i < statements.length; i++) {
	            list.add(statements[i]);
	        }
        	
            readThis(793);
        }
        else{
        	Statement stat = compileSQLProcedureStatementOrNull(routine, context);
        	list.add(stat);
        	while (token.tokenType == 791){
        		read();
        	}
        }
        
        Statement[] statements = new Statement[list.size()];

        list.toArray(statements);

        // The closing label is optional, but one that is present must equal the opening label, or
        // error 5508 is raised; with no opening label a trailing name is left unread.
        if (label != null && isSimpleName() && !isReservedKey()) {
            if (label.name.equals(token.tokenString)) {
                read();
            }
            else {
                throw com.alvitra.ds.error.Error.error(5508, token.tokenString);
            }
        }
        
        StatementCompound statement = new StatementCompound(97,
        		label);
        
        statement.setStatements(statements);
        statement.setCondition(condition);

        return statement;
    }
    
    final Statement compileTryCatch(RplScript routine, StatementCompound context){
    	readThis(1019);
    	
		StatementCompound statement = new StatementCompound(3126,
    		null);
    	statement.setAtomic(true);
    	statement.setRoot(routine);
    	statement.setParent(context);
    	
    	// The previous compound context is restored in the outer finally block, even if parsing
    	// fails.
    	StatementCompound prevStat = session.sessionContext.compoundStatementContext;
    	session.sessionContext.compoundStatementContext = statement;
    	
    	try{
    		Object[] declarations = readLocalDeclarationList(routine, context);
    		statement.setLocalDeclarations(declarations);
    		
    		// Collections are pushed only after the declarations parse, and the inner finally pops
    		// them, so each push is matched by one pop.
    		session.sessionContext.pushRoutineCollections(statement.scopeTables);
    		
    		try{
	    		HsqlArrayList list = new HsqlArrayList();
	    		readBlockOrSingleStatement(list, routine, statement);
	    		
	            // An empty try body is rejected.
	            if(list.size() == 0) {
	                throw this.unexpectedToken();
	            }
	            
	    		Statement[] tryStatements = new Statement[list.size()];
	            list.toArray(tryStatements);
	            statement.setStatements(tryStatements);
	            
	            
	    		boolean handlerSpecified = false;
	    		Statement[] catchStatements = null;
	    		if(token.tokenType == 1020){
	    			readThis(1020);
	    			readThis(786);
	    			handlerSpecified = true;
	    			
	    			NameManager.ObjectName exceptionName = super.readNewSchemaObjectName(23, false);
	    			
	    			// The catch variable has the SQL type for LanguageException and parameter mode
	    			// 2; it is added as a local variable before the catch body is parsed so that
	    			// the body can refer to it.
	    			Type exceptionType =
			            Types.getParameterSQLType(session, LanguageException.class);
	    			ColumnSchema exceptionVar = new ColumnSchema(exceptionName, exceptionType, true, false, null);
	    			exceptionVar.setParameterMode((byte) 2);
	    			statement.addLocalVariable(exceptionVar);
	    			statement.setExceptionName(exceptionName);
	    			
	    			readThis(772);
	    			
	    			list.clear();
	    			readBlockOrSingleStatement(list, routine, statement);
	    			
	        		// An empty catch body is allowed; catch statements are then left unset.
	        		if(list.size() > 0) {
		    			catchStatements = new Statement[list.size()];
	                    list.toArray(catchStatements);
	                    statement.setCatchStatements(catchStatements);
	        		}
	    		}
	    		
	    		Statement[] finallyStatements = null;
	    		if(token.tokenType == 1021){
	    			readThis(1021);
	    			// A finally part counts as a handler only when it starts with block token 792,
	    			// so a single-statement finally alone does not satisfy the check below.
	    			if(token.tokenType == 792){
	    				handlerSpecified = true;
	    			}
	    			
	    			list.clear();
	    			readBlockOrSingleStatement(list, routine, statement);
	    			
	        		if(list.size() > 0) {
	        			finallyStatements = new Statement[list.size()];
	                    list.toArray(finallyStatements);
	                    statement.setFinallyStatements(finallyStatements);
	        		}
	    		}
	    		
	    		if(!handlerSpecified){
	    			throw this.unexpectedToken(
	    				"Invalid try statement syntax: 'catch' or 'finally' block has to be specified.");
	    		}
    		}finally{
    			session.sessionContext.popRoutineCollections();
    		}
    	}finally{
    		session.sessionContext.compoundStatementContext = prevStat;
    	}
		
		return statement;
    }
    
    final void processImportStatement(RplScript routine, StatementCompound context){
    	String className = token.tokenString;
    	read();
    	String alias = null;
    	if(token.tokenType == 10){
    		readThis(10);
    		
    		alias = token.tokenString;
    		read();
    	}else{
	    	//[packagePath].[className]
    		int index = className.lastIndexOf('.');
    		if(index > 0){
    			alias = className.substring(index + 1);
    		}else{
    			alias = className;
    		}
    	}
    	
    	// With no context the import is read but not recorded.
    	if(context != null){
    		context.addImportedType(alias, className);
    	}
    }
    
    final void readBlockOrSingleStatement(HsqlArrayList list, RplScript routine, StatementCompound context){
    	boolean blockStatement = token.tokenType == 792;
		if(blockStatement){
			readThis(792);
			
			Statement statements[] = compileSQLProcedureStatementList(routine, context);
			
		    for (int i = 0; i < statements.length; i++) {
		        list.add(statements[i]);
		    }
			
		    readThis(793);
		}else{
	        Statement stat;

	        stat = compileSQLProcedureStatementOrNull(routine, context);
	        
	        // When no statement is compiled, nothing is added and separators are not skipped.
	        if (stat != null) {
	        	list.add(stat);
	        	
	            while (token.tokenType == 791){
	        		read();
	        	}
	        }
		}
    }
    
    /**
     * Compile REPEAT statement:
     * 
     * <pre>
     *      { label: REPEAT procedure_statement_list UNTIL search_condition END REPEAT [label] }
     * </pre>
     */
    final Statement compileRepeat(RplScript routine, StatementCompound context,
    		NameManager.ObjectName label) {
        readThis(234);

        Statement[] statements = compileSQLProcedureStatementList(routine, context);

        readThis(302);
        Expression e = XreadBooleanValueExpression();
        
        resolveOuterReferencesAndTypes(routine, context, e);

        StatementExpression condition = null;
        condition = new StatementExpression(session, compileContext, 1201, e);

        readThis(94);
        readThis(234);

        // A closing name without an opening label is an error, and a closing name that differs
        // from the label raises error 5508.
        if (isSimpleName() && !isReservedKey()) {
        	if (label == null) {
        		throw unexpectedToken();
        	}
        	
            if (label.name.equals(token.tokenString)) {
                read();
            }
            else {
                throw com.alvitra.ds.error.Error.error(5508, token.tokenString);
            }
        }
        
        StatementCompound statement = new StatementCompound(95,
        		label);

        statement.setStatements(statements);
        statement.setCondition(condition);

        return statement;
    }

    /**
     * Compile LOOP statement:
     * 
     * <pre>
     *      { label: LOOP procedure_statement_list END LOOP [label] }
     * </pre>
     */
    final Statement compileLoop(RplScript routine, StatementCompound context,
    		NameManager.ObjectName label) {
    	readThis(160);

        Statement[] statements = compileSQLProcedureStatementList(routine, context);

        readThis(94);
        readThis(160);
        
        // A closing name without an opening label is an error, and a closing name that differs
        // from the label raises error 5508.
        if (isSimpleName() && !isReservedKey()) {
        	if (label == null) {
        		throw unexpectedToken();
        	}
        	
            if (label.name.equals(token.tokenString)) {
                read();
            }
            else {
                throw com.alvitra.ds.error.Error.error(5508, token.tokenString);
            }
        }

        StatementCompound statement = new StatementCompound(90,
        		label);

        statement.setStatements(statements);
        
        return statement;
    }

    /**
     * Compile FOR statement:
     */
    final Statement compileFor(RplScript routine, StatementCompound context, NameManager.ObjectName label) {
    	// Without a compound context, the names in scope are the routine's parameters.
    	RangeVariable[] rangeVariables = (context == null) ? routine
		        .getParameterRangeVariables() : context.getRangeVariables();
    	
		readThis(112);
    	
        // Check for a forCursor loop
		if (token.tokenType == 251) {
			return compileForSelect(routine, context, label);
		}
		
		readThis(786);
		
		// FOR loop has to have one of the following form:
		//  'for(init_statement; loop_condition; loop_statement)'
		//  'for(cursor_specification)'
		//  'for(var_name : expression)' - foreach statement
		
		StatementQuery cursorStatement = null;
		Statement initStat = null;
		StatementExpression condition = null;
		List<Statement> loopStatements = new ArrayList<>();
		NameManager.ObjectName loopVarName = null;
		Expression foreachExpression = null;
		
		int currentPosition = super.getPosition();
		
		//Try to read cursor specification
		Exception cursorException = null;
		
		// The cursor form is tried first; on failure the position is rewound and the error kept,
		// so that it can be reported if the other forms also fail.
		try{
			cursorStatement = compileCursorSpecification(0, false, rangeVariables);
		}catch(Exception error){
			rewind(currentPosition);
			cursorException = error;
			cursorStatement = null;
		}
		
		StatementCompound forStatement = new StatementCompound(46,
        		label);
		forStatement.setAtomic(true);
		forStatement.setRoot(routine);
		forStatement.setParent(context);
		
    	StatementCompound prevStat = session.sessionContext.compoundStatementContext;
    	session.sessionContext.compoundStatementContext = forStatement;

        try {
            Object[] declarations = readLocalDeclarationList(routine, forStatement);

            forStatement.setLocalDeclarations(declarations);

			if (cursorStatement == null) {
				if(token.tokenType != 791){
	            	try{
	            		initStat = compileSQLProcedureStatementOrNull(routine, forStatement);
	            	}catch(Exception exception){
	            		// A failed init statement is ignored unless the cursor attempt failed with
	            		// object not found; that cursor error is thrown instead.
	            		if(isObjectNotFoundException(cursorException)){
	            			lastError = (DataspaceException)cursorException;
	            			throw (DataspaceException)cursorException;
	            		}
	            	}
				}
	            
	            // The foreach form needs an init statement, token 773 and exactly one declared
	            // variable.
	            if (initStat != null && token.tokenType == 773 &&
	            		forStatement.variables != null && forStatement.variables.length == 1) {
	            	loopVarName = forStatement.variables[0].getObjectName();
	            
	            	//FOR (varName : collection_name)
	            	readThis(773);
	            	
	                Expression expression = XreadValueExpressionWithContext();
	                
	                resolveOuterReferencesAndTypes(routine, forStatement, expression);
	            	foreachExpression = expression;
	            }else{
	            	//FOR ([initial...];[loop condition]; [loop options];)
	            	
	            	readThis(791);
	            	
	            	// The loop condition is optional; two 791 tokens in a row leave it null.
	            	if(token.tokenType != 791){
		            	Expression conditionExpression = XreadBooleanValueExpression();
		            	condition = new StatementExpression(session, compileContext, 1201, conditionExpression);
		            	
		                resolveOuterReferencesAndTypes(routine, forStatement, conditionExpression);
	            	}
	            	
	            	readThis(791);
	            	
	            	while(token.tokenType != 772){
		            	Statement stat = compileSQLProcedureStatementOrNull(routine, forStatement);

		            	// Each loop statement must compile; 774 tokens between them are optional.
		            	if(stat == null) {
		            		throw unexpectedToken();
		                }
		            	
		            	loopStatements.add(stat);
		            	
		            	if (token.tokenType == 774){
		            		read();
		            	}
	            	}
	            }
			}
			
			readThis(772);
			
			// A cursor specification takes precedence, then the foreach form, then the three-part
			// form.
			if(cursorStatement != null){
				forStatement.setLoopStatement(cursorStatement);
			}else if(loopVarName != null && foreachExpression != null){
				//FOR (varName : collection_name)
				forStatement.setForeachVarName(loopVarName);
				forStatement.setExpression(foreachExpression);
            }else{
		        //FOR
				forStatement.setInitStat(initStat);
		        forStatement.setCondition(condition);		        
				// Loop statements are set only when at least one was read.
				if(loopStatements.size() > 0){
					Statement[] loopStatArray = new Statement[loopStatements.size()];
					loopStatArray = loopStatements.toArray(loopStatArray);
					forStatement.setLoopStatements(loopStatArray);
				}
            }
			
	        Statement[] statements = null;
	        
	        if(token.tokenType == 792){
	        	readThis(792);
	        	statements = compileSQLProcedureStatementList(routine, forStatement);
	        	readThis(793);
	        }else{
	        	Statement temp = compileSQLProcedureStatementOrNull(routine, forStatement);
	        	
	        	statements = new Statement[1];
	        	statements[0] = temp;
	        	
	        	while(token.tokenType == 791){
	        		read();
	        	}
	        }
	        
	        if (label != null && isSimpleName() && !isReservedKey()) {
	            if (label.name.equals(token.tokenString)) {
	                read();
	            }
	            else {
	                throw com.alvitra.ds.error.Error.error(5508, token.tokenString);
	            }
	        }

	        forStatement.setStatements(statements);
        } finally {
            session.sessionContext.compoundStatementContext = prevStat;
        }
        
        return forStatement;
    }
    
}
