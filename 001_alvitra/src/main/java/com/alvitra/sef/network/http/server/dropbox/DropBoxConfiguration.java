/*
 * Keeps the DropBox settings of one HTTP acceptor: a root folder, an stfs flag, the name of a
 * file-system client factory and a list of folder descriptors. Lookups compare names path-wise
 * through DropBoxFolderDescriptor, so parent and child queries work on whole path segments. Adding
 * a descriptor replaces any existing one of the same name and may merge upload and download types.
 * It also fills missing organizations from the nearest parent, or else with "Domain". Every method
 * that touches the list synchronizes on this object, and check() repairs duplicates and null
 * fields once the list is filled.
 */
package com.alvitra.sef.network.http.server.dropbox;

import com.alvitra.Trace;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sef.dropbox.sdo.DropBox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Holds DropBox configuration.
 */
public class DropBoxConfiguration extends CloneableDataObject {

    private String rootFolder;
    private boolean stfs = false;
    /**
     * Only accessed under this object's lock; callers get copies, filtered lists or single
     * elements, never the list itself.
     */
    private List<DropBoxFolderDescriptor> folderDescriptors = new ArrayList<>();
    private String fsClientFactory = DropBox.LOCAL_FACTORY;

    public DropBoxConfiguration() {
    }

    public void setRootFolder(String folder) {
        this.rootFolder = folder;
    }

    public String getRootFolder() {
        return rootFolder;
    }

    public boolean isStfs() {
        return stfs;
    }

    public void setStfs(boolean stfs) {
        this.stfs = stfs;
    }

    public String getFsClientFactory() {
        return fsClientFactory;
    }

    public void setFsClientFactory(String fsClientFactory) {
        this.fsClientFactory = fsClientFactory;
    }

    public synchronized List<DropBoxFolderDescriptor> getFolderDescriptors() {
        // Returns a snapshot so callers can iterate without holding the lock; the descriptors in
        // it are the same objects, so changing one changes this configuration.
        return new ArrayList<>(this.folderDescriptors);
    }

    public synchronized List<DropBoxFolderDescriptor> getFolderDescriptorsByType(FolderType type) {
        return folderDescriptors.stream()
                .filter(desc -> desc.getType() == type)
                .collect(Collectors.toList());
    }

    public synchronized boolean removeFolderDescriptor(String name) {
        return removeFolderDescriptor(name, false);
    }

    /**
     * Scans the whole list so every match is removed, not only the first; with withChildren,
     * removing "a" also removes "a/b" and "a/b/c" but not "ab", since isChildOf compares whole
     * path segments.
     */
    public synchronized boolean removeFolderDescriptor(String name, boolean withChildren) {
        boolean removed = false;
        Iterator<DropBoxFolderDescriptor> iter = folderDescriptors.iterator();
        while (iter.hasNext()) {
            DropBoxFolderDescriptor next = iter.next();
            if (next.equalsName(name) || (withChildren && next.isChildOf(name))) {
                iter.remove();
                removed = true;
            }
        }
        return removed;
    }

    public synchronized DropBoxFolderDescriptor getFolderDescriptor(String name) {
        for (DropBoxFolderDescriptor desc : folderDescriptors) {
            if (desc.equalsName(name)) {
                return desc;
            }
        }
        return null;
    }

    /**
     * Returns the descriptor named exactly name, or else the deepest descriptor above it. Example:
     * with "a" and "a/b" configured, "a/b/c" gives "a/b" because its name is longer, "a/b" gives
     * "a/b" itself, and "x" gives null.
     */
    public synchronized DropBoxFolderDescriptor getFolderDescriptorBest(String name) {
        DropBoxFolderDescriptor result = null;
        for (DropBoxFolderDescriptor desc : folderDescriptors) {
            if (desc.equalsName(name)) {
                // Directly found
                result = desc;
                // An exact match overrides any parent picked earlier in the scan and ends it.
                break;
            }
            if (desc.isParentOf(name)) {
                if (result == null || result.getName().length() < desc.getName().length()) {
                    // Found nearest parent
                    result = desc;
                }
            }
        }
        return result;
    }

    /**
     * Works like the parent search in getFolderDescriptorBest but never returns the descriptor
     * with the exact name; among ancestors of one name a longer name is deeper, so the longest is
     * the nearest.
     */
    public synchronized DropBoxFolderDescriptor getParentOf(String name) {
        DropBoxFolderDescriptor result = null;

        for (DropBoxFolderDescriptor desc : folderDescriptors) {
            if (desc.isParentOf(name)) {
                if (result == null || result.getName().length() < desc.getName().length()) {
                    // Found nearest parent
                    result = desc;
                }
            }
        }

        return result;
    }

    /**
     * Returns every descriptor anywhere below path, not only direct children.
     */
    public synchronized List<DropBoxFolderDescriptor> getChildrenOf(String path) {
        return folderDescriptors.stream()
                .filter(folderDescriptor -> folderDescriptor.isChildOf(path))
                .collect(Collectors.toList());
    }

    /**
     * Replaces any descriptor of the same name, keeping the new type as given.
     */
    public synchronized void setFolderDescriptor(DropBoxFolderDescriptor folderDescriptor) {
        addFolderDescriptor(folderDescriptor, false);
    }

    /**
     * Adds with type merging: an existing UPLOAD meeting a new DOWNLOAD, or the reverse, becomes
     * UPLOAD_AND_DOWNLOAD.
     */
    public synchronized void addFolderDescriptor(DropBoxFolderDescriptor folderDescriptor) {
        addFolderDescriptor(folderDescriptor, true);
    }

    /**
     * The type must be set or IllegalArgumentException is thrown. The argument itself is changed
     * and stored, so the caller keeps a live reference to the stored descriptor.
     */
    public synchronized void addFolderDescriptor(DropBoxFolderDescriptor folderDescriptor, boolean mergeType) {
        if (folderDescriptor.getType() == null) {
            throw new IllegalArgumentException("Folder descriptor type is not set.");
        }

        DropBoxFolderDescriptor current = getFolderDescriptor(folderDescriptor.getName());
        if (current != null) {
            if (mergeType) {
                // Only the UPLOAD and DOWNLOAD pair is merged; any other combination keeps the new
                // descriptor's type.
                if (current.getType() == FolderType.UPLOAD && folderDescriptor.getType() == FolderType.DOWNLOAD) {
                    folderDescriptor.setType(FolderType.UPLOAD_AND_DOWNLOAD);
                } else if (current.getType() == FolderType.DOWNLOAD && folderDescriptor.getType() == FolderType.UPLOAD) {
                    folderDescriptor.setType(FolderType.UPLOAD_AND_DOWNLOAD);
                }
            }
            // The old entry is dropped before adding so the list holds one descriptor per name;
            // its children stay.
            removeFolderDescriptor(folderDescriptor.getName());
        }

        // Null organizations mean not set, unlike an empty set, which is kept. Example: adding
        // "a/b/c" without organizations while "a" has {X} and "a/b" has {Y} gives it {Y}.
        if (folderDescriptor.getOrganizations() == null) {
            // Copy organizations from the nearest parent.
            DropBoxFolderDescriptor parent = getParentOf(folderDescriptor.getName());
            if (parent != null) {
                folderDescriptor.setOrganizations(parent.getOrganizations());
            }

            // A parent whose own organizations are null leaves them null here, so the default
            // applies too.
            if (folderDescriptor.getOrganizations() == null) {
                // Just assign it to default accessor.
                folderDescriptor.addOrganization("Domain");
            }
        }

        this.folderDescriptors.add(folderDescriptor);
    }

    public synchronized void clearFolderDescriptors() {
        this.folderDescriptors.clear();
    }

    /**
     * Logs problems under acceptorName and repairs the list in place; an empty root folder with
     * folders configured is only logged here.
     */
    public synchronized void check(String acceptorName) {
        if (folderDescriptors.size() > 0 && (rootFolder == null || rootFolder.length() == 0)) {
            Trace.logError(this, "HTTP.{} : DropBox has some folders configured, but root folder is null or empty. This DropBox servlet will not be started.",
                    acceptorName);
        }

        for (DropBoxFolderDescriptor descriptor : folderDescriptors) {
            // Names are brought to normalized form so the duplicate check below compares them as
            // plain strings.
            descriptor.setName(DropBoxFolderDescriptor.normalizeName(descriptor.getName()));
        }

        // Remove duplicates
        Set<DropBoxFolderDescriptor> set = new TreeSet<>((d1, d2) -> d1.getName().compareTo(d2.getName()));
        // The TreeSet compares by name only, so it keeps one descriptor per distinct name, and a
        // size difference means duplicates exist.
        set.addAll(folderDescriptors);
        if (folderDescriptors.size() != set.size()) {
            Trace.logError(this, "HTTP.{} : Some DropBox folder descriptors have duplicate names. Removing them...",
                    acceptorName);

            Iterator<DropBoxFolderDescriptor> iterator = folderDescriptors.iterator();
            while (iterator.hasNext()) {
                DropBoxFolderDescriptor descriptor = iterator.next();
                // contains also matches by name, so the first descriptor with each name takes that
                // name out of the set and survives, while later ones are no longer found and are
                // dropped. Example: [a#1, b, a#2] keeps a#1 and b.
                if (set.contains(descriptor)) {
                    set.remove(descriptor);
                } else {
                    Trace.logError(this, "HTTP.{} : Removing descriptor {}", acceptorName, descriptor);
                    iterator.remove();
                }
            }
        }

        // Descriptors added without addFolderDescriptor may lack a type or organizations; null
        // type becomes DISABLED and null organizations become {"Domain"}.
        for (DropBoxFolderDescriptor folderDescriptor : folderDescriptors) {
            if (folderDescriptor.getType() == null) {
                Trace.logError(this, "HTTP.{} : Folder descriptor {} has null type. Set it to DISABLED.", acceptorName, folderDescriptor.getName());
                folderDescriptor.setType(FolderType.DISABLED);
            }
            if (folderDescriptor.getOrganizations() == null) {
                Trace.logInfo(this, "HTTP.{} : Folder descriptor {} has null organizations, set it to Domain.", acceptorName,
                        folderDescriptor.getName());
                folderDescriptor.addOrganization("Domain");
            }
        }
    }
}
