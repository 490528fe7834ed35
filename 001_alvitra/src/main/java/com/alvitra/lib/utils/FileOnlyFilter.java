/*
 * Accepts only files that are neither directories nor hidden, then makes the same suffix, prefix
 * or substring choice as FileDirectoryFilter, comparing names case-insensitively.
 */
package com.alvitra.lib.utils;

import java.io.File;
import java.io.FileFilter;

/**
 * This class provides file filtering capabilities based on file extension, prefix and filter.
 */
public class FileOnlyFilter implements FileFilter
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
        // Empty strings make both fields non-null, so accept falls through to the substring test;
        // subSequence over the full length is the whole filter.
        fileExtension = "";
        filePrefix = "";
    }

    @Override
    public boolean accept(File file)
    {
        // Directories and hidden files are rejected before any name test, and when no setter has
        // been called every remaining file is accepted.
        if (file.isDirectory()) return false;
        else if (file.isHidden()) return false;
        else if (filePrefix == null && fileExtension == null) return true;
        else if (filePrefix == null) return file.getName().toLowerCase().endsWith(fileExtension);
        else if (fileExtension == null) return file.getName().toLowerCase().startsWith(filePrefix);
        else return file.getName().toLowerCase().contains(fileFilter.subSequence(0, fileFilter.length()));
    }

    private String fileExtension;
    private String filePrefix;
    private String fileFilter;
}
