package com.alvitra.ds.parser;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.NameManager;
import org.hsqldb.lib.HsqlArrayList;
import com.alvitra.ds.parser.completion.SchemaObjectFilter;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.parser.expression.ExpressionLogical;
import com.alvitra.ds.parser.expression.ExpressionValue;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.parser.statement.StatementCommand;
import com.alvitra.ds.parser.statement.StatementCompound;
import com.alvitra.ds.parser.statement.StatementExpression;
import com.alvitra.ds.parser.statement.StatementQuery;
import com.alvitra.ds.parser.statement.StatementSimple;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.replication.ReplicationEntityName;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.collection.qspace.equeue.EventQueueCollection;
import com.alvitra.ds.schema.procedure.RplScript;
import com.alvitra.ds.schema.timer.TimerObject;
import com.alvitra.ds.types.NumberType;
import com.alvitra.lib.timer.FabricTimer;
import com.alvitra.lib.timer.FabricTimerManager;
import com.alvitra.lib.timer.FabricTimerState;
import com.alvitra.lib.utils.Pair;
import com.alvitra.sdo.enums.AcknowledgeAction;
import com.alvitra.sef.dispatcher.AbstractDataspaceComponent;
import com.alvitra.sef.enums.EventScope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** 
 * Parser for procedural control-flow constructs (FOR, SWITCH, IF, CASE, THROW, RAISE, RETHROW),
 * event queue, timer and replica commands, and the acknowledge parameters of RAISE.
 */
public abstract class ParserRPL extends ParserDML {

    /**
     * Creates a FOR statement.
     */
    final Statement compileForSelect(RplScript routine, StatementCompound context, NameManager.ObjectName label) {
        // A top-level loop resolves the cursor query against the routine's parameters, and a
        // nested loop against the range variables of its enclosing compound.
        RangeVariable[] rangeVariables = context == null ? routine.getParameterRangeVariables() :
            context.getRangeVariables();
        // The cursor query is compiled before the body, and is attached as the loop statement
        // before the body statements are compiled.
        StatementQuery cursorStatement = compileCursorSpecification(0, false, rangeVariables);
        readThis(86);
        StatementCompound forStatement = new StatementCompound(46, label);
        forStatement.setAtomic(true);
        forStatement.setRoot(routine);
        forStatement.setParent(context);
        forStatement.setLoopStatement(cursorStatement);
        Statement[] statements = compileSQLProcedureStatementList(routine, forStatement);
        readThis(94);
        readThis(112);
        // see if this is an optional, trailing label
        if (isSimpleName() && !isReservedKey()) {
            // A closing label is accepted only when the loop was opened with a label; a bare
            // trailing name after an unlabelled loop is a syntax error.
            if (label == null) {
                throw unexpectedToken();
            }
            // The trailing label must match the opening label exactly, by case-sensitive string
            // comparison with the token text.
            if (!label.name.equals(token.tokenString)) {
                throw com.alvitra.ds.error.Error.error(5508, token.tokenString);
            }
            read();
        }
        // The body is attached only after the closing label has been checked, so a label mismatch
        // leaves no partly built loop behind.
        forStatement.setStatements(statements);
        return forStatement;
    }

    /**
     * Checks whether a specific exception is of type "object not found".
     * @return {@code true} if the exception is of type "object not found", otherwise {@code false}.
     */
    protected boolean isObjectNotFoundException(Exception e) {
        // Only error codes -5501 and -4850 count as "not found"; any other code, any other
        // exception type and null all give false.
        return e instanceof DataspaceException && (
            ((DataspaceException)e).getErrorCode() == -5501 ||
            ((DataspaceException)e).getErrorCode() == -4850);
    }

    /**
     * Creates a SWITCH statement.
     */
    final Statement compileSwitch(RplScript routine, StatementCompound context, NameManager.ObjectName label) {
        readThis(1067);
        Expression switchExpression = null;
        List<Pair<Expression, Statement>> switchStatements = new ArrayList<Pair<Expression, Statement>>();
        StatementCompound switchStatement = new StatementCompound(3177, label);
        switchStatement.setAtomic(true);
        switchStatement.setRoot(routine);
        switchStatement.setParent(context);

        // The switch becomes the current compound while its parts are compiled, so nested
        // statements resolve against it; the previous value is restored in the finally block even
        // when parsing fails.
        StatementCompound prevStat = session.sessionContext.compoundStatementContext;
        session.sessionContext.compoundStatementContext = switchStatement;
        try {
            // Local declarations must come before the switch expression.
            Object[] declarations = readLocalDeclarationList(routine, context);
            switchStatement.setLocalDeclarations(declarations);

            readThis(786);
            switchExpression = XreadAllTypesCommonValueExpression(false);
            resolveOuterReferencesAndTypes(routine, switchStatement, switchExpression);
            switchStatement.setExpression(switchExpression);
            readThis(772);
            readThis(792);

            // Case clauses repeat until token 793, so a switch with no cases yields an empty case
            // list.
            while (token.tokenType != 793) {
                readThis(29);
                Expression caseExp = XreadAllTypesCommonValueExpression(false);
                resolveOuterReferencesAndTypes(routine, switchStatement, caseExp);
                readThis(773);
                // The body of each case is a single statement, which may be null; each case
                // expression is stored paired with it.
                Statement stat = compileSQLProcedureStatementOrNull(routine, context);
                switchStatements.add(new Pair<Expression, Statement>(caseExp, stat));

                // Any run of token 791 after a case body is skipped, so repeated separators are
                // accepted.
                while (token.tokenType == 791) {
                    read();
                }
            }

            readThis(793);

            switchStatement.setSwitchStatements(switchStatements);
        }
        finally {
            // Restore context
            session.sessionContext.compoundStatementContext = prevStat;
        }
        return switchStatement;
    }

    /**
     * Creates an IF statement.
     */
    final Statement compileIf(RplScript routine, StatementCompound context) {
        // The IF is flattened into one list: each condition statement (type 1201) is followed by
        // the statements of its branch, in source order.
        HsqlArrayList list  = new HsqlArrayList();
        readThis(412);
        readThis(786);
        Expression  e         = XreadBooleanValueExpression();
        readThis(772);
        resolveOuterReferencesAndTypes(routine, context, e);
        Statement  statement = new StatementExpression(session, compileContext, 1201, e);
        list.add(statement);
        // Token 792 opens a block of statements; without it the branch is a single statement.
        boolean isSingleStat = token.tokenType != 792;
        if (!isSingleStat) {
            readThis(792);
            Statement[] statements = compileSQLProcedureStatementList(routine, context);
            // An empty block still adds a placeholder statement (type 3125, integer 0), so a
            // condition is never immediately followed by another condition in the flat list.
            if (statements.length > 0) {
                for (int i = 0; i < statements.length; i++) {
                    list.add(statements[i]);
                }
            }
            else {
                list.add(new StatementExpression(session, compileContext, 3125, new ExpressionValue(Integer.valueOf(0), NumberType.SQL_INTEGER)));
            }
            readThis(793);
        }
        else {
            // The single-statement form may add null to the list.
            Statement stat = compileSQLProcedureStatementOrNull(routine, context);
            list.add(stat);
            while (token.tokenType == 791) {
                read();
            }
        }
        // Each token-93 clause adds another condition and branch; any number may follow, including
        // none.
        while (token.tokenType == 93) {
            read();
            readThis(786);
            e         = XreadBooleanValueExpression();
            readThis(772);
            resolveOuterReferencesAndTypes(routine, context, e);
            statement = new StatementExpression(session, compileContext, 1201, e);
            list.add(statement);
            isSingleStat = token.tokenType != 792;
            if (!isSingleStat) {
                readThis(792);
                Statement[] statements = compileSQLProcedureStatementList(routine, context);
                readThis(793);
                if (statements.length > 0) {
                    for (int i = 0; i < statements.length; i++) {
                       list.add(statements[i]);
                    }
                }
                else {
                    list.add(new StatementExpression(session, compileContext, 3125, new ExpressionValue(Integer.valueOf(0), NumberType.SQL_INTEGER)));
                }
            }
            else {
                Statement stat = compileSQLProcedureStatementOrNull(routine, context);
                list.add(stat);
                while (token.tokenType == 791) {
                    read();
                }
            }
        }
        boolean elseFound = false;
        // Each token-92 clause is either followed by token 412, adding another condition, or is
        // unconditional and uses EXPR_TRUE as its condition.
        while (token.tokenType == 92) {
            read();
            if (token.tokenType == 412) {
                // A conditional clause after an unconditional one is rejected.
                if (elseFound) {
                    throw unexpectedToken();
                }
                read();
                readThis(786);
                e  = XreadBooleanValueExpression();
                readThis(772);
                resolveOuterReferencesAndTypes(routine, context, e);
                statement  = new StatementExpression(session, compileContext, 1201, e);
                list.add(statement);
            }
            else {
                elseFound  = true;
                e          = Expression.EXPR_TRUE;
                statement  = new StatementExpression(session, compileContext, 1201, e);
                list.add(statement);
            }
            isSingleStat = token.tokenType != 792;
            if (!isSingleStat) {
                readThis(792);
                Statement[] statements = compileSQLProcedureStatementList(routine, context);
                readThis(793);
                if (statements.length > 0) {
                    for (int i = 0; i < statements.length; i++) {
                       list.add(statements[i]);
                    }
                }
                else {
                    list.add(new StatementExpression(session, compileContext, 3125, new ExpressionValue(Integer.valueOf(0), NumberType.SQL_INTEGER)));
                }
            }
            else {
                Statement stat = compileSQLProcedureStatementOrNull(routine, context);
                list.add(stat);
                while (token.tokenType == 791) {
                    read();
                }
            }
        }

        Statement[] statements = new Statement[list.size()];
        list.toArray(statements);
        // The result has no label and carries only the flat condition/statement list.
        StatementCompound result = new StatementCompound(88, null);
        result.setStatements(statements);
        return result;
    }

    /**
     * Creates a CASE statement.
     */
    final Statement compileCase(RplScript routine, StatementCompound context) {
        HsqlArrayList list  = new HsqlArrayList();
        Expression  condition = null;
        readThis(29);
        // Token 314 straight after the opening keyword means a searched CASE; otherwise a
        // predicand comes first and each WHEN compares against it.
        if (token.tokenType == 314) {
            list = readCaseWhen(routine, context);
        }
        else {
            list = readSimpleCaseWhen(routine, context);
        }

        // Optional ELSE clause
        if (token.tokenType == 92) {
            read();
            // ELSE is stored as an always-true condition followed by its statements; unlike
            // compileIf, an empty ELSE list adds no placeholder.
            condition = Expression.EXPR_TRUE;
            Statement  statement = new StatementExpression(session, compileContext, 1201, condition);
            list.add(statement);
            Statement[] statements = compileSQLProcedureStatementList(routine, context);
            for (int i = 0; i < statements.length; i++) {
                list.add(statements[i]);
            }
        }

        readThis(94);
        readThis(29);

        Statement[] statements = new Statement[list.size()];
        list.toArray(statements);
        StatementCompound result = new StatementCompound(88, null);
        result.setStatements(statements);
        return result;
    }

    /**
     * Reads a simple WHEN structure contained within a CASE statement.
     */
    final HsqlArrayList readSimpleCaseWhen(RplScript routine, StatementCompound context) {
        HsqlArrayList list  = new HsqlArrayList();
        Expression  condition = null;
        // Handle one or more expressions
        Expression predicand = XreadRowValuePredicand();
        do {
            readThis(314);
            while (true) {
                Expression newCondition = XreadPredicateRightPart(predicand);
                // When no right-hand predicate part is found, the same object comes back, and the
                // next value is paired with the predicand to build the condition.
                if (predicand == newCondition) {
                    newCondition = new ExpressionLogical(predicand, XreadRowValuePredicand());
                }
                resolveOuterReferencesAndTypes(routine, context, newCondition);
                // The first value becomes the condition; each later value separated by token 774
                // is joined onto it with operator 50.
                if (condition == null) {
                    condition = newCondition;
                }
                else {
                    condition = new ExpressionLogical(50, condition, newCondition);
                }
                // The value list ends at the first token that is not 774.
                if (token.tokenType != 774) {
                    break;
                }
                read();
            }
            Statement  statement = new StatementExpression(session, compileContext, 1201, condition);
            list.add(statement);
            readThis(280);
            // Each WHEN condition is followed in the list by its statements, mirroring the layout
            // compileIf builds.
            Statement[] statements = compileSQLProcedureStatementList(routine, context);
            for (int i = 0; i < statements.length; i++) {
                list.add(statements[i]);
            }
        }
        while (token.tokenType == 314);
        return list;
    }

    /**
     * Reads the WHEN structures of a searched CASE statement.
     */
    final HsqlArrayList readCaseWhen(RplScript routine, StatementCompound context) {
        HsqlArrayList list      = new HsqlArrayList();
        Expression  condition = null;
        do {
            readThis(314);
            // Each searched WHEN takes its own boolean condition; clauses repeat while the next
            // token is 314.
            condition = XreadBooleanValueExpression();
            resolveOuterReferencesAndTypes(routine, context, condition);
            Statement  statement = new StatementExpression(session, compileContext, 1201, condition);
            list.add(statement);
            readThis(280);
            Statement[] statements = compileSQLProcedureStatementList(routine, context);
            for (int i = 0; i < statements.length; i++) {
                list.add(statements[i]);
            }
        }
        while (token.tokenType == 314);
        return list;
    }
    
    /**
     * Creates a THROW procedural SQL statement.
     */
    final Statement compileThrowException(RplScript routine, StatementCompound context, NameManager.ObjectName label) {
        readThis(945);
        
        // Two forms are accepted: one with an SQL state and an optional message, or an arbitrary
        // value expression.
        if (token.tokenType == 397) {
            readThis(397);
            readThis(263);
            
            String errorMessage = null;
            // The optional message must come before the SQL state value.
            if (token.tokenType == 933) {
                readThis(933);
                errorMessage = readQuotedString();
            }
            
            String sqlState = parseSQLStateValue();            
            StatementSimple cs = new StatementSimple(92, sqlState, errorMessage);
            return cs;
        }
        else {
            Expression exp = XreadValueExpressionOrNull();
            // This form dereferences context, so it requires an enclosing compound statement.
            resolveOuterReferencesAndTypes(context.rangeVariables, exp);
            StatementSimple cs = new StatementSimple(92, exp);
            return cs;
        }
    }

    /**
     * Creates a BIND PRODUCER procedural SQL statement.
     */
    final Statement compileBindEventProducer() {
        readThis(1029);
        readThis(1030);

        readThisNameTokenForCompleteMode(112);
        completeEventId(null);

        // The event id is the raw text of the current token.
        String eventId = token.tokenString;
        read();

        // The dataspace is looked up by the session's current dataspace name when the statement is
        // compiled.
        AbstractDataspaceComponent dataspace = session.dataspaceStore.schemaManager.findSchema(
                session.currentDataspace.name);

        return new StatementCommand(
                3130, new Object[] { dataspace, eventId });
    }

    /**
     * Creates a RAISE EVENT/ADVISORY/EXCEPTION/REQUEST/ACK procedural SQL statement.
     */
    final Statement compileRaise(RangeVariable[] rangeVars) {
        readThis(916);

        completeSimpleTree("event", "advisory", "exception", "request", "ack", "acknowledge");
        switch (token.tokenType) {
            case 397: {
                readThis(397);

                Expression exp = XreadValueExpressionOrNull();
                resolveOuterReferencesAndTypes(rangeVars, exp);

                String eventId = null;
                if (readIfThisTokenOrComplete(194, true)) {
                    eventId = token.tokenString;
                    read();
                }

                return new StatementCommand(
                        3027, new Object[] { eventId, exp });
            }

            // These two keywords are only consumed; parsing continues on the generic path below
            // the switch.
            case 586:
            case 922: {
                read();
                break;
            }

            case 925: {
                read();
                Expression raiseRequestExp = readRaiseRequestExpression(rangeVars);
                return new StatementCommand(3028, new Object[] { raiseRequestExp });
            }

            case 1038:
            case 1167: {
                read();
                completeSimpleTree("for", "on");

                Object eventOrEventId;
                Object[] params;
                // With token 112 the target is an expression, and the source-data option is
                // allowed.
                if (token.tokenType == 112) {
                    read();
                    eventOrEventId = XreadValueExpressionOrNull();
                    resolveOuterReferencesAndTypes(rangeVars, (Expression) eventOrEventId);
                    params = readAckParameters(rangeVars, false);
                }
                else
                if (token.tokenType == 194) {
                    // an event id in brackets is read as a name
                    if (scanner.currentCharacter() == '[') {
                        read();
                        eventOrEventId = token.tokenString;
                        read();
                    }
                    else {
                        read();
                        eventOrEventId = XreadValueExpressionOrNull();
                        resolveOuterReferencesAndTypes(rangeVars, (Expression) eventOrEventId);
                    }
                    
                    params = readAckParameters(rangeVars, true);
                }
                else {
                    throw unexpectedToken();
                }

                // params holds the data expression, the source-data flag and the acknowledge
                // action, in that order.
                return new StatementCommand(3289,
                        new Object[] { eventOrEventId, params[0], params[1], params[2] });
            }
        }
        
        Expression exp = XreadValueExpressionOrNull();
        resolveOuterReferencesAndTypes(rangeVars, exp);
        
        String eventId = null;
        if (readIfThisTokenOrComplete(194, true)) {
            eventId = token.tokenString;
            read();
        }
        
        EventScope eventScope = null;
        if (readIfThis(247)) {
            try {
                // The scope name is trimmed and upper-cased, so matching is case-insensitive; an
                // unknown name makes valueOf throw IllegalArgumentException.
                eventScope = EventScope.valueOf(token.tokenString.trim().toUpperCase());
                read();
                
                // Event scope CLUSTER is not supported
                if (eventScope == EventScope.CLUSTER) {
                    throw new DataspaceException("Event scope CLUSTER is not supported.");
                }
            }
            catch (IllegalArgumentException ex) {
                // The token has not been advanced here, so the message shows the scope text that
                // failed.
                throw unexpectedToken("Invalid event scope '" + token.tokenString + "' specified.");
            }
        }
        
        return new StatementCommand(
                3025, new Object[] { eventId, exp, eventScope });
    }

    /**
     * Reads data and action clauses in any order and any number of times; a later clause overrides
     * an earlier one, and reading stops at the first other token.
     */
    private Object[] readAckParameters(RangeVariable[] rangeVars, boolean withEventId) {
        Expression dataExp = null;
        boolean withSourceData = false;
        AcknowledgeAction acknowledgeAction = null;

        boolean end;
        do {
            end = false;

            if (withEventId) {
                completeSimpleTree("with data", "action");
            }
            else {
                completeSimpleTree("with source data", "with data", "action");
            }

            switch (token.tokenType) {
                case 319: {
                    read();

                    if (withEventId) {
                        completeSimpleTree("data");
                    }
                    else {
                        completeSimpleTree("source data", "data");
                    }
                    
                    // The source-data form is accepted only when no event id was given.
                    if (!withEventId && readIfThisTokenOrComplete(513, true)) {
                        readThisTokenOrComplete(378, true, true);
                        withSourceData = true;
                    }
                    else
                    if (readIfThisTokenOrComplete(378, true)) {
                        dataExp = XreadValueExpressionOrNull();
                        resolveOuterReferencesAndTypes(rangeVars, dataExp);
                    }
                    else {
                        throw unexpectedToken();
                    }

                    break;
                }

                case 332: {
                    read();
                    acknowledgeAction = readEnum(AcknowledgeAction.class);
                    break;
                }

                default:
                    end = true;
            }
        } while (!end);

        // Always returns three elements; the source-data flag is a boxed Boolean, and the other
        // two are null when their clauses are absent.
        return Arrays.asList(dataExp, withSourceData, acknowledgeAction).toArray();
    }
    
    /**
     * Creates a FIND procedural SQL statement.
     */
    Statement compileFind() {
    	read();
    	Expression findTextExp = readFindTextExpression();
    	return new StatementCommand(3255, new Object[] { findTextExp} );
    }

    /**
     * Creates an event queue operation statement.
     */
    final Statement compileQueueOperations() {
    	switch (token.tokenType) {
            case 930: {
                readThis(930);
                readThis(141);
                
                SchemaObject collection = readSchemaObjectName(4);
                // Both queue commands reject any schema object that is not an event queue
                // collection.
                if (!(collection instanceof EventQueueCollection)) {
                    throw unexpectedToken("Event queue name should be specified.");
                }

                return new StatementCommand(3033, new Object[] { collection });
            }

            case 931: {
                readThis(931);
                readThis(115);
                
                SchemaObject collection = readSchemaObjectName(4);
                if (!(collection instanceof EventQueueCollection)) {
                    throw unexpectedToken("Event queue name should be specified.");
                }

                return new StatementCommand(3034, new Object[] { collection });
            }

            default:
                throw unexpectedToken();
    	}
    }

    /** 
     * Creates a timer related operation.
     */
    final StatementCommand compileTimerOperation(final int operation) {
        readNameTokenForCompleteMode();
        // The filter only narrows completion suggestions by live timer state; the name read
        // afterwards is not checked against that state.
        completeSchemaObject(new SchemaObjectFilter() {
            @Override
            public boolean filter(SchemaObject object) {
                if (object instanceof TimerObject) {
                    TimerObject timerObject = (TimerObject) object;
                    FabricTimer timer = FabricTimerManager.getInstance().getTimer(
                            timerObject.getTimerGroup(), timerObject.getObjectName().name);

                    switch (operation) {
                        // 3075 offers only started timers, 3076 only suspended ones, and 3078
                        // timers that are missing or not started; the other listed operations need
                        // an existing timer, and any other operation offers every timer.
                        case 3075: {
                            return (timer != null && timer.getState() == FabricTimerState.STARTED);
                        }

                        case 3076: {
                            return (timer != null && timer.getState() == FabricTimerState.SUSPENDED);
                        }

                        case 3077: {
                            return (timer != null);
                        }

                        case 3078: {
                            return (timer == null || timer.getState() != FabricTimerState.STARTED);
                        }

                        case 3079: {
                            return (timer != null);
                        }

                        case 3081: {
                            return (timer != null);
                        }

                        default:
                            return true;
                    }
                }

                // Objects that are not timers are never suggested.
                return false;
            }
        }, Integer.valueOf(30));

    	SchemaObject timer = readSchemaObjectName(30);
    	return new StatementCommand(operation, new Object[] { timer });
    }

    /**
     * Creates a replica resume/suspend/start/stop statement.
     */
    final StatementCommand compileReplicaResumeSuspendStartStopStatement(int statementType) {
        readThisNameTokenForCompleteMode(1081);
        completeReplicationSourceNameGlobal(false);

        ReplicationEntityName replicaEntityName = readReplicationEntityName();

        boolean metrics = false;
        // The metrics option is parsed only for statement type 3220 and stays false for all
        // others.
        if (statementType == 3220) {
            completeSimpleTree(Arrays.asList(Integer.valueOf(1119)));
            if (readIfThis(1119)) {
                metrics = true;
            }
        }

        // a local replica must exist
        if (replicaEntityName.isLocalNode()) {
            // The lookup result is discarded; only local names are checked when compiling, and
            // remote names go through unchecked.
            store.schemaManager.getSchemaObject(replicaEntityName.getSourceOrReplicaName(),
                    replicaEntityName.getDataspaceName(), 29);
        }

        return new StatementCommand(statementType, new Object[] { replicaEntityName, Boolean.valueOf(metrics) });
    }
    
    /**
     * Creates a RETHROW EXCEPTION procedural SQL statement.
     */
    final Statement compileRethrowException(RplScript routine, StatementCompound context, NameManager.ObjectName label) {
        String sqlState = null;
        String message = null;

        readThis(983);
        readThis(397);
        // The SQL state is optional, and a message can be given only after an SQL state.
        if (readIfThis(263)) {
            sqlState = parseSQLStateValue();
            if (readIfThis(254)) {
                readThis(441);
                readThis(396);

                message = readQuotedString();
            }
        }

        StatementSimple cs = new StatementSimple(91, sqlState, message);
        return cs;
    }

}
