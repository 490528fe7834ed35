/*
 * Chooses which rotated file to read next, and is told of bytes read from the live file.
 */
package com.alvitra.tools.tailer.impl;

import java.io.IOException;
import java.nio.file.Path;

public interface RotationResolver {

    public void byteRead(int b);

    public void bytesRead(byte[] bytes, int offset, int length);

    public Path nextRotatedFile() throws IOException;

    public Path nextRotatedFile(Path rotatedFilename) throws IOException;
}
