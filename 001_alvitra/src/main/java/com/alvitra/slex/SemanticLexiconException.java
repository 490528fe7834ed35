/*
 * Error event for the semantic lexicon layer; the lexicon manager throws it with code 7007 when a
 * provider is registered twice for one component type. Each public constructor passes its error
 * code, message, cause and severity unchanged to IAbstractExceptionEvent.
 */
package com.alvitra.slex;

import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.enums.Severity;

public class SemanticLexiconException extends IAbstractExceptionEvent
{
	public static final String EVENT_ID = "exception.slex.SemanticLexicon";

	public SemanticLexiconException(int errorCode, String message)
	{
		super(errorCode, message);
	}

	public SemanticLexiconException(int errorCode, Throwable e)
	{
		super(errorCode, e);
	}

	public SemanticLexiconException(int errorCode, String message, Throwable e)
	{
		super(errorCode, message, e);
	}

	public SemanticLexiconException(int errorCode, String message, Severity severity)
	{
		super(errorCode, message, severity);
	}

	public SemanticLexiconException(int errorCode, Throwable e, Severity severity)
	{
		super(errorCode, e, severity);
	}

	public SemanticLexiconException(int errorCode, String message, Throwable e, Severity severity)
	{
		super(errorCode, message, e, severity);
	}

	protected SemanticLexiconException()
	{
		super();
	}

	protected SemanticLexiconException(String message)
	{
		super(message);
	}

	/**
	 * Fills the inherited eventId and errPrefix fields, tagging events of this type with EVENT_ID
	 * and the "SLE" prefix.
	 */
	protected void init()
	{
		eventId = EVENT_ID;
		errPrefix = "SLE";
	}

	protected String getPrefix()
	{
		return "Semantic Lexicon Exception";
	}
}
