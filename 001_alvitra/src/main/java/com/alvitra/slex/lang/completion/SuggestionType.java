/*
 * Kinds of suggestion: SEQUENCE marks composites, and runs of adjacent TOKEN children merge on
 * compress.
 */
package com.alvitra.slex.lang.completion;

public enum SuggestionType
{
	SEQUENCE,
	TOKEN,
	TYPED_PARAMETER,
	METHOD,
	SYNTAX
}
