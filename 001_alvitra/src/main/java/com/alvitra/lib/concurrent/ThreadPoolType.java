/*
 * Chooses how FabricThreadPool sizes its executor: fixed, or growing from min to max.
 */
package com.alvitra.lib.concurrent;

public enum ThreadPoolType
{
    FIXED,
    DYNAMIC
}
