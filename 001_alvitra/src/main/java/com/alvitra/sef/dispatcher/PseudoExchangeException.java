/*
 * Wraps another exception as an ExchangeException by passing it to the superclass as its cause.
 */
package com.alvitra.sef.dispatcher;

class PseudoExchangeException extends ExchangeException {

  PseudoExchangeException(Exception cause) {
    super(cause);
  }

}
