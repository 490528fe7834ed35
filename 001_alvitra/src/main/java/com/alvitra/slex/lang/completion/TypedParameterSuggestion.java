/*
 * Suggestion for a named parameter whose printed tail adds the type after a colon, so type "int"
 * appends " : int".
 */
package com.alvitra.slex.lang.completion;

public class TypedParameterSuggestion extends AbstractSuggestion
{
	private String parameterType;
	public TypedParameterSuggestion(String parameterName, String parameterType, SuggestionGroup group)
	{
		super(SuggestionType.TYPED_PARAMETER, parameterName, group);
		this.parameterType = parameterType;
	}

	@Override
	protected void onPrintTail(StringBuilder builder, int offset)
	{
		builder.append(" : ").append(parameterType);
	}
}
