/*
 * A FunctionUnitType bound to the Types.DATASPACE constant, with no further behaviour.
 */
package com.alvitra.sef.evtrigger.function.types;

public class DataspaceFunctionUnitType extends FunctionUnitType {

  protected DataspaceFunctionUnitType() {
    super(Types.DATASPACE);
  }

}
