/*
 * Completes file paths by handing the typed text to a file utilities object that the session
 * creates for the given callable. When quoting is expected, it acts only on an opened but unclosed
 * single quote and strips that quote first.
 */
package com.alvitra.slex.lang.parameter;

import com.alvitra.Trace;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.ScriptCompleter;

/**
 * Completer for file paths in scripts.
 */
public class SLFilePathCompleter<T> implements ScriptCompleter<T> {

	private boolean inQuotes;
	
	public SLFilePathCompleter() {
		this(true);
	}
	
	public SLFilePathCompleter(boolean inQuotes) {
		this.inQuotes = inQuotes;
	}
	
	@Override
	public DSLCompletion complete(String script, String stringBefore, T callable, MFSession session) {
		if (inQuotes) {
			// For example, "'dir/fi" completes "dir/fi" and "'" completes an empty path, while
			// "'dir'" and unquoted text return null.
			if (script.startsWith("'") && (script.length() <= 1 || !script.endsWith("'"))) {
				try {
					return session.<T>createSLFileUtilsFactory(callable).create(session, script.substring(1)).complete();
				} catch (Exception e) {
					// Any failure is only logged at debug level and turned into a null result.
					Trace.logDebug(this, "Execution complete request failed. Cause: {}", e.getMessage());
					return null;
				}
			} else {
				return null;
			}
		} else {
			try {
				return session.<T>createSLFileUtilsFactory(callable).create(session, script).complete();
			} catch (Exception e) {
				Trace.logDebug(this, "Execution complete request failed. Cause: {}", e.getMessage());
				return null;
			}
		}
	}	

}
