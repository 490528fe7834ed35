/*
 * Maps each kind of repository entity to the folder it lives under, its file extension, its slang
 * name and a print name, and resolves a type back from a path or a slang name. The static block
 * converts every folder to the platform separator before filling both lookup maps, so lookups and
 * getPath results use OS separators. fromEntityPath first tries an exact folder match and then the
 * longest folder prefix whose extension fits. stripExtension and getPath turn names into and out
 * of repository paths.
 */
package com.alvitra.runtime.mf.operation.frm;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Enumeration of FRM entity types with additional info: path, default extension, slang name and print name.
 */
public enum FrmEntityType {

    CLIENT_FACTORY(".tfcache/clients", ".cfo", "client-factory", "client factory"),
    JDBC_FACTORY(".tfcache/jdbc", ".dfo", "db-factory", "db connection factory"),
    TRANSPORT_FACTORY(".tfcache/transports", ".tfo", "msg-factory", "message factory"),
    SERVICE(".tfcache/services", ".sco", "service", "service"),
    PACKAGE(".tfcache/pkg", ".pkg", "package", "package"),
    ARCHIVE(".tfcache/lib", ".jar", "archive", "archive"),
    EXT_ARCHIVE(".tfcache/ext", ".jar", "ext-archive", "extension archive"),
    SEMANTIC_TYPE(".tfcache/types", ".type", "semantic-type", "semantic type"),
    GVAR(".tfcache/globals", "", "gvar", "global variable"),
    OBJECT(".tfcache/objects", "", "object", "object"),
    ARTIFACT(".tfcache/artifacts", "", "artifact", "artifact"),
    DATASPACE(".dscache", "", "dataspace", "dataspace"),
    HTTP_ACCEPTOR(".htcache", "", "http-acceptor", "HTTP acceptor"),
    WORKING_DIR("", "", "working-dir", "working directory"),             // this means that the entity path is equal to its name
    /**
     * The four object subtypes build their folder from OBJECT's folder, which still holds '/' at
     * construction time; the static block converts them afterwards like every other constant.
     */
    FILE_DESCRIPTOR(OBJECT.relativePath + "/file/descriptor", ".xdo", "file-descriptor", "file descriptor"),
    JOB(OBJECT.relativePath + "/sys/scheduler/jobs", ".xdo", "job", "job"),
    TASKLIST(OBJECT.relativePath + "/sys/scheduler/tasklists", ".xdo", "tasklist", "task list"),
    EVENT_PROTOTYPE(OBJECT.relativePath + "/sys/datagram/prototype", ".xdo", "event-prototype", "event prototype"),
    ALL("N/A", "", "all", "all"),
    SEMANTIC_TYPES_WITH_ANCESTOR("N/A", "", "semantic-types-with-ancestor", "semantic type"),
    MLCACHE(".mlcache", "", "mlcache", "mlcache"),
    FACETS("", "", "facets", "facets"),
    ASPECTS("", "", "aspects", "aspects");

    /**
     * Keyed by the separator-converted folder. WORKING_DIR, FACETS and ASPECTS share the same
     * empty folder, so ASPECTS, the last one put, owns that key.
     */
    private static final Map<String, FrmEntityType> PATH_TO_TYPE = new HashMap<>();
    private static final Map<String, FrmEntityType> SLANG_NAME_TO_TYPE = new HashMap<>();

    static {
        for (FrmEntityType t : FrmEntityType.values()) {
            // Runs before the puts so that both the map keys and getRelativePath use
            // File.separatorChar, e.g. '.tfcache\objects' on Windows.
            t.relativePath = t.relativePath.replace('/', File.separatorChar);
            PATH_TO_TYPE.put(t.getRelativePath(), t);
            SLANG_NAME_TO_TYPE.put(t.getSlangName(), t);
        }
    }

    private String relativePath;        // relative path to entity in the repository
    private String extension;           // file extension used for entity in the repository
    private String slangName;           // name of the entity type in slang
    private String printName;           // name of the entity type to print in results


    FrmEntityType(String relativePath, String extension, String slangName, String printName) {
        this.relativePath = relativePath;
        this.extension = extension;
        this.slangName = slangName;
        this.printName = printName;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public String getExtension() {
        return extension;
    }

    public String stripExtension(String name) {
        // in case of archives we keep the name with extension
        if (this == ARCHIVE || this == EXT_ARCHIVE) {
            return name;
        }
        // Removes a trailing extension, so JOB turns 'j1.xdo' into 'j1' while 'j1.txt' comes back
        // whole; archives keep '.jar' in the name.
        return name.endsWith(extension) ? name.substring(0, name.length() - extension.length()) : name;
    }

    public String getSlangName() {
        return slangName;
    }

    public String getPrintName() {
        return printName;
    }

    public static FrmEntityType pathToType(String relativePath) {
        return PATH_TO_TYPE.get(relativePath);
    }

    public static FrmEntityType fromEntityPath(String entityPath) {
        entityPath = toEntityOSPath(entityPath);
        FrmEntityType result = PATH_TO_TYPE.get(entityPath);
        if (result != null) {
            return result;
        }

        // A longer folder wins over a shorter prefix: '.tfcache/objects/sys/scheduler/jobs/j1.xdo'
        // matches both OBJECT and JOB, and JOB is kept. On equal length the earlier constant
        // stays, so a path under no known folder ends at WORKING_DIR.
        for (FrmEntityType type : FrmEntityType.values()) {
            if (entityPath.startsWith(type.getRelativePath()) &&
                    (type.getExtension().length() == 0 || entityPath.endsWith(type.getExtension()))) {
                if (result == null || result.getRelativePath().length() < type.getRelativePath().length()) {
                    result = type;
                }
            }
        }
        if (result == null) {
            result = ALL;
        }
        return result;
    }

    public static FrmEntityType slangNameToType(String slangName) {
        // The input is lower-cased first to match the all-lower-case slang names, so 'JOB' finds
        // JOB; unknown names give null.
        return SLANG_NAME_TO_TYPE.get(slangName.toLowerCase());
    }

    public File getDirectory(File appHome) {
        return new File(appHome, getRelativePath());
    }

    String getPath(String entityName) {
        // Joins folder, name and a trailing separator, e.g. JOB and 'j1' give
        // '.tfcache/objects/sys/scheduler/jobs/j1/' on Unix. An empty name gives just the folder
        // plus a separator, and WORKING_DIR uses the name itself as the path.
        return (this == WORKING_DIR ? entityName : getRelativePath() + (entityName.isEmpty() ? "" : File.separator
                + entityName)) + File.separator;
    }

    /**
     * Replace platform dependent separators in FRM path to separators in OS path
     *
     * @param entityPath path with separators used in FRM
     * @return path with separators used in the underlying file system
     */
    public static String toEntityOSPath(String entityPath) {
        entityPath = entityPath.replace('/', File.separatorChar);
        // Strips every leading separator, so '/a/b' and '//a/b' both become the relative 'a/b'
        // used as a map key.
        while (entityPath.startsWith(String.valueOf(File.separatorChar))) {
            entityPath = entityPath.substring(1);
        }
        return entityPath;
    }

}
