/*
 * Table that also reports its server type as a String.
 */
package com.alvitra.cli.ds.collection;

/**
 * RPL VirtualTable
 *
 */
public interface VirtualTable extends Table
{
    public String getServerType();
}
