/*
 * Shows an operation only when the named class can be loaded through the runtime's system class
 * loader chain. The session and statement are ignored.
 */
package com.alvitra.ds.mf;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;

public class OperationVisibleConditionByClassName implements OperationVisibleCondition {
  private String className;

  public OperationVisibleConditionByClassName(String className) {
    this.className = className;
  }

  @Override
  public boolean isVisible(MFSession mfSession, SLStatement reference) {
    try {
      RuntimeContext.getInstance().getSystemClassLoaderChain().loadClass(className);
      return true;
    } catch (Exception e){
      return false;
    }
  }
}
