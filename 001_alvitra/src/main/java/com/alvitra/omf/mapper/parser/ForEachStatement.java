/*
 * Runs a FOR EACH statement. It evaluates the sequence expression and registers a
 * ForEachSequenceHandler in the context's sequence objects. If an alias is set, it also exposes
 * the whole sequence as a mapping object under that alias. For each element of a List, Map or
 * array, it sets the handler's current element, advances every registered sequence handler and
 * executes the sub-statements in order. Afterwards it clears the sequences and removes the alias
 * mapping object. Any exception is rethrown as a SemanticMapperException with code 3013.
 */
package com.alvitra.omf.mapper.parser;

import com.alvitra.omf.mapper.SemanticMapperException;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ForEachStatement extends AbstractStatement {
    
    Expression expression;
    List<Statement> subStats;
    String sequenceAlias;
    /**
     * Created anew on each execute call and shared with processSequenceElement, which updates its
     * current element.
     */
    ForEachSequenceHandler handler;
    
    ForEachStatement() {
        super(Statement.StatementType.FOR_EACH);
    }

    public void setExpression(Expression expression) {
        this.expression = expression;
    }

    public void setSubStats(List<Statement> subStats) {
        this.subStats = subStats;
    }
    
    public void setSequenceAlias(String alias) {
        this.sequenceAlias = alias;        
    }

    public Expression getExpression() {
        return expression;
    }

    public List<Statement> getSubStatements() {
        return subStats;
    }
    
    public Statement getSubStatement(int index) {
        return subStats.get(index);
    }
    
    public int getSubStatementsNum() {
        return subStats.size();
    }
    
    public String getSequenceAlias() {
        return sequenceAlias;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void execute(SemanticMapperContext ctx) throws SemanticMapperException {
        Object fieldValue;
    
        try {
            fieldValue = this.expression.evaluate(ctx);
            if (this.sequenceAlias != null) {
                handler = new ForEachSequenceHandler(fieldValue.getClass());
                // Registered under the alias followed by "//", e.g. alias items becomes key
                // "items//".
                ctx.getSequenceObjects().put(sequenceAlias + "//", handler);
            } else if (expression instanceof SPathExpression) {
                handler = new ForEachSequenceHandler(fieldValue.getClass());
                // Without an explicit alias, the key is the SPath alias concatenated with itself,
                // e.g. "a" gives "aa".
                ctx.getSequenceObjects().put(((SPathExpression)expression).getAlias() + 
                                             ((SPathExpression)expression).getAlias(), handler);                
            }
            if (fieldValue == null) {
                ctx.raiseError("NULL sequence is specified for FOR EACH statement.");
            }
            if (this.sequenceAlias != null) {
                ctx.addMappingObject(this.sequenceAlias, fieldValue);                
            }
            // A value that is not a List, Map or array produces no iterations, but the cleanup
            // below still runs.
            if (fieldValue instanceof List) {
                Iterator iter = ((List)fieldValue).iterator();
                while (iter.hasNext()) {
                    processSequenceElement(ctx, iter.next());
                }
            } else if (fieldValue instanceof Map) {
                Iterator<Map.Entry> iter = ((Map)fieldValue).entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = iter.next();
                    // The entry key is stored in the context before the value is processed, so
                    // sub-statements run while that key is the current sequence key.
                    ctx.setSequenceKey(entry.getKey());
                    processSequenceElement(ctx, entry.getValue());
                }
            } else if (fieldValue.getClass().isArray()) {
                for (int i = 0; i < Array.getLength(fieldValue); i++) {
                    Object element =  Array.get(fieldValue, i);
                    processSequenceElement(ctx, element);
                }
            }
            // Runs after the iteration finishes.
            ctx.cleanSequences();
            if (this.sequenceAlias != null) {
                ctx.removeMappingObject(sequenceAlias);                
            }
        } catch (Exception error) {
            throw new SemanticMapperException(3013,
                                              "Unable to get type information corresponding to specified spaths. " + error.getMessage());
        }
    }
    
    /**
     * The order matters here. The current element is set first, so this handler's moveToNext sees
     * the new element. Then every registered handler advances, including those of enclosing loops.
     * Finally the sub-statements run against the updated context.
     */
    private void processSequenceElement(SemanticMapperContext ctx, Object element) throws SemanticMapperException {
        handler.setCurrent(element);
        for (SequenceHandler h : ctx.getSequenceObjects().values()) {
            h.moveToNext(ctx);
        }
        for (Statement stat : subStats) {
            stat.execute(ctx);
        }
    }    
}
