/*
 * Combines the monitor listener type with the file tailer string listener.
 */
package com.alvitra.tools.log.monitor;

import com.alvitra.tools.tailer.FileTailerStringListener;

public interface LogMonitorStringListener extends LogMonitorListener, FileTailerStringListener {
}
