/*
 * Single-method contract by which a stream reports whether it has been interrupted.
 */
package com.alvitra.tools.console;

public interface InterruptableStream 
{
    public boolean isInterrupted();
    
}
