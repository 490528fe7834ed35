/*
 * The four lifecycle states a source stream can be in.
 */
package com.alvitra.ds.schema.collection.stream;

public enum SourceStreamState
{
    INITIALIZING, STARTED, STOPPED, SUSPENDED
}
