/*
 * Keeps a scratch folder named .tmp under the process working directory, creating it on demand,
 * and builds timestamped file names inside it.
 */
package com.alvitra.lib.fs.client;

import java.io.File;
import java.nio.file.Paths;

public class NodeTmpDirectory {
    public static final String NODE_TMP_DIRECTORY = ".tmp";
    public static void initNodeTmpDirectory() {
        new File(NODE_TMP_DIRECTORY).mkdirs();
    }

    public static File getNodeTmpDiretoryFile() {
        initNodeTmpDirectory();
        return new File(NODE_TMP_DIRECTORY);
    }

    public static File createNodeTmpFile(String relativePath, String filePrefix, String fileSuffix) {
        // A null or empty relativePath resolves to .tmp itself.
        File directory = Paths.get(getNodeTmpDiretoryFile().getPath(), (relativePath != null && relativePath.length() > 0) ? relativePath : "").toFile();
        directory.mkdirs();
        // Only a File object is returned, and nothing is created on disk. Prefix "log" and suffix
        // ".txt" give log_<millis>_.txt.
        return new File(directory, filePrefix + "_" + System.currentTimeMillis() + "_" +  fileSuffix);
    }

    public static String getRelativeFilePathOfNodeRoot(File file) {
        return Paths.get(".").resolve(file.toPath()).normalize().toString();
    }
}
