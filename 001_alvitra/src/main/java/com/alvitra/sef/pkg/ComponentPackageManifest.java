/*
 * Uses the inherited package list and lookups with nothing added.
 */
package com.alvitra.sef.pkg;

public class ComponentPackageManifest extends AbstractPackageManifest {

}
