/*
 * File-system contract for dropboxes, adding internal rename, dropbox listings and full OS path
 * lookup to FileSystem.
 */
package com.alvitra.sef.dropbox;

import com.alvitra.lib.fs.client.FileSystem;

import java.io.IOException;
import java.util.List;

public interface DropBoxFileSystem extends FileSystem
{
	void renameInternal(String oldPath, String newPath) throws IOException;

    /**
     * Non-recursive listing; delegates with recursive set to false.
     */
    default List<DropBoxFileInfo> listDropBox(String path) throws IOException
	{
		return listDropBox(path, false);
	}

    List<DropBoxFileInfo> listDropBox(String path, boolean recursive) throws IOException;

	String getFullOsPath(String path) throws IOException;
}
