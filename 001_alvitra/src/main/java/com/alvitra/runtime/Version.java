package com.alvitra.runtime;

/**
 * Provides access to version information for the runtime. The runtime carries the product's own
 * release, so the version and build are those of com.alvitra.Version.
 */
public class Version extends com.alvitra.Version
{
}
