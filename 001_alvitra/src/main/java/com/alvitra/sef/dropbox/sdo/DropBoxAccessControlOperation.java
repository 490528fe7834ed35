/*
 * Rights an ACL can hold; NONE grants nothing, FULL everything else.
 */
package com.alvitra.sef.dropbox.sdo;

public enum DropBoxAccessControlOperation
{
    NONE,
    FULL,
    READ,
    WRITE,
    LIST,
    PUBLIC;
}
