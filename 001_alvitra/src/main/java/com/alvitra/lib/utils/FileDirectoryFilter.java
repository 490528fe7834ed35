/*
 * Matches names case-insensitively by suffix, prefix or substring, whichever setter was called
 * last.
 */
package com.alvitra.lib.utils;

import java.io.File;
import java.io.FilenameFilter;

/**
 * This class provides file filtering capabilities based on file extension, prefix or filter.
 */
public class FileDirectoryFilter implements FilenameFilter
{
    public void setFileExtension(final String ext)
    {
        fileExtension = ext.toLowerCase();
        filePrefix = null;
    }

    public void setFilePrefix(final String prefix)
    {
        filePrefix = prefix.toLowerCase();
        fileExtension = null;
    }

    public void setFileFilter(final String filter)
    {
        fileFilter = filter.toLowerCase();
        // Setting both fields to empty rather than null routes accept to the substring test.
        fileExtension = "";
        filePrefix = "";
    }

    @Override
    public boolean accept(File dir, String name)
    {
        // The mode is read from which field is null: a null prefix selects the suffix test and a
        // null extension selects the prefix test. Example: after setFileExtension(".XML"), the
        // name "a.Xml" is accepted.
        if (filePrefix == null)
            return name.toLowerCase().endsWith(fileExtension);
        else if (fileExtension == null)
            return name.toLowerCase().startsWith(filePrefix);
        else return name.toLowerCase().contains(fileFilter.subSequence(0, fileFilter.length()));
    }

    private String fileExtension;
    private String filePrefix;
    private String fileFilter;
}
