package com.alvitra.lib.file;

import java.util.Objects;
import java.util.regex.Pattern;

public class FileDescriptorRecord {
    private String typeName = "";//optional, any unique name of definition in fileDescriptor
    private String typeKey = "";//may be empty;
    //if it's empty, then this definition matches to every record
    //used only if FileDescriptor.key is true
    private transient Pattern keyPattern = null;
    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getTypeKey() {
        return typeKey;
    }

    public void setTypeKey(String typeKey) {
        this.typeKey = typeKey;
    }

    public void setKeyPattern(Pattern keyPattern) {
        this.keyPattern = keyPattern;
    }

    public Pattern getKeyPattern() {
        return keyPattern;
    }

    /**
     * Equality uses only the type name and key; the compiled pattern is left out, so it may
     * differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FileDescriptorRecord)) return false;
        FileDescriptorRecord that = (FileDescriptorRecord) o;
        return Objects.equals(typeName, that.typeName) && Objects.equals(typeKey, that.typeKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(typeName, typeKey);
    }
}
