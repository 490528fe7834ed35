/*
 * Supplies the rotated copies of a given file as a list of paths.
 */
package com.alvitra.tools.tailer.impl;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

public interface RotationFilesListProvider {

    public List<Path> list(Path filename) throws IOException;
}
