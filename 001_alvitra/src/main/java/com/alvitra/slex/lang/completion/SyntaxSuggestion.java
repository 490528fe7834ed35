package com.alvitra.slex.lang.completion;

import com.alvitra.tools.lexer.BufferUtils;

/**
 * This is intended for suggestions that are neither method calls nor tokens; the syntax text is appended
 * after the token when printed.
 */

public class SyntaxSuggestion extends AbstractSuggestion
{
	private String syntax;

	public SyntaxSuggestion(String token, String syntax)
	{
		this(token, syntax, null);
	}

	public SyntaxSuggestion(String token, String syntax, SuggestionGroup group)
	{
		super(SuggestionType.SYNTAX, token, group);
		this.syntax = syntax;
	}

	public String getSyntax()
	{
		return syntax;
	}

	@Override
	protected void onPrintTail(StringBuilder builder, int offset)
	{
		if (this.syntax != null) {
			if (builder.length() > 0) {
				char c = builder.charAt(builder.length() - 1);
				if (!BufferUtils.isSpace(c) && "([.".indexOf(c) == -1) builder.append(" ");
			}
			builder.append(this.syntax);
		}
	}

}
