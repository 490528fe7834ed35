/*
 * Function unit type for the SERVICE kind; it adds nothing beyond passing that kind to its parent.
 */
package com.alvitra.sef.evtrigger.function.types;

public class ServiceFunctionUnitType extends FunctionUnitType
{
    protected ServiceFunctionUnitType()
    {
        super(Types.SERVICE);
    }
}
