package com.alvitra.ds.types;

/*
 * An expression type that maintains a log of what was done, and creates a statement that can be used to reproduce
 * what was done in this expression.
 */
public interface LoggedExpression {

   /**
    * Returns the statement for any logged changes and resets the log. Returns null when nothing
    * was changed.
    */
   String getAndResetLoggedStatement();

}
