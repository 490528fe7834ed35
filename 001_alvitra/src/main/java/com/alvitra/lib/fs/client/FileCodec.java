/*
 * Contract for merging a list of input files into one target file.
 */
package com.alvitra.lib.fs.client;

import java.util.List;

public interface FileCodec {
    void mergeFiles(String targetFile, List<String> inputFiles, String params);

    public static enum FileCodecType {
        BINARY,
        AUDIO
    }
}
