/*
 * Clones a data object through SDOUtils. If SDOException is thrown, it logs the object's type and
 * the exception and returns null, so callers must handle null.
 */
package com.alvitra.runtime.mf.operation.edl.generator;

import com.alvitra.Trace;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.utils.SDOUtils;

public class SdoCloneHelper {

    public static Object clone(Object sdo){
        try {
            return SDOUtils.clone(sdo);
        } catch (SDOException e) {
            Trace.logError(SdoCloneHelper.class, "Failed to clone sdo object of type {}.", sdo != null ? sdo.getClass().getName() : null);
            Trace.logException(SdoCloneHelper.class, e, true);
            return null;
        }
    }

}
