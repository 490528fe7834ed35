package com.alvitra.sef.evtrigger.function.expression.function;

import java.util.Set;

/**
 * Manages collection FunctionsUnits.
 */
public interface FunctionsUnitsManager {

	/**
	 * Registers new FunctionsUnit. Unit can be overwritten for example DEFAULT unit can be overwritten by stored function for specific context.
	 * @param functionUnit - FunctionsUnit to be registered.
	 */
	public void registerUnit(FunctionsUnit functionUnit);
	
	/**
	 * List names of registered functions units.
	 * @return - Set containing of units names.
	 */
	public Set<String> listFunctionUnits();
	
	/**
	 * Lookups for FunctionsUnit with specified name. Returns that FunctionsUnit or null if there is no Unit with specified name.
	 * @param unitName - name of unit to find.
	 * @return - FunctionsUnit with specified name.
	 */
	public FunctionsUnit lookupFunctionUnit(String unitName);

	/**
	 * Checks if functions unit with this name exists.
	 * @param unitName - name of functions unit.
	 * @return - true if exists.
	 */
	public boolean existsFunctionUnit(String unitName);
}
