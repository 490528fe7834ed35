package com.alvitra.sdo.jms;

import com.alvitra.sdo.SDOFormatException;
import com.alvitra.sdo.SDORuntimeException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.sys.Text;

import javax.jms.JMSException;

/**
 * JMS text message: a body of one String.
 */
public class TextMessage extends Message implements javax.jms.TextMessage
{
    /**
     * Replaced, never changed in place, by setText, so clones of this message do not share changes.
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
            return (body != null) ? body.getText() : null;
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
            body = new Text(str);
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
