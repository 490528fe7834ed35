/*
 * Keeps a statement as an ordered list of parts, where String parts are raw query text and other
 * parts are embedded expressions, plus a separate argument list. buildQuery renders the parts
 * against an execution context, and buildArguments evaluates the arguments. Subclasses supply
 * resolveType and execute.
 */
package com.alvitra.sef.factory.connection.external;

import com.alvitra.ds.parser.expression.Expression;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public abstract class AbstractCompoundExecutionStatement implements ExecutionStatement {
  
  protected List<Object> parts = new ArrayList<>();
  private List<Object> arguments = new ArrayList<>();
  
  public void addPart(Object part) {
    parts.add(part);
  }
  
  public void addArgument(Object argument) {
    arguments.add(argument);
  }
  
  @Override
  public String toString() {
    StringBuilder buff = new StringBuilder();
    for (Object part : parts) {
      buff.append(part);
    }
    return buff.toString();
  }
  
  @Override
  public List<Object> getExternalExpressions() {
    List<Object> externalExpressions = new ArrayList<>();
    for (Object part : parts) {
      // Any part that is not a String counts as external, Expression or otherwise.
      if (!(part instanceof String)) {
        externalExpressions.add(part);
      }
    }
    return externalExpressions;
  }
  
  protected String buildQuery(ExternalExecutionContext executionContext) {
    
    StringBuilder buff = new StringBuilder();
    for (Object part : parts) {
      // Only Expression parts are evaluated. Other non-String parts fall to the else branch and
      // are appended as text.
      if (part instanceof Expression) {
        
        Expression expr = (Expression) part;
        Object value = executionContext.getValue(expr);
        
        // String values are quoted, with embedded quotes doubled, so O'Brien becomes 'O''Brien'.
        // When the expression is the only part, its raw value is used unquoted.
        if ((value instanceof String) && (parts.size() != 1)) {
          buff.append("'").append(((String) value).replace("'", "''")).append("'");
        } else {
          buff.append(value);
        }
      }
      else {
        // Text parts get a space on each side. For example, "a", an expression worth "x", then "b"
        // renders as " a 'x' b ".
        buff.append(" ").append(part).append(" ");
      }
    }
    
    return buff.toString();
  }
  
  protected List<Object> buildArguments(ExternalExecutionContext executionContext) {
    
    return arguments.stream().map(argument -> {
      
      if (argument instanceof Expression) {
        // Evaluated on every call, keeping the order in which arguments were added.
        return executionContext.getValue(argument);
      }
      else {
        return argument;
      }
    }).collect(Collectors.toList());
  }
}
