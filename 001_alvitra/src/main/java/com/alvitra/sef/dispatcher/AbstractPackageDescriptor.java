/*
 * Abstract cloneable data object for a package descriptor. It holds autoload, generic and global
 * flags, compares its global flag with and updates from a PackageDescriptor, and carries a
 * validity mark. Two protected static helpers report the not-set states of a repository Package to
 * subclasses.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sef.pkg.PackageDescriptor;

public abstract class AbstractPackageDescriptor extends CloneableDataObject {

    /**
     * Transient, so Java serialization leaves it out. New instances start valid, and only code in
     * this package can change it through setValid.
     */
    protected transient boolean isValid = true;

    void setValid(boolean valid) {
        this.isValid = valid;
    }

    protected abstract boolean isAutoloadNotSet();

    public abstract boolean isAutoload();

    public abstract void setAutoload(boolean autoload);

    public abstract boolean isGeneric();

    public abstract boolean isGlobal();

    protected abstract void setGlobal();

    protected abstract void setGlobal(boolean global);

    protected abstract boolean isGlobalNotSet();

    protected abstract boolean isGlobalNotMatch(com.alvitra.sef.pkg.PackageDescriptor pkg);

    protected abstract void update(com.alvitra.sef.pkg.PackageDescriptor pkg);

    protected static boolean isAutoloadNotSet(com.alvitra.repository.pkg.Package pkgObj) {
        return pkgObj.isAutoloadNotSet();
    }

    protected static boolean isGlobalNotSet(com.alvitra.repository.pkg.Package pkgObj) {
        return pkgObj.isGlobalNotSet();
    }

}
