/*
 * Decides whether a file name is a rotated copy of the source file.
 */
package com.alvitra.tools.tailer.impl;

public interface RotationFilenameProvider {

    public boolean isRotation(String sourceFilename, String rotatedFilename);
}
