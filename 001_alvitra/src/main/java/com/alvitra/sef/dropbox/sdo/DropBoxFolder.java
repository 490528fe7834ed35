/*
 * Describes one DropBox folder: name, relative path, type, optional file and folder size limits
 * and an expiration with their units, plus a folder-level ACL context. A value of -1, the default,
 * means no limit, and the derived getters convert limits to bytes or milliseconds or render
 * readable strings. Path methods normalize both sides through DropBoxUtils.normalizePath and
 * compare with java.nio Path semantics. DropBox uses them to find exact and parent folders.
 */
package com.alvitra.sef.dropbox.sdo;

import com.alvitra.sdo.CloneableObject;
import com.alvitra.sef.dropbox.DropBoxUtils;
import com.alvitra.sef.network.http.server.dropbox.FolderType;
import com.alvitra.slex.SizeUnit;
import com.alvitra.slex.lang.parameter.TimeUnitParameter;

import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

public class DropBoxFolder implements CloneableObject
{
    private String name;
    private String path;
    private FolderType type;
    private long fileSizeLimit = -1;
    private SizeUnit fileSizeLimitUnit = SizeUnit.BYTES;
    private long folderSizeLimit = -1;
    private SizeUnit folderSizeLimitUnit = SizeUnit.BYTES;
    private long expiration = -1;
    private TimeUnit expirationUnit = TimeUnit.MILLISECONDS;

    private DropBoxACLContext aclFolderContext = new DropBoxACLContext();

    public DropBoxFolder()
    {
    }

    /**
     * Stores the path as given; setPath normalizes, and the path comparisons normalize again
     * either way.
     */
    public DropBoxFolder(String name, String path)
    {
        this.name = name;
        this.path = path;
    }

    public String getName()
    {
        return name;
    }

    public DropBoxFolder setName(String name)
    {
        this.name = name;
        return this;
    }

    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = DropBoxUtils.normalizePath(path);
    }

    public FolderType getType()
    {
        return type;
    }

    public void setType(FolderType type)
    {
        this.type = type;
    }

    public long getFileSizeLimit()
    {
        return fileSizeLimit;
    }

    /**
     * Converts only a positive limit that has a unit; -1 or 0 comes back unchanged, and with a
     * null unit the number is returned as given.
     */
    public long getFileSizeLimitInBytes()
    {
        return (fileSizeLimit > 0 && fileSizeLimitUnit != null)
                ? fileSizeLimitUnit.toBytes(fileSizeLimit)
                : fileSizeLimit;
    }

    public String getFileSizeLimitString()
    {
        // Three cases: a positive limit with a unit prints the number and unit name. A positive
        // limit without a unit is taken as bytes and shown in the best-fitting unit with two
        // decimals. Zero or less prints "unlimited".
        return fileSizeLimit > 0 && fileSizeLimitUnit != null
                ? fileSizeLimit + " " + fileSizeLimitUnit.getName()
                : (fileSizeLimit  > 0
                    ? SizeUnit.convertToBestFractional(fileSizeLimit, SizeUnit.BYTES).toStringWithPrecision(2)
                    : "unlimited");
    }

    public String getFolderSizeLimitString()
    {
        return folderSizeLimit > 0 && folderSizeLimitUnit != null
                ? folderSizeLimit + " " + folderSizeLimitUnit.getName()
                : (folderSizeLimit  > 0
                ? SizeUnit.convertToBestFractional(folderSizeLimit, SizeUnit.BYTES).toStringWithPrecision(2)
                : "unlimited");
    }

    public void setFileSizeLimit(long fileSizeLimit)
    {
        this.fileSizeLimit = fileSizeLimit;
    }

    public SizeUnit getFileSizeLimitUnit()
    {
        return fileSizeLimitUnit;
    }

    public void setFileSizeLimitUnit(SizeUnit fileSizeLimitUnit)
    {
        this.fileSizeLimitUnit = fileSizeLimitUnit;
    }

    public long getFolderSizeLimit()
    {
        return folderSizeLimit;
    }

    public void setFolderSizeLimit(long folderSizeLimit)
    {
        this.folderSizeLimit = folderSizeLimit;
    }

    public SizeUnit getFolderSizeLimitUnit()
    {
        return folderSizeLimitUnit;
    }

    public void setFolderSizeLimitUnit(SizeUnit folderSizeLimitUnit)
    {
        this.folderSizeLimitUnit = folderSizeLimitUnit;
    }

    public long getExpiration()
    {
        return expiration;
    }

    public long getExpirationMillis()
    {
        // Zero converts here to 0 ms, while getExpirationString shows zero as "n/a", and -1 passes
        // through unchanged. For 2 with TimeUnit.HOURS the result is 7,200,000.
        return (expiration >= 0 && expirationUnit != null)
                ? expirationUnit.toMillis(expiration)
                : expiration;
    }

    public String getExpirationString()
    {
        // Without a unit, a positive value is shown in milliseconds.
        return expiration > 0 && expirationUnit != null
                ? expiration + " " + TimeUnitParameter.getName(expirationUnit)
                : (expiration > 0
                    ? expiration + " ms"
                    : "n/a");
    }

    public void setExpiration(long expiration)
    {
        this.expiration = expiration;
    }

    public TimeUnit getExpirationUnit()
    {
        return expirationUnit;
    }

    public void setExpirationUnit(TimeUnit expirationUnit)
    {
        this.expirationUnit = expirationUnit;
    }

    public boolean equalsPath(String otherPath)
    {
        // Both sides are normalized before building Path objects, so a path stored through the
        // constructor compares the same as one stored through setPath.
        return Paths.get(DropBoxUtils.normalizePath(path))
                .equals(Paths.get(DropBoxUtils.normalizePath(otherPath)));
    }

    public boolean isParentOf(String otherPath)
    {
        // An empty or "." path is the root and is the parent of every other path
        if ((path == null || path.length() == 0 )
                && !equalsPath(otherPath)
                || (path.equals(".") && !equalsPath(otherPath)))
        {
            return true;
        }

        // Outside the root case, Path.startsWith matches whole name elements: "a" is a parent of
        // "a/b" but not of "ab", and no folder is a parent of its own path.
        return Paths.get(DropBoxUtils.normalizePath(otherPath))
                .startsWith(Paths.get(DropBoxUtils.normalizePath(path)))
                && !equalsPath(otherPath);
    }

    public boolean isChildOf(String otherPath)
    {
        // The mirror test: true when this folder lies strictly below otherPath, e.g. folder "a/b"
        // is a child of "a".
        return Paths.get(DropBoxUtils.normalizePath(path))
                .startsWith(Paths.get(DropBoxUtils.normalizePath(otherPath)))
                && !equalsPath(otherPath);
    }

    public DropBoxACLContext getAclFolderContext()
    {
        if (aclFolderContext == null)
        {
            aclFolderContext = new DropBoxACLContext();
        }
        // Returns a deep copy; changes take effect only when stored with setAclFolderContext.
        return aclFolderContext.clone();
    }

    public DropBoxFolder setAclFolderContext(DropBoxACLContext aclFolderContext)
    {
        this.aclFolderContext = aclFolderContext;
        return this;
    }

    @Override
    public String toString()
    {
        // Leaves out the name and the ACL context.
        return "DropBoxFolder{" +
                "path='" + path + '\'' +
                ", type=" + type +
                ", fileSizeLimit=" + fileSizeLimit +
                ", fileSizeLimitUnit=" + fileSizeLimitUnit +
                ", folderSizeLimit=" + folderSizeLimit +
                ", folderSizeLimitUnit=" + folderSizeLimitUnit +
                ", expiration=" + expiration +
                ", expirationUnit=" + expirationUnit +
                '}';
    }

    @Override
    public DropBoxFolder clone()
    {
        DropBoxFolder clone = new DropBoxFolder();
        clone.name = this.name;
        clone.path = this.path;
        clone.type = this.type;
        clone.fileSizeLimit = this.fileSizeLimit;
        clone.fileSizeLimitUnit = this.fileSizeLimitUnit;
        clone.folderSizeLimit = this.folderSizeLimit;
        clone.folderSizeLimitUnit = this.folderSizeLimitUnit;
        clone.expiration = this.expiration;
        clone.expirationUnit = this.expirationUnit;
        // The ACL context is cloned so the copy's user and group ACLs are independent; a null one
        // becomes empty.
        clone.aclFolderContext = this.aclFolderContext != null ? this.aclFolderContext.clone() : new DropBoxACLContext();
        return clone;
    }
}
