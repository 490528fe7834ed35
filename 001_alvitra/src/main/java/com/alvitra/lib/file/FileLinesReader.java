/*
 * Declares the line-reading operations that the record readers use. The factory's
 * createFileLinesReader returns a DelimitedFileLinesReader as the implementation and configures it
 * for each file format.
 */
package com.alvitra.lib.file;

import java.io.IOException;

public interface FileLinesReader {
    boolean hasNext(boolean commitMark) throws IOException;
    String current();
    String currentWithDelimiter();
    String currentDelimiter();
    long getCurrentStartPositionInBytes();
    int getCurrentWithDelimiterLengthBytes();
    boolean isLastLineFinished();
    void resetCurrentReads();
    int getLastSkippedLines();
    long resetMark(long offsetInBytes) throws IOException;
    String readHeaderLines(int skipLinesFromFrontFile) throws IOException;
}
