/*
 * Keyword modifier whose constructors default the name to the trimmed token and the required flag
 * to true. The no-argument form uses an empty token and a name built from a random integer. A
 * token equal to ALL, compared after trimming and ignoring case, gets the alias "*".
 */
package com.alvitra.slex.lang.modifier;

import java.util.Random;

public class Modifier extends ModifierWithParameters<Modifier> {

	
	public Modifier() {
		this("", generateModifierName());		
	}	
	
	public Modifier(String token) {
		this(token, token.trim());		
	}
	
	public Modifier(String token, String name) {
		this(token, name, true);		
	}
	
	public Modifier(String token, boolean required) {
		this(token, token.trim(), required);
	}	
	
	public Modifier(String token, String name, boolean required) {
		super(token, name, required);	
		//special value
		if(token != null && token.trim().equalsIgnoreCase("ALL"))
			this.setAlias("*");
	}	
		
	public Modifier(boolean required) {
		this();
		setRequired(required);		
	}
	
	private static String generateModifierName()
	{
		return "GENERATED_MODIFIER_NAME_" + new Random().nextInt();
	}	
}
