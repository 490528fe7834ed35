package com.alvitra.lib.utils;

/**
 * Exception to be thrown when an error occurs during archive creation.
 */
public class ArchiveException  extends Exception
{
    public ArchiveException(final String message) {super(message);}

    public ArchiveException(String message, Throwable exception){super(message, exception);}

    @Override
    public String toString()
    {
        return "Archive Exception: " + getMessage() +
                ((getCause() != null) && (getCause().getMessage() != null) ? " Cause: " +
                        getCause().getMessage() : "");
    }
}
