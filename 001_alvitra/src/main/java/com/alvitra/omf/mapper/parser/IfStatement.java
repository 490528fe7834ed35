/*
 * Conditional statement whose condition, main branch and optional else branch are set through its
 * setters before execute runs. execute evaluates the condition once and runs the main branch for
 * Boolean true, or the else branch (when present) for false. Any other result raises
 * SemanticMapperException 3013.
 */
package com.alvitra.omf.mapper.parser;

import com.alvitra.omf.mapper.SemanticMapperException;

public class IfStatement extends AbstractStatement {
    Expression condition;
    Statement stat;
    Statement elseStat;

    IfStatement() {
        super(Statement.StatementType.IF);
    }

    public void setCondition(Expression expr) {
        this.condition = expr;
    }
    
    public void setMainStatement(Statement stat) {
        this.stat = stat;
    }

    public void setElseStatement(Statement stat) {
        this.elseStat = stat;
    }

    public Expression getCondition() {
        return condition;
    }

    public Statement getMainStatement() {
        return stat;
    }
    
    public Statement getElseStatement() {
        return elseStat;
    }
    
    @Override
    public void execute(SemanticMapperContext ctx) throws SemanticMapperException {
        Object conditionResult = condition.evaluate(ctx);
        // A null result fails the instanceof test as well, so it raises the error instead of
        // counting as false. A false result with no else branch does nothing.
        if (conditionResult instanceof Boolean) {
            if ((Boolean)conditionResult) {
                stat.execute(ctx);
            } else if (this.elseStat != null) {
                elseStat.execute(ctx);
            }
        } else {
            throw new SemanticMapperException(3013, "Wrong condition expression is specified for IF statement.");
        }
    }
}
