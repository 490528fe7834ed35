/*
 * Event flow into a consumer, given with its mode, filter and selector.
 */
package com.alvitra.sef.moderator;

public interface SinkEventFlow extends EventFlow {

    String getConsumerName();
    String getConsumerMode();
    String getEventFilter();
    String getEventSelector();
}
