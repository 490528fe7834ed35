package com.alvitra.cli.ds.collection;

/**
 * RPL MessageQueue extension for EventQueue
 */
public interface MessageQueue extends EventQueue
{
}
