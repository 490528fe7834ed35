package com.alvitra.runtime.mf.operation.frm;

import com.alvitra.Trace;
import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.lib.utils.FileIOUtils;
import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.progress.ProgressMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;

/**
 * Base class for Fabric Resource Module (FRM) files.
 * <p>
 * An FRM file is a ZIP or TAR archive.
 */
public class FrmFile implements AutoCloseable {

    /**
     * Extension for FRM file.
     */
    public static final String FRM_FILE_EXT = ".frm";
    public static final String MNODE_SCRIPT = "mnode.slang";
    public static final String TNODE_SCRIPT = "tnode.slang";

    public static final String MANIFEST = "manifest.frmm";
    public static final String BUILD_MANIFEST = "build.mf";

    public static final char FRM_FILE_SEPARATOR = '/';

    /** Buffer used for copying binary files. */
    protected byte[] BUFFER = new byte[65536];

    /**
     * On by default, so readers skip the management node object path unless a caller turns this
     * off.
     */
    protected boolean excludeMNodeObject = true;

    FrmFile() {
    }

    @Override
    public void close() {
        // The buffer is released on close; reading through this instance afterwards would fail.
        BUFFER = null;
    }

    public void setExcludeMNodeObject(boolean excludeMNodeObject) {
        this.excludeMNodeObject = excludeMNodeObject;
    }

    /**
     * Extracts the contents of the FRM file to a specified directory.
     * Extracts contents as ZIP without password.
     *
     * @param frmFile   FRM file.
     * @param targetDir target directory.
     * @throws IOException if the extraction fails.
     */
    public static void extract(File frmFile, File targetDir) throws IOException {
        extract(frmFile, targetDir, true, null, null);
    }

    /**
     * Extracts the contents of the FRM file to a specified directory.
     * Extracts contents from ZIP or TAR using password or not.
     *
     * @param frmFile   FRM file.
     * @param targetDir target directory.
     * @throws IOException if the extraction fails.
     */
    public static void extract(File frmFile, File targetDir, boolean isZip, String password,
                               Consumer<Integer> onProgressUpdate) throws IOException {
        // Only the ZIP branch supports passwords and progress; the TAR branch ignores both.
        if (isZip) {
            try {
                ZipFile zipFile = new ZipFile(frmFile);
                if (zipFile.isEncrypted()) {
                    // An encrypted archive without a password fails before any file is written.
                    if (password == null) {
                        throw new IOException("ZIP is encrypted. Password must be specified.");
                    }
                    zipFile.setPassword(password);
                }

                if (onProgressUpdate != null) {
                    ProgressMonitor progressMonitor = zipFile.getProgressMonitor();
                    // Polls on a separate thread while extractAll blocks this one; the first sleep
                    // gives the monitor time to enter the busy state.
                    FabricThreadManager.getInstance().createThread(
                            "SLANG.ZIPProgressMonitor", "Handles unpacking process.", () -> {
                                try {
                                    Thread.sleep(500);
                                    // state 1 means the monitor is busy
                                    while (progressMonitor.getState() == 1) {
                                        int percent = progressMonitor.getPercentDone();
                                        onProgressUpdate.accept(percent);
                                        // Progress is reported as 100 once it reaches 99, and the
                                        // loop ends then; if the monitor leaves the busy state
                                        // first, 100 is never sent.
                                        if (percent < 99) {
                                            Thread.sleep(500);
                                        } else {
                                            // treat 99% as finished
                                            onProgressUpdate.accept(100);
                                            return;
                                        }
                                    }
                                } catch (InterruptedException ignored) {
                                }
                            }).start();
                }

                zipFile.extractAll(targetDir.toString());
            } catch (ZipException e) {
                Trace.logException(FrmFile.class, e, true);
                // The ZIP library reports a bad password only through its message text, so this
                // match maps it to a distinct error.
                if (e.getMessage().contains("Wrong Password")) {
                    throw new IOException("Wrong password.");
                }

                throw new IOException("Failed to unzip file: " + frmFile.toString());
            }
        } else {
            try (FrmFileReader reader = new FrmFileReader(new FileInputStream(frmFile), isZip)) {
                reader.extractTo(targetDir);
            }
        }
    }


    /**
     * Decompresses to a temporary file beside the source, so that directory must be writable; the
     * file is deleted even when extraction fails.
     */
    public static void extractGzip(File frmFile, File targetDir) throws Exception {
        File unzipped = new File(frmFile.getParentFile(), UUID.randomUUID().toString());
        try {
            try (GZIPInputStream gzipIns = new GZIPInputStream(new FileInputStream(frmFile));
                 FileOutputStream tmpOut = new FileOutputStream(unzipped)) {
                FileIOUtils.copy(gzipIns, tmpOut);
            }

            // The decompressed content is always read as TAR.
            try (FrmFileReader reader = new FrmFileReader(new FileInputStream(unzipped), false)) {
                reader.extractTo(targetDir);
            }
        } finally {
            unzipped.delete();
        }
    }
}
