/*
 * Suggests drop box paths for a partly typed word. The word is split into an optional leading
 * quote, a directory part and a name prefix. Entries of that directory that match the scope and
 * start with the prefix are listed through a file system on the current path, directories first
 * with a trailing slash. At the drop box root, shortcuts to accessible folders are added. The
 * result is a DSLCompletion or null.
 */
package com.alvitra.sef.dropbox.dsl;

import com.alvitra.lib.fs.client.FileSystem;
import com.alvitra.lib.utils.Utils;
import com.alvitra.sef.dropbox.DropBoxAccessor;
import com.alvitra.sef.dropbox.DropBoxConnectionService;
import com.alvitra.sef.dropbox.DropBoxUtils;
import com.alvitra.sef.network.http.server.dropbox.DropBoxException;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.ScriptCompleter;
import com.alvitra.slex.lang.completion.SuggestionGroup;
import com.alvitra.slex.lang.completion.TokenSuggestion;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class DropBoxPathCompleter implements ScriptCompleter<DropBoxConnectionService> {
    public enum PathScope {
        ALL,
        FILES,
        DIRECTORIES
    }

    private PathScope pathScope;
    /**
     * When null, the connection's own notation decides both whether to list and how the file
     * system is opened.
     */
    private DropBoxAccessor.DropBoxPathNotation dropBoxPathNotation;
    /**
     * Set true in the constructor and never changed in this class, so folder shortcuts always get
     * the quote start in front, which is '[' unless the word opened with a double quote.
     */
    private boolean quoted;

    public DropBoxPathCompleter() {
        this(PathScope.ALL);
    }

    public DropBoxPathCompleter(PathScope pathScope) {
        this(pathScope, null);
    }

    public DropBoxPathCompleter(PathScope pathScope, DropBoxAccessor.DropBoxPathNotation pathNotation) {
        this.pathScope = pathScope;
        this.dropBoxPathNotation = pathNotation;
        quoted = true;
    }

    @Override
    public DSLCompletion complete(String word, String expandedWord, DropBoxConnectionService callable, MFSession session) {
        String namePrefix = "";
        String path = word;
        boolean quotedCurrent = false;
        char quoteStart = '[', quoteEnd = 0;
        // For example the word [rep leaves path rep, which the split below turns into an empty
        // directory part and the prefix rep; the completion offset stays [rep.
        if (path.startsWith("[") || path.startsWith("\"")) {
            quoteStart = path.charAt(0);
            path = path.substring(1);
            quotedCurrent = true;
            quoteEnd = quoteStart == '[' ? ']' : quoteStart;
        }

        // Once the word contains a slash it no longer counts as quoted, so offsets use the bare
        // prefix.
        if (path.indexOf("/") != -1) {
            quotedCurrent = false;
        }

        // The word is split after the last File.separatorChar: docs/rep gives directory docs/ and
        // prefix rep. A word with no separator is all prefix.
        if (!path.endsWith("/")) {
            final int pos = path.lastIndexOf(File.separatorChar);
            namePrefix = path.substring(pos + 1);
            path = path.substring(0, pos + 1);
        }

        List<String> suggestions = new ArrayList<>();

        if (namePrefix.equals(".")) {
            suggestions.add("./");
        }

        if (path.length() == 0) {
            path = ".";
        }

        String finalNamePrefix = namePrefix;
        // The directory is listed when OS notation applies, or when the current path or the typed
        // directory is neither empty nor a dot. Otherwise, at the root in the other notation, only
        // folder shortcuts are offered.
        if (dropBoxPathNotation != null && dropBoxPathNotation == DropBoxAccessor.DropBoxPathNotation.OS || dropBoxPathNotation == null && callable.getDropBoxPathNotation() == DropBoxAccessor.DropBoxPathNotation.OS ||
                !DropBoxUtils.isEmptyOrDotPath(callable.getCurrentPath()) || !DropBoxUtils.isEmptyOrDotPath(path)) {
            DropBoxAccessor dropBoxAccessor = callable.getDropBoxAccessor();
            if (dropBoxAccessor.isS3() && !path.endsWith("/")) {
                path += "/";
            }

            try (FileSystem fileSystem = dropBoxAccessor.createFileSystemOnPath(callable.getCurrentPath(), session.getOwnerName(),
                    dropBoxPathNotation != null ? dropBoxPathNotation : callable.getDropBoxPathNotation())) {
                List<String> files = new ArrayList<>();

                fileSystem.list(path).stream()
                        .filter(fileInfo ->
                                // match scope
                                (pathScope == PathScope.ALL || pathScope == PathScope.DIRECTORIES && fileInfo.isDirectory() || pathScope == PathScope.FILES && !fileInfo.isDirectory()) &&
                                        // match name prefix
                                        fileInfo.getName().startsWith(finalNamePrefix)
                        )
                        .forEach(fileInfo -> {
                            if (fileInfo.isDirectory()) {
                                suggestions.add(fileInfo.getName().endsWith("/") ? fileInfo.getName() : fileInfo.getName() + "/");
                            } else {
                                files.add(fileInfo.getName());
                            }
                        });

                // Directories, including any ./ added above, come before files, and each group is
                // sorted.
                Collections.sort(suggestions, String::compareTo);
                Collections.sort(files, String::compareTo);

                suggestions.addAll(files);
            } catch (Exception e) {
                throw new DropBoxException(Utils.formatExceptionWithUnrepeatedCauses(e));
            }
        }

        // Shortcuts are offered only at the root, for scopes that allow directories, and when the
        // word has no slash. A folder qualifies when the user has at least one ACL entry in its
        // folder context.
        if (DropBoxUtils.isEmptyOrDotPath(callable.getCurrentPath()) && (pathScope == PathScope.ALL || pathScope == PathScope.DIRECTORIES) &&
                (word == null || !word.contains("/"))) {
            boolean finalQuotedCurrent = quotedCurrent;
            char finalQuoteStart = quoteStart;
            suggestions.addAll(callable.getDropBoxAccessor().getDropBox().getFolders().stream()
                    // Filter shortcuts to folders the user has access at least to one of held files in.
                    .filter(folder -> DropBoxUtils.getUserAcl(folder.getAclFolderContext(), session.getOwnerName(), null).size() > 0)
                    .map(folder -> DropBoxUtils.buildFolderShortcut(folder.getName()))
                    .filter(n -> n.startsWith(finalNamePrefix))
                    .map(n -> quoted || finalQuotedCurrent ? finalQuoteStart + n : n)
                    .collect(Collectors.toList()));
        }

        // When quoted, the opening quote is part of the prefix being replaced; a null completion
        // is returned as is, with no suggestions added.
        DSLCompletion response = DSLCompletion.buildPrefixAndCompletion(quotedCurrent ? quoteStart + namePrefix : namePrefix, suggestions);

        if (response != null) {
            for (String s : suggestions) {
                response.addSuggestion(new TokenSuggestion(s, SuggestionGroup.PATH).setOffset(quotedCurrent ? quoteStart + namePrefix : namePrefix));
            }
            response.checkAndCompress();
            response.moveSingleSuggestionToCompletion();
        }

        return response;
    }
}
