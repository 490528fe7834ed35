/*
 * Helpers for URI strings that split a path into fragments, take the remainder after a fragment,
 * normalize, fill template placeholders, and compute a common path prefix for templates.
 * nextFragment and getRemainingUri work as a pair: the index the first returns is where the second
 * cuts.
 */
package com.alvitra.sef.network.http.server.uri;

import com.alvitra.Trace;
import com.alvitra.lib.utils.URLUtils;
import com.alvitra.sef.network.http.server.apicustomizer.UriMatcher;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class UriUtils {
    private static Pattern slashplus = Pattern.compile("/+");

    /**
     * Trims, collapses runs of slashes, drops trailing slashes and lowercases: " /A//b/ " gives
     * /a/b, and / alone gives an empty string.
     */
    public static String trimUri(String uri) {
        uri = uri.trim();
        uri = slashplus.matcher(uri).replaceAll("/");
        int i;
        for (i = uri.length() - 1; i >= 0 && uri.charAt(i) == '/'; i--) {
        }
        uri = uri.substring(0, i + 1).toLowerCase();
        return uri;
    }

    // Stores the next non-empty path fragment in fragment[0] and returns the index just past it.
    public static int nextFragment(String uri, int index, String[] fragment) {
        // The returned index is the slash ending the fragment, or the length, not the character
        // after it: for /a/b from 0 the fragment is a and 2 is returned, so getRemainingUri gives
        // /b.
        fragment[0] = "";
        while (index < uri.length() && (uri.charAt(index) == '/' || uri.charAt(index) == ' ')) {
            index++;
        }
        if (index >= uri.length()) {
            return index;
        }
        int fragmentEndIndex = uri.indexOf('/', index);
        if (fragmentEndIndex == -1) {
            fragmentEndIndex = uri.length();
        }
        int resultIndex = fragmentEndIndex;
        fragmentEndIndex--;
        while (fragmentEndIndex > index && (uri.charAt(fragmentEndIndex) == '/' || uri.charAt(fragmentEndIndex) == ' ')) {
            fragmentEndIndex--;
        }
        fragmentEndIndex++;
        if (fragmentEndIndex > index) {
            fragment[0] = uri.substring(index, fragmentEndIndex).trim();
        } else {
            fragment[0] = "";
        }
        return resultIndex;
    }

    /**
     * An index at or past the end gives an empty string.
     */
    public static String getRemainingUri(String uri, int index) {
        String remainingUri = "";
        if (index < uri.length()) {
            remainingUri = uri.substring(index).trim();
        }
        return remainingUri;
    }

    public static String format(String uri, String... args) {
        if (args == null || args.length == 0 || uri == null) {
            if (uri != null && uri.endsWith("*")) {
                uri = uri.substring(0, uri.length() - 1);
            }
            return uri;
        }
        int index = 0;
        int startIndex = 0;
        int argIndex = 0;
        StringBuilder builder = new StringBuilder();
        while (argIndex < args.length && (index = uri.indexOf('{', startIndex)) != -1) {
            int endIndex = uri.indexOf('}', index);
            if (endIndex != -1) {
                builder.append(uri.substring(startIndex, index));
                builder.append(encode(args[argIndex++]));
            } else {
                // unclosed brace: the rest is copied as is
                break;
            }
            startIndex = endIndex + 1;
        }

        int endIndex = uri.length();
        if (uri.endsWith("*")) {
            endIndex = uri.length() - 1;
        }
        if (startIndex < uri.length()) {
            builder.append(uri.substring(startIndex, endIndex));
        }
        // a trailing '*' takes the remaining arguments unencoded
        if (endIndex != uri.length()) {
            for (int i = argIndex; i < args.length; i++) {
                builder.append(args[i]);
            }
        }
        return builder.toString();
    }

    /**
     * A null argument stays null; if the encoding exception is thrown, it is logged and the
     * argument returned unencoded.
     */
    public static String encode(String arg) {
        try {
            if (arg != null) {
                arg = URLEncoder.encode(arg, StandardCharsets.UTF_8.name());
            }
        } catch (UnsupportedEncodingException exception) {
            Trace.logException(URLUtils.class, exception, true);
        }
        return arg;
    }

    public static String buildPrefixForUris(String... uris) {
        return buildPrefixForUris(Arrays.asList(uris));
    }

    /**
     * Each template is cut at its first { and normalized by UriMatcher; null entries are skipped,
     * and if no entry is used the result is /. An entry not starting with the prefix cuts the
     * prefix just after the last slash before the first differing character: /api/users against
     * /api/orders differs at 5, the slash is at 4, so /api/ is kept before normalizing.
     */
    public static String buildPrefixForUris(List<String> uris) {
        String prefix = null;
        for (String uri : uris) {
            if (uri == null) {
                continue;
            }

                int pos = uri.indexOf("{");
                if (pos != -1) {
                    uri = uri.substring(0, pos);
                }

            uri = UriMatcher.normalizeUriWithLastSlashRemove(uri);

            if (prefix == null) {
                prefix = uri;
            } else if (!uri.startsWith(prefix)) {
                if (uri.equals("/")) {
                    prefix = uri;
                } else {
                    int i = 0;
                    for (i = 0; i < Math.min(prefix.length(), uri.length()); i++) {
                        if (prefix.charAt(i) != uri.charAt(i)) {
                            i = prefix.lastIndexOf('/', i);
                            break;
                        }
                    }
                    if (i < prefix.length()) {
                        prefix = prefix.substring(0, i + 1);
                        prefix = UriMatcher.normalizeUriWithLastSlashRemove(prefix);
                    }
                }
            }
            // Once the prefix is /, no entry can shorten it further.
            if (prefix.equals("/")) {
                break;
            }
        }

        if (prefix == null) {
            prefix = "/";
        }

        return prefix;
    }

}
