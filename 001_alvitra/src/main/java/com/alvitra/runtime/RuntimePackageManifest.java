package com.alvitra.runtime;

import com.alvitra.sef.pkg.AbstractPackageManifest;

/**
 * Only a distinct type, so it gets its own name in the manifest area.
 */
public class RuntimePackageManifest extends AbstractPackageManifest {

    // All code is placed into parent class.

}
