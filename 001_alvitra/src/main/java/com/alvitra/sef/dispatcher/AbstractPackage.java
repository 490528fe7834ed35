/*
 * Abstract cloneable data object for a package: autoload and global flags, each with a not-set
 * query, a generic flag, version stepping, and a global-flag comparison with and an update from a
 * repository Package.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sdo.CloneableDataObject;

public abstract class AbstractPackage extends CloneableDataObject  {

    protected abstract boolean isAutoload();

    protected abstract void setAutoload(boolean autoload);

    protected abstract boolean isAutoloadNotSet();

    /**
     * @return true if the package is generic
     */
    public abstract boolean isGeneric();

    public abstract boolean isGlobal();

    protected abstract void setGlobal();

    protected abstract void setGlobal(boolean global);

    protected abstract boolean isGlobalNotSet();

    protected abstract boolean isGlobalNotMatch(com.alvitra.repository.pkg.Package pkg);

    protected abstract void nextVersion();

    protected abstract void update(com.alvitra.repository.pkg.Package pkg);
}
