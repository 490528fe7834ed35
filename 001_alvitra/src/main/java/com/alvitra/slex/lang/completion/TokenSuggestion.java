/*
 * Plain text suggestion of type TOKEN that prints nothing after its token; adjacent ones are
 * merged when a sequence compresses.
 */
package com.alvitra.slex.lang.completion;

public class TokenSuggestion extends AbstractSuggestion
{
	public TokenSuggestion(String token)
	{
		this(token, null);
	}

	public TokenSuggestion(String token, SuggestionGroup group)
	{
		super(SuggestionType.TOKEN, token, group);
	}

	@Override
	protected void onPrintTail(StringBuilder builder, int offset)
	{
	}
}
