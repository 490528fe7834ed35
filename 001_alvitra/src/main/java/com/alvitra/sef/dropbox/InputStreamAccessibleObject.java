/*
 * Wraps a local input stream so it can be used through a proxy: getProxy hands out an
 * InputStreamProxy, whose forwarded calls name methods of this object, including readInternal.
 * Closing the stream also runs an optional callback.
 */
package com.alvitra.sef.dropbox;

import com.alvitra.ds.session.InputStreamWrapper;
import com.alvitra.sef.dii.AccessibleObject;
import com.alvitra.sef.dii.AccessibleObjectProxy;

import java.io.IOException;
import java.io.InputStream;

public class InputStreamAccessibleObject extends InputStreamWrapper implements AccessibleObject {

    private Runnable onCloseCallback;

    public InputStreamAccessibleObject(InputStream outputStream) {
        super(outputStream);
    }

    /**
     * Returns exactly the bytes read as a new array, so no separate count is needed: null at end
     * of stream, an empty array for len 0 or a zero-byte read, and a trimmed copy for a short
     * read, e.g. len 8 with 3 bytes read gives a 3-byte array.
     */
    public byte[] readInternal(int len) throws IOException {
        if (len == 0) {
            return new byte[0];
        }
        byte[] bytesRead = new byte[len];
        int lenRead = read(bytesRead, 0, len);
        if (lenRead == len) {
            return bytesRead;
        } else if (lenRead == -1) {
            return null;
        } else if (lenRead == 0) {
            return new byte[0];
        } else {
            byte[] bytesTrim = new byte[lenRead];
            System.arraycopy(bytesRead, 0, bytesTrim, 0, lenRead);
            return bytesTrim;
        }
    }

    @Override
    public AccessibleObjectProxy getProxy() {
        return new InputStreamProxy();
    }

    public InputStreamAccessibleObject setOnCloseCallback(Runnable onCloseCallback) {
        this.onCloseCallback = onCloseCallback;
        return this;
    }

    @Override
    public void close() throws IOException {
        // The callback runs in finally, so it fires even when closing throws; it is not cleared,
        // so each call to close runs it.
        try {
            super.close();
        } finally {
            if (onCloseCallback != null) {
                onCloseCallback.run();
            }
        }
    }
}
