/*
 * Callback through which received SLMessage objects are passed to client code.
 */
package com.alvitra.slex.slang;

import com.alvitra.sdo.operation.SLMessage;

public interface SLMessageListener {
    void onMessage(SLMessage message);
}
