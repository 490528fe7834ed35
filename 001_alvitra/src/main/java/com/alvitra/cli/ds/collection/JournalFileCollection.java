package com.alvitra.cli.ds.collection;

/**
 * RPL JournalFileCollection
 */
public interface JournalFileCollection extends Table
{
}
