package com.alvitra.sef.network.http.server.dropbox;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The DropBox operations of one HTTP session, done as the session's user. Paths are in folder
 * notation: the first segment names a DropBox folder. Failures are DropBoxExceptions with their
 * HTTP status; downloads write the file straight to the response.
 */
public interface DropBoxService {
    /**
     * The DropBoxes the user may see.
     */
    public List<DropBoxItem> listDropBoxes();

    /**
     * The entries of a path of a DropBox; the empty path lists its folders.
     */
    public List<DropBoxItem> list(final String dropBoxName, final String path);

    public void download(final String dropBoxName, final String path, final HttpServletResponse response);

    /**
     * Stores the files of a multipart/form-data request in the folder path.
     */
    public List<UploadedFile> upload(final String dropBoxName, final String path, final HttpServletRequest request);

    /**
     * Writes a shared resource of a DropBox, read as the user that shared it.
     */
    public void downloadShared(final String dropBoxName, final String resourceId, final HttpServletResponse response);
}
