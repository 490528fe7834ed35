package com.alvitra.tools.console.terminal;

/**
 * Read interrupted exception thrown by the terminal reads when the read is interrupted by a call to
 * interrupt.
 */
public class ReadInterruptedException extends Exception
{

    /**
     * message describes which read was interrupted.
     */
    public ReadInterruptedException(String message)
    {
        super(message);
    }
    
}
