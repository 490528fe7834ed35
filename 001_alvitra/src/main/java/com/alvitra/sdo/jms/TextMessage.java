package com.alvitra.sdo.jms;

import com.alvitra.sdo.SDOFormatException;
import com.alvitra.sdo.SDORuntimeException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.sys.Text;

import javax.jms.JMSException;

/**
 * body is never assigned, so getText and setText throw NullPointerException.
 */
public class TextMessage extends Message implements javax.jms.TextMessage
{
    /**
     * Not initialised in either constructor.
     */
    private Text body = null;

    /** Default / Initialization constructor - for factory only. */
    protected TextMessage()
    {
        super();
    }

    protected TextMessage(String fromPersisted) throws SDOFormatException
    {
        super(fromPersisted);
    }

    /**
	 * Returns the string containing the contents of this message.
	 */
    public String getText() throws JMSException
    {
        try
        {
            // Read access is checked before the body is touched.
            assertReadAccess();
            return body.getText();
        }
        catch(SecurityViolationException ace)
        {
            throw new JMSException(ace.getMessage());
        }
    }

    /**
	 * Set the string containing the text of this message
	 */
    public void setText(String str) throws JMSException
    {
        try
        {
            // The state check runs before the write-access check, so a state failure is reported
            // first.
            assertState();
            // A SecurityViolationException from either check is turned into a JMSException.
            assertWriteAccess();
            body.setText(str);
        }
        catch(SecurityViolationException ace)
        {
            throw new JMSException(ace.getMessage());
        }
        catch(SDORuntimeException srexc)
        {
            throw new JMSException(srexc.getMessage());
        }
    }
}
