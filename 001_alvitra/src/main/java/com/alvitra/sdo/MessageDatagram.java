package com.alvitra.sdo;

import javax.jms.Message;

/**
 * Interface to implement JMS Message Datagram.
 */
public interface MessageDatagram extends ImmutableEventDatagram, Message {}
