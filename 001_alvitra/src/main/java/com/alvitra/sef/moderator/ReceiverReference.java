/*
 * Receiver consumer view: configured maximum depth, flow control mode, and live queue depth, whose
 * read may throw FabricExchangeException.
 */
package com.alvitra.sef.moderator;

import com.alvitra.sef.enums.FlowControlMode;
import com.alvitra.sef.exchange.FabricExchangeException;

public interface ReceiverReference extends EventConsumerReference {

    int getMaxDepth();
    FlowControlMode getFlowControlMode();
    
    /**
     * Returns current receiver's queue depth.
     */
    int getCurrentDepth() throws FabricExchangeException;
}
