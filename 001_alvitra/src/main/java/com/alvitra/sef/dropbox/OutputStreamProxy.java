/*
 * Stands in for an output stream on the calling side, forwarding each OutputStream method by name
 * and with its arguments through an AbstractAccessibleObjectProxyForDropBox helper. The proxy
 * keeps no buffer of its own, so each write is one forwarded call, and the id and accessor methods
 * pass straight to the helper.
 */
package com.alvitra.sef.dropbox;

import com.alvitra.sef.dii.AccessibleObjectProxy;

import java.io.IOException;
import java.io.OutputStream;

public class OutputStreamProxy extends OutputStream implements AccessibleObjectProxy<DropBoxAccessorProxy> {

    private AbstractAccessibleObjectProxyForDropBox accessibleObject;

    public OutputStreamProxy() {
        accessibleObject = new AbstractAccessibleObjectProxyForDropBox();
    }

    @Override
    public void write(int b) throws IOException {
        accessibleObject.invokeFileSystemMethod("write", b);
    }

    @Override
    public void write(byte[] b) throws IOException {
        // Wrapping the array in an Object array makes the whole byte array a single argument.
        accessibleObject.invokeFileSystemMethod("write", new Object[]{b});
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // The full array is sent along with off and len, so the target picks out the range.
        accessibleObject.invokeFileSystemMethod("write", b, off, len);
    }

    @Override
    public void flush() throws IOException {
        accessibleObject.invokeFileSystemMethod("flush");
    }

    @Override
    public void close() throws IOException {
        accessibleObject.invokeFileSystemMethod("close");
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
