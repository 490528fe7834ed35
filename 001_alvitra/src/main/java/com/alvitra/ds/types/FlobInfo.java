/*
 * Holds ten independent fields that a caller fills in one by one through the setters, with no
 * checks and no link between them. Any field not set keeps Java's default of null, false or zero.
 */
package com.alvitra.ds.types;

/**
 * The description of a FLOB value handed to clients in place of the FLOB itself: its id, file,
 * charset, location, flags, usage count and size. A bean, so the serializer can carry it.
 */
public class FlobInfo {

    private long    id;
    private String  filename;
    private String  charset;
    private String  location;
    private boolean autotag;
    private boolean linked;
    private boolean managed;
    private int     usageCount;
    private boolean valid;
    private long    size;

    public FlobInfo() {}

    /**
     * Sets only the id. The other nine fields keep their defaults until their setters are called.
     */
    public FlobInfo(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public boolean getAutotag() {
        return autotag;
    }

    public void setAutotag(boolean autotag) {
        this.autotag = autotag;
    }

    public boolean getLinked() {
        return linked;
    }

    public void setLinked(boolean linked) {
        this.linked = linked;
    }

    public boolean isManaged() {
        return managed;
    }

    public void setManaged(boolean managed) {
        this.managed = managed;
    }

    public int getUsageCount() {
        return usageCount;
    }

    public void setUsageCount(int usageCount) {
        this.usageCount = usageCount;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    @Override
    public String toString() {
        // Shows only the id, so two descriptions with the same id but different files or sizes
        // print alike.
        return "[ FLOB " + id + " ]";
    }
}
