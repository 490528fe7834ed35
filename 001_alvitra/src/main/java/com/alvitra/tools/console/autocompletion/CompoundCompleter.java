/*
 * Combines the answers of several completers into one DSLCompletion. completeDsl asks each
 * registered completer in insertion order, with the same command and condition, and folds each
 * answer into a running result through mergeCompletions. Empty answers are dropped. When both
 * sides carry a completion, their shared leading text becomes the new completion and both feed the
 * suggestion list; otherwise the later answer's suggestions are appended to the earlier one.
 */
package com.alvitra.tools.console.autocompletion;

import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.TokenSuggestion;
import com.alvitra.tools.lexer.BufferUtils;

import java.util.ArrayList;
import java.util.List;

public class CompoundCompleter extends AbstractCompleter {

    /**
     * Insertion order is the merge order; the same completer may be added twice.
     */
    protected List<Completer> completers = new ArrayList<Completer>();

    public CompoundCompleter()  {  }

    public void addCompleter(Completer completer) {
        completers.add(completer);
    }

    /**
     * Matches by identity rather than equals, removes only the first match, and returns false if
     * the completer is absent.
     */
    public boolean removeCompleter(Completer completer) {
        for (int i = 0; i < completers.size(); i++) {
            if (completers.get(i) == completer) {
                completers.remove(i);
                return true;
            }
        }
        return false;
    }

    @Override
    public DSLCompletion completeDsl(String command, CompleterCondition condition)  {
        // A single completer's answer is returned as is, without the empty-result handling in
        // mergeCompletions; with no completers the loop never runs and null is returned.
        if(completers.size() == 1)  {
            return completers.get(0).completeDsl(command, condition);
        }
        DSLCompletion completion = null;
        for(Completer completer : completers)  {
            completion = mergeCompletions(command, completion,
                    completer.completeDsl(command, condition));
        }
        return completion;
    }

    /**
     * Empty means null, or no completion together with a null or empty suggestion list; any
     * exception the completion carries is ignored here.
     */
    private static boolean noCompletionAndNoSuggestions(DSLCompletion completion)  {
        return (completion == null || (completion.getCompletion() == null
                && ((completion.getSuggestions() == null) || (completion.getSuggestions().size() == 0))));
    }

    public static DSLCompletion mergeCompletions(String command, DSLCompletion c1, DSLCompletion c2)  {
        // When neither side has content, an answer carrying an exception is returned instead of
        // null, with c1 checked first.
        if(noCompletionAndNoSuggestions(c1) && noCompletionAndNoSuggestions(c2))  {
            if(c1 != null && c1.getException() != null)  {
                return c1;
            }
            if(c2 != null && c2.getException() != null)  {
                return c2;
            }
        }
        if((noCompletionAndNoSuggestions(c1)))  {
            c1 = null;
        }
        if((noCompletionAndNoSuggestions(c2)))  {
            c2 = null;
        }
        if(c1 == null)  {
            return c2;
        }
        if(c2 == null)  {
            return c1;
        }
        // If the normalized, lowercased command starts with "alter password " and has more text
        // after it, only the second answer is kept.
        if(command != null)  {
            String normalizedCommand = BufferUtils.normalizeCommand(command).toLowerCase();
            if(normalizedCommand.length() >= 4 && normalizedCommand.startsWith("help"))  {
                command = normalizedCommand.substring(4);
            }  else  if(normalizedCommand.length() >= 1 && normalizedCommand.startsWith("?"))  {
                command = normalizedCommand.substring(1);
            }
            if(normalizedCommand.startsWith("alter password ") && !normalizedCommand.equals("alter password "))  {
                return c2;
            }
        }
        // Example: tokens from offset "select" and "set" share "se"; if both tokens before offset
        // are "alter ", the new completion is "alter se" with offset "alter ". If the tokens share
        // no leading text, no completion is set.
        if(c1.getCompletion() != null && c2.getCompletion() != null)  {
            StringBuilder commonBuilder = new StringBuilder();
            int i = 0;
            String accum = "";
            String t1 = c1.getCompletion().getTokenFromOffset();
            String t2 = c2.getCompletion().getTokenFromOffset();
            while(t1 != null && t2 != null && i < t1.length() && i < t2.length() && t1.charAt(i) == t2.charAt(i))  {
                commonBuilder.append(t1.charAt(i));
                i++;
            }
            t1 = c1.getCompletion().getTokenBeforeOffset();
            t2 = c2.getCompletion().getTokenBeforeOffset();
            if(t1 != null && t1.equals(t2))  {
                accum = t1;
            }
            DSLCompletion retval = new DSLCompletion();
            if(commonBuilder.length() > 0)  {
                retval.setCompletion(new TokenSuggestion(accum + commonBuilder.toString()).setOffset(accum));
            }
            // A completion with no suggestions of its own is listed as a suggestion, so both
            // alternatives stay visible.
            if(c1.getSuggestions().size() == 0)  {
                retval.addSuggestion(c1.getCompletion());
            }
            retval.addSuggestions(c1.getSuggestions());
            if(c2.getSuggestions().size() == 0)  {
                retval.addSuggestion(c2.getCompletion());
            }
            retval.addSuggestions(c2.getSuggestions());
            retval.checkAndCompress();
            // The merged list may turn back into a single completion only when neither input had
            // suggestions.
            if(c1.getSuggestions().size() == 0 && c2.getSuggestions().size() == 0)  {
                retval.moveSingleSuggestionToCompletion();
            }
            return retval;
        }  else  {
            // The arguments are swapped: the second answer's suggestions go into the first, which
            // is changed in place and returned.
            mergeSuggestions(c2, c1);
            c1.checkAndCompress();
            return c1;
        }
    }

    /**
     * Turns each side's completion into a trimmed suggestion when that side has none, clears both
     * completions, then copies c1's suggestions into c2; both arguments are changed.
     */
    private static void mergeSuggestions(DSLCompletion c1, DSLCompletion c2)  {
        if(c2.getCompletion() != null)  {
            if(c2.getSuggestions().size() == 0)  {
                c2.addSuggestion(c2.getCompletion().trim());
            }
            c2.setCompletion(null);
        }
        if(c1.getCompletion() != null)  {
            if(c1.getSuggestions().size() == 0)  {
                c1.addSuggestion(c1.getCompletion().trim());
            }
            c1.setCompletion(null);
        }
        c1.getSuggestions().forEach(suggestion -> c2.addSuggestion(suggestion));
    }

}
