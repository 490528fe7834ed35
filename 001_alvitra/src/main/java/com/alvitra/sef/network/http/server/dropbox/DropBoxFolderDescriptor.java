/*
 * Describes one configured DropBox folder: a normalized path name, a FolderType, an optional set
 * of organizations, a file size limit and an expiration. Name tests run on java.nio Path segments
 * after normalizeName. So "/a/b/" and "a/b" name the same folder, and "a" is a parent of "a/b" but
 * not of "ab".
 */
package com.alvitra.sef.network.http.server.dropbox;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

/**
 * Descriptor for general DropBox top folder.
 */
public class DropBoxFolderDescriptor {

    private String name;
    private FolderType type;
    /**
     * Null means not set, which DropBoxConfiguration then fills; the set is only touched under
     * this object's lock and handed out as copies.
     */
    private Set<String> organizations;
    private long fileSizeLimit = -1;
    private long expiration = -1;

    public DropBoxFolderDescriptor() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Stored names have no leading or trailing separators and use '/'; a null name throws
        // NullPointerException inside normalizeName.
        this.name = normalizeName(name);
    }

    public FolderType getType() {
        return type;
    }

    public void setType(FolderType type) {
        this.type = type;
    }

    public long getFileSizeLimit() {
        return fileSizeLimit;
    }

    public void setFileSizeLimit(long fileSizeLimit) {
        this.fileSizeLimit = fileSizeLimit;
    }

    public long getExpiration() {
        return expiration;
    }

    public void setExpiration(long expiration) {
        this.expiration = expiration;
    }

    public synchronized Set<String> getOrganizations() {
        if (organizations == null) {
            return null;
        }
        return new TreeSet<>(organizations);
    }

    /**
     * Copies into a sorted TreeSet, dropping duplicates; passing null resets to not set.
     */
    public synchronized void setOrganizations(Collection<String> organizations) {
        if (organizations == null) {
            this.organizations = null;
        } else {
            this.organizations = new TreeSet<>(organizations);
        }
    }

    public synchronized void setOrganizations(String... organizations) {
        setOrganizations(Arrays.asList(organizations));
    }

    public synchronized void addOrganization(String... organizations) {
        addOrganizations(Arrays.asList(organizations));
    }

    /**
     * Creates the set on first use, so adding to an unset descriptor leaves exactly the given
     * names.
     */
    public synchronized void addOrganizations(Collection<String> organizations) {
        if (this.organizations == null) {
            this.organizations = new TreeSet<>();
        }
        this.organizations.addAll(organizations);
    }

    public synchronized void removeOrganization(String... organizations) {
        removeOrganizations(Arrays.asList(organizations));
    }

    /**
     * Does nothing when unset; removing every name leaves an empty set, not null.
     */
    public synchronized void removeOrganizations(Collection<String> organizations) {
        if (this.organizations == null) {
            return;
        }
        this.organizations.removeAll(organizations);
    }

    public boolean equalsName(String name) {
        return Paths.get(normalizeName(this.name)).equals(Paths.get(normalizeName(name)));
    }

    public boolean isParentOf(String name) {
        // True only for strict ancestors: startsWith compares whole segments and the equalsName
        // test excludes the folder itself. Example: "a" is a parent of "a/b/c", not of "a" or
        // "ab/c".
        return Paths.get(normalizeName(name)).startsWith(Paths.get(normalizeName(this.name))) && !equalsName(name);
    }

    public boolean isChildOf(String name) {
        return Paths.get(normalizeName(this.name)).startsWith(Paths.get(normalizeName(name))) && !equalsName(name);
    }

    /**
     * Strips leading slashes and backslashes, lets Path.normalize drop "." and resolve ".."
     * segments, strips trailing separators and turns backslashes into '/'. Example: "/a/./b/../c/"
     * becomes "a/c". The name must be non-null.
     */
    public static String normalizeName(String name) {
        while (name.length() > 0 && (name.charAt(0) == '/' || name.charAt(0) == '\\')) {
            name = name.substring(1);
        }
        name = Paths.get(name).normalize().toString();
        while (name.length() > 0 && (name.charAt(name.length() - 1) == '/' || name.charAt(name.length() - 1) == '\\')) {
            name = name.substring(0, name.length() - 1);
        }
        name = name.replace('\\', '/');
        return name;
    }

    @Override
    public String toString() {
        return "DropBoxFolderDescriptor{" +
                "name='" + name + '\'' +
                ", type=" + type +
                ", organizations=" + organizations +
                ", fileSizeLimit=" + fileSizeLimit +
                ", expiration=" + expiration +
                '}';
    }
}
