/*
 * Exposes a FileEvent's content as the byte[] field "fileData".
 */
package com.alvitra.sef.network.http.server.swagger.eventwrapper;

import com.alvitra.sdo.event.FileEvent;

public final class FileEventWrapper extends EventDatagramWrapper<FileEvent> {

    public FileEventWrapper() {
        super(FileEvent.class);

        fields.put("fileData", byte[].class);
    }

    protected void onSetField(FileEvent event, String name, Object value) throws Exception {
        if (name.equals("fileData")) {
            // A byte[] passes through unchanged, while an array or Collection is copied.
            event.setFileData(convertValueTo(value, byte[].class));
        } else {
            super.onSetField(event, name, value);
        }
    }
}
