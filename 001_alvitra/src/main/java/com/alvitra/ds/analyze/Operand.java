/*
 * How a search token combines: AND tokens must all match, and OR tokens match when any one does.
 */
package com.alvitra.ds.analyze;

public enum Operand
{
    OR,
    AND
}
