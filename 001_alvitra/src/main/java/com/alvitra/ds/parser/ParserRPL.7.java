package com.alvitra.ds.parser;
import com.alvitra.ds.DataspaceCompleteException;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.NameManager;
import org.hsqldb.lib.HsqlArrayList;
import com.alvitra.ds.parser.completion.DataspaceFunctionUnitCompleter;
import com.alvitra.ds.parser.completion.DataspaceSessionSyntaxCompleter;
import com.alvitra.ds.parser.completion.FunctionSQLCompleter;
import com.alvitra.ds.parser.completion.SchemaObjectCompleter;
import com.alvitra.ds.parser.completion.VariableCompleter;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.parser.statement.StatementCompound;
import com.alvitra.ds.parser.statement.StatementExpression;
import com.alvitra.ds.parser.statement.StatementProcedure;
import com.alvitra.ds.parser.statement.StatementSchema;
import com.alvitra.ds.parser.statement.StatementSession;
import com.alvitra.ds.parser.statement.StatementSimple;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.schema.procedure.RplScript;
import com.alvitra.ds.schema.table.Table;

public abstract class ParserRPL extends ParserDML {

    /**
     * One shared completer instance, created once, is reused by every parser when offering
     * completions inside routine bodies.
     */
    private static RoutineCommandsCompleter routineCommandsCompleter = new RoutineCommandsCompleter();

    /**
     * Parses one compound block, either in bracket form or keyword form, compiling its local
     * declarations and body statements with this block as the enclosing context.
     */
    final Statement compileCompoundStatement(RplScript routine, StatementCompound context, NameManager.ObjectName label) {
        boolean      atomic      = true;
        boolean      openBracket = false;
        StatementCompound statement;
        // The bracket form must close with the matching bracket token; the keyword form closes
        // with token 94 and may carry an end label.
        if (token.tokenType == 792) {
            readThis(792);

            openBracket = true;
        } else {
            readThis(17);

            // After the opening keyword, at most one of tokens 526 or 1018 is accepted, and
            // neither is required.
            if (!readIfThis(526)) {
                readIfThis(1018);
            }
        }
        statement = new StatementCompound(12, label);
        statement.setAtomic(true);
        statement.setRoot(routine);
        statement.setParent(context);
        // The outer block's context is saved and restored in the finally clause, so nested blocks
        // leave the outer context in place even when parsing throws.
        StatementCompound prevStat = session.sessionContext.compoundStatementContext;
        session.sessionContext.compoundStatementContext = statement;
        try {
			Object[] declarations = readLocalDeclarationList(routine, context);
			statement.setLocalDeclarations(declarations);
			// Every push of the scope tables is paired with a pop in the finally clause; leaving
			// one out would let this block's tables stay visible after the block ends.
			session.sessionContext.pushRoutineCollections(statement.scopeTables);
			try {
				Statement[] statements = compileSQLProcedureStatementList(routine, statement);
				statement.setStatements(statements);
			} finally {
				session.sessionContext.popRoutineCollections();
			}
		} finally {
			session.sessionContext.compoundStatementContext = prevStat;
		}
        // An error recorded during the body is thrown only now, after both contexts have been
        // restored.
        if (lastError != null) {
            throw lastError;
        }
        // With the bracket form the body ends on the closing bracket, which the statement compiler
        // leaves unread for this line to consume.
        if (openBracket) {
            readThis(793);


        } else {
            readThis(94);

            // an end label must match the begin label
            if(isSimpleName() && !isReservedKey()){

                // An end label with no begin label is rejected, and an end label that differs from
                // the begin label raises error 5508 with the label text found.
                if (label == null) {
                    throw unexpectedToken();
                } else if (!label.name.equals(token.tokenString)) {
                    throw com.alvitra.ds.error.Error.error(5508,
                            token.tokenString);
                }

                // The end label is consumed only after it has been checked, so the error refers to
                // the token still current.
                read();

            }
        }
        return statement;
    }

    /**
     * Compiles statements until the statement compiler returns null, which it does at a closing
     * bracket or where nothing can be parsed. An empty body yields a zero-length array.
     */
    final Statement[] compileSQLProcedureStatementList(RplScript routine,
            StatementCompound context) {
        HsqlArrayList list = new HsqlArrayList();
        while (true) {
            Statement stat = compileSQLProcedureStatementOrNull(routine, context);
            if (stat == null) {
                break;
            }
            // Any number of separator tokens after a statement are skipped, so repeated separators
            // are accepted.
            while (token.tokenType == 791) {
                read();
            }
            list.add(stat);
        }
        Statement[] statements = new Statement[list.size()];
        list.toArray(statements);
        return statements;
    }

    abstract Statement compileCreate();
    abstract Statement compileDefineKGraphDefinition();
    abstract Statement compileRedefineKGraphDefinition();
    abstract Statement compileAlter();
    abstract Statement compileDrop();
    abstract Statement compileFileTableLinkUnlink(boolean isLink);
    abstract Statement compileSnapshotLinkUnlink(boolean isLink);
    /**
     * High level method for parsing SQL procedure and function statements.
     */
    public Statement compileSQLProcedureStatementOrNull(RplScript routine,
            StatementCompound context) {

        Statement           cs    = null;
        NameManager.ObjectName label = null;
        // Top-level statements resolve names against the routine's parameters; statements nested
        // in a block resolve against that block's range variables.
        RangeVariable[] rangeVariables = (context == null ? routine.getParameterRangeVariables()
                                                          : context.getRangeVariables());
        // A leading simple name is read only as a tentative label, and never in triggers. If token
        // 773 does not follow, the parser rewinds so the name is parsed again as the start of a
        // statement.
        if(!routine.isTrigger() && isSimpleName() && !isReservedKey() && !isTypeToken(true)) {
            int position = super.getPosition();
            label = readNewSchemaObjectName(22,false);
            if(token.tokenType == 773) {
                readThis(773);
            } else {
                rewind(position);
            }
        }
        // The compile context is cleared for each statement, so state does not carry over from the
        // previous one.
        compileContext.reset();
        NameManager.ObjectName oldSchema = session.getCurrentDataspaceName();
        // Unqualified names are resolved in the routine's own dataspace while it compiles; the
        // previous dataspace is restored in the finally clause.
        session.setCurrentDataspaceName(routine.getSchemaName());
        while(token.tokenType == 850) read();

        RplScript         currentRoutine         = session.sessionContext.currentRoutine;
        StatementCompound currentCompoundStatement = session.sessionContext.currentCompoundStatement;
        // Nested compiles read the current routine and compound statement from the session
        // context, so both are set here and restored on every exit path.
        session.sessionContext.currentRoutine          = routine;
        session.sessionContext.currentCompoundStatement = context;
        try {
            // The loop repeats only through continue, after an import or a bare separator; every
            // other path returns or throws.
            while(true) {
                // The statement start is used to rewind for the fallback parse and to take the
                // source text given to setSQL.
                int    currentPos             = super.getPosition();
                int    errorPos               = -1;
                int    currentParsePosition   = -1;

                // In completion mode, candidates for a statement start are collected without
                // reading tokens or throwing.
                if(isCompleteMode()) {
                    new PrefixDataspaceCompleter().completers(new FunctionSQLCompleter(),
                                                           new SchemaObjectCompleter(session.dataspaceStore, session.currentDataspace.name, 17, 27),
                                                           new DataspaceFunctionUnitCompleter(false),
                                                           getTypesCompleter(),
                                                           new VariableCompleter(session),
                                                           routineCommandsCompleter,
                                                           new DataspaceSessionSyntaxCompleter()).withRead(false).spaceFirst(false).throwException(false).complete();
                }

                try {
                    switch (token.tokenType) {
                        case 4: {
                            // During a DDL compile the parse position is moved to the statement
                            // start and restored afterwards, so the DDL records text from its own
                            // first token.
                            currentParsePosition = getParsePosition();
                            setParsePosition(getPosition());
                            cs = compileAlter();
                            setParsePosition(currentParsePosition);
                            break;
                        }
                        case 17:
                        case 792: {
                        	// The label read above is handed to the block, where it is matched
                        	// against any end label.
                        	cs = compileCompoundStatement(routine, context, label);
                        	break;
                        }
                        case 25: {
                            completeCallStatement();
                            // Statements that cannot carry a label reject one by raising
                            // unexpectedToken.
                            if(label != null) {
                                throw unexpectedToken();
                            }
                            cs = compileCallStatement(rangeVariables, true);
                            RplScript proc = ((StatementProcedure)cs).procedure;
                            break;
                        }
                        case 29: {
                            cs = compileCase(routine, context);
                            break;
                        }
                        case 44: {
                            read();
                            cs = new StatementSession(3132,
                                    new Object[] { routine });
                            break;
                        }
                        case 55: {
                            currentParsePosition = getParsePosition();
                            setParsePosition(getPosition());
                            cs = compileCreate();
                            if(cs instanceof StatementSchema) {
                                if(((StatementSchema)cs).arguments != null && ((StatementSchema)cs).arguments.length > 0){
                                    if(((StatementSchema)cs).arguments[0] instanceof SchemaObject) {
                                        SchemaObject object = (SchemaObject)((StatementSchema)cs).arguments[0];
                                        // A newly created table or collection is compiled at once,
                                        // so later statements in the same routine can refer to it
                                        // before the routine runs.
                                        if(object.getObjectType() == 4 ||
                                                object.getObjectType() == 3) {
                                            Table baseTable = null;
                                            object.compile(session, null);
                                            if(object instanceof Collection) {
                                                ((Collection)object).compileInternalStatements(session);
                                                baseTable = ((Collection)object).getBaseTable();
                                            } else if(object instanceof Table) {
                                                baseTable = (Table)object;
                                            }
                                            // If argument 1 is a constraint list, a non-empty list
                                            // adds those constraints and an empty one adds
                                            // nothing. If argument 1 is not a list, a primary key
                                            // is created instead.
                                            if(baseTable != null) {
                                                if(((StatementSchema)cs).arguments[1] instanceof HsqlArrayList) {
                                                    HsqlArrayList tempConstraints = (HsqlArrayList)((StatementSchema)cs).arguments[1];
                                                    HsqlArrayList foreignConstraints = null;
                                                    if(tempConstraints.size() != 0) {
                                                        baseTable = ParserDDL.addTableConstraintDefinitions(session, baseTable,
                                                                                              tempConstraints, foreignConstraints, true);
                                                        ((StatementSchema)cs).arguments[1] = foreignConstraints;
                                                    }
                                                } else {
                                                    baseTable.createPrimaryKey();
                                                }
                                            }
                                        } else if(object.getObjectType() == 17 || object.getObjectType() == 3) {
                                            RplScript function = (RplScript)object;
                                            function.resolve(session);
                                        }
                                        // Every object created here, of whatever type, is
                                        // registered with the session's transaction.
                                        session.sessionContext.addSchemaObjectInTransaction(object);
                                    }
                                }
                            }
                            setParsePosition(currentParsePosition);
                            break;
                        }
                        case 79: {
                            if(label != null) {
                                throw unexpectedToken();
                            }
                            cs = compileDeleteStatement(rangeVariables);
                            break;
                        }
                        case 88: {
                            currentParsePosition = getParsePosition();
                            setParsePosition(getPosition());
                            cs = compileDrop();
                            setParsePosition(currentParsePosition);
                            break;
                        }
                        case 99: {
                            read();
                            if(token.tokenType == 414) {
                                cs = compileExecImmediate(routine, context);
                            } else if(token.tokenType == 1117) {
                                cs = compileExecBlock(routine, context);
                            } else {
                                throw unexpectedToken();
                            }
                            break;
                        }
                        case 112: {
                            cs = compileFor(routine, context,label);
                            break;
                        }
                        case 119: {
                            if(label != null) {
                                throw unexpectedToken();
                            }
                            cs = compileGetStatement(rangeVariables);
                            break;
                        }
                        case 129: {
                            read();
                            processImportStatement(routine, context);
                            // An import produces no statement; parsing goes on with the next
                            // statement, keeping the same label.
                            continue;
                        }
                        case 135: {
                            if(label != null) {
                                throw unexpectedToken();
                            }
                            cs = compileInsertStatement(rangeVariables);
                            break;
                        }
                        case 143: {
                            if(label != null) {
                                throw unexpectedToken();
                            }
                            cs = compileIterate();
                            break;
                        }
                        case 152: {
                            if(label != null) {
                                throw unexpectedToken();
                            }
                            cs = compileLeave(routine, context);
                            break;
                        }
                        case 160: {

                            cs = compileLoop(routine, context,label);
                            break;
                        }
                        case 166: {
                            if(label != null) {
                                throw unexpectedToken();
                            }
                            cs = compileMergeStatement(rangeVariables);
                            break;
                        }
                        case 196: {
                            if(label != null) {
                                throw unexpectedToken();
                            }
                            cs = compileOpenCursorStatement(context);
                            break;
                        }
                        case 234: {

                            cs = compileRepeat(routine, context,label);
                            break;
                        }
                        case 237: {
                            read();
                            // A return followed directly by a separator becomes a statement with
                            // no value; otherwise a value expression is parsed, with completion
                            // offered first.
                            if(token.tokenType == 791) {
                                cs = new StatementSimple(3129, (NameManager.ObjectName)null);
                            } else {
                                new PrefixDataspaceCompleter().completers(new VariableCompleter(session),
                                                                       new DataspaceFunctionUnitCompleter(false),
                                                                       new FunctionSQLCompleter()).withRead(false).spaceFirst(true).throwException(true)
                                                           .complete();
                                if(label != null) {
                                    throw unexpectedToken();
                                }
                                cs = compileReturnValue(routine, context);
                            }
                            break;
                        }
                        case 241: {
                            read();
                            // If neither token 319 nor token 321 follows, the statement defaults
                            // to reporting an error without error text.
                            boolean    withError           = true;
                            Expression errorTextExpression = null;
                            if(token.tokenType == 319) {
                                readThis(319);
                                readThis(1106);
                                // an error text is optional
                                if(token.tokenType != 848 && token.tokenType != 791) {
                                    errorTextExpression = XreadStringValueExpression();
                                    resolveOuterReferencesAndTypes(rangeVariables, errorTextExpression);
                                }
                                withError = true;
                            } else if(token.tokenType == 321) {
                                readThis(321);
                                readThis(1106);
                                withError = false;
                            }
                            cs = new StatementSession(3133,
                                    new Object[] { routine, Boolean.valueOf(withError), errorTextExpression });
                            break;
                        }
                        case 249: {

                            cs = compileFind();
                            break;
                        }
                        case 251: {
                            if(label != null) {
                                throw unexpectedToken();
                            }
                            cs = compileSelectSingleRowStatement(rangeVariables);
                            break;
                        }
                        case 254: {
                            if(label != null) {
                                throw unexpectedToken();
                            }
                            // In a trigger, a SET is first parsed as a trigger SET. If that fails,
                            // the parser rewinds and parses it as an ordinary SET.
                            if(routine.isTrigger()) {
                                int position = super.getPosition();
                                try {
                                    cs = compileTriggerSetStatement(routine.triggerTable, rangeVariables);
                                } catch (DataspaceException e) {
                                    rewind(position);
                                    cs = compileSetStatement(rangeVariables);
                                }
                            } else {
                                cs = compileSetStatement(rangeVariables);
                            }
                            break;
                        }
                        case 267: {
                            read();
                            if(token.tokenType == 965) {
                                cs = compileTimerOperation(3078);
                                break;
                            }
                            // Apart from a timer operation, this keyword must be followed by one
                            // of tokens 526 or 1018, the same pair that may follow the keyword
                            // opening a block.
                            if(token.tokenType != 526 && token.tokenType != 1018) {
                                throw unexpectedToken();
                            }
                            read();
                            cs = new StatementSession(3131,
                                    new Object[] { routine });
                            break;
                        }
                        case 295: {
                            if(label != null) {
                                throw unexpectedToken();
                            }
                            cs = compileTruncateStatement();
                            break;
                        }
                        case 303: {
                            if(label != null) {
                                throw unexpectedToken();
                            }
                            cs = compileUpdateStatement(rangeVariables);
                            break;
                        }
                        case 322: {

                            cs = compileWhile(routine, context, label);
                            break;
                        }
                        case 376: {
                            read();
                            cs = new StatementSimple(3128, (NameManager.ObjectName)null);
                            break;
                        }
                        case 412: {
                            cs = compileIf(routine, context);
                            break;
                        }
                        case 480:
                        case 550: {
                            Expression expression = this.readReadTakeExpression();
                            // These expressions are resolved against the session variables, not
                            // the routine's range variables.
                            resolveOuterReferencesAndTypes(session.sessionContext.sessionVariablesRange, expression);
                                cs = new StatementExpression(session, compileContext, 58, expression);
                            break;

                        }
                        case 621: {
                            read();
                            if(token.tokenType != 965) {
                                throw unexpectedToken();
                            }
                            cs = compileTimerOperation(3077);
                            break;
                        }
                        // A bare separator produces no statement; the loop reads the next
                        // statement.
                        case 791: {
                            read();
                            continue;
                        }
                        // The closing bracket is left unread for the enclosing block to consume;
                        // returning null ends the statement list.
                        case 793: {
                            return null;
                        }
                        // After this keyword, only a timer operation or a replica operation may
                        // follow.
                        case 909: {
                            read();
                            switch(token.tokenType) {
                                case 965: {
                                    cs = compileTimerOperation(3075);
                                    break;
                                }
                                case 1081: {
                                    cs = compileReplicaResumeSuspendStartStopStatement(3229);
                                    break;
                                }
                                default:
                                    throw unexpectedToken();
                            }
                            break;
                        }
                        case 910: {
                            read();
                            switch(token.tokenType) {
                                case 965: {
                                    cs = compileTimerOperation(3076);
                                    break;
                                }
                                case 1081: {
                                    cs = compileReplicaResumeSuspendStartStopStatement(3230);
                                    break;
                                }
                                default:
                                    throw unexpectedToken();
                            }
                            break;
                        }
                        case 911: {
                            read();
                            if(token.tokenType != 965) {
                                throw unexpectedToken();
                            }
                            cs = compileTimerOperation(3079);
                            break;
                        }
                        case 916: {
                            cs = compileRaise(rangeVariables);
                            break;
                        }
                        case 918: {
                            read();
                            cs = new StatementSimple(3247, (NameManager.ObjectName)null);
                            break;
                        }
                        case 930:
                        case 931: {
                        	 cs = compileQueueOperations();
                             break;
                        }
                        case 945: {
                            cs = compileThrowException(routine, context, label);
                            break;
                        }
                        // Link and unlink must be followed by a file or snapshot keyword; anything
                        // else raises unexpectedToken listing both.
                        case 972: {
                            read();
                            if(readIfThis(588)) {
                                cs = compileFileTableLinkUnlink(true);
                                break;
                            }
                            else if(readIfThis(1122)) {
                            	cs = compileSnapshotLinkUnlink(true);
                            	break;
                            }
                            throw unexpectedToken("file,snapshot");
                        }
                        case 973: {
                            read();
                            if(readIfThis(588)) {
                                cs = compileFileTableLinkUnlink(false);
                                break;
                            }
                            else if(readIfThis(1122)) {
                            	cs = compileSnapshotLinkUnlink(false);
                            	break;
                            }
                            throw unexpectedToken("file,snapshot");
                        }
                        case 974: {
                            cs = compilePutStatement(rangeVariables);
                            break;
                        }
                        case 977: {
                            read();
                            if(token.tokenType != 965) {
                                throw unexpectedToken();
                            }
                            cs = compileTimerOperation(3081);
                            break;
                        }
                        case 983: {
                            cs = compileRethrowException(routine, context, label);
                            break;
                        }
                        case 1019: {
                            cs = compileTryCatch(routine, context);
                            break;
                        }
                        case 1022: {
                            read();
                            cs = new StatementSimple(3127, (NameManager.ObjectName)null);
                            break;
                        }
                        case 1029:{
                            cs = compileBindEventProducer();
                            break;
                        }
                        case 1041: {
                            read();
                            readThisTokenOrComplete(243, false, false);
                            cs = new StatementSimple(3309, (NameManager.ObjectName)null);
                            break;
                        }
                        case 1056: {
                            read();
                            cs = compileTransientVariable(routine, context, true);
                            break;
                        }
                        case 1067: {
                            cs = compileSwitch(routine, context,label);
                            break;
                        }
                        case 1155: {
                            cs = compilePrint(routine, context);
                            break;
                        }
                        case 1181: {
                            read();
                            cs = new StatementSimple(3309, (NameManager.ObjectName)null);
                            break;
                        }
                        case 1202: {
                            cs = compileKGraphOperation(rangeVariables);
                            break;
                        }
                        case 1203: {
                            currentParsePosition = getParsePosition();
                            setParsePosition(getPosition());
                            // The parse position is set before the two leading keywords are read,
                            // so the recorded definition text includes them.
                            readThis(1203);
                            readThis(1202);
                            cs = compileDefineKGraphDefinition();
                            setParsePosition(currentParsePosition);
                            break;
                        }
                        case 1208: {
                            currentParsePosition = getParsePosition();
                            setParsePosition(getPosition());
                            readThis(1208);
                            readThis(1202);
                            cs = compileRedefineKGraphDefinition();
                            setParsePosition(currentParsePosition);
                            break;
                        }
                        // An unmatched token leaves cs null, which triggers the fallback below.
                        default:
                            break;
                    }
                    // The statement's text is the source from its start position to the current
                    // token.
                    if (cs != null) {
                        cs.setSQL(getLastPart(currentPos));
                    }
                }catch (DataspaceException error) {
                    // A completion is collected and then cleared on the exception, so it is not
                    // added again when the error is rethrown.
                    if(error instanceof DataspaceCompleteException) {
                        addCompletion(((DataspaceCompleteException)error).getCompletion());
                        ((DataspaceCompleteException)error).setCompletion(null);
                    }
                    if (error.getLineNumber() == -1) {
                        initPositions(error);
                    }
                    // Of all the failed attempts, the error with the highest level is kept,
                    // together with the position where it occurred.
                    if(lastError == null || lastError.getLevel() < error.getLevel()) {
                        lastError = error;
                        errorPos = super.getPosition();
                    }
                }

                // fall back to a type method call or a function unit call
                if(cs == null && token.tokenType != 94 && token.tokenType != 793 && token.tokenType != 302) {
                    try {
                        // The fallback is not tried at tokens 94, 793 or 302, since these end a
                        // block; it re-parses from the statement start.
                        rewind(currentPos);
                        cs = compileTypeDefinitionMethodCallOrFunctionUnitCall(context);
                        // A successful fallback discards any error recorded by the first attempt.
                        if(cs != null) lastError = null;
                    } catch (DataspaceException e) {
                        if(e instanceof DataspaceCompleteException) {
                            addCompletion(((DataspaceCompleteException)e).getCompletion());
                            ((DataspaceCompleteException)e).setCompletion(null);
                        }
                        if (e.getLineNumber() == -1) {
                            initPositions(e);
                        }
                        if(lastError == null || lastError.getLevel() < e.getLevel()) {
                            lastError = e;
                            errorPos = super.getPosition();
                        }
                    }
                }

                if(cs == null && lastError != null){
                    if(errorPos != -1) {
                        // Rewinding to the error position before throwing makes the reported
                        // position match the error that was kept.
                        rewind(errorPos);
                    }
                    throw lastError;
                }

                // Returning null with no error recorded ends the caller's statement list.
                if(cs == null) {
                    return null;
                }
                if (cs == null) {
                    throw unsupportedRequest();
                }

                // Each compiled statement is linked to its routine and enclosing block before it
                // is returned.
                cs.setRoot(routine);
                cs.setParent(context);
                return cs;
            }
            
        } finally {
            // Restored on every exit, including thrown errors, so the caller's routine, block and
            // dataspace are in place again.
            session.sessionContext.currentRoutine           = currentRoutine;
            session.sessionContext.currentCompoundStatement = currentCompoundStatement;
            session.setCurrentDataspaceName(oldSchema);
        }
    }
}
