/*
 * Shared base for moving repository artifacts in and out of a schema dump, such as semantic types,
 * event prototypes, client and JDBC factories, file descriptors and packages. Each enum constant
 * carries the keyword that the exporter and importer splice into their command text. A static map
 * binds every type to an existence check, while dropArtifact switches over the types it can
 * remove, and both reach the runtime repository accessor or factory helpers. Names are
 * dot-separated and the helpers pick tokens from the split; the existence checks turn any
 * exception into false.
 */
package com.alvitra.ds.utils.schemaserialization.artifact;

import com.alvitra.ds.session.Session;
import com.alvitra.ds.utils.schemaserialization.AbstractSchemaSerialization;
import com.alvitra.lib.file.FileDescriptorRepositoryUtils;
import com.alvitra.repository.enums.PackageType;
import com.alvitra.repository.pkg.Package;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.mf.admin.PrototypeFactory;
import com.alvitra.sef.utils.SemanticUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public abstract class AbstractArtifact {

    public enum Type {
        SDO("sdo"),
        EVENT_PROTOTYPE("event-prototype"),
        CLIENT_FACTORY("client-factory"),
        DB_FACTORY("db-factory"),
        OBJECT("object"),
        FILE_DESCRIPTOR("file-descriptor"),
        PACKAGE("package");

        /**
         * Keyword used in export and import commands; for example, DB_FACTORY becomes db-factory.
         */
        public String title;

        Type(String title) {
            this.title = title;
        }
    }

    protected Session session;
    protected AbstractSchemaSerialization.Logger logger;

    protected final String TMP_FILE_SUFFIX = ".frm";

    /**
     * Filled once at class load with one checker for each of the seven Type constants.
     */
    protected static Map<Type, Predicate<String>> existCheckers = new HashMap<>();
    static {
        existCheckers.put(Type.PACKAGE, AbstractArtifact::existPackage);
        existCheckers.put(Type.SDO, (Predicate<String>) AbstractArtifact::existSDO);
        existCheckers.put(Type.EVENT_PROTOTYPE, (Predicate<String>) AbstractArtifact::existEventPrototype);
        existCheckers.put(Type.CLIENT_FACTORY, (Predicate<String>) AbstractArtifact::existClientFactory);
        existCheckers.put(Type.DB_FACTORY, (Predicate<String>) AbstractArtifact::existDBFactory);
        existCheckers.put(Type.OBJECT, (Predicate<String>) AbstractArtifact::existObject);
        existCheckers.put(Type.FILE_DESCRIPTOR, (Predicate<String>) AbstractArtifact::existFileDescriptor);
    }

    public AbstractArtifact(Session session, AbstractSchemaSerialization.Logger logger) {
        this.session = session;
        this.logger = logger;
    }

    /**
     * A random UUID name keeps separate calls from writing to the same file.
     */
    protected File createTmpFile() throws Exception {
        // relative file name (no directory) used for slang export/import
        return new File(UUID.randomUUID().toString() + TMP_FILE_SUFFIX);
    }

    /**
     * The name has the form first.second, and the tokens go to the accessor in reverse order, so
     * a.b checks (b, a). A name without a dot throws on t[1], which is caught and yields false.
     */
    protected static boolean existDBFactory(String fname) {
        try {
            String[] t = fname.split("\\.");
            return RuntimeContext.getInstance().getRepositoryAccessor().existsJDBCFactory(t[1], t[0]);
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean existSDO(String name) {
        try {
            return RuntimeContext.getInstance().getRepositoryAccessor().existsSemanticType(name);
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean existEventPrototype(String eventId) {
        return PrototypeFactory.existsPrototype(eventId);
    }

    private static boolean existClientFactory(String fname) {
        try {
            String[] t = fname.split("\\.");
            return RuntimeContext.getInstance().getRepositoryAccessor().existsClientFactory(t[1], t[0]);
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean existObject(String s) {
        return false;
    }

    /**
     * Only the token after the first dot is used as the descriptor name.
     */
    private static boolean existFileDescriptor(String fd) {
        try {
            String[] t = fd.split("\\.");
            return FileDescriptorRepositoryUtils.existsFileDescriptor(t[1]);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Looks up the checker for the type and tests the name; a type with no checker gives false.
     */
    public boolean existArtifact(Type type, String name) {
        Predicate<String> pr = existCheckers.get(type);
        if (pr != null) {
            return pr.test(name);
        }
        return false;
    }

    private static void dropFileDescriptor(String name) throws Exception {
        String[] t = name.split("\\.");
        FileDescriptorRepositoryUtils.removeFileDescriptor(t[1]);
    }

    private static void dropDBFactory(String name) throws Exception {
        String[] t = name.split("\\.");
        RuntimeContext.getInstance().getRepositoryAccessor().removeJDBCFactory(t[1], t[0]);
    }

    private static void dropClientFactory(String name) throws Exception {
        String[] t = name.split("\\.");
        RuntimeContext.getInstance().getRepositoryAccessor().removeClientFactory(t[1], t[0]);
    }

    private static void dropEventPrototype(String name) throws Exception {
        PrototypeFactory.removeEventPrototype(name);
    }

    /**
     * Only event prototypes, client factories, JDBC factories and file descriptors are removed;
     * other types fall through the switch and nothing happens. Any failure becomes a
     * RuntimeException naming the artifact.
     */
    public void dropArtifact(Type type, String name) {
        try {
            switch (type) {
                case EVENT_PROTOTYPE:
                    dropEventPrototype(name);
                    break;
                case CLIENT_FACTORY:
                    dropClientFactory(name);
                    break;
                case DB_FACTORY:
                    dropDBFactory(name);
                    break;
                case FILE_DESCRIPTOR:
                    dropFileDescriptor(name);
                    break;
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to drop '" + name + "'");
        }
    }

    public static boolean existPackage(String name) {
        try {
            return RuntimeContext.getInstance().getRepositoryAccessor().existsPackage(name);
        } catch (Exception e) {
            return false;
        }
    }

    public static List<String> getPackageJars(String fullName) throws Exception {
        Package pkg = getPackage(fullName);
        return pkg.listJARs();
    }

    /**
     * Resolves the package, then maps each related semantic type to its type name.
     */
    public static List<String> getPackageTypes(String fullName) throws Exception {
        Package pkg = getPackage(fullName);
        List<SemanticType> types = SemanticUtils.getRelatedSemanticTypes(pkg, RuntimeContext.getInstance());
        return types.stream().map(SemanticType::getTypeName).collect(Collectors.toList());
    }

    /**
     * The full name is TYPE.name, so X.p fetches package p of type X. The first token must match a
     * PackageType constant exactly, or valueOf throws. Existence is checked first, so a missing
     * package fails with a plain message.
     */
    private static Package getPackage(String fullName) throws Exception {
        if (!existPackage(fullName)) throw new Exception("Package do not exist");
        String[] tokens = fullName.split("\\.");
        return RuntimeContext.getInstance().getRepositoryAccessor().getPackage(
                PackageType.valueOf(tokens[0]), tokens[1]);
    }
}
