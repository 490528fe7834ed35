/*
 * Wraps a local output stream for use through a proxy, handing out an OutputStreamProxy whose
 * calls name this object's write, flush and close methods. Closing the stream also runs an
 * optional callback.
 */
package com.alvitra.sef.dropbox;

import com.alvitra.ds.session.OutputStreamWrapper;
import com.alvitra.sef.dii.AccessibleObject;
import com.alvitra.sef.dii.AccessibleObjectProxy;

import java.io.IOException;
import java.io.OutputStream;

public class OutputStreamAccessibleObject extends OutputStreamWrapper implements AccessibleObject {

    private Runnable onCloseCallback;

    public OutputStreamAccessibleObject(OutputStream outputStream) {
        super(outputStream);
    }

    @Override
    public AccessibleObjectProxy getProxy() {
        return new OutputStreamProxy();
    }

    public OutputStreamAccessibleObject setOnCloseCallback(Runnable onCloseCallback) {
        this.onCloseCallback = onCloseCallback;
        return this;
    }

    @Override
    public void close() throws IOException {
        // The callback runs even if closing throws and is then cleared, so a later close does not
        // run it again.
        try {
            super.close();
        } finally {
            if (onCloseCallback != null) {
                onCloseCallback.run();
                onCloseCallback = null;
            }
        }
    }
}
