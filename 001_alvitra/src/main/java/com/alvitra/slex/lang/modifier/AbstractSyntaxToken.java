/*
 * Holds the descriptive state shared by every grammar token: name, description, a required flag
 * that defaults to true, and syntax text. The setters are fluent and return the self-type T
 * through an unchecked cast, so a subclass must name itself as T, as Action does with
 * ModifierWithParameters<Action>. Syntax rendering is a template: getSyntax and getFullSyntax both
 * go through getSyntax(boolean), which lets the subclass's onGetSyntax build the text.
 */
package com.alvitra.slex.lang.modifier;

public abstract class AbstractSyntaxToken<T> extends com.alvitra.sdo.CloneableDataObject implements SyntaxToken<T>{

	private String name = null;
	private String description = null;
	private boolean required = true;
	private String syntaxDescription = null;

	private String compactSyntax = null;

	protected AbstractSyntaxToken(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@SuppressWarnings("unchecked")
	@Override
	public T setName(String name) {
		this.name = name;
		// The cast never fails here because T is erased; a subclass that declares a T other than
		// itself only fails at the caller's assignment.
		return (T)this;
	}

	public String getDescription() {
		return description;
	}

	@SuppressWarnings("unchecked")
	@Override
	public T setDescription(String description) {
		this.description = description;
		return (T)this;	
	}

	@Override
	public String getSyntaxDescription() {
		return syntaxDescription;
	}


	@SuppressWarnings("unchecked")
	@Override
	public T setSyntaxDescription(String syntaxDescription) {
		this.syntaxDescription = syntaxDescription;
		return (T)this;	
	}

	@Override
	public boolean isRequired() {
		return required;
	}
	
	@SuppressWarnings("unchecked")
	public T setRequired(boolean required) {
		this.required = required;
		return (T)this;	
	}

	@Override
	public final String getSyntax() {
		return getSyntax(false);
	}
	
	@Override
	public final String getFullSyntax() {
		return getSyntax(true);
	}

	@Override
	public final String getSyntax(boolean isFull) {
		// A compact override replaces only the short form; the full form always comes from
		// onGetSyntax, even when compactSyntax is set.
		if(!isFull && compactSyntax != null)
			return compactSyntax;
		return onGetSyntax(isFull);	
	}
	
	protected abstract String onGetSyntax(boolean isFull);
	
	@SuppressWarnings("unchecked")
	@Override
	public final T setCompactSyntax(String compactSyntax) {
		this.compactSyntax = compactSyntax;
		return (T) this;
	}
}
