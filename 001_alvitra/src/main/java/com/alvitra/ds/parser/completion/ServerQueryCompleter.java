/*
 * Offers "query(" as a server-call completion when the lowercased prefix begins "query", an empty
 * prefix included; for any other prefix it returns null.
 */
package com.alvitra.ds.parser.completion;

import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.PrefixCompleter;
import com.alvitra.slex.lang.completion.SyntaxSuggestion;

public class ServerQueryCompleter implements PrefixCompleter {
	@Override
	public DSLCompletion complete(String prefix) {
		String expectedMethod = "query";
		if (expectedMethod.startsWith(prefix.toLowerCase())) {
			return new DSLCompletion().setCompletion(new SyntaxSuggestion(expectedMethod + "(", "<server call query>").setOffset(prefix));
		} else {
			return null;
		}
	}

}
