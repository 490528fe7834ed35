/*
 * Lists the rotated copies of a file by scanning its parent directory for regular files that the
 * name provider accepts. The list is ordered oldest first by last-modified time.
 */
package com.alvitra.tools.tailer.impl;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RotationFilesListByFilenameProvider implements RotationFilesListProvider {

    private RotationFilenameProvider filenameProvider;

    public RotationFilesListByFilenameProvider(RotationFilenameProvider filenameProvider) {
        this.filenameProvider = filenameProvider;
    }

    public List<Path> list(Path filename) throws IOException {
        // Try-with-resources closes the directory stream, releasing its handle even when filtering
        // throws.
        try (Stream<Path> stream = Files.list(filename.getParent())) {
            return stream
                    .filter((p) -> {
                        return p.toFile().isFile() && filenameProvider.isRotation(filename.getFileName().toString(), p.getFileName()
                                .toString());
                    })
                    .sorted(Comparator.comparingLong((f) -> {
                        return f.toFile().lastModified();
                    }))
                    .collect(Collectors.toList());
        }
    }
}
