/*
 * Lets callers reach the FileSystem behind a client connection.
 */
package com.alvitra.lib.fs.client;

public interface FileSystemClientConnection {
    FileSystem getFileSystem();
}
