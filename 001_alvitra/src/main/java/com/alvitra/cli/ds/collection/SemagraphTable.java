package com.alvitra.cli.ds.collection;

/**
 * RPL SemagraphTable
 */
public interface SemagraphTable extends Table
{
}
