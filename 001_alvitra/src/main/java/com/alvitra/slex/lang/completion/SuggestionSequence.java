/*
 * Combines several suggestions into one ordered composite of type SEQUENCE. The children live in a
 * list: add flattens a sequence argument into its children, while prepend and prependPrefix insert
 * at the front without flattening. The token getters join child tokens up to and including the
 * first child that is not a TOKEN. Compress merges runs of adjacent TOKEN children and unwraps a
 * sequence left with one child. The display methods let each child write into the shared builder
 * in order.
 */
package com.alvitra.slex.lang.completion;

import java.util.ArrayList;
import java.util.List;

public class SuggestionSequence extends Suggestion
{
	private List<Suggestion> sequence = new ArrayList<>();

	public SuggestionSequence()
	{
		super(SuggestionType.SEQUENCE);
	}

	public Suggestion get(int index)
	{
		return sequence.get(index);
	}

	public int size()
	{
		return sequence.size();
	}

	/**
	 * A null argument is ignored, and a sequence argument contributes its children one level deep
	 * rather than itself.
	 */
	public SuggestionSequence add(Suggestion suggestion)
	{
		if (suggestion != null) {
			if (suggestion.isSequence()) {
				for (int i = 0 ; i < suggestion.asSequence().size() ; i++) {
					sequence.add(suggestion.asSequence().get(i));
				}

			} else sequence.add(suggestion);
		}
		return this;
	}

	@Override
	public String getToken()
	{
		return getTokenInternal(false, false);
	}

	@Override
	public void setToken(String token)
	{

	}

	@Override
	public String getTokenFromOffset()
	{
		return getTokenInternal(true, false);
	}

	@Override
	public String getTokenBeforeOffset()
	{
		return getTokenInternal(false, true);
	}

	/**
	 * Stops at the first null token and right after appending the first non-TOKEN child; for
	 * example, TOKEN "select ", METHOD "count", TOKEN "x" gives "select count". The result is null
	 * when the sequence is empty or the first token is null.
	 */
	private String getTokenInternal(boolean fromOffset, boolean beforeOffset)
	{
		StringBuilder builder = null;
		for (Suggestion suggestion : sequence) {
			String token = fromOffset ? suggestion.getTokenFromOffset() : beforeOffset ? suggestion.getTokenBeforeOffset() : suggestion.getToken();
			if (token == null) break;
			if (builder == null) builder = new StringBuilder();
			builder.append(token);
			if (suggestion.getType() != SuggestionType.TOKEN) break;
		}

		return builder != null ? builder.toString() : null;
	}

	@Override
	public int getOffset()
	{
		return sequence.size() > 0 ? sequence.get(0).getOffset() : 0;
	}

	public SuggestionSequence prependPrefix(String prefix)
	{
		if (prefix != null && prefix.length() > 0) {
			sequence.add(0, new TokenSuggestion(prefix).setOffset(prefix.length()));
		}
		return this;
	}

	public Suggestion prepend(Suggestion suggestion)
	{
		if (suggestion != null) {
			sequence.add(0, suggestion);
		}
		return this;
	}

	@Override
	public Suggestion compress()
	{
		// An empty sequence gives null, and a single child is returned as it is, without
		// compressing it.
		if(sequence.size() == 0) return null;
		if(sequence.size() == 1) return sequence.get(0);

		for (int i = 0 ; i < sequence.size() ; i++) {
			Suggestion suggestion = sequence.get(i);
			suggestion = suggestion.compress();
			if (suggestion == null) {
				sequence.remove(i--);
			} else {
				if (suggestion.getType() == SuggestionType.TOKEN) {
					String newToken = suggestion.getToken();
					int newOffset = suggestion.getOffset();
					SuggestionGroup newGroup = suggestion.getGroup();
					int j;
					for (j = i + 1 ; j < sequence.size() ; j++) {
						Suggestion suggestionJ = sequence.get(j);
						if (suggestionJ == null) {
							sequence.remove(j);
							j--;
						}
						if (suggestionJ.getType() != SuggestionType.TOKEN) break;
						newToken += suggestionJ.getToken();
						newOffset += suggestionJ.getOffset();
						newGroup = newGroup == null ? suggestionJ.getGroup() : newGroup;
					}

					// A merged run replaces its first entry; for example, TOKEN "a" with offset 1
					// and TOKEN "b" with offset 2 become TOKEN "ab" with offset 3, taking the
					// first non-null group. The other entries are removed from the end backwards
					// so the indexes stay valid.
					if(j > i + 1) {
						sequence.set(i, new TokenSuggestion(newToken, newGroup).setOffset(newOffset));
						while (j > i + 1) {
							sequence.remove(--j);
						}
					}
				}
			}
		}

		if (sequence.size() == 1) return sequence.get(0);

		return this;
	}

	@Override
	public void getDisplayString(StringBuilder builder)
	{
		for (Suggestion suggestion : sequence) {
			suggestion.getDisplayString(builder);
		}
	}

	@Override
	public void getDisplayStringFromOffset(StringBuilder builder)
	{
		for (Suggestion suggestion : sequence) {
			suggestion.getDisplayStringFromOffset(builder);
		}
	}
}
