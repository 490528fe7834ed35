package com.alvitra.lib.evfs;

import com.alvitra.sdo.file.FileMetaInfo;

/**
 * Interface for handling file change events.
 */
public interface FileChangeListener {
    /**
     * Event handler called by {@link BaseDirectoryMonitor} when file state changes.
     * @param eventObject File state metadata.
     */
    void onChange(FileMetaInfo eventObject);
}
