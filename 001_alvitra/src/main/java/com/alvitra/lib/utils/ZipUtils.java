package com.alvitra.lib.utils;

import com.alvitra.lib.fs.client.FileInfo;
import com.alvitra.lib.fs.client.FileSystem;
import com.alvitra.lib.fs.client.local.LocalFileSystem;
import com.alvitra.tools.lexer.BufferUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FilenameUtils;

/**
 * A set of utility functions for compressing and de-compressing data into Zip format.
 */
public class ZipUtils {
    public static final char ZIP_FILE_SEPARATOR = '/';

    /**
     * Compresses all the files from the given directory (if sourcePath points to one) or the single
     * file at the sourcePath into a zip file, using the local file system.
     * @param sourcePath the source path for the compressed file or directory
     * @param targetPath the path where the compressed file is to be stored
     */
    public static void compress(File sourcePath, File targetPath) throws IOException {
        compress(sourcePath.getAbsolutePath(), targetPath.getAbsolutePath(),
                 new LocalFileSystem(), new LocalFileSystem());
    }

    /**
     * Compresses all the files from the given directory (if sourcePath points to one) or the single
     * file at the sourcePath into a zip file.
     * @param sourcePath the source path for the compressed file or directory
     * @param targetPath the path where the compressed file is to be stored
     * @param sourceFileSystem the file system where the source path resides
     * @param targetFileSystem the file system where the target path resides
     */
    public static void compress(String sourcePath, String targetPath,
                                FileSystem sourceFileSystem,
                                FileSystem targetFileSystem) throws IOException {
        // One 64 KiB buffer is shared by every addFile call in this compression.
        byte[] buffer = new byte[65536];
        // An existing target is never overwritten; the call fails before anything is created.
        if (targetFileSystem.exists(targetPath)) {
            throw new IOException("Target file " + targetPath + " already exists");
        }

        try (OutputStream outputStream = targetFileSystem.create(targetPath);
             ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(outputStream))) {
            // If the source path is a directory, add all its content to the zip file.
            if (sourceFileSystem.isDirectory(sourcePath)) {
                addDir(zip, sourcePath, "", sourceFileSystem, buffer);
            } else {
                // A single file is stored under its bare name, with no directory prefix.
                addFile(zip, new File(sourcePath).getName(), sourcePath, sourceFileSystem, buffer);
            }
        }
    }

    /** Recursively adds all the files and directories below the namespace in the working directory */
    private static void addDir(ZipOutputStream zip, String workingDir, String namespace,
                               FileSystem sourceFileSystem,
                               byte[] buffer) throws IOException {
        String dir = BufferUtils.unslashString(workingDir + "/" + namespace);
        // Files in this directory are added first, and subdirectories are recursed into only if
        // the directory exists. A directory with no files produces no zip entry.
        if (doAddDir(zip, workingDir, namespace, sourceFileSystem, buffer)) {
            for (FileInfo dataFile : sourceFileSystem.list(dir)) {
                if (dataFile.isDirectory()) {
                    addDir(zip, workingDir,
                           (namespace.isEmpty() ? "" : namespace + File.separator) +
                           dataFile.getName(), sourceFileSystem, buffer);
                }
            }
        }
    }

    /** Helper function for the 'addDir' one. */
    private static boolean doAddDir(ZipOutputStream zip, String workingDir, String namespace,
                                    FileSystem sourceFileSystem,
                                    byte[] buffer) throws IOException {
        String dir = BufferUtils.unslashString(workingDir + "/" + namespace);
        if (!sourceFileSystem.exists(dir)) {
            return false;
        }

        for (FileInfo dataFile : sourceFileSystem.list(dir)) {
            if (!dataFile.isDirectory()) {
                addFile(zip, (namespace.isEmpty() ? "" : namespace + File.separator) +
                             dataFile.getName(), dataFile.getAbsolutePath(), sourceFileSystem,
                        buffer);
            }
        }

        return true;
    }

    /** Adds a single file to the zipped output stream. */
    private static void addFile(ZipOutputStream zip, String entryName, String sourceFile,
                                FileSystem sourceFileSystem,
                                byte[] buffer) throws IOException {
        // Zip entry names always use '/', whatever the platform separator is.
        zip.putNextEntry(new ZipEntry(entryName.replace(File.separatorChar, ZIP_FILE_SEPARATOR)));

        try (InputStream input = sourceFileSystem.open(sourceFile)) {
            // Write data to compressed format
            int readBytes;

            // Stops at -1 for end of stream. It would also stop on a 0-byte read, which happens
            // only for a zero-length buffer.
            while ((readBytes = input.read(buffer)) > 0) {
                zip.write(buffer, 0, readBytes);
            }
        }

        // Each entry is closed before the next putNextEntry, so entries do not overlap in the
        // archive.
        zip.closeEntry();
    }

    /**
     * Extracts all the files from the given zip file into the given target folder.
     * @param sourcePath the path of the input Zip file
     * @param targetDir the path where the extracted files are to be stored
     */
    public static void extract(File sourcePath, File targetDir) throws IOException {
        extract(sourcePath.getAbsolutePath(), targetDir.getAbsolutePath(),
                new LocalFileSystem(), new LocalFileSystem());
    }

    /**
     * Extracts all the files from the given zip file into the given target folder.
     * @param sourceFile the path of the input Zip file
     * @param targetDir the target directory where the extracted files are to be stored
     * @param sourceFileSystem the file system where the source file resides
     * @param targetFileSystem the file system where the target directory resides
     * @throws IOException in case of IO error during extract
     */
    public static void extract(String sourceFile, String targetDir,
                               FileSystem sourceFileSystem,
                               FileSystem targetFileSystem) throws IOException {
        byte[] buffer = new byte[65536];

        try (InputStream inputStream = sourceFileSystem.open(sourceFile);
             ZipInputStream zip = new ZipInputStream(new BufferedInputStream(inputStream))) {
            ZipEntry entry; // Extract zip contents

            while ((entry = zip.getNextEntry()) != null) {
                // Reject entries that would escape the target directory
                if (FilenameUtils.normalize(entry.getName()) == null) {
                    throw new IOException("Invalid zip entry " + entry.getName());
                }
                // Zip names use '/', so they are converted to the platform separator before being
                // joined to targetDir.
                String entryTarget = targetDir + File.separatorChar +
                                     entry.getName().replace('/', File.separatorChar);
                if (entry.isDirectory()) {
                    if (!targetFileSystem.exists(entryTarget)) {
                        targetFileSystem.mkdir(entryTarget);
                    }
                } else {
                    // The parent directory is created for entries whose directory entry did not
                    // come first in the archive.
                    String entryTargetParent = FilenameUtils.getPath(entryTarget);
                    if (!targetFileSystem.exists(entryTargetParent)) {
                        targetFileSystem.mkdir(entryTargetParent);
                    }
                    // Entries are limited to 100 MB each
                    targetFileSystem.writeFileFromInputStream(entryTarget, zip, 104857600);
                }
            }
        }
    }

    /** Lists all the entries of the passed-in zip file. */
    public static List<FileInfo> listZipFileEntries(String file,
                                                    FileSystem fileSystem) throws IOException {
        List<FileInfo> result = new ArrayList<>();

        try (InputStream inputStream = fileSystem.open(file);
             ZipInputStream zip = new ZipInputStream(new BufferedInputStream(inputStream))) {
            ZipEntry entry;

            while ((entry = zip.getNextEntry()) != null) {
                FileInfo info = new FileInfo(entry.getName(), null);
                // ZipEntry reports -1 for size or time when the archive header does not record
                // them, and those values are copied through as they are.
                info.setSize(entry.getSize());
                info.setModificationTime(entry.getTime());
                info.setDirectory(entry.isDirectory());
                result.add(info);
            }
        }

        return result;
    }
}
