package com.alvitra.lib.numalloc;

/**
 * Thrown when a number allocator has no free number left.
 */
public class NumberAllocatorException extends Exception
{
    public NumberAllocatorException(String message)
    {
        super(message);
    }

    @Override
    public String toString()
    {
        return getPrefix() + ": " + getMessage();
    }

    protected String getPrefix()
    {
        return "Number Allocator Exception";
    }
}
