/*
 * Gzip-compresses one file into another and extracts it back, copying through a 64 KB buffer.
 * Source and target are opened through FileSystem objects, and the File overloads pass absolute
 * paths with local file systems.
 */
package com.alvitra.lib.utils;

import com.alvitra.lib.fs.client.FileSystem;
import com.alvitra.lib.fs.client.local.LocalFileSystem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Gzip utils
 */
public class GzipUtils
{
    /** Character used to separate paths in zip files. */
    public static final char ZIP_FILE_SEPARATOR = '/';

    public static void compress(final File sourceFile, final File targetFile)
    throws IOException
    {
        compress(sourceFile.getAbsolutePath(), targetFile.getAbsolutePath(),
                new LocalFileSystem(), new LocalFileSystem());
    }

    public static void compress(final String sourceFile, final String targetFile,
                                final FileSystem sourceFileSystem,
                                final FileSystem targetFileSystem)
    throws IOException
    {
        byte[] buffer = new byte[0x10000]; // 64k
        int bytes_read;

        // Try-with-resources closes the input first and the gzip stream last; closing the gzip
        // stream writes the gzip trailer and closes the target.
        try (GZIPOutputStream zip = new GZIPOutputStream(new BufferedOutputStream(targetFileSystem.openForWrite(targetFile)));
             InputStream inputStream = sourceFileSystem.open(sourceFile))
        {
            // Copying stops when read returns zero or end of stream.
            while ((bytes_read = inputStream.read(buffer)) > 0)
                zip.write(buffer, 0, bytes_read);
        }
    }

    public static void extract(final File sourcePath, final File targetFile)
    throws IOException
    {
        extract(sourcePath.getAbsolutePath(), targetFile.getAbsolutePath(),
                new LocalFileSystem(), new LocalFileSystem());
    }

    public static void extract(final String sourcePath, final String targetFile,
                               final FileSystem sourceFileSystem,
                               final FileSystem targetFileSystem)
    throws IOException
    {
        byte[] buffer = new byte[0x10000]; // 64k
        int bytes_read;

        // The gzip header is read when GZIPInputStream is constructed, so a source that is not
        // gzip data fails here with an IOException.
        try (GZIPInputStream zip = new GZIPInputStream(new BufferedInputStream(sourceFileSystem.open(sourcePath)));
             OutputStream outputStream = targetFileSystem.openForWrite(targetFile))
        {
            while ((bytes_read = zip.read(buffer)) > 0)
                outputStream.write(buffer, 0, bytes_read);
        }
    }
}
