/*
 * Command-line tool that packs a module directory into an FRM file: args[0] is the source
 * directory and args[1] the target file. The manifest and the build manifest at the directory root
 * go in first. A recursive walk then adds each subdirectory before its contents, with entry names
 * taken relative to the root.
 */
package com.alvitra.runtime.mf.operation.frm;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Collectors;

/**
 * Create FRM file from directory
 */
public class FrmFileWriterFromDirectory {

    public static void main(String[] args) throws IOException {
        String frmDirectory = args[0]; // 1st argument: path to the Fabric Resource Module directory
        String targetFrm = args[1]; // argument 2 path to the created frm file
        File targetFrmFile = new File(targetFrm);
        try (FrmFileWriter writer = new FrmFileWriter(targetFrmFile.getAbsolutePath())) {
            addFile(writer, frmDirectory, FrmFile.MANIFEST);
            addFile(writer, frmDirectory, FrmFile.BUILD_MANIFEST);
            addFiles(Paths.get(frmDirectory), Paths.get(frmDirectory), writer);
        }
    }

    private static void addFile(FrmFileWriter writer, String frmDirectory, String fileName) throws IOException {
        File file = new File(frmDirectory, fileName);
        if (file.exists()) {
            writer.addFile(fileName, file);
        }
    }

    private static void addFiles(Path root, Path dir, FrmFileWriter writer) throws IOException {
        for (Path path : Files.list(dir).collect(Collectors.toList())) {
            if (path.toFile().isDirectory()) {
                writer.addDirectory(root.relativize(path).toString(), path.toFile());
                addFiles(root, path, writer);
            } else {
                // Skips every file whose path ends with either manifest name, at any depth, so the
                // root manifests already added in main are not written twice.
                if (!path.toString().endsWith(FrmFile.BUILD_MANIFEST) && !path.toString().endsWith(FrmFile.MANIFEST)) {
                    writer.addFile(root.relativize(path).toString(), path.toFile());
                }
            }
        }
    }
}
