/*
 * Filters in-memory name lists against a TokenSet, for finders whose items do not come from an SQL
 * query. With exactly one token, the whole name must match that token as a case-insensitive regex,
 * with "*" turned into a wildcard. With more tokens, the name must contain every AND token and at
 * least one OR token as lowercase substrings.
 */
package com.alvitra.ds.analyze.finder;

import com.alvitra.ds.analyze.Operand;
import com.alvitra.ds.analyze.TokenSet;
import com.alvitra.lib.utils.Pair;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public abstract class OtherTypeFinder implements TypeFinder
{
    protected <T> List<Pair<T, String>>  filterPairsByLikeExp(List<Pair<T, String>> items, Function<T, String> mapper, TokenSet tokenSet)
    {
        // An empty token set skips matching and returns the input list itself.
        if (tokenSet.isEmpty())
        {
            return items;
        }

        // With a single token its operand is ignored; "+ord*" and "ord*" are handled the same way.
        boolean isDefaultAlgo = tokenSet.size() == 1;
        // The pattern is compiled once per call rather than once per item. "ord*" becomes
        // "(?i)ord(.*)", which matches "Orders" but not "MyOrders", because matches() needs the
        // whole string.
        Pattern defaultPattern = Pattern.compile("(?i)" + tokenSet.getTokens().get(0).replace("*", "(.*)"));

        List<String> andTokens = tokenSet.getTokens(Operand.AND);
        List<String> orTokens = tokenSet.getTokens(Operand.OR);

        Predicate<Pair<T, String>> matcher = item ->
        {
            String matchString = mapper.apply(item.first);
            if (isDefaultAlgo)
        {
            return defaultPattern.matcher(matchString).matches();
        }

        // For tokens "+cust ord", "CustomerOrders" passes: it contains "cust", and it also
        // contains "ord".
        return containsAll(matchString, andTokens) && containsAny(matchString, orTokens);
        };

        // The stream keeps the input order, so results keep the order of the items.
        return items.stream().filter(matcher).collect(Collectors.toList());

    }

    protected <T> List<T> filterByLikeExp(List<T> items, Function<T, String> mapper, TokenSet tokenSet)
    {
        // Each item is wrapped in a Pair with a null second value only so the pair-based filter
        // can be reused; the null is never read, because the mapper is applied to first.
        List<Pair<T,String>> pairedItems = items.stream().map(item -> new Pair<T, String>(item, null)).collect(Collectors.toList());
        return filterPairsByLikeExp(pairedItems, mapper, tokenSet).stream().map(p -> p.first).collect(Collectors.toList());
    }


    private boolean containsAll(String inputString, List<String> words)
    {
        // Both sides are lowercased so that the substring checks ignore case.
        inputString = inputString.toLowerCase();
        for (String word : words)
        {
            if (!inputString.contains(word.toLowerCase()))
            {
                return false;
            }
        }
        return true;
    }

    private boolean containsAny(String inputString, List<String> words)
    {
        inputString = inputString.toLowerCase();
        for (String word : words)
        {
            if (inputString.contains(word.toLowerCase()))
            {
                return true;
            }
        }
        return false;
    }

    protected List<String> filterByLikeExp(List<String> items, TokenSet tokenSet)
    {
        // An identity mapper, so each string is matched against itself.
        return filterByLikeExp(items, item -> item, tokenSet);
    }

}
