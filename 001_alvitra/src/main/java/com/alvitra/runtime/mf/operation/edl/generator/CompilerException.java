/*
 * Checked exception, carrying only a message, raised when a class model fails to compile.
 */
package com.alvitra.runtime.mf.operation.edl.generator;

public class CompilerException extends Exception {
    public CompilerException(String message) {
        super(message);
    }
}
