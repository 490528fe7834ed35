package com.alvitra.sdo.mf.admin;

import com.alvitra.omf.serializer.AliasManager;
import com.alvitra.sdo.sdrpath.ReferencePathManager;

/**
 * Produces ReferencePathManager instances, either with default settings or bound to a supplied
 * AliasManager.
 */
public interface SDRManagerFactory
{
    /**
     * Creates a default ReferencePathManager instance.
     *
     * @return reference path manager
     */
    public ReferencePathManager createManager();

    /**
     * Creates a ReferencePathManager using the given alias manager.
     *
     * @param aliasManager alias manager passed to the created manager
     * @return reference path manager
     */
    public ReferencePathManager createManager(AliasManager aliasManager);
}
