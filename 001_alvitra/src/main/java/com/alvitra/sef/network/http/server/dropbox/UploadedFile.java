package com.alvitra.sef.network.http.server.dropbox;

/**
 * A file stored by an upload: the name it was sent with, the DropBox path it is stored under and
 * its size in bytes.
 */
public class UploadedFile {

    private String name;
    private String path;
    private long size;

    public UploadedFile() {
    }

    public UploadedFile(String name, String path, long size) {
        this.name = name;
        this.path = path;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }
}
