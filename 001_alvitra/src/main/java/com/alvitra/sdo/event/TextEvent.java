package com.alvitra.sdo.event;

import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SDOFormatException;
import com.alvitra.sdo.SDOPropertyException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.sys.Text;
import com.alvitra.sef.utils.Utils;

/**
 * TextEvent is used to deliver or forward a String of text. It supports
 * data annotation through SDR descriptors for root path '//data/text'.
 */
public final class TextEvent extends AbstractMutableEvent implements EventDatagram {

    /**
     * The data of this TextEvent.
     */
    protected Text data;

    /**
     * A new empty event which may be populated with data and emitted.
     */
    protected TextEvent() {
    }

    /**
     * A new empty event which may be populated with data and emitted.
     *
     * @param id an event id matching SDO nameing rules.
     */
    protected TextEvent(String id) throws SDOFormatException {
        super(id);
    }

    /**
     * Sets the text content of this event to t. Requires write authorization
     * in the parent collection.
     *
     * @param t the text to be embedded in this event.
     */
    public void setText(String t) throws SecurityViolationException, SDOException {
        assertState();
        assertWriteAccess();
        data = new Text(t);
    }

    /**
     * Returns the text content of this event. Requires read authorization
     * in the parent collection.
     */
    public String getText() throws SecurityViolationException {
        assertReadAccess();
        return (data != null) ? data.getText() : null;
    }

    /**
     * Gets the acknowledgement data for this TextEvent
     */
    @Override
    protected Object getAcknowledgementData() throws SecurityViolationException, SDOException {
        return getText();
    }

    /**
     * Gets the class of event body object for the specified SDR data path.
     *
     * @param sdrPath the SDR data path.
     *
     * @return the class of event body object.
     */
    @Override
    protected Class getPropertyClass(String sdrPath) throws SDOPropertyException {
        Class result;
        if (sdrPath.equals("//data/text")) {
            result = String.class;
        } else {
            throw new SDOPropertyException(getInvalidSDRPathMessage(sdrPath));
        }
        return result;
    }

    @Override
    public boolean equals(Object other) {
        return this == other
                || other instanceof TextEvent
                && super.equals(other)
                && Utils.equalsNullSafe(data, ((TextEvent) other).data);
    }
}
