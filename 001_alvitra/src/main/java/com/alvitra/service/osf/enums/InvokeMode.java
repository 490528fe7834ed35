package com.alvitra.service.osf.enums;

public enum InvokeMode {
    /*
     * Defines how a request event is handled when an outgoing event is bound to a method:
     * 
     * ASYNC - Respond to the incoming event by posting a new response event.
     * DIRECT - Respond to the incoming event with the value returned from the method.
     */
    ASYNC,
    /**
     * ASYNC is the default invoke mode for EventHandler.
     */
    DIRECT
}
