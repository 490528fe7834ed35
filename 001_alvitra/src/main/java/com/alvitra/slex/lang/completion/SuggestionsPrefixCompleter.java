/*
 * Wraps a fixed set of candidates in a prefix completer. Build indexes each Suggestion in a
 * PrefixTree under its token and any other object under its toString with a fresh placeholder
 * value. It then hands the tree to a PrefixTreeCompleter, to which complete and setSuggestionGroup
 * delegate.
 */
package com.alvitra.slex.lang.completion;

import com.alvitra.slex.lang.PrefixTree;
import com.alvitra.tools.console.autocompletion.PrefixTreeCompleter;

public class SuggestionsPrefixCompleter implements PrefixCompleter
{
	private PrefixTreeCompleter completer;

	/**
	 * Private, so the completer field is set by build before any instance is handed out.
	 */
	private SuggestionsPrefixCompleter()
	{
	}

	@Override
	public DSLCompletion complete(String prefix)
	{
		return completer.completeDsl(prefix);
	}

	public SuggestionsPrefixCompleter setSuggestionGroup(SuggestionGroup suggestionGroup)
	{
		this.completer.setSuggestionGroup(suggestionGroup);
		return this;
	}

	public static SuggestionsPrefixCompleter build(Object... objects)
	{
		PrefixTree<Object> prefixTree = new PrefixTree<>(false);
		prefixTree.setTrimDefinitions(false);
		for(Object suggestion : objects) {
			if (suggestion instanceof Suggestion) {
				prefixTree.add(((Suggestion) suggestion).getToken(), (Suggestion) suggestion);
			} else {
				prefixTree.add(suggestion.toString(), new Object());
			}
		}

		SuggestionsPrefixCompleter result = new SuggestionsPrefixCompleter();
		result.completer = new PrefixTreeCompleter<>(prefixTree);
		return result;
	}
}
