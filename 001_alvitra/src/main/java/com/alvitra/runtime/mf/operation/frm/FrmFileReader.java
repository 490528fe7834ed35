package com.alvitra.runtime.mf.operation.frm;

import com.alvitra.Trace;
import com.alvitra.lib.zip.ArchiveEntry;
import com.alvitra.lib.zip.ArchiveInputStream;
import com.alvitra.lib.zip.TarArchiveInputStream;
import com.alvitra.lib.zip.ZipArchiveInputStream;
import com.alvitra.tools.mnode.ManagementNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

/**
 * FRM file reader from Fabric Resource Module file.
 */
public class FrmFileReader extends FrmFile {

    /**
     * Entries are read in order from a single stream; each lookup or read consumes entries and
     * cannot go back.
     */
    ArchiveInputStream archive;

    public FrmFileReader(String fileName) throws IOException {
        this(new FileInputStream(fileName));
    }

    public FrmFileReader(InputStream input) throws IOException {
        this(input, true);
    }

    /**
     * The stream is owned by this reader and closed with it.
     */
    public FrmFileReader(InputStream input, boolean isZip) {
        archive = isZip ? new ZipArchiveInputStream(input) : new TarArchiveInputStream(input);
    }

    /**
     * Retrieves the content of the named file from the Fabric Resource Module.
     *
     * @param fileName name of the file inside the module.
     * @throws IOException if the module does not contain the specified file.
     */
    public byte[] getFile(String fileName) throws IOException {
        // Search is forward only: a name that lies before the current position is reported as
        // missing.
        fileName = fileName.replace(File.separatorChar, FRM_FILE_SEPARATOR);
        ArchiveEntry entry;
        while ((entry = archive.getNextArchiveEntry()) != null) {
            if (entry.getName().equals(fileName)) {
                return read();
            }
        }
        throw new IOException("File '" + fileName + "' does not exist in Fabric Resource Module.");
    }

    /**
     * Read bytes from the current archive entry until its end and return the content in a byte buffer.
     *
     * @return Byte buffer with the file content.
     * @throws IOException If an error occurs while reading the file.
     */
    public byte[] read() throws IOException {
        ByteArrayOutputStream byteWriter = new ByteArrayOutputStream();
        int size = 0;
        // Read the file until its end
        while ((size = archive.read(BUFFER)) > 0) {
            byteWriter.write(BUFFER, 0, size);
        }
        return byteWriter.toByteArray();
    }

    /**
     * Moves to the next entry and returns its path.
     *
     * @return path of the next entry or null in case it is the last entry
     */
    public String getNextEntryPath() throws IOException {
        ArchiveEntry entry = archive.getNextArchiveEntry();
        return entry != null ? entry.getName().replace(FRM_FILE_SEPARATOR, File.separatorChar) : null;
    }

    public ArchiveEntry getNextEntry() throws IOException {
        return archive.getNextArchiveEntry();
    }

    /**
     * Retrieves the next file content.
     *
     * @return File content.
     * @throws IOException if reading the file fails.
     */
    public byte[] getNextFile() throws IOException {
        ByteArrayOutputStream byteWriter = new ByteArrayOutputStream();
        int size = 0;
        // Read the file until its end
        while ((size = archive.read(BUFFER)) > 0) {
            byteWriter.write(BUFFER, 0, size);
        }
        return byteWriter.toByteArray();
    }

    /**
     * Extracts the contents of the module to a specified directory.
     *
     * @param targetDir target directory.
     * @throws IOException if the extraction fails or the archive is empty or corrupted.
     */
    public void extractTo(File targetDir) throws IOException {
        extractTo(targetDir, null);
    }

    /**
     * Extracts the contents of the module to a specified directory, excluding the specified files.
     *
     * @param targetDir     target directory.
     * @param excludedFiles excluded files to exclude from extraction.
     * @throws IOException Thrown if an error occurs when reading or extracting from the module,
     *                     or if the module is empty or password is wrong.
     */
    public void extractTo(File targetDir, Set<String> excludedFiles) throws IOException {
        extractTo(targetDir, excludedFiles, null);
    }

    /**
     * Extracts the contents of the module to a specified directory, excluding the specified files.
     *
     * @param targetDir     target directory.
     * @param excludedFiles excluded files to exclude from extraction.
     * @param errorWriter   error writer
     * @throws IOException Thrown if an error occurs when reading or extracting from the module,
     *                     or if the module is empty or password is wrong.
     */
    public void extractTo(File targetDir, Set<String> excludedFiles,
                          FileWriter errorWriter) throws IOException {
        // Canonical form lets the containment checks below compare real paths, so entries with
        // ".." or links cannot escape the target.
        targetDir = targetDir.getCanonicalFile();
        Set<Path> excludedPaths = null;
        // The exclusion set stays null when there is nothing to exclude, which isExcluded treats
        // as no exclusions.
        if (excludedFiles != null || excludeMNodeObject) {
            excludedPaths = new HashSet<>();
            if (excludeMNodeObject) {
                addExcludedPath(targetDir, ManagementNode.OBJECT_PATH, excludedPaths);
            }
            if (excludedFiles != null) {
                for (String excludedFile : excludedFiles) {
                    addExcludedPath(targetDir, excludedFile, excludedPaths);
                }
            }
        }
        ArchiveEntry archiveEntry;
        // by default consider the archive is empty or password is wrong
        boolean isEmpty = true;
        // Any entry, even a skipped one, marks the archive as non-empty.
        while ((archiveEntry = archive.getNextArchiveEntry()) != null) {
            isEmpty = false;
            if (archiveEntry.isDirectory()) {
                File dir = new File(targetDir, archiveEntry.getName().replace(FRM_FILE_SEPARATOR,
                        File.separatorChar)).getCanonicalFile();
                // entries resolving outside the target directory are skipped
                if (!isExcluded(dir, excludedPaths) && dir.toPath().startsWith(targetDir.toPath()) && !dir.exists()) {
                    dir.mkdirs();
                }
                continue;
            }

            File resultFile = new File(targetDir, archiveEntry.getName().replace(FRM_FILE_SEPARATOR,
                    File.separatorChar)).getCanonicalFile();
            // Excluded or escaping files are skipped silently; their content is never read and the
            // next entry call moves past it.
            if (isExcluded(resultFile, excludedPaths) || !resultFile.toPath().startsWith(targetDir.toPath())) {
                continue;
            }

            if (!resultFile.getParentFile().exists()) {
                resultFile.getParentFile().mkdirs();
            }
            // A write failure skips only this file and extraction continues, so the call can
            // succeed with some files missing.
            try {
                OutputStream output = new FileOutputStream(resultFile);
                int size;
                while ((size = archive.read(BUFFER)) > 0) {
                    output.write(BUFFER, 0, size);
                }
                // Not closed when a write fails, so the file handle stays open in that case.
                output.close();
            } catch (IOException e) {
                Trace.logException(this, e, false);
                Trace.logError(this, "Extracting file '" + resultFile.getAbsolutePath() + "' skipped.");
                if (errorWriter != null) {
                    errorWriter.write("\nERROR: " + e.getMessage() + "\n");
                    errorWriter.write("ERROR: Extracting file '" + resultFile.getAbsolutePath() + "' skipped.\n");
                }
            }
        }
        if (isEmpty) {
            throw new IOException("Archive is empty or corrupted, or password is not valid.");
        }
    }

    private static void addExcludedPath(File targetDir, String s, Set<Path> paths) {
        // Excluded paths are normalized but not canonical, so they match entries only when the
        // target path has no links.
        Path p = Paths.get(targetDir.getAbsolutePath(), s);
        p = p.normalize();
        paths.add(p);
    }

    private boolean isExcluded(File dir, Set<Path> paths) {
        // the file is expected to be canonical already
        Path normDirPath = dir.toPath();
        // A path is excluded if it equals or lies under any excluded path.
        return paths != null && (//if this path or its parent path is excluded
                paths.contains(normDirPath) || paths.stream().anyMatch(normDirPath::startsWith)
        );
    }

    @Override
    public void close() {
        super.close();
        try {
            archive.close();
        } catch (IOException e) {
            Trace.logError(this, "Unable to close FRM file correctly. " + e.getMessage());
        }
    }

    public static String toFrmPath(String path) {
        return path.replace(File.separatorChar, '/');
    }
}
