/*
 * Chosen by TokenSet: SINGLE for exactly one token, otherwise MULTI.
 */
package com.alvitra.ds.analyze;

public enum SearchType
{
    SINGLE,
    MULTI
}
