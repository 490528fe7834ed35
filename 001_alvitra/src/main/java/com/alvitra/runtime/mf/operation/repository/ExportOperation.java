/*
 * Implements the export command: it expands the requested artifact names of one type, gathers each
 * artifact's bytes from the repository, scheduler, caches or schema store into a list of Artifact
 * entries, and writes that list to the target location. doInvoke drives the flow: checkLocation,
 * then getArtifacts (which expands names through getArtifactNames and dispatches each name to a
 * helper that appends to a shared result list), then exportArtifacts. Repository-backed types go
 * through ArtifactGetter subclasses, which check existence, export into a temporary directory,
 * read the produced file and delete the directory. Semantic types bring in their owning package or
 * extension archive once, tracked in a set of already found sources. For an .frm location the
 * output is built in a temporary FRM, seeded with entries copied from any existing file, and then
 * saved over the location.
 */
package com.alvitra.runtime.mf.operation.repository;

import org.hsqldb.lib.Iterator;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.lib.file.FileDescriptor;
import com.alvitra.lib.file.FileDescriptorRepositoryUtils;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.repository.RepositoryException;
import com.alvitra.repository.cli.RepositoryAccessor;
import com.alvitra.repository.enums.PackageType;
import com.alvitra.repository.types.Prototype;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.operation.frm.FrmEntityType;
import com.alvitra.runtime.mf.operation.frm.FrmFileReader;
import com.alvitra.runtime.mf.operation.frm.FrmFileWriter;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.mf.admin.DatagramFactory;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sef.dispatcher.AbstractExportImportOperation;
import com.alvitra.sef.scheduler.ScheduledJob;
import com.alvitra.sef.scheduler.Scheduler;
import com.alvitra.sef.scheduler.TaskList;
import com.alvitra.sef.utils.RepositoryUtils;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.file.SLFileUtils;
import com.alvitra.slex.file.SLFileUtilsFactory;
import com.alvitra.slex.lang.AbstractDSLOperation;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Relies on the inherited callable context, syntax object and message helpers; callable is cast to
 * RuntimeContext where the repository accessor or serializer factory is needed.
 */
public class ExportOperation extends AbstractExportImportOperation {

    /**
     * Command keyword passed to createDSLSyntax in the constructor.
     */
    public static final String NAME = "export";

    /**
     * Only configures the command syntax and its help text (description, parameter reference,
     * examples); no repository access happens here.
     */
    public ExportOperation() {
        createDSLSyntax(NAME);
        syntax.setDescription("Exports the specified artifacts from the current node to the specified location.");
        syntax.setSyntaxDescription(
                "Parameters:\n\n" +
                        "   <ArtifactType> - Type of the artifact.\n" +
                        "   <ArtifactName> - Name of the artifact.\n" +
                        "                    Value * means that all suitable artifacts found in the node will be exported.\n\n" +
                        "   The following artifact types are supported:\n\n" +
                        "      client-factory  - Client Connection Factory Object. Stored in 'clients' area of Repository. Name format is <FactoryType>.<FactoryName>.\n" +
                        "      db-factory      - DB Connection Factory Object. Stored in 'jdbc' area of Repository. Name format is <FactoryType>.<FactoryName>.\n" +
                        "      msg-factory     - Message Connection Factory Object. Stored in 'transports' area of Repository. Name format is <FactoryType>.<FactoryName>.\n" +
                        "      service         - Service Configuration Object. Stored in 'service' area of Repository. Name format is <ServiceType>.<ServiceName>.\n" +
                        "      package         - Package Object. Stored in 'pkg' area of Repository. Name format is <PackageType>.<PackageName>.\n" +
                        "                        Package is exported with all its archives.\n" +
                        "                        All semantic types related to this package are also exported (i.e. types whose classes belong to the package).\n" +
                        "      archive         - Archive (JAR file). Stored in 'lib' area of Repository. Name format is <ArchiveName>.jar.\n" +
                        "      ext-archive     - Extension archive (JAR file). Stored in 'ext' area of Repository. Name format is <ArchiveName>.jar.\n" +
                        "      sdo             - Semantic Type (SDO). Stored in 'types' area of Repository. Name format is <TypeName>.\n" +
                        "                        Semantic type is exported with a related package or extension archive where the type's class is located.\n" +
                        "      file-descriptor - File Descriptor. Stored in 'objects/file/descriptor' area of Repository. Name format is FileDescriptor.<FileName>.\n" +
                        "      event-prototype - Event Prototype. Stored in 'objects/sys/datagram/prototype' area of Repository. Name format is <EventId>.\n" +
                        "      job             - Scheduler Job. Name format is <JobName>.\n" +
                        "                        Job is exported with its Task List if exists.\n" +
                        "      tasklist        - Scheduler Task List. Name format is <ListName>.\n" +
                        "      mlcache         - Models, dictionaries and stop words for NLP services. Name format is <ServiceName> or <ModelName> or <ServiceName>/<ModelName>.\n" +
                        "      object          - Any object from .tfcache/objects directory.\n" +
                        "\n" +
                        "   to <Location>  - Path to the location where the artifacts will be exported.\n" +
                        "                    Location must point to FRM file (existing or not) for all artifact types, except archive and ext-archive.\n" +
                        "                    For archives the location can also point to an existing directory.\n" +
                        "                    If the location points to an existing FRM file, the artifacts will be added to this file (and replace the existing artifacts).\n" +
                        "\n" +
                        "Optional parameters:\n\n" +
                        "   with ancestors - Exports semantic types with all their ancestors.\n" +
                        "                    This parameter is applicable for SDO artifacts only.\n" +
                        "   with wait      - Executes this operation in synchronous mode (waits until completion or reply timeout expiration).");
        syntax.setExamples(
                "export client-factory (FTPClient.Test.cfo) to 'C:/Test/Test.frm'\n" +
                        "export db-factory (SQLServer.Test1, SQLServer.Test2) to 'C:/Test/Test.frm'\n" +
                        "export service (TestService.Test) to 'C:/Test/Test.frm'\n" +
                        "export package (sdo.Test, sdo.Test1) to 'C:/Test/Test.frm'\n" +
                        "export archive (employee.jar) to 'C:/Test/Test.frm'\n" +
                        "export archive (employee.jar) to 'C:/Test'\n" +
                        "export ext-archive (mail.jar) to 'C:/Test/Test.frm'\n" +
                        "export ext-archive (*) to 'C:/Test'\n" +
                        "export sdo (Employee, Department) to 'C:/Test/Test.frm'\n" +
                        "export sdo (Employee) from 'C:/Test/Test.frm' with ancestors\n" +
                        "export sdo (*) to 'C:/Test/Test.frm'\n" +
                        "export event-prototype (my.event) to 'C:/Test/Test.frm'\n" +
                        "export file-descriptor (FileDescriptor.User) to 'C:/Test/Test.frm'\n" +
                        "export file-descriptor (*) to 'C:/Test/Test.frm'\n" +
                        "export job (Test) to 'C:/Test/Test.frm'\n" +
                        "export tasklist (*) to 'C:/Test/Test.frm'\n" +
                        "export mlcache (*) to 'C:/Test/Test.frm'\n" +
                        "export mlcache (TXCluster, CTExtractor/en-ner-location.bin.mlm) to 'C:/Test/Test.frm'\n" +
                        "export object (http/request/MyDataspace/MyServer/*) to './my_frm.frm'\n" +
                        "export object (http/request/MyDataspace/MyServer/HttpRequest.MyRequest.xdo) to './my_frm.frm'\n" +
                        "export object (http/request/MyDataspace/MyServer/*) (http/request/MyDataspace/AnotherServer/) './my_frm.frm'\n" +
                        "export object (http/request/MyDataspace/MyServer/HTTPRequest.request1.xdo, http/request/MyDataspace/MyServer/HTTPRequest.request2.xdo) './my_frm.frm'\n" +
                        "export facets (Skills) to './my_frm.frm'\n" +
                        "export aspects (*) to './my_frm.frm'\n");
    }

    /**
     * Keyword that precedes the location in this command's syntax, as in export sdo (Employee) to
     * 'C:/Test/Test.frm'.
     */
    @Override
    protected String getDirection() {
        return "to";
    }

    @Override
    protected SLResponse doInvoke(Definition definition, MFSession session, long timeout) throws Exception {
        // The same file helper is used later to probe and read an existing FRM and to write the
        // result, so it is built once for the user-given location.
        SLFileUtils file = (SLFileUtils) new SLFileUtilsFactory().create(session, definition.location);
        file.setVerbose(false);
        // The location is validated before any searching, so a bad target fails before artifacts
        // are gathered or temporary files are made.
        checkLocation(definition, file);
        raiseSLMessage("\nSearching artifacts...\n", session);
        List<Artifact> artifacts = getArtifacts(definition, session);
        raiseSLMessage("\n", session);
        // With an empty result nothing is written, so an existing FRM at the location stays
        // unchanged.
        if (!artifacts.isEmpty()) {
            exportArtifacts(definition, session, file, artifacts);
        } else {
            raiseSLMessage("Nothing found.\n", session);
        }
        // Progress and outcome reach the user only through raised messages; the response is
        // default-constructed.
        return new SLResponse();
    }

    /**
     * Helpers append to result, possibly several entries per name (a package adds its archives and
     * types, a job its task list), and return only the main artifact for the progress message, or
     * null when a name is skipped with a warning.
     */
    private List<Artifact> getArtifacts(Definition definition, MFSession session) throws Exception {
        List<Artifact> result = new ArrayList<>();
        // Holds package full names and extension archive names already exported for earlier
        // semantic types; only SEMANTIC_TYPE reads it, so it stays null for every other type.
        Set<String> foundSources = null;
        if (definition.type == FrmEntityType.SEMANTIC_TYPE) {
            foundSources = new HashSet<>();
        }
        for (String artifactName : getArtifactNames(definition, session)) {
            Artifact artifact = null;
            switch (definition.type) {
                case ARCHIVE:
                    artifact = getArchiveArtifact(definition.type, artifactName, result);
                    break;
                case EXT_ARCHIVE:
                    artifact = getExtArchiveArtifact(definition.type, artifactName, result);
                    break;
                case PACKAGE:
                    artifact = getPackageArtifact(definition.type, artifactName, session, result);
                    break;
                case SEMANTIC_TYPE:
                    artifact = getTypeArtifact(definition.type, artifactName, foundSources, session, result);
                    break;
                case EVENT_PROTOTYPE:
                    artifact = getEventPrototypeArtifact(definition.type, artifactName, session, result);
                    break;
                case SERVICE:
                    // Each repository-backed kind is an anonymous ArtifactGetter that differs only
                    // in which accessor export and existence calls it makes; execute parses the
                    // name and does the temporary-directory work.
                    artifact = new ArtifactGetter(definition.type, artifactName) {
                        @Override
                        void exportArtifact(String path, String name, String type) throws Exception {
                            ((RuntimeContext)callable).getRepositoryAccessor().
                                    exportServiceConfiguration(path, name, type);
                        }
                        @Override
                        boolean doCheckExistence(String name, String type) throws Exception {
                            return ((RuntimeContext)callable).getRepositoryAccessor().
                                    existsServiceConfiguration(name, type);
                        }
                    }.execute(result);
                    break;
                case JDBC_FACTORY:
                    artifact = new ArtifactGetter(definition.type, artifactName) {
                        @Override
                        void exportArtifact(String path, String name, String type) throws Exception {
                            ((RuntimeContext)callable).getRepositoryAccessor().
                                    exportJDBCFactory(path, name, type);
                        }
                        @Override
                        boolean doCheckExistence(String name, String type) throws Exception {
                            return ((RuntimeContext)callable).getRepositoryAccessor().
                                    existsJDBCFactory(name, type);
                        }
                    }.execute(result);
                    break;
                case CLIENT_FACTORY:
                    artifact = new ArtifactGetter(definition.type, artifactName) {
                        @Override
                        void exportArtifact(String path, String name, String type) throws Exception {
                            ((RuntimeContext)callable).getRepositoryAccessor().
                                    exportClientFactory(path, name, type);
                        }
                        @Override
                        boolean doCheckExistence(String name, String type) throws Exception {
                            return ((RuntimeContext)callable).getRepositoryAccessor().
                                    existsClientFactory(name, type);
                        }
                    }.execute(result);
                    break;
                case TRANSPORT_FACTORY:
                    artifact = new ArtifactGetter(definition.type, artifactName) {
                        @Override
                        void exportArtifact(String path, String name, String type) throws Exception {
                            ((RuntimeContext)callable).getRepositoryAccessor().
                                    exportTransportFactory(path, name, type);
                        }
                        @Override
                        boolean doCheckExistence(String name, String type) throws Exception {
                            return ((RuntimeContext)callable).getRepositoryAccessor().
                                    existsTransportFactory(name, type);
                        }
                    }.execute(result);
                    break;
                case FILE_DESCRIPTOR:
                    // File descriptors are not exported by the accessor: the descriptor is looked
                    // up, serialized with the default serializer and written by hand into the
                    // temporary directory that execute created.
                    artifact = new ArtifactGetter(definition.type, artifactName) {
                        @Override
                        void exportArtifact(String workingDir, String name, String typeName) throws Exception {
                            FileDescriptor descriptor = FileDescriptorRepositoryUtils.lookupFileDescriptor(name);
                            byte[] bytes = ((RuntimeContext)callable).getXSerializerFactory().getDefaultSerializer().
                                    serialize(descriptor).getBytes();
                            // Here type is the getter's FrmEntityType field, not the typeName
                            // parameter, so the file is named FileDescriptor.<name> followed by
                            // that entity type's extension.
                            File exportFile = new File(workingDir, FileDescriptor.class.getSimpleName() + "." +
                                    name + type.getExtension());
                            // A file already present under that name stops the export with a
                            // RepositoryException rather than being overwritten.
                            if (exportFile.exists()) {
                                throw new RepositoryException(4029, "File '" + exportFile.getAbsolutePath() +
                                        "' already exists.");
                            }
                            FileIOUtils.putFile(workingDir, exportFile.getName(), bytes);
                        }

                        @Override
                        boolean doCheckExistence(String name, String type) throws Exception {
                            // Existence is checked by descriptor name alone; the type argument is
                            // not used.
                            return FileDescriptorRepositoryUtils.existsFileDescriptor(name);
                        }
                    }.execute(result);
                    break;
                case JOB:
                    artifact = getJobArtifact(definition.type, artifactName, session, result);
                    break;
                case TASKLIST:
                    artifact = getTaskListArtifact(definition.type, artifactName, session, result);
                    break;
                case MLCACHE:
                    artifact = getMlcacheArtifact(definition.type, artifactName, result);
                    break;
                case FACETS:
                    artifact = getFacetsArtifact(definition.type, artifactName, result);
                    break;
                case ASPECTS:
                    artifact = getAspectsArtifact(definition.type, artifactName, result);
                    break;
                case OBJECT:
                    artifact = getObjectArtifact(definition.type, artifactName, result);
                    break;
                // Types without a case here resolve to no artifact and produce no message.
                default:
                    break;
            }
            // Only the main artifact is announced here; extra entries added by helpers either
            // raise their own message or are added silently.
            if (artifact != null) {
                raiseSLMessage("  " + artifact.toCapitalizedString() + " found.\n", session);
            }
        }
        return result;
    }

    /**
     * Concatenates the expanded names of every namespace in the definition in map iteration order;
     * a name requested under two namespaces appears twice.
     */
    private List<String> getArtifactNames(Definition definition, MFSession session) throws Exception {
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : definition.namespaceArtifactNames.entrySet()) {
            result.addAll(getArtifactNames(definition, session, entry.getValue(), entry.getKey()));
        }
        return result;
    }

    /**
     * A wildcard is replaced by a full listing for the type; explicit names are passed through,
     * except for ancestor expansion of semantic types and matching of mlcache and object names
     * against what exists on disk.
     */
    private List<String> getArtifactNames(Definition definition, MFSession session, List<String> artifactNames, String namespace) throws Exception {
        if (isWildcard(artifactNames)) {
            RepositoryAccessor accessor = callable.getRepositoryAccessor();
            switch (definition.type) {
                case ARCHIVE:
                    return accessor.listArchives();
                case EXT_ARCHIVE:
                    return accessor.listExtensionArchives();
                case PACKAGE:
                    // For packages the wildcard covers only loaded packages, and for semantic
                    // types only user types.
                    return callable.getPackageManifestManager().listLoadedPackages();
                case SEMANTIC_TYPE:
                    return callable.getSemanticTypeCache().listUserSemanticTypes();
                case EVENT_PROTOTYPE:
                    return listEventPrototypes();
                case SERVICE:
                    // Service and factory names are built as <type>.<name> from a two-level
                    // listing so they match the explicit name format that ArtifactGetter parses.
                    return getArtifactNames(accessor::listServiceTypes, accessor::listServicesByType);
                case JDBC_FACTORY:
                    return getArtifactNames(accessor::listJDBCFactoryTypes, accessor::listJDBCFactoriesByType);
                case CLIENT_FACTORY:
                    return getArtifactNames(accessor::listClientFactoryTypes, accessor::listClientFactoriesByType);
                case TRANSPORT_FACTORY:
                    return getArtifactNames(accessor::listTransportFactoryTypes, accessor::listTransportFactoriesByType);
                case FILE_DESCRIPTOR:
                    // Descriptor names are prefixed so the wildcard yields the same format as
                    // explicit names, e.g. User becomes FileDescriptor.User.
                    return FileDescriptorRepositoryUtils.listFileDescriptors().stream().
                            map(d -> FileDescriptor.class.getSimpleName() + "." + d).collect(Collectors.toList());
                case JOB:
                    return getScheduler(session).listJobs();
                case TASKLIST:
                    return getScheduler(session).listTaskLists();
                case MLCACHE:
                    // The cache directory .mlcache is resolved against the process working
                    // directory.
                    return ImportOperation.listMlcache(new File(".mlcache"));
                case FACETS:
                    // Facets are schema objects of kind 41 and aspects of kind 42, the same kinds
                    // getFacetsArtifact and getAspectsArtifact look up.
                    return getSchemaObjects(41).stream()
                            .map(o -> o.getObjectName().name).collect(Collectors.toList());
                case ASPECTS:
                    return getSchemaObjects(42).stream()
                            .map(o -> o.getObjectName().name).collect(Collectors.toList());
                case OBJECT:
                    // Only objects under this entry's namespace are listed, which is why the
                    // namespace is passed down per map entry.
                    return ImportOperation.listObjects(new File(FrmEntityType.OBJECT.getRelativePath()), namespace);
                default:
                    break;
            }
        } else {
            // Ancestor expansion applies to explicit names only; with * the user types are listed
            // without it.
            if ((definition.type == FrmEntityType.SEMANTIC_TYPE) && definition.withAncestors) {
                return listSemanticTypesWithAncestors(artifactNames, session);
            }
            if (definition.type == FrmEntityType.MLCACHE) {
                // Explicit mlcache names are resolved against the full listing of the cache
                // directory rather than used as typed.
                return doListMlcache(artifactNames, listMlcache(new File(".mlcache")));
            }
            if (definition.type == FrmEntityType.OBJECT) {
                // Explicit object names are resolved against the objects present under the
                // namespace in the objects directory.
                return doListObjects(artifactNames, listObjects(new File(FrmEntityType.OBJECT.getRelativePath()), namespace));
            }
        }
        // Reached for explicit names of every other type and for a wildcard of a type with no
        // listing case.
        return artifactNames;
    }

    /**
     * Merges the event ids of the event, advisory, exception and opaque datagram factories,
     * keeping only those isUserEvent accepts.
     */
    private List<String> listEventPrototypes() {
        return Stream.of(
                callable.getEventDatagramFactory().listEventIds(),
                callable.getAdvisoryDatagramFactory().listEventIds(),
                callable.getExceptionDatagramFactory().listEventIds(),
                callable.getOpaqueDatagramFactory().listEventIds())
                .flatMap(Collection::stream).filter(AbstractDSLOperation::isUserEvent)
                .collect(Collectors.toList());
    }

    /**
     * Asks typesGetter for the types, then namesGetter for each type's names, and joins them; e.g.
     * type FTPClient with names Test and Prototype yields only FTPClient.Test.
     */
    private List<String> getArtifactNames(Callable<List<String>> typesGetter, Function<String, List<String>> namesGetter) throws Exception {
        List<String> result = new ArrayList<>();
        for (String type : typesGetter.call()) {
            for (String name : namesGetter.apply(type)) {
                // Entries named prototype in any letter case are left out of wildcard results.
                if (!name.equalsIgnoreCase("prototype")) {
                    result.add(type + "." + name);
                }
            }
        }
        return result;
    }

    /**
     * For each requested name the list holds the type first and then its ancestors nearest first;
     * a shared ancestor is listed again for every type that reaches it.
     */
    private List<String> listSemanticTypesWithAncestors(List<String> typeNames, MFSession session) throws Exception {
        List<String> result = new ArrayList<>();
        for (String typeName : typeNames) {
            List<String> typeWithAncestors = new ArrayList<>();
            findTypeWithAncestors(typeName, typeWithAncestors);
            // The message is raised only when at least one ancestor was found; the sublist skips
            // the requested type itself at index 0.
            if (typeWithAncestors.size() > 1) {
                raiseSLMessage("  Ancestors " + typeWithAncestors.subList(1, typeWithAncestors.size()) +
                        " found for semantic type '" + typeName + "'.\n", session);
            }
            result.addAll(typeWithAncestors);
        }
        return result;
    }

    /**
     * Recurses up the ancestor chain and stops at the first name that is unknown, names a system
     * type, or has no ancestor; e.g. Manager extending Employee extending a system type gives
     * [Manager, Employee].
     */
    private void findTypeWithAncestors(String typeName, List<String> result) {
        SemanticType type = callable.getSemanticTypeCache().lookupSemanticType(typeName);
        // An unknown or system requested type adds nothing, so it disappears from the expanded
        // list without a warning.
        if ((type != null) && !type.isSystem()) {
            result.add(typeName);
            if (type.getAncestorType() != null) {
                findTypeWithAncestors(type.getAncestorType(), result);
            }
        }
    }

    /**
     * The archive bytes come straight from the repository accessor; no temporary directory is
     * involved.
     */
    private Artifact getArchiveArtifact(FrmEntityType type, String name, List<Artifact> result) throws Exception {
        return doGetArtifact(type, name, callable.getRepositoryAccessor().getArchive(name), result);
    }

    private Artifact getExtArchiveArtifact(FrmEntityType type, String name, List<Artifact> result) throws Exception {
        return doGetArtifact(type, name, callable.getRepositoryAccessor().getExtensionArchive(name), result);
    }

    /**
     * Throws when the job is missing, which ends the whole search rather than skipping the name.
     */
    private Artifact getJobArtifact(FrmEntityType type, String name, MFSession session, List<Artifact> result) throws Exception {
        Scheduler scheduler = getScheduler(session);
        ScheduledJob job = scheduler.getJob(name);
        if (job == null) {
            throw new Exception("Job not found.");
        }
        TaskList taskList = null;
        if (job.getTaskList() != null) {
            // The task list is read from the scheduler by name instead of using the object the job
            // holds, and may be null if the scheduler no longer has it.
            taskList = scheduler.getTaskList(job.getTaskList().getName());
        }
        if (taskList != null) {
            // The task list entry is added before the job entry, so it comes first in the FRM.
            doGetArtifact(makeTaskListArtifact(taskList), result);
            raiseSLMessage("  Task list '" + taskList.getName() +
                    "' found for job '" + name + "'.\n", session);
        }
        // The job is stored as its serialized form under the requested name.
        return doGetArtifact(type, name, callable.getXSerializer().serialize(job).getBytes(), result);
    }

    private Artifact getTaskListArtifact(FrmEntityType type, String name, MFSession session, List<Artifact> result) throws Exception {
        TaskList taskList = getScheduler(session).getTaskList(name);
        if (taskList == null) {
            throw new Exception("Task list not found.");
        }
        return doGetArtifact(makeTaskListArtifact(taskList), result);
    }

    /**
     * Task list entries carry the list's name and OID alongside its serialized bytes.
     */
    private Artifact makeTaskListArtifact(TaskList taskList) throws Exception {
        return new TaskListArtifact(taskList.getName(), taskList.getOID().toString(),
                callable.getXSerializer().serialize(taskList).getBytes());
    }

    /**
     * Data is left null and the entry points at .mlcache/<name> instead, e.g.
     * .mlcache/CTExtractor/en-ner-location.bin.mlm.
     */
    private Artifact getMlcacheArtifact(FrmEntityType type, String name, List<Artifact> result) throws Exception {
        Artifact artifact = doGetArtifact(type, name, null, result);
        artifact.setFile(Paths.get(new File(".mlcache").getPath(), name).toFile());
        return artifact;
    }

    /**
     * Facets are exported as the SQL text of their schema object in the SDS schema.
     */
    private Artifact getFacetsArtifact(FrmEntityType type, String name, List<Artifact> result) throws Exception {
        SchemaObject object = getSDSSchemaObject(name, 41);
        return ExportOperation.doGetArtifact(type, name, object.getSQL().getBytes(), result);
    }

    /**
     * Aspects are exported the same way as facets, using schema object kind 42.
     */
    private Artifact getAspectsArtifact(FrmEntityType type, String name, List<Artifact> result) throws Exception {
        SchemaObject object = getSDSSchemaObject(name, 42);
        return ExportOperation.doGetArtifact(type, name, object.getSQL().getBytes(), result);
    }

    /**
     * Splits the path into namespace and object name; e.g.
     * http/request/MyDataspace/MyServer/HttpRequest.MyRequest.xdo looks up MyRequest in
     * http/request/MyDataspace/MyServer, while the entry keeps the full path as its name.
     */
    private Artifact getObjectArtifact(FrmEntityType type, String name, List<Artifact> result) throws Exception {
        String namespace = new File(name).getParentFile().getPath();
        String artifactName = new File(name).getName();
        // The .xdo suffix is removed first and then everything up to the first dot, leaving the
        // bare object name.
        if (artifactName.endsWith(".xdo")) {
            artifactName = artifactName.substring(0, artifactName.length() - ".xdo".length());
        }
        if (artifactName.contains(".")) {
            artifactName = artifactName.substring(artifactName.indexOf(".") + 1);
        }
        Object object = RepositoryUtils.lookupObject(namespace, artifactName);
        return ExportOperation.doGetArtifact(type, name, callable.getXSerializer().serialize(object).getBytes(), result);
    }

    /**
     * Exports a repository artifact into a temporary directory and collects the resulting file as an artifact.
     */
    private abstract class ArtifactGetter {

        /**
         * Entity type used for the file name of the exported file and for the resulting Artifact.
         */
        FrmEntityType type;
        /**
         * Full requested name as given, e.g. SQLServer.Test1; execute parses it into model and
         * instance parts.
         */
        String name;
        /**
         * Set only by the three-argument constructor; the anonymous getters use the two-argument
         * one and leave it null.
         */
        MFSession session;

        ArtifactGetter(FrmEntityType type, String name) {
            this.type = type;
            this.name = name;
        }

        ArtifactGetter(FrmEntityType type, String name, MFSession session) {
            this(type, name);
            this.session = session;
        }

        /**
         * Parses the name with Prototype.parseName, then passes the instance name and the model
         * name (as type) to the existence check and the export.
         */
        Artifact execute(List<Artifact> result) throws Exception {
            Prototype prototype = Prototype.parseName(name, false);
            if (checkExistence(prototype.getInstanceName(), prototype.getModelName())) {
                // Each call works in its own temporary directory, which the finally block removes
                // whether the export succeeds or fails.
                File tmpDir = createTempDir();
                try {
                    exportArtifact(tmpDir.getAbsolutePath(), prototype.getInstanceName(), prototype.getModelName());
                    // The file content is read into memory here, before the finally block deletes
                    // the directory.
                    return getArtifact(tmpDir.getAbsolutePath(), result);
                } finally {
                    FileIOUtils.deleteFileDir(tmpDir);
                }
            }
            return null;
        }

        /**
         * Returns true or throws, so a missing artifact aborts the search with an error naming it
         * rather than being skipped.
         */
        boolean checkExistence(String name, String type) throws Exception {
            if (!doCheckExistence(name, type)) {
                throw new Exception("Artifact '" + Prototype.toString(type, name) + "' not found.");
            }
            return true;
        }

        /**
         * Existence test against the parsed instance name and model name.
         */
        abstract boolean doCheckExistence(String name, String type) throws Exception;

        /**
         * Must write the exported artifact into path so that getArtifact finds it under
         * getFilename(type, name).
         */
        abstract void exportArtifact(String path, String name, String type) throws Exception;

        /**
         * Reads the file named by getFilename for this getter's type and full name, so
         * exportArtifact must produce exactly that name.
         */
        Artifact getArtifact(String tmpDirPath, List<Artifact> result) throws Exception {
            return doGetArtifact(type, name, FileIOUtils.getFileContent(new File(tmpDirPath, getFilename(type, name))), result);
        }
    }

    /**
     * A package requested on its own is exported together with its archives and related semantic
     * types, hence skipTypes false.
     */
    private Artifact getPackageArtifact(FrmEntityType type, String name, MFSession session, List<Artifact> result) throws Exception {
        return new PackageArtifactGetter(type, name, session, false).execute(result);
    }

    /**
     * Adds to the base getter the package's archives and, unless skipTypes is set, the semantic
     * types whose classes are in those archives.
     */
    private class PackageArtifactGetter extends ArtifactGetter {

        /**
         * Resolved in doCheckExistence and read by exportArtifact; execute always calls the check
         * first, so it is set before use.
         */
        private PackageType pkgType;
        /**
         * True when called for a semantic type export, where types are added one by one and must
         * not be pulled in a second time.
         */
        private boolean skipTypes = false;

        PackageArtifactGetter(FrmEntityType type, String name, MFSession session, boolean skipTypes) {
            super(type, name, session);
            this.skipTypes = skipTypes;
        }

        @Override
        void exportArtifact(String path, String name, String type) throws Exception {
            ((RuntimeContext)callable).getRepositoryAccessor().exportPackage(path, pkgType, name);
        }

        @Override
        boolean doCheckExistence(String name, String type) throws Exception {
            // The model part of the parsed name is converted to a PackageType, e.g. sdo in
            // sdo.Test.
            pkgType = getPackageType(type);
            return ((RuntimeContext)callable).getRepositoryAccessor().existsPackage(pkgType, name);
        }

        @Override
        Artifact getArtifact(String tmpDirPath, List<Artifact> result) throws Exception {
            // The package file becomes the main artifact; every .jar the export left in the
            // temporary directory is then added as an ARCHIVE entry.
            Artifact artifact = super.getArtifact(tmpDirPath, result);
            List<URL> jarUrls = new ArrayList<>();
            for (File jar : FileIOUtils.directoryList(tmpDirPath, ".jar")) {
                doGetArtifact(FrmEntityType.ARCHIVE, jar.getName(), FileIOUtils.getFileContent(jar), result);
                if (!skipTypes) {
                    // The archive URL comes from the repository, not from the temporary copy,
                    // which is deleted after this method returns.
                    jarUrls.add(((RuntimeContext)callable).getRepositoryAccessor().getArchiveURL(jar.getName()));
                }
            }
            if (!skipTypes) {
                // Each semantic type related to the package's archives is added as its own entry
                // after the archives.
                for (SemanticType type : getRelatedSemanticTypes(jarUrls)) {
                    doGetTypeArtifact(type, result);
                }
            }
            return artifact;
        }
    }

    /**
     * Each type is exported together with its source: the owning package if one is registered,
     * otherwise a single extension archive holding its class; a source already in foundSources is
     * not added again.
     */
    private Artifact getTypeArtifact(FrmEntityType type, String name, Set<String> foundSources, MFSession session, List<Artifact> result) throws Exception {
        SemanticType semanticType = callable.getSemanticTypeCache().lookupSemanticType(name);
        if (semanticType == null) {
            throw new Exception("Semantic type '" + name + "' not found.");
        }
        // Invalid types are skipped with a warning, while an unknown name throws and stops the
        // search.
        if (!semanticType.isValid()) {
            raiseSLMessageWarning("  ", "Semantic type '" + name + "' not valid. Skipped.", session);
            return null;
        }
        com.alvitra.repository.pkg.Package pkg = callable.getPackageLoaderRegistry().lookupPackageBySemanticType(semanticType);
        if (pkg != null) {
            // Example: Employee and Department both in package sdo.Test; Employee adds the
            // package, its jars and Employee, while Department finds sdo.Test here and adds only
            // itself.
            if (foundSources.contains(pkg.getFullName())) {
                return doGetTypeArtifact(semanticType, result);
            }
            // skipTypes is true so the package does not add its other types; only the requested
            // ones are exported.
            if (new PackageArtifactGetter(FrmEntityType.PACKAGE, pkg.getFullName(), session, true).execute(result) != null) {
                foundSources.add(pkg.getFullName());
                raiseSLMessage("  Package '" + pkg.getFullName() + "' found for semantic type '" + name + "'.\n", session);
                return doGetTypeArtifact(semanticType, result);
            }
        } else {
            // Without a package, the type's class is looked up among extension archives by class
            // name.
            List<String> jars = callable.getClassLoaderRegistry().listExtArchivesByClass(semanticType.getClassName());
            if (!jars.isEmpty()) {
                // A class found in more than one extension archive is ambiguous, so the type is
                // skipped rather than exported with a guessed archive.
                if (jars.size() > 1) {
                    raiseSLMessageWarning("  ", "Semantic type '" + name + "' found in more than " +
                            "one extension archive. Skipped.", session);
                    return null;
                }
                String jar = jars.get(0);
                if (foundSources.contains(jar)) {
                    return doGetTypeArtifact(semanticType, result);
                }
                // getExtArchiveArtifact always returns an artifact, so the archive is recorded and
                // the type added.
                if (getExtArchiveArtifact(FrmEntityType.EXT_ARCHIVE, jar, result) != null) {
                    foundSources.add(jar);
                    raiseSLMessage("  Extension archive '" + jar + "' found for semantic type '" + name + "'.\n", session);
                    return doGetTypeArtifact(semanticType, result);
                }
            }
        }
        // Reached when no package or extension archive holds the type, or when the package getter
        // returned null.
        raiseSLMessageWarning("  ", "Package or extension archive not found for semantic type '" + name + "'. Skipped.", session);
        return null;
    }

    /**
     * The four datagram factories are tried in a fixed order and the first one holding a prototype
     * for the id builds the event; an id held by none is skipped with a warning.
     */
    private Artifact getEventPrototypeArtifact(FrmEntityType type, String eventId, MFSession session, List<Artifact> result) throws Exception {
        ImmutableEventDatagram datagram = null;
        if (callable.getEventDatagramFactory().existsPrototype(eventId))
            datagram = callable.getEventDatagramFactory().createEvent(eventId);
        else if (callable.getAdvisoryDatagramFactory().existsPrototype(eventId))
            datagram = callable.getAdvisoryDatagramFactory().createEvent(eventId);
        else if (callable.getExceptionDatagramFactory().existsPrototype(eventId))
            datagram = callable.getExceptionDatagramFactory().createEvent(eventId);
        else if (callable.getOpaqueDatagramFactory().existsPrototype(eventId))
            datagram = callable.getOpaqueDatagramFactory().createEvent(eventId);
        else {
            raiseSLMessageWarning("Cannot find factory for event [" + eventId + "]. Skipping.", session);
        }
        if (datagram != null) {
            DatagramFactory factory = callable.getDatagramFactoryManager().
                    lookupDatagramFactoryByModel(datagram.getClass().getSimpleName());
            // Entry name is <factory name>/<datagram class>.<id with dots as underscores>.xdo;
            // e.g. id my.event gives <factory>/<class>.my_event.xdo.
            String filename = factory.getName() + '/' + datagram.getClass().getSimpleName() + '.' +
                    eventId.replace('.', '_') + ".xdo";
            // The entry uses an explicit file name built from the datagram factory rather than one
            // derived from type and name.
            Artifact artifact = new EventPrototypeArtifact(type, eventId, datagram, filename);
            // The data is the serialized datagram built from the prototype.
            artifact.setData(callable.getXSerializer().serialize(datagram).getBytes());
            result.add(artifact);
            return artifact;
        }
        return null;
    }

    /**
     * Semantic types are stored under their type name as serialized bytes.
     */
    private Artifact doGetTypeArtifact(SemanticType type, List<Artifact> result) throws Exception {
        return doGetArtifact(FrmEntityType.SEMANTIC_TYPE, type.getTypeName(), callable.getXSerializer().serialize(type).getBytes(), result);
    }

    /**
     * Every helper funnels through here, so appending to result and returning the same instance
     * happen in one place.
     */
    private static Artifact doGetArtifact(FrmEntityType type, String name, byte[] data, List<Artifact> result) throws Exception {
        return doGetArtifact(new Artifact(type, name, data), result);
    }

    private static Artifact doGetArtifact(Artifact artifact, List<Artifact> result) throws Exception {
        result.add(artifact);
        return artifact;
    }

    /**
     * For an .frm location, in any letter case, the output is built in a temporary FRM and then
     * saved to the location; any other location gets one file per artifact.
     */
    private void exportArtifacts(Definition definition, MFSession session, SLFileUtils frm,
            List<Artifact> artifacts) throws Exception {
        if (definition.location.toLowerCase().endsWith(".frm")) {
            // The temporary FRM lives in the system temporary directory and is deleted in the
            // finally block whether saving succeeds or not.
            File tmpFrm = File.createTempFile("FabricResourceModule", ".frm");
            try {
                // The writer is closed at the end of this block, which completes the temporary FRM
                // before it is read back for saving.
                try (FrmFileWriter tmpFrmWriter = new FrmFileWriter(tmpFrm.getAbsolutePath(), Files.newOutputStream(tmpFrm.toPath()))) {
                    // Existing entries are copied first, so new artifacts are written after them.
                    copyExistingFrm(frm, definition.location, tmpFrmWriter, artifacts, session);
                    raiseSLMessage("Adding artifacts to FRM...\n", session);
                    for (Artifact artifact : artifacts) {
                        // With a target path, each entry is placed under the objects area at that
                        // path, keeping only the file's base name from its own entry name.
                        if (definition.targetPath != null) {
                            String targetName = FrmEntityType.OBJECT.getRelativePath() + "/" + definition.targetPath + "/" +
                                    new File(artifact.getArchiveEntryName()).getName();
                            // Joining a target path that ends with a slash gives a double slash,
                            // e.g. .../AnotherServer//HttpRequest.MyRequest.xdo, which this
                            // collapses to one.
                            targetName = targetName.replace("//", "/");
                            raiseSLMessage("  Adding " + artifact + " to " + targetName + "...\n", session);
                            tmpFrmWriter.addFile(targetName, artifact.getData());
                        } else {
                            raiseSLMessage("  Adding " + artifact + "...\n", session);
                            tmpFrmWriter.addFile(artifact.getArchiveEntryName(), artifact.getData());
                        }
                    }
                }
                raiseSLMessage("\nSaving FRM...\n", session);
                try (FileInputStream tmpInput = new FileInputStream(tmpFrm)) {
                    // The finished temporary file is streamed to the location; the true argument
                    // is passed so an existing file there is replaced.
                    frm.createFile(definition.location, tmpInput, true);
                }
            } finally {
                if (tmpFrm != null) {
                    tmpFrm.delete();
                }
            }
        } else {
            raiseSLMessage("Adding artifacts to FRM...\n", session);
            for (Artifact artifact : artifacts) {
                raiseSLMessage("  Adding " + artifact + "\n", session);
                // Each artifact becomes its own file named by getFilename under the location
                // directory.
                frm.createFile(definition.location + '/' + artifact.getFilename(), artifact.getData(), true);
            }
        }
    }

    /**
     * Copies entries of the existing FRM into the new writer, leaving out those that the new
     * artifacts replace.
     */
    private void copyExistingFrm(SLFileUtils from, String fromFilename, FrmFileWriter to,
            List<Artifact> newArtifacts, MFSession session) throws Exception {
        // Nothing is copied when the location does not exist or its file helper cannot tell, so
        // the new FRM then holds only the new artifacts.
        if (from.supportsExistsOperation() && from.exists()) {
            raiseSLMessage("Opening existing FRM...\n", session);
            // New entry names are normalized to forward slashes so they compare equal to FRM entry
            // paths on any platform.
            Set<String> newEntries = newArtifacts.stream().map(Artifact::getArchiveEntryName)
                    .map(entry -> entry.replace(File.separatorChar, '/')).collect(Collectors.toSet());
            try (InputStream inputFrmStream = openInputStream(from, fromFilename);
                    FrmFileReader frmReader = new FrmFileReader(inputFrmStream)) {
                // Copying stops at the first existing entry that is replaced by a new artifact
                for (String entryName; (entryName = frmReader.getNextEntryPath()) != null; ) {
                    if (!newEntries.contains(entryName)) {
                        // getNextFile reads the content of the entry whose path was just returned,
                        // so the two reader calls must stay paired in this order.
                        to.addFile(entryName, frmReader.getNextFile());
                    } else {
                        break;
                    }
                }
            }
            raiseSLMessage("\n", session);
        }
    }

    /**
     * Looks up a schema object by name in the SDS schema with the given numeric object kind.
     */
    protected SchemaObject getSDSSchemaObject(String name, int type) {
        return getStore().schemaManager.getSchemaObject(name, "SDS", type);
    }

    /**
     * Collects every database object of the given kind into a list, casting each to SchemaObject.
     */
    protected List<SchemaObject> getSchemaObjects(int type) {
        List<SchemaObject> res = new ArrayList<>();
        // This is the HSQLDB library Iterator, not java.util.Iterator, hence the explicit cast on
        // each element.
        Iterator it = getStore().schemaManager.databaseObjectIterator(type);
        while (it.hasNext()) {
            res.add((SchemaObject) it.next());
        }
        return res;
    }
}
