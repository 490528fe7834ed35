package com.alvitra.ds;

/**
 * Provides access to version information for the dataspace engine. The engine is released with the
 * runtime, so the version and build are those of com.alvitra.Version.
 */
public class Version extends com.alvitra.Version
{
}
