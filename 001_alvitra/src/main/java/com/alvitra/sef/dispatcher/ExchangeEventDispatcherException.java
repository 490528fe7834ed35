/*
 * Pairs a wrapped dispatcher exception with the consumer reference, which the dispatcher's
 * processException needs to raise a stream exception event for that consumer.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.lib.dispatcher.EventDispatcherException;
import com.alvitra.sef.moderator.EventConsumerReference;

class ExchangeEventDispatcherException extends EventDispatcherException {
    EventConsumerReference consumer;

    ExchangeEventDispatcherException(EventDispatcherException exception, EventConsumerReference consumer) {
        super(exception);
        this.consumer = consumer;
    }
}
