package com.alvitra.cli.ds.collection;

/**
 * RPL View - a special Table
 */
public interface View extends Table
{
}
