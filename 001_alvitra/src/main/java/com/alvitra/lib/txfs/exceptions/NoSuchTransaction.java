/*
 * Unchecked error that carries the requested transaction id in its message.
 */
package com.alvitra.lib.txfs.exceptions;

public class NoSuchTransaction extends RuntimeException
{
    public NoSuchTransaction(String txId) {super("No such transaction in cache: " + txId);}
}
