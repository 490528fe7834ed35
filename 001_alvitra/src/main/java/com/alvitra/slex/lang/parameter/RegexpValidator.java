package com.alvitra.slex.lang.parameter;

import com.alvitra.slex.lang.DSLParameterValidationException;

import java.util.regex.Pattern;

/**
 * Regular expression based parameter validator implementation.<br>
 * 
 */
public class RegexpValidator implements ParameterValueValidator {

	/** Expression. */
	private String regexp;
	
	/**
	 * Defaults to true, so the one-argument constructor compiles a case sensitive pattern.
	 */
	private boolean caseSensitive = true;
	
	/**
	 * Transient, so it can be null after deserialization; validate recompiles it lazily from
	 * regexp.
	 */
	private transient Pattern pattern;
	
	/**
	 * Constructor.
	 * 
	 * @param regexp - regular expression to validate parameter value against.
	 */
	public RegexpValidator(String regexp) {
		init(regexp);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param regexp - regular expression to validate parameter value against.
	 * @param caseSensitive - whether the matching is case sensitive.
	 */
	public RegexpValidator(String regexp, boolean caseSensitive) {
		// Must be set before init, because init compiles the pattern using this flag.
		this.caseSensitive = caseSensitive;
		init(regexp);
	}
	
	private void init(String regexp) {
		this.regexp = regexp;
		initPattern();
	}
	
	public boolean isCaseSensitive() {
		return caseSensitive;
	}
	
	public RegexpValidator setCaseSensitive(boolean caseSensitive) {
		// The pattern is recompiled only when the flag actually changes.
		if (this.caseSensitive != caseSensitive) {
			this.caseSensitive = caseSensitive;
			initPattern();
		}
		return this;
	}
	
	/**
	 * Validate parameter value against regular expression.
	 * 
	 * @param value - parameter value
	 */
	public void validate(String value) throws DSLParameterValidationException {
		if (pattern == null) {
			initPattern();
		}
		// matches() needs the whole value to match, not just a part of it.
		if (!pattern.matcher(value).matches()) {
			throw new DSLParameterValidationException("Illegal parameter value: '" + value + "', regexp: " + regexp);
		}
	}
	
	private void initPattern() {
		// The case insensitive form prepends "(?i)^". For example, "ab" becomes "(?i)^ab".
		pattern = Pattern.compile(caseSensitive ? regexp : "(?i)^" + regexp);
	}
}
