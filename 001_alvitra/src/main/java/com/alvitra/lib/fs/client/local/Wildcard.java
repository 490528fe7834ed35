package com.alvitra.lib.fs.client.local;

import com.alvitra.lib.utils.Pair;

import java.util.regex.Pattern;

/**
 * Wildcard contains a wildcard information and method to filter names with it
 * Wildcard allows the next wildcard symbols:
 *      '*' - maps to "0 or more matching characters" i.e. ".*" in regexp
 */
public class Wildcard {

    private final Pattern pattern;

    /**
     * Original pattern text, kept so that format can append it to deeper paths.
     */
    private String wildcard;

    public Wildcard(String wildcard) {
        this.wildcard = wildcard;
        // Only '.' is escaped before '*' becomes '.*'; other regex characters keep their regex
        // meaning. For example "*.xml" compiles to ".*\.xml".
        String regexp = wildcard;
        // screen "."
        regexp = regexp.replace(".", "\\.");
        // convert '*' to '.*'
        regexp = regexp.replace("*", ".*");

        pattern = Pattern.compile(regexp);
    }

    public boolean accept(String name) {
        // matches() requires the whole name to fit, so "*.xml" accepts "qwer.xml" but not
        // "qwer.xml.bak" or "qwer".
        return pattern.matcher(name).matches();
    }

    public String format(String path) {
        return path.endsWith("/") || path.endsWith("\\") ? path + wildcard : path + "/" + wildcard;
    }

    private static Pair<String, String> splitPath(String path) {
        path = path.trim();
        int pos = Math.max(path.lastIndexOf("/"), path.lastIndexOf("\\"));
        String firstPart = (pos >= 0) ? path.substring(0, pos + 1) : ".";
        String lastPart = (pos >= 0) ? path.substring(pos + 1) : path;
        return new Pair<>(firstPart, lastPart);
    }

    public static boolean isWildcard(String path) {
        return splitPath(path).second.contains("*");
    }

    public static Wildcard extractWildcard(String path) {
        if (isWildcard(path)) {
            return new Wildcard(splitPath(path).second);
        }
        else {
            return null;
        }
    }

    public static String extractWildcardPath(String path) {
        if (isWildcard(path)) {
            return splitPath(path).first;
        }
        else {
            return path;
        }
    }

    @Override
    public String toString() {
        return "Wildcard{" +
                ", wildcard='" + wildcard + '\'' +
                '}';
    }

    public String getWildcard() {
        return wildcard;
    }

    public static void main(String[] args) {
        {
            String path = ".";
            System.out.println();
            System.out.println(path);
            System.out.println(isWildcard(path));
        }
        {
            String path = "*";
            System.out.println();
            System.out.println(path);
            System.out.println(isWildcard(path));
            System.out.println(extractWildcard(path));
            System.out.println(extractWildcardPath(path));
            System.out.println(extractWildcard(path).accept("qwer"));
        }
        {
            String path = "*.xml";
            System.out.println();
            System.out.println(path);
            System.out.println(isWildcard(path));
            System.out.println(extractWildcard(path));
            System.out.println(extractWildcardPath(path));
            System.out.println(extractWildcard(path).accept("qwer"));
            System.out.println(extractWildcard(path).accept("qwer.xml"));
        }
        {
            String path = "f/g/*.xml";
            System.out.println();
            System.out.println(path);
            System.out.println(isWildcard(path));
            System.out.println(extractWildcard(path));
            System.out.println(extractWildcardPath(path));
            System.out.println(extractWildcard(path).accept("qwer"));
            System.out.println(extractWildcard(path).accept("qwer.xml"));
        }
        {
            String path = "/*.xml";
            System.out.println();
            System.out.println(path);
            System.out.println(isWildcard(path));
            System.out.println(extractWildcard(path));
            System.out.println(extractWildcardPath(path));
            System.out.println(extractWildcard(path).accept("qwer"));
            System.out.println(extractWildcard(path).accept("qwer.xml"));
        }
    }
}
