/*
 * Holds one DropBox's configuration and offers lookup, merge and validation over its list of
 * folder descriptors. That configuration is a root folder, file-system client factory, owner,
 * node, enabled flag, general ACL context and shared resources. The synchronized folder methods
 * guard the list on this instance, and getters hand out copies of the list or of the ACL context,
 * so changes go through the setters and add/set methods. validate normalizes folder paths and
 * enforces the path and type rules, and clone returns a deep copy.
 */
package com.alvitra.sef.dropbox.sdo;

import com.alvitra.Trace;
import com.alvitra.sdo.CloneableObject;
import com.alvitra.sdo.NamedObject;
import com.alvitra.sef.dropbox.DropBoxUtils;
import com.alvitra.sef.network.http.server.dropbox.FolderType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class DropBox implements NamedObject, CloneableObject
{
    public static String LOCAL_FACTORY = "FSClient.Local";
    public static String LOCAL_FACTORY_1 = "local";
    public static String STFS_FACTORY = "STFSClient.Local";

    private String name;

    private String rootFolder;

    /**
     * Defaults to LOCAL_FACTORY until setFsClientFactory replaces it.
     */
    private String fsClientFactory = LOCAL_FACTORY;

    private boolean enabled;

    private String owner;

    private String nodeName;


    private DropBoxACLContext aclContext = new DropBoxACLContext();

    private List<DropBoxFolder> folders = new ArrayList<>();

    private DropBoxSharedResources sharedResources = new DropBoxSharedResources();

    public DropBox()
    {
    }

    public DropBox(String name)
    {
        this.name = name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public String getName()
    {
        return name;
    }

    public String getOwner()
    {
        return owner;
    }

    public void setOwner(String owner)
    {
        this.owner = owner;
    }

    public String getNodeName()
    {
        return nodeName;
    }

    public DropBox setNodeName(String nodeName)
    {
        this.nodeName = nodeName;
        return this;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public void setRootFolder(String rootFolder)
    {
        this.rootFolder = rootFolder;
    }

    public String getRootFolder()
    {
        return rootFolder;
    }



    public String getFsClientFactory()
    {
        return fsClientFactory;
    }

    public void setFsClientFactory(String fsClientFactory)
    {
        this.fsClientFactory = fsClientFactory;
    }

    /**
     * NOTE: This is a general ACL context but not a folder.
     * Folder ACL is separate DropBoxFolder.getAclFolderContext()
     */
    public DropBoxACLContext getAclContext()
    {
        if (aclContext == null)
        {
            aclContext = new DropBoxACLContext();
        }
        // Returns a deep copy, so edits to the returned context or its user and group binds leave
        // this DropBox unchanged; write changes back with setAclContext.
        return aclContext.clone();
    }

    public void setAclContext(DropBoxACLContext aclContext)
    {
        this.aclContext = aclContext;
    }

    public synchronized List<DropBoxFolder> getFolders()
    {
        // Shallow copy: the list can be changed freely, but the DropBoxFolder objects inside are
        // the same instances held here.
        return new ArrayList<>(folders);
    }

    public synchronized List<DropBoxFolder> getFoldersByType(FolderType type)
    {
        return folders.stream()
                .filter((desc) -> desc.getType() == type)
                .collect(Collectors.toList());

    }

    public synchronized DropBoxFolder getFolderByPath(String path)
    {
        for (DropBoxFolder folder : folders)
        {
            if (folder.equalsPath(path))
            {
                return folder;
            }
        }
        return null;
    }


    /**
     * Finds the folder governing a path: an exact match wins at once, otherwise the deepest folder
     * that is a parent of the path. With folders "a" and "a/b" and path "a/b/c", both are parents
     * and "a/b" wins by its longer path; with only "a/b" present, path "a/x" gives null.
     */
    public synchronized DropBoxFolder getFolderBest(String path)
    {
        DropBoxFolder result = null;
        for (DropBoxFolder folder : folders)
        {
            if (folder.equalsPath(path))
            {
                return folder;
            }

            if (folder.isParentOf(path))
            {
                if (result == null)
                {
                    result = folder;
                }
                else if (result.getPath().length() < folder.getPath().length())
                {
                    result = folder;
                }
            }
        }

        return result;
    }

    public synchronized void setFolder(DropBoxFolder dropBoxFolder)
    {
        addFolder(dropBoxFolder, false);
    }

    public synchronized void addFolder(DropBoxFolder dropBoxFolder)
    {
        addFolder(dropBoxFolder, true);
    }

    /**
     * Replaces any folder with the same name. With doMerge, an UPLOAD and a DOWNLOAD folder of
     * that name combine: existing UPLOAD plus incoming DOWNLOAD becomes UPLOAD_AND_DOWNLOAD. Any
     * other pair lets the incoming type win.
     */
    public synchronized void addFolder(DropBoxFolder dropBoxFolder, boolean doMerge)
    {
        if (dropBoxFolder.getType() == null)
        {
            throw new IllegalArgumentException("Folder type is not set.");
        }

        DropBoxFolder currentFolder = getFolderByName(dropBoxFolder.getName());
        if (currentFolder != null)
        {
            if (doMerge)
            {
                if (currentFolder.getType() == FolderType.UPLOAD && dropBoxFolder.getType() == FolderType.DOWNLOAD)
                {
                    // Merging changes the incoming object's type, and that object is what gets
                    // stored.
                    dropBoxFolder.setType(FolderType.UPLOAD_AND_DOWNLOAD);
                }
                else if (currentFolder.getType() == FolderType.DOWNLOAD && dropBoxFolder.getType() == FolderType.UPLOAD)
                {
                    dropBoxFolder.setType(FolderType.UPLOAD_AND_DOWNLOAD);
                }
            }

            // The old entry is removed and the new one appended, so a replaced folder moves to the
            // end of the list.
            removeFolderByName(dropBoxFolder.getName());
        }

        folders.add(dropBoxFolder);
    }

    public synchronized void clearFolders()
    {
        folders.clear();
    }


    /**
     * Requires a non-empty root folder and normalizes every folder path in place. It then rejects
     * folders whose normalized paths are equal and turns a null type into DISABLED with an error
     * log.
     */
    public synchronized void validate()
    {
        if (rootFolder == null || rootFolder.length() == 0)
        {
            throw new IllegalArgumentException("Dropbox root folder is not set.");
        }

        for (DropBoxFolder desc : folders)
        {
            desc.setPath(DropBoxUtils.normalizePath(desc.getPath()));
        }

        // The TreeSet orders by path only, so two folders with the same path collapse into one
        // entry and the smaller size reveals it; duplicates are found by path, not by name.
        Set<DropBoxFolder> set = new TreeSet<>(Comparator.comparing(DropBoxFolder::getPath));
        set.addAll(folders);
        if (folders.size() != set.size())
        {
            throw new IllegalArgumentException("Some DropBox folder descriptors have duplicate names.");
        }

        for (DropBoxFolder desc : folders)
        {
            // addFolder rejects null types, but folder objects are shared with callers through
            // getFolders, whose setType can change them later.
            if (desc.getType() == null)
            {
                Trace.logError(this, "Folder '{}' has null type. Set it to DISABLED.", getFolderURL(desc.getPath()));
                desc.setType(FolderType.DISABLED);
            }

        }
    }

    public String getFolderURL(String folder)
    {
        return DropBoxUtils.getDropBoxURL(name, folder);
    }

    public DropBoxSharedResources getSharedResources()
    {
        if (sharedResources == null)
        {
            sharedResources = new DropBoxSharedResources();
        }
        return sharedResources;
    }

    @Override
    public DropBox clone()
    {
        // Deep copy: the ACL context, each folder and the shared resources are cloned, and empty
        // objects replace null ones.
        DropBox clone = new DropBox();
        clone.name = this.name;
        clone.rootFolder = this.rootFolder;
        clone.fsClientFactory = fsClientFactory;
        clone.owner = this.owner;
        clone.nodeName = this.nodeName;
        clone.enabled = this.enabled;
        clone.aclContext = this.aclContext != null ? this.aclContext.clone() : new DropBoxACLContext();

        clone.folders = new ArrayList<>(this.folders.size());
        for (DropBoxFolder desc : this.folders)
        {
            clone.folders.add(desc.clone());
        }

        clone.sharedResources = (this.sharedResources != null)
                ? this.sharedResources.clone()
                : new DropBoxSharedResources();

        return clone;
    }

    public DropBoxFolder getFolderByName(String folderName)
    {
        // Returns any folder with the given name, or null; addFolder keeps names unique, so at
        // most one matches when folders were added through it.
        return folders.stream()
                .filter((f) -> f.getName().equals(folderName))
                .findAny()
                .orElse(null);
    }

    public void removeFolderByName(String folderName)
    {
        // Matches are collected first and removed afterwards, so the list is not changed while the
        // stream reads it.
        folders.removeAll(folders.stream()
                .filter((f) -> f.getName().equals(folderName))
                .collect(Collectors.toList()));
    }
}
