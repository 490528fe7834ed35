/*
 * Table that also reports its server type as a String.
 */
package com.alvitra.cli.ds.collection;

/**
 * RPL DirectoryTable
 */
public interface DirectoryTable extends Table
{
    String getServerType();
    
}
