/*
 * Declares the operations for managing web application archives by name. Archives can be created
 * as an empty file, from bytes or from a stream, and then deployed, undeployed, removed and
 * listed. Listing covers all archives, only the deployed ones, or descriptive WarInfo records.
 * deployWar returns a list of SysInitScriptsExecutorException, while file-level problems surface
 * as IOException.
 */
package com.alvitra.sef.network.http.server.jetty;

import com.alvitra.sef.network.http.server.jetty.sysint.SysInitScriptsExecutorException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public interface WarDeployer {

    /**
     * The interface's fully qualified name, for use as an attribute key.
     */
    public static final String ATTRIBUTE = WarDeployer.class.getName();

    void deployAll();

    List<SysInitScriptsExecutorException> deployWar(String name) throws IOException;

    void undeployWar(String name) throws IOException;

    void removeWar(String name) throws IOException;

    File createWar(String name) throws IOException;

    void createWar(String name, byte[] content) throws IOException;

    void createWar(String name, InputStream inputStream) throws IOException;

    List<String> listWars();

    List<String> listDeployedWars();

    List<WarInfo> listWarInfos();

    /**
     * Only the archive name is fixed at construction; every other field stays null until its
     * setter runs.
     */
    public static class WarInfo {

        private String warName;
        private String webAppDirectory;
        private String url;
        private List<String> welcomeFiles;
        private String description;

        public WarInfo(String warName) {
            this.warName = warName;
        }

        public String getWebAppDirectory() {
            return webAppDirectory;
        }

        public void setWebAppDirectory(String webAppDirectory) {
            this.webAppDirectory = webAppDirectory;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getWarName() {
            return warName;
        }

        public void setWelcomeFiles(List<String> welcomeFiles) {
            this.welcomeFiles = welcomeFiles;
        }

        public void setWelcomeFiles(String[] welcomeFiles) {
            // A null array becomes the shared immutable empty list. A non-null array is wrapped as
            // a fixed-size list backed by that array, so later changes to the array show through.
            this.welcomeFiles = welcomeFiles != null ? Arrays.asList(welcomeFiles) : Collections.EMPTY_LIST;
        }

        public List<String> getWelcomeFiles() {
            return welcomeFiles;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

}
