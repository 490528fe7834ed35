package com.alvitra.cli.ds.collection;

/**
 * RPL FunctionTable
 */
public interface FunctionTable extends Table
{
}
