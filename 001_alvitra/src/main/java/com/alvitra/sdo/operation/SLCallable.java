/*
 * Lets a callable report native context per session and its startup directory.
 */
package com.alvitra.sdo.operation;

import com.alvitra.slex.MFSession;

import java.io.File;

public interface SLCallable {
    boolean isNativeContext(MFSession session);

    default public String getStartupDir() {
        return new File(".").getAbsolutePath();
    }
}
