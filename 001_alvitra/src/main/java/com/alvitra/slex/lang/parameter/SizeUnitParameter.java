package com.alvitra.slex.lang.parameter;

import com.alvitra.slex.SizeUnit;

/**
 * Incorporates an enumeration parameter for number size unit names
 */
public class SizeUnitParameter extends EnumParameter {

	/**
	 * Constructor.
	 */
	public SizeUnitParameter() {
		// Uses an empty syntax name. The allowed values are the listed unit names.
		super("");
		addPossibleValue("bytes");
		addPossibleValue("Kb");
		addPossibleValue("Mb");
		addPossibleValue("Gb");
		addPossibleValue("Tb");
	}
	
	public static SizeUnit parseValue(String name) {
		// The name is resolved by SizeUnit, not by the list of values above.
		return SizeUnit.valueByName(name);
	}
}
