/*
 * Marker type for log monitor listeners, adding nothing to the file tailer state listener.
 */
package com.alvitra.tools.log.monitor;

import com.alvitra.tools.tailer.FileTailerStateListener;

public interface LogMonitorListener extends FileTailerStateListener {
}
