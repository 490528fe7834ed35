package com.alvitra.lib.evfs;

import com.alvitra.sdo.file.FileMetaInfo;

import java.util.List;

/**
 * File System events handler.
 */
public interface DirectorySnapshotListener {
    /**
     * Event handler called by {@link BaseDirectoryMonitor} when complete directory snapshot is created.
     * @param snapshot Directory snapshot.
     */
    void onEvent(List<FileMetaInfo> snapshot);
}
