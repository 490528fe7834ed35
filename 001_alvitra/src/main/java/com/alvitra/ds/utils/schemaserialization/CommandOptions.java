/*
 * String keys for the new memory model, new collection name and global packages options.
 */
package com.alvitra.ds.utils.schemaserialization;

public interface CommandOptions {

    String NEW_MEMORY_MODEL = "newMemoryModel";
    String NEW_COLLECTION_NAME = "newCollectionName";
    String PACKAGES_GLOBAL = "packagesGlobal";
}
