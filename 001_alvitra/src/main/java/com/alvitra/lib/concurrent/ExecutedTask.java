/*
 * Contract for a named, typed, described task mapping one parameter to one result.
 */
package com.alvitra.lib.concurrent;

public interface ExecutedTask<ReturnValue, Parameter>
{
    ReturnValue execute(Parameter request) throws Exception;
    String getType();
    String getName();
    String getDescription();
}
