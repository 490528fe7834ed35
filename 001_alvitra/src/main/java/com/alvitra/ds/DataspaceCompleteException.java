package com.alvitra.ds;

import com.alvitra.slex.lang.completion.DSLCompletion;

/**
 * Dataspace exception that can contains a completion result.
 * 
 */
public class DataspaceCompleteException extends DataspaceException {

	/** Optional completion. */
	private DSLCompletion completion = null;

	// constructors

	/**
	 * Instantiates a new dataspace complete exception. Default empty message
	 * will be used. Completion will be null.
	 */
	public DataspaceCompleteException() {
		// Passes an empty message rather than null, so message text is never null here.
		super("");
	}

	/**
	 * Instantiates a new dataspace complete exception. Default empty message
	 * will be used.
	 * 
	 * @param completion
	 *            the completion result
	 */
	public DataspaceCompleteException(DSLCompletion completion) {
		super("");
		// May be null; callers must check getCompletion() before use.
		this.completion = completion;
	}

	/**
	 * Return {@link DSLCompletion} object.
	 * 
	 * @return the {@link DSLCompletion} object.
	 */
	public DSLCompletion getCompletion() {
		return completion;
	}

	/**
	 * Sets {@link DSLCompletion} object.
	 */
	public void setCompletion(DSLCompletion completion) {
		// Replaces any completion set earlier, including with null.
		this.completion = completion;
	}
}
