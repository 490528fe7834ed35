/*
 * Parameterised modifier whose name is always ACTION_VERB, whatever its token.
 */
package com.alvitra.slex.lang.modifier;

public final class Action extends ModifierWithParameters<Action> {
	
	public Action(String token) {
		super(token);
		this.setName("ACTION_VERB");		
	}
}
