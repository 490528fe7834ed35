package com.alvitra.sef.advisories;

import com.alvitra.sef.FabricException;

/******************************************************************************
 * AdvisoriesFactoryException is a general exception that can be thrown within
 * methods of the Advisory Factory.
 *
 * @see StateAdvisoryFactory
 *****************************************************************************/
public class  AdvisoriesFactoryException
    extends FabricException
{
    /**************************************************************************
     * Constructor for creating advisory factory exception with no message.
     * @noinspection RedundantNoArgConstructor
     *************************************************************************/
    public AdvisoriesFactoryException()
    {
    }

    /**************************************************************************
     * Constructor for AdvisoryFactoryException
     * @param message explaining exception
     *************************************************************************/

    public AdvisoriesFactoryException(String message)
    {
        // Only a message is recorded here; no cause is attached.
        super(message);
    }

    /**************************************************************************
     * Constructor for AdvisoryFactoryException
     * @param exception exception that was thrown that caused this
     * AdvisoryFactoryException to be thrown.
     *************************************************************************/

    public AdvisoriesFactoryException(Throwable exception)
    {
        // Wraps another failure as the cause; the message is left to the superclass.
        super(exception);
    }

    /**************************************************************************
     * Constructor for AdvisoryFactoryException
     * @param message explaining exception and exception that was thrown which
     * caused this AdvisoryFactoryException to be thrown.
     *************************************************************************/

    public AdvisoriesFactoryException(String message, Throwable exception)
    {
        // Keeps both the message and the cause, so the original stack trace stays reachable from
        // this exception.
        super(message, exception);
    }

    /**************************************************************************
     * Retrieves the exception title prefix.
     *
     * @return the exception prefix "State Advisories Factory Exception"
     *************************************************************************/

    @Override
    protected String getPrefix()
    {
        // This prefix is what getPrefix reports for every instance of this exception, whichever
        // constructor built it.
        return "State Advisories Factory Exception";
    }
}
