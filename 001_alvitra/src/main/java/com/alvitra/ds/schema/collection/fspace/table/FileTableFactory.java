/*
 * Client-side proxy for the file table factory, returned by FileTableFactoryImpl.getProxy. Each
 * accessor forwards by method name through the base invoke helpers to the impl methods of the same
 * name, which take an extra leading Session parameter.
 */
package com.alvitra.ds.schema.collection.fspace.table;

import com.alvitra.ds.schema.collection.tspace.table.TableFactory;

import java.util.List;

public class FileTableFactory extends TableFactory {

    public void setFileDescriptorName(String fileDescriptorName) {
        invokeCollectionsMethod("setFileDescriptorName", fileDescriptorName);
    }

    public String getFileDescriptorName() {
        return invokeCollectionsMethodWithReturn("getFileDescriptorName", String.class);
    }

    public void setTypesOnly(boolean typesOnly) {
        invokeCollectionsMethod("setTypesOnly", typesOnly);
    }

    public boolean getTypesOnly() {
        // Asked for as a primitive boolean; the impl reports false when TYPES ONLY was never set.
        return invokeCollectionsMethodWithReturn("getTypesOnly", boolean.class);
    }

    public void setRecordTypes(List<String> recordTypes) {
        invokeCollectionsMethod("setRecordTypes", recordTypes);
    }

    public List<String> getRecordTypes() {
        return invokeCollectionsMethodWithReturn("getRecordTypes", List.class);
    }
}
