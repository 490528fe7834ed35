/*
 * Listener for tailed data delivered as a decoded String, together with a file position.
 */
package com.alvitra.tools.tailer;

public interface FileTailerStringListener extends FileTailerListener {

    void onNewBlock(String data, long position);
}
