/*
 * Declares an empty public class with no fields or methods.
 */
package com.alvitra.debug;

public class AccessorDebug {
}
