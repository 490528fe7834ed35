package com.alvitra.slex.file;

import com.alvitra.lib.fs.client.FileSystem;
import com.alvitra.lib.fs.client.local.LocalFileSystem;
import com.alvitra.sef.dispatcher.SLFileMessageRaiserLocal;

/**
 * SLFileSystemFactory is the factory class to create instances of {@link SLFileSystem}.<br/>
 * Depending on the session context, it can also use {@link LocalFileSystem}.
 *
 */
public class SLFileSystemFactory extends AbstractSLFileStreamFactory<FileSystem> {

    /**
     * Depending on the SLFileMessageRaiser, it will return an instance of {@link SLFileSystem} or {@link LocalFileSystem}.
     *
     */
    @Override
    protected FileSystem onCreate(final SLFileMessageRaiser raiser, final String filename,
                                  final int transferBufferSize) {
        // A local raiser means the code already runs on the cluster node, so it uses direct disk
        // access and drops the raiser and buffer size.
        if (raiser instanceof SLFileMessageRaiserLocal) {
            return new LocalFileSystem();
        } else {
            return new SLFileSystem(raiser, transferBufferSize);
        }
    }
}
