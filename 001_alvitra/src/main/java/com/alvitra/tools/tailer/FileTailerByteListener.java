/*
 * Listener for tailed data delivered as raw bytes, together with a file position.
 */
package com.alvitra.tools.tailer;

public interface FileTailerByteListener extends FileTailerListener {

    void onNewBlock(byte[] data, long position);
}
