/*
 * Holds the settings of an email archive index: the names of the mbox services that feed it, and
 * the dataspace, archive, collection and text-index names. The service list is created on the
 * first addService call. Until then getServices returns a new empty list that is not stored, so
 * anything added to it is lost. After that it returns the live list. The remove methods do nothing
 * when no list exists yet.
 */
package com.alvitra.sdo.utils;

import java.util.ArrayList;
import java.util.List;

public class MailIndex {

    /**
     * Public and not final, so any code can reassign this namespace path for all later readers.
     */
    public static String MAIL_INDEX_NAMESPACE = "/email/archive";

    private List<String> services; // mbox services
    private String dataspaceName;
    private String archiveName;
    private String archiveCollection;
    private String attachmentsCollection;
    private String textIndexName;


    public List<String> getServices() {
        return services == null ? new ArrayList<String>() : services;
    }

    public void addService(String serviceName) {
        if (services == null) {
            services = new ArrayList<>(); 
        }
        // Duplicates are not checked, so the same service can be listed more than once.
        services.add(serviceName);
    }

    public void removeService(String serviceName) {
        if (services != null) {
            // List.remove drops only the first matching entry; a name added twice stays listed
            // once.
            services.remove(serviceName);
        }
    }

    public void removeAllServices() {
        if (services != null) {
            services.clear();
        }
    }

    public String getDataspaceName() {
        return dataspaceName;
    }

    public void setDataspaceName(String dataspaceName) {
        this.dataspaceName = dataspaceName;
    }

    public String getArchiveName() {
        return archiveName;
    }

    public void setArchiveName(String archiveName) {
        this.archiveName = archiveName;
    }

    public String getArchiveCollection() {
        return archiveCollection;
    }

    public void setArchiveCollection(String archiveCollection) {
        this.archiveCollection = archiveCollection;
    }

    public String getAttachmentsCollection() {
        return attachmentsCollection;
    }

    public void setAttachmentsCollection(String attachmentsCollection) {
        this.attachmentsCollection = attachmentsCollection;
    }

    public String getTextIndexName() {
        return textIndexName;
    }

    public void setTextIndexName(String textIndexName) {
        this.textIndexName = textIndexName;
    }

}
