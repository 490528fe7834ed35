/*
 * Callbacks for lifecycle events of a tailed file: found, missing, rotated, truncated, and
 * exceptions raised while reading.
 */
package com.alvitra.tools.tailer;

public interface FileTailerStateListener extends FileTailerListener {

    void onFileNotFound(String message);

    void onFileFound(String message);

    void onFileRotated(String oldFilename, String newFilename);

    void onFileTruncated(String filename);
    
    void onException(Exception e);
}
