/*
 * Executes SQL text built at run time as an expression. The first operand must evaluate to a
 * String. @name references in it are replaced by the current values of routine or session
 * variables, the text is compiled, and the remaining operands become the statement's arguments.
 * While the statement is compiled and run, the session's compound-statement context and variable
 * range are switched to those of the enclosing script or event trigger, then restored in a finally
 * block. getValue turns the Result into null, one RowSet or a list of them.
 */
package com.alvitra.ds.parser.expression;

import com.alvitra.ds.DataspaceException;
import org.hsqldb.lib.HsqlList;
import com.alvitra.ds.parser.ParserBase;
import com.alvitra.ds.parser.ParserCommand;
import com.alvitra.ds.parser.Scanner;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.parser.statement.StatementCompound;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.schema.event.Actor;
import com.alvitra.ds.schema.procedure.RplScript;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.trigger.EventTriggerDefSQL;
import com.alvitra.ds.trigger.TriggerDef;
import com.alvitra.ds.types.OtherType;
import com.alvitra.ds.types.OtherTypeWrapper;
import com.alvitra.ds.utils.RowSetFactoryForDSResult;
import com.alvitra.omf.java.Utils;
import com.alvitra.sdo.rowset.RowSet;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ExecImmediateExpression extends Expression
{
    /**
     * The first element yields the SQL text; any further elements yield the argument values.
     */
    private List<Expression> expressions;
    private String sql;

    public ExecImmediateExpression(List<Expression> expressions, String sql)
    {
        super(1);
        this.expressions = expressions;
        this.sql = sql;
    }

    @Override
    public HsqlList resolveColumnReferences(Session session, RangeVariable[] rangeVarArray, int rangeCount,
            HsqlList unresolvedSet, boolean acceptsSequences)
    {
        // Each operand resolves against the same range variables, and the set of still-unresolved
        // references is passed from one call to the next.
        for(Expression expression : expressions)
        {
            unresolvedSet = expression.resolveColumnReferences(session, rangeVarArray, rangeCount, unresolvedSet,
                    acceptsSequences);
        }
        return unresolvedSet;
    }

    @Override
    public void resolveTypes(final Session session, Expression parent)
    {
        for(Expression expression : expressions)
        {
            expression.resolveTypes(session, parent);
        }
        // The result is typed as a RowSet whatever the operands' types, although getValue may
        // return a list or null.
        dataType = new OtherType("RowSet", RowSet.class);
    }

    @Override
    public Object getValue(Session session)
    {
        Result result = getResult(session);
        if(result.isError())
        {
            if(result.getException() != null)
                throw new DataspaceException("Exec immediate error: " + Utils.formatExceptionWithUnrepeatedCauses(result.getException()));
            throw new DataspaceException("Exec immediate error: " + result.getMainString());
        }

        List<RowSet> rowSets = ((RowSetFactoryForDSResult)new RowSetFactoryForDSResult().setWithBlobs(true)).createRowSets(session, result);
        // Zero row sets give null, one gives that RowSet, and several give the list.
        if(rowSets.size() == 0)
            return null;
        if(rowSets.size() == 1)
            return rowSets.get(0);
        return rowSets;
    }

    @Override
    public Result getResult(Session session)
    {
        Result result;

        Expression statementExpression = expressions.get(0);
        Object statementObject = statementExpression.getValue(session);
        // Values may arrive wrapped, so they are unwrapped before the String check; anything else,
        // including null, is rejected.
        statementObject = OtherTypeWrapper.unwrap(statementObject);

        if(!(statementObject instanceof String))
        {
            throw new DataspaceException("Query is not instance of string.");
        }

        String statementSql = (String)statementObject;
        // Variables are substituted into the text before compiling, so their values become part of
        // the SQL rather than parameters.
        statementSql = resolveVars(session, statementSql);

        // Saved here and restored in the outer finally block, so the caller's context survives
        // both success and failure.
        StatementCompound currentCompountStatementContext = session.sessionContext.compoundStatementContext;
        RangeVariable[] currentSessionVariablesRange = session.sessionContext.sessionVariablesRange;

        // Inside an RplScript whose body is compound, or an event trigger whose routine is such a
        // script, the compiled statement gets that body as its context and its range variables as
        // the visible variables, so references in the dynamic SQL resolve against the routine's
        // declarations; otherwise the current context is kept.
        if(session.sessionContext.rplObject instanceof RplScript && ((RplScript)session.sessionContext.rplObject).statement instanceof StatementCompound)
        {
            session.sessionContext.compoundStatementContext = (StatementCompound) ((RplScript)session.sessionContext.rplObject).statement;
            session.sessionContext.sessionVariablesRange = ((StatementCompound)((RplScript)session.sessionContext.rplObject).statement).rangeVariables;
        }
        else if(session.sessionContext.rplObject instanceof EventTriggerDefSQL && ((EventTriggerDefSQL)session.sessionContext.rplObject).routine instanceof RplScript
                && ((EventTriggerDefSQL)session.sessionContext.rplObject).routine.statement instanceof StatementCompound)
        {
            session.sessionContext.compoundStatementContext = (StatementCompound) ((EventTriggerDefSQL)session.sessionContext.rplObject).routine.statement;
            session.sessionContext.sessionVariablesRange = ((StatementCompound)((EventTriggerDefSQL)session.sessionContext.rplObject).routine.statement).rangeVariables;
        }
        try
        {
            Scanner scanner = new Scanner(statementSql);
            Statement statement = new ParserCommand(session,scanner).compileStatement(0);

            Object[] args = null;
            Object secondValue = null;
            // The second operand is evaluated once and reused below, whichever way the arguments
            // are built.
            if(expressions.size() >= 2)
            {
                secondValue = OtherTypeWrapper.unwrap(expressions.get(1).getValue(session));
            }
            // When there are exactly two operands and the second is a Collection, the collection
            // is spread into the arguments: [sql, list(1, 2, 3)] gives args [1, 2, 3]. With three
            // or more operands, a Collection in second place is passed as a single argument.
            if(expressions.size() == 2 && secondValue instanceof Collection)
            {
                Collection collection = (Collection)secondValue;
                args = new Object[collection.size()];
                Iterator iterator = collection.iterator();
                int i = 0;
                while(iterator.hasNext())
                {
                    args[i++] = iterator.next();
                }
            }
            else
            {
                // Otherwise each operand after the first is one argument: [sql, 5, "x"] gives args
                // [5, "x"], and [sql] alone gives an empty array.
                args = new Object[expressions.size() - 1];
                if(args.length > 0)
                {
                    args[0] = secondValue;
                    for(int i = 2; i < expressions.size(); i++)
                    {
                        args[i - 1] = OtherTypeWrapper.unwrap(expressions.get(i).getValue(session));
                    }
                }
            }
            // The statement runs in its own pushed session context, which is popped even when
            // execution throws.
            session.sessionContext.push();
            try
            {
                result = session.executeCompiledStatement(statement, args);
            }
            finally
            {
                session.sessionContext.pop();
            }

        }
        finally
        {
            session.sessionContext.compoundStatementContext = currentCompountStatementContext;
            session.sessionContext.sessionVariablesRange = currentSessionVariablesRange;
        }
        return result;
    }

    // replaces @variable references in the SQL text with the variables' current values
    private String resolveVars(Session session, String sql)
    {
        StringBuilder newSql = new StringBuilder();
        Scanner scanner = new Scanner(sql);
        // End of the part of the original text already copied into newSql; text from here up to
        // the next variable is copied unchanged.
        int lastPosition = 0;
        // 848 marks the end of input, 794 the '@' variable prefix
        while(scanner.getToken().tokenType != 848)
        {
            scanner.scanNext();
            // A malformed token stops substitution with the parser's error.
            ParserBase.checkMalformedToken(scanner.getToken());
            if(scanner.getToken().tokenType == 794)
            {
                int startVarPosition = scanner.getTokenPosition();
                scanner.scanNext();
                // An @ not followed by a plain identifier is left in the text unchanged, since
                // lastPosition does not move past it.
                if(scanner.getToken().tokenType != 848 && scanner.getToken().isUndelimitedIdentifier())
                {
                    String varName = scanner.getToken().getTokenString();
                    int endVarPosition = scanner.getCurrentPosition();
                    ExpressionColumn varExpression = null;
                    RangeVariable[] rangeVarables;
                    // Variables are looked up in the range variables of the script, the actor's
                    // routine or the trigger's routine, depending on what is running, and in the
                    // session variables otherwise.
                    if(session.sessionContext.rplObject instanceof RplScript)
                    {
                        rangeVarables = ((RplScript)session.sessionContext.rplObject).statement.getRangeVariables();
                    }
                    else if(session.sessionContext.rplObject instanceof Actor)
                    {
                        rangeVarables = ((Actor)session.sessionContext.rplObject).getRoutine().statement.getRangeVariables();
                    }
                    else if(session.sessionContext.rplObject instanceof TriggerDef)
                    {
                        rangeVarables = ((TriggerDef)session.sessionContext.rplObject).routine.statement.getRangeVariables();
                    }
                    else
                    {
                        rangeVarables = session.sessionContext.sessionVariablesRange;
                    }
                    // Null entries are skipped and the first range variable with a column of that
                    // name wins, so an earlier declaration hides later ones with the same name.
                    for(int i = 0; i < rangeVarables.length; i++)
                    {
                        if(rangeVarables[i] == null)
                        {
                            continue;
                        }
                        int index = rangeVarables[i].findColumn(varName);
                        if(index > -1)
                        {
                            ColumnSchema column = rangeVarables[i].getColumn(index);
                            varExpression = new ExpressionColumn(column, index, varName, null);
                            varExpression.resolveColumnReferences(session, rangeVarables, null);
                            break;
                        }
                    }
                    if(varExpression == null)
                    {
                        throw new DataspaceException("Exec immediate: variable @" + varName + " doesn't exist.");
                    }
                    Object varValue = varExpression.getValue(session);
                    newSql.append(sql.substring(lastPosition, startVarPosition));
                    // The value's string form is inserted unquoted and padded with spaces: with x
                    // = 5, "WHERE id = @x" becomes "WHERE id =  5 ", and a null value is written
                    // as null.
                    newSql.append(" ").append(varValue).append(" ");
                    lastPosition = endVarPosition;
                }
            }
        }
        // Copies whatever follows the last substituted variable, or the whole text when there was
        // none.
        newSql.append(sql.substring(lastPosition));
        return newSql.toString();
    }

    /**
     * Returns the text given at construction, not the text built at run time.
     */
    public String getSQL()
    {
        return sql;
    }

}
