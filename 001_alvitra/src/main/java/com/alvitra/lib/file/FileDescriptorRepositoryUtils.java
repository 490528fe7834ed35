/*
 * Stateless static helpers that check, look up, bind, remove and list file descriptors in the
 * repository namespace FileDescriptor.FILE_DESCRIPTOR_OBJECTS_NAMESPACE. Each method delegates to
 * RepositoryUtils or SemanticObjectReferenceStore and passes repository failures on as
 * ObjectConfigurationException, so the calls need no particular order.
 */
package com.alvitra.lib.file;

import com.alvitra.repository.object.ReferenceContext;
import com.alvitra.runtime.mf.admin.obj.ObjectConfigurationException;
import com.alvitra.runtime.mf.admin.obj.SemanticObjectReferenceStore;
import com.alvitra.sef.utils.RepositoryUtils;

import java.util.List;

public class FileDescriptorRepositoryUtils {

    public static ReferenceContext getReferenceContext() throws ObjectConfigurationException {
        return SemanticObjectReferenceStore
                .lookupReferenceContext(FileDescriptor.FILE_DESCRIPTOR_OBJECTS_NAMESPACE);
    }

    public static boolean existsFileDescriptor(String targetObjectName)
            throws ObjectConfigurationException {
        return RepositoryUtils.existsObject(FileDescriptor.FILE_DESCRIPTOR_OBJECTS_NAMESPACE,
                targetObjectName);
    }

    public static FileDescriptor lookupFileDescriptor(String targetObjectName)
            throws ObjectConfigurationException {
        // The bound object is cast to FileDescriptor, so a different kind of object stored under
        // that name raises ClassCastException.
        return (FileDescriptor) RepositoryUtils.lookupObject(
                FileDescriptor.FILE_DESCRIPTOR_OBJECTS_NAMESPACE, targetObjectName);
    }

    public static void saveFileDescriptor(String targetObjectName,
            FileDescriptor fileDescriptorObject) throws ObjectConfigurationException {
        // Binds under the same namespace that lookup, remove and list use.
        RepositoryUtils.bindObject(FileDescriptor.FILE_DESCRIPTOR_OBJECTS_NAMESPACE,
                targetObjectName, fileDescriptorObject);
    }

    public static void removeFileDescriptor(String targetObjectName)
            throws ObjectConfigurationException {
        RepositoryUtils.unbindObject(FileDescriptor.FILE_DESCRIPTOR_OBJECTS_NAMESPACE,
                targetObjectName);
    }

    public static List<String> listFileDescriptors() throws ObjectConfigurationException {
        return RepositoryUtils.listObjects(FileDescriptor.FILE_DESCRIPTOR_OBJECTS_NAMESPACE);
    }
}
