/*
 * Treats a name as a rotated copy when it differs from the source name and the whole name matches
 * the regular expression, which is compiled once in the constructor.
 */
package com.alvitra.tools.tailer.impl;

import java.util.regex.Pattern;

public class RotationFilenameProviderRegexp implements RotationFilenameProvider {

    private String sourceFile;
    private String regexp;
    private Pattern regexpPattern;

    public RotationFilenameProviderRegexp(String sourceFile, String regexp) {
        this.sourceFile = sourceFile;
        this.regexp = regexp;
        regexpPattern = Pattern.compile(regexp);
    }

    public boolean isRotation(String fileName, String rotatedFile) {
        return !sourceFile.equals(rotatedFile) && regexpPattern.matcher(rotatedFile).matches();
    }
}
