/*
 * Merges files by raw concatenation. The target is created or truncated, each input's bytes are
 * appended in list order, and an empty list yields an empty target.
 */
package com.alvitra.lib.fs.client;

import com.alvitra.lib.utils.FileIOUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class BinaryFileCodec implements FileCodec {
    @Override
    public void mergeFiles(String targetFile, List<String> inputFiles, String filter) {
        try {
            // The filter argument is unused. Any failure is rethrown as a RuntimeException, after
            // try-with-resources has closed and flushed the streams.
            try (FileOutputStream fos = new FileOutputStream(targetFile);
                 BufferedOutputStream mergingStream = new BufferedOutputStream(fos)) {
                for (String file : inputFiles) {
                    byte[] fileBytes = FileIOUtils.getFileContent(new File(file));
                    mergingStream.write (fileBytes);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
