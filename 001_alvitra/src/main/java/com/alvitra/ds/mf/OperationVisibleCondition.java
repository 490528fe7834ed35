/*
 * Decides whether an operation is shown for a session and statement.
 */
package com.alvitra.ds.mf;

import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;

public interface OperationVisibleCondition {
  boolean isVisible(MFSession mfSession, SLStatement operation);
}
