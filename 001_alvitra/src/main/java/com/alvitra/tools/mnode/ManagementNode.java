/*
 * Records which management node owns a managed node by its name, with an optional checked-out
 * flag. isCheckedOut treats a null flag as false. ManagementNodeFactory serializes the object into
 * each managed node's cache. The constants build the relative object path from the OBJECT entity
 * type's relative path, "/sys/mf" and "ManagementNode.xdo".
 */
package com.alvitra.tools.mnode;

import com.alvitra.runtime.mf.operation.frm.FrmEntityType;
import com.alvitra.sdo.CloneableDataObject;

import org.apache.commons.lang3.BooleanUtils;

public class ManagementNode extends CloneableDataObject {

    private String name;
    private Boolean checkedOut;

    public ManagementNode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isCheckedOut() {
        return BooleanUtils.isTrue(checkedOut);
    }

    public void setCheckedOut(Boolean checkedOut) {
        this.checkedOut = checkedOut;
    }

    public static final String  NAMESPACE           = "/sys/mf";
    public static final String  NAMESPACE_PATH      = FrmEntityType.OBJECT.getRelativePath() + NAMESPACE;
    public static final String  OBJECT_NAME         = "ManagementNode.xdo";
    public static final String  OBJECT_PATH         = NAMESPACE_PATH + "/" + OBJECT_NAME;
}
