package com.alvitra.lib.filter;

import com.alvitra.lib.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers that parse dot-separated filters with the metacharacters #, * and ! and match
 * dot-separated patterns against them. A composite filter joins several subfilters with '&' and
 * matches when any one of them matches.
 */
public class FilterUtils {

    /**
     * Batch filter evaluation.
     *
     * @param pattern: pattern to be matched against filter.
     * @param filter: filter containing one or more ('&' separated) filters to be matched against pattern.
     *
     * @return true if pattern matches filter.
     */
    public static boolean matches(String pattern, String filter) throws FilterFormatException {
        return matches(pattern, new CompositeFilter(filter));
    }

    /**
     * Checks if pattern matches filter.
     *
     * @param pattern filter parameter to be match filter against
     * @param filter filter
     *
     * @return true if pattern matches filter, false otherwise.
     */
    public static boolean matches(String pattern, Filter filter) {
        // A filter without metacharacters needs an exact string match. Otherwise the pattern is
        // compared token by token.
        boolean result = false;
        if (!filter.hasMetacharacters) {
            if (pattern.equals(filter.stringForm)) {
                result = true;
            }
        } else if (matchesComplex(pattern, filter.tokens)) {
            result = true;
        }
        return result;
    }

    /**
     * Checks if pattern matches composite filter.
     *
     * @param pattern filter parameter to be match filter against
     * @param filter composite filter allowing multiple subfilters matching.
     *
     * @return true if pattern matches at least one of filter subfilters, false otherwise.
     */
    public static boolean matches(String pattern, CompositeFilter filter) {
        // Any subfilter matching is enough, so '&' works as OR here. A composite with no
        // subfilters never matches.
        return filter.filters.stream().anyMatch(f -> FilterUtils.matches(pattern, f));
    }

    /**
     * Checks if filter is generic (implements pattern matching).
     *
     * @param filter filter to be checked.
     *
     * @return true if filter is generic, false otherwise.
     */
    public static boolean isGenericFilter(String filter) {
        // A string that fails to parse is reported as not generic instead of throwing.
        try {
            return new CompositeFilter(filter).hasMetacharacters();
        } catch (FilterFormatException e) {
            // Invalid filters are not generic.
        }
        return false;
    }

    static List<String> splitIntoSubfilters(String filters) throws FilterFormatException {
        List<String> result = new ArrayList<>();
        splitIntoSubfilters(filters, result);
        return result;
    }

    static void splitIntoSubfilters(String filters, List<String> subfilters) throws FilterFormatException {
        StringUtils.splitWithTrim(filters, '&', subfilters);
        // Rejects an empty filter and empty subfilters. For example "a&&b" and "a& &b" (after
        // trimming) both fail.
        checkFormat(!subfilters.isEmpty() && !subfilters.contains(""), filters);
    }

    /**
     * Fills tokens in order and returns true if any token has a metacharacter. A token format
     * error is rethrown with the whole filter text in the message.
     */
    static boolean splitIntoTokens(String filter, List<FilterToken> tokens) throws FilterFormatException {
        try {
            List<String> stringTokens = StringUtils.split(filter, '.');
            checkFormat(!stringTokens.isEmpty());

            boolean hasMetacharacters = false;
            for (int i = 0; i < stringTokens.size(); i++) {
                FilterToken token = new FilterToken(stringTokens.get(i));
                // Only the last token may carry '#', so the position is passed on to the check.
                hasMetacharacters |= checkFilterToken(token, i == stringTokens.size() - 1);
                tokens.add(token);
            }
            return hasMetacharacters;
        } catch (FilterFormatException e) {
            throwFilterFormatException(filter);
        }
        return false;
    }

    static List<Filter> splitIntoFilters(String filters) throws FilterFormatException {
        List<Filter> result = new ArrayList<>();
        splitIntoFilters(filters, result);
        return result;
    }

    static void splitIntoFilters(String filters, List<Filter> result) throws FilterFormatException {
        for (String subfilter : splitIntoSubfilters(filters)) {
            result.add(new Filter(subfilter));
        }
    }

    static boolean matchesComplex(String pattern, List<FilterToken> filterTokens) {
        // A leading bare '#' can only be the sole token, since '#' must come last, so it matches
        // every pattern.
        if (filterTokens.get(0).isSharp) {
            // Everything matches #.
            return true;
        }

        List<String> patternTokens = StringUtils.split(pattern, '.');
        for (int i = 0; i < patternTokens.size(); i++) {
            if (i >= filterTokens.size()) {
                // The filter contains less tokens than the pattern and the last token is not sharp (# metacharacter).
                return false;
            }

            FilterToken filterToken = filterTokens.get(i);
            String patternToken = patternTokens.get(i);

            // A bare '#' in a later position matches the current token and all the rest, including
            // a single remaining token.
            if (filterToken.isSharp) {
                // # wildcard matches everything to the end of pattern.
                return true;
            }
            if (filterToken.isWildcard) {
                // * wildcard matches one and only one token.
                continue;
            }
            if (filterToken.isNegated) {
                // A prefix '#' token is always the last filter token, so the result is decided
                // here. The negated form flips only this final comparison.
                if (filterToken.hasSharp) {
                    return !matchesWithSharp(patternToken, filterToken.name, i == patternTokens.size() - 1);
                }
                if (filterToken.hasWildcard) {
                    // A negated prefix rejects the pattern when the token extends the prefix. A
                    // token equal to the prefix still passes.
                    if (matchesWithWildcard(patternToken, filterToken.name)) {
                        return false;
                    }
                } else {
                    if (patternToken.equals(filterToken.name)) {
                        // Negated token matches, return false.
                        return false;
                    }
                }
            } else {
                if (filterToken.hasSharp) {
                    return matchesWithSharp(patternToken, filterToken.name, i == patternTokens.size() - 1);
                }
                if (filterToken.hasWildcard) {
                    if (!matchesWithWildcard(patternToken, filterToken.name)) {
                        return false;
                    }
                } else {
                    if (!patternToken.equals(filterToken.name)) {
                        return false;
                    }
                }
            }
        }
        // Pattern and filter must have the same number of tokens.
        return (patternTokens.size() == filterTokens.size());
    }

    /**
     * Prefix match where the token must be longer than the prefix if it is the pattern's last
     * token. For example filter "ab#" matches "abc" and "ab.x", but not a final "ab".
     */
    static boolean matchesWithSharp(String patternToken, String filterToken, boolean isLastPatternToken) {
        return patternToken.startsWith(filterToken) && (patternToken.length() > filterToken.length() || !isLastPatternToken);
    }

    /**
     * The token must strictly extend the prefix. For example "ab*" matches "abc" but not "ab".
     */
    static boolean matchesWithWildcard(String patternToken, String filterToken) {
        return patternToken.startsWith(filterToken) && patternToken.length() > filterToken.length();
    }

    /**
     * Validates a token and strips its metacharacter from name, setting the matching flag. Returns
     * true when a metacharacter was found. Because '#' and '*' must be last, returning early skips
     * nothing.
     */
    static boolean checkFilterToken(FilterToken token, boolean isLastToken) throws FilterFormatException {
        checkFormat(token.name.length() != 0);

        boolean hasMetacharacters = false;
        for (int i = 0; i < token.name.length(); i++) {
            char c = token.name.charAt(i);
            if (c == '#') {
                // # metacharacter should be the last character in the token, and the last character of filter.
                checkFormat(i == token.name.length() - 1 && isLastToken);
                if (i == 0) {
                    token.isSharp = true;
                } else {
                    token.hasSharp = true;
                    token.name = token.name.substring(0, i);
                }
                return true;
            } else if (c == '*') {
                // * metacharacter should be the last character in the token.
                checkFormat(i == token.name.length() - 1);
                if (i == 0) {
                    token.isWildcard = true;
                } else {
                    token.hasWildcard = true;
                    token.name = token.name.substring(0, i);
                }
                return true;
            } else if (c == '!') {
                // ! metacharacter should be the first character in the token, followed by a non metacharacter.
                checkFormat(i == 0 && token.name.length() > 1);
                // Safe because the check above guarantees length > 1. Forms like "!*" and "!#" are
                // rejected.
                char nc = token.name.charAt(1);
                checkFormat(nc != '*' && nc != '#');
                token.name = token.name.substring(1);
                token.isNegated = true;
                hasMetacharacters = true;
            } else {
                // Only a restricted set of characters is allowed.
                checkFormat(Character.isJavaIdentifierPart(c) || c == '[' || c == ']' || c == '-');
            }
        }
        return hasMetacharacters;
    }

    static void checkFormat(boolean condition) throws FilterFormatException {
        if (!condition) {
            throw new FilterFormatException();
        }
    }

    static void checkFormat(boolean condition, String filter) throws FilterFormatException {
        if (!condition) {
            throwFilterFormatException(filter);
        }
    }

    static void throwFilterFormatException(String filter) throws FilterFormatException {
        throw new FilterFormatException("Filter '" + filter + "' has invalid format.");
    }
}
