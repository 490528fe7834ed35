/*
 * Stands in for an input stream on the calling side: each InputStream method is forwarded by name,
 * with its arguments, through an AbstractAccessibleObjectProxyForDropBox helper, and the boxed
 * result is returned. Bulk reads call readInternal on the target, which sends back only the bytes
 * read, and copy them into the caller's buffer. The id and accessor methods pass straight to the
 * helper.
 */
package com.alvitra.sef.dropbox;

import com.alvitra.sef.dii.AccessibleObjectProxy;

import java.io.IOException;
import java.io.InputStream;

public class InputStreamProxy extends InputStream implements AccessibleObjectProxy<DropBoxAccessorProxy> {

    private AbstractAccessibleObjectProxyForDropBox accessibleObject;

    public InputStreamProxy() {
        accessibleObject = new AbstractAccessibleObjectProxyForDropBox();
    }

    @Override
    public int read() throws IOException {
        return accessibleObject.invokeFileSystemMethodWithReturn("read", Integer.class);
    }

    @Override
    public int read(byte[] b) throws IOException {
        // Asks for b.length bytes; null means end of stream and maps to -1, otherwise the returned
        // array's length is the count read.
        byte[] bytes = accessibleObject.invokeFileSystemMethodWithReturn("readInternal", byte[].class, b.length);
        if (bytes == null) {
            return -1;
        }
        if (bytes.length > 0) {
            System.arraycopy(bytes, 0, b, 0, bytes.length);
        }
        return bytes.length;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // Only len bytes are requested, and they are copied starting at off, e.g. off 4 with 3
        // bytes returned fills b[4] to b[6].
        byte[] bytes = accessibleObject.invokeFileSystemMethodWithReturn("readInternal", byte[].class, len);
        if (bytes == null) {
            return -1;
        }
        if (bytes.length > 0) {
            System.arraycopy(bytes, 0, b, off, bytes.length);
        }
        return bytes.length;
    }

    @Override
    public long skip(long n) throws IOException {
        return accessibleObject.invokeFileSystemMethodWithReturn("skip", Long.class, n);
    }

    @Override
    public int available() throws IOException {
        return accessibleObject.invokeFileSystemMethodWithReturn("available", Integer.class);
    }

    @Override
    public void close() throws IOException {
        accessibleObject.invokeFileSystemMethod("close");
    }


    @Override
    public void mark(int readlimit) {
        // InputStream.mark cannot throw IOException, so a failed forward is dropped silently.
        try {
            accessibleObject.invokeFileSystemMethod("mark", readlimit);
        } catch (IOException e) {
        }
    }

    @Override
    public void reset() throws IOException {
        accessibleObject.invokeFileSystemMethod("reset");
    }

    @Override
    public boolean markSupported() {
        // If the forwarded call fails, true is returned.
        try {
            return accessibleObject.invokeFileSystemMethodWithReturn("markSupported", Boolean.class);
        } catch (IOException e) {
            return true;
        }
    }

    @Override
    public long getId() {
        return accessibleObject.getId();
    }

    @Override
    public void setId(long id) {
        accessibleObject.setId(id);
    }

    @Override
    public void setAccessor(DropBoxAccessorProxy accessor) {
        accessibleObject.setAccessor(accessor);
    }
}
