package com.alvitra.cli.ds.collection;

/**
 * RPL LogFileTable
 */
public interface LogFileTable extends Table
{
}
