package com.alvitra.sef.evtrigger.function.types;

/**
 * Type representing a runtime function unit.
 */
public class RuntimeFunctionUnitType extends FunctionUnitType {

	protected RuntimeFunctionUnitType() {
		super(Types.RUNTIME);
	}

}
