/*
 * Carries raw statement text plus an operation timeout under event id e.sys.sl.TextWrapper. The
 * text stays null after the no-argument constructor.
 */
package com.alvitra.sef.dispatcher;

final class SLTextWrapper extends AbstractSLWrapper {
	
	static final String EVENT_ID = "e.sys.sl.TextWrapper";
	
	private String text;
	
	SLTextWrapper() {
		super();
	}
	
	SLTextWrapper(String text, long operationTimeout) {
		super(operationTimeout);
		this.text = text;
	}

	String getText() {
		return text;
	}

}
