package com.alvitra.runtime;

import com.alvitra.sef.dataspace.DataspaceManager;

/**
 * Manages Runtime Context dataspaces.
 */
class RuntimeDataspaceManager extends DataspaceManager
{
}
