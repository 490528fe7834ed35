/*
 * Choice modifier that accepts either a keyword (upper-cased, "AT" by default) or "@", naming each
 * choice by that token plus the modifier name.
 */
package com.alvitra.runtime.mf.operation;

import com.alvitra.slex.lang.modifier.ChoiceModifier;

public class AtModifier extends ChoiceModifier {

	public AtModifier() {
		this("AtModifier");
	}

	public AtModifier(String name) {
		this(name, "AT");
	}

	public AtModifier(String name, String atFrom) {
		super(name);
		addPossibleValue(atFrom.toUpperCase(), atFrom.toUpperCase() + name);
		addPossibleValue("@", "@" + name);
	}
}
