/*
 * Suggests local file system entries for a path being typed inside single quotes. The typed text
 * is split into a directory part, which is listed, and a name prefix, which filters the entries.
 * File system roots and "./" are offered when no directory is given. Directories come first with a
 * trailing separator, then files, each group sorted, and the result goes to a DSLCompletion built
 * from the prefix.
 */
package com.alvitra.slex.lang.parameter;

import com.alvitra.lib.utils.StringUtils;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.ScriptCompleter;
import com.alvitra.slex.lang.completion.SuggestionGroup;
import com.alvitra.slex.lang.completion.TokenSuggestion;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalPathCompleter implements ScriptCompleter<Object> {
    /**
     * Restricts the listed entries to files, to directories, or to both.
     */
    public enum PathScope {
        ALL,
        FILES,
        DIRECTORIES
    };

    private PathScope pathScope;

    public LocalPathCompleter() {
        this(PathScope.ALL);
    }

    public LocalPathCompleter(PathScope pathScope) {
        this.pathScope = pathScope;
    }

    @Override
    public DSLCompletion complete(String script, String processedScript, Object callable, MFSession session) {
        // Completes only while the opening quote is unclosed: "'" and "'/us" complete, while
        // "'/us'" returns null.
        if (script.startsWith("'") && (script.length() <= 1 || !script.endsWith("'"))) {
            return completePath(script.substring(1));
        } else {
            return null;
        }
    }

    public DSLCompletion completePath(String pathPrefix) {
        String namePrefix = "";
        String basePath = pathPrefix;
        // A path ending in a separator is a whole directory with an empty name prefix; otherwise
        // the text after the last separator is the prefix, so "/us" gives base "/" and prefix
        // "us".
        if (!StringUtils.endsWithAny(pathPrefix, "\\", "/")) {
            int pos = StringUtils.lastIndexOfAny(pathPrefix, "\\", "/");
            namePrefix = pathPrefix.substring(pos + 1);
            basePath = pathPrefix.substring(0, pos + 1);
        }

        List<String> suggestions = new ArrayList<>();
        if (basePath.length() == 0) {
            for (File f : File.listRoots()){
                if (f.getPath().startsWith(namePrefix)) {
                    suggestions.add(f.getPath());
                }
            }
            if (namePrefix.length() == 0) {
                suggestions.add("." + File.separator);
            }
        }

        // A lone "." gets "./" offered, using the platform separator.
        if (pathPrefix.equals(".")) {
            suggestions.add("." + File.separator);
        }
        if (basePath.length() > 0) {
            final String namePrefixFinal = namePrefix;
            // Entries starting with "." are hidden unless a name prefix was typed.
            File[] files = new File(basePath).listFiles(file -> (pathScope == PathScope.ALL || (pathScope == PathScope.DIRECTORIES && file.isDirectory()) || (pathScope == PathScope.FILES && !file.isDirectory())) && file.getName().startsWith(namePrefixFinal) && (namePrefixFinal.length() > 0 || !file.getName().startsWith(".")));
            List<String> fileSuggestions = new ArrayList<>();
            // listFiles returns null when the base path is not a directory or cannot be read,
            // which leaves only the earlier suggestions.
            if (files != null) {
                for(File file : files) {
                    if (file.isDirectory()) {
                        suggestions.add(file.getName() + File.separator);
                    } else {
                        fileSuggestions.add(file.getName());
                    }
                }
            }
            // Sorting happens before files are appended, so directories and roots come before
            // files.
            suggestions.sort(String::compareTo);
            fileSuggestions.sort(String::compareTo);
            suggestions.addAll(fileSuggestions);
        }

        DSLCompletion completion = DSLCompletion.buildPrefixAndCompletion(namePrefix, suggestions);

        if (completion != null) {
            for (String suggestion : suggestions) {
                completion.addSuggestion(new TokenSuggestion(formatSuggestion(suggestion), SuggestionGroup.PATH).setOffset(namePrefix));
            }
            completion.checkAndCompress();
            completion.moveSingleSuggestionToCompletion();
        }

        return completion;
    }

    private static String formatSuggestion(String suggestion) {
        // A trailing backslash is doubled, so "dir\" becomes "dir\\".
        return suggestion.endsWith("\\") ? suggestion + "\\" : suggestion;
    }
}
