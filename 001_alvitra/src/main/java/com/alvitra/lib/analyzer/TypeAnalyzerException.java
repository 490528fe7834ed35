/*
 * Checked exception for type graph analysis and printing, carrying a message, an underlying cause,
 * or both.
 */
package com.alvitra.lib.analyzer;

public class TypeAnalyzerException extends Exception
{
    public TypeAnalyzerException(String message)
    {
        super(message);
    }

    public TypeAnalyzerException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public TypeAnalyzerException(Throwable cause)
    {
        super(cause);
    }
}
