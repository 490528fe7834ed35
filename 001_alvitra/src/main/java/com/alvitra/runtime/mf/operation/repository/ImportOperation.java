/*
 * Implements the DSL "import" command, which reads artifacts from an FRM archive or a plain
 * directory and installs them into the node's repository, package manifest, semantic type and
 * event prototype registries, scheduler, dataspace or working directory. doInvoke first stages
 * everything in a temporary directory: an FRM location is extracted there and scanned per artifact
 * type, while other locations have each matching file copied there one by one. Scanning builds
 * Artifact objects, where packages carry their archives and semantic types and extension archives
 * carry their types, and importArtifacts then installs them in list order, mostly by removing an
 * item of the same name first. The temporary directory is deleted in a finally block, so every
 * staged file must be consumed before doInvoke returns. The extraction, scanning and importing
 * entry points are public static and take the operation and Definition as arguments instead of
 * using instance state.
 */
package com.alvitra.runtime.mf.operation.repository;

import com.alvitra.lib.file.FileDescriptor;
import com.alvitra.lib.file.FileDescriptorRepositoryUtils;
import com.alvitra.lib.jar.JarFile;
import com.alvitra.lib.loader.MemoryJarFile;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.repository.cli.RepositoryAccessor;
import com.alvitra.repository.types.Prototype;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.operation.frm.FrmEntity;
import com.alvitra.runtime.mf.operation.frm.FrmEntityType;
import com.alvitra.runtime.mf.operation.frm.FrmFileReader;
import com.alvitra.runtime.mf.operation.frm.FrmFileWriter;
import com.alvitra.sdo.AdvisoryEventDatagram;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ExceptionEventDatagram;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.OpaqueDatagram;
import com.alvitra.sdo.advisory.AdvisoryEvent;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.DeltaEvent;
import com.alvitra.sdo.event.ExceptionEvent;
import com.alvitra.sdo.event.OpaqueEvent;
import com.alvitra.sdo.mf.admin.PrototypeFactory;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLMessage;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sef.dispatcher.AbstractExportImportOperation;
import com.alvitra.sef.dispatcher.SLOperationLogger;
import com.alvitra.sef.pkg.PackageDescriptor;
import com.alvitra.sef.pkg.PackageManifestManager;
import com.alvitra.sef.scheduler.ScheduledJob;
import com.alvitra.sef.scheduler.Scheduler;
import com.alvitra.sef.scheduler.SchedulerException;
import com.alvitra.sef.scheduler.TaskList;
import com.alvitra.sef.utils.RepositoryUtils;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.file.SLFileUtils;
import com.alvitra.slex.file.SLFileUtilsFactory;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.BooleanParameter;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

/**
 * Operation for importing artifacts to the current node.
 */
public class ImportOperation extends AbstractExportImportOperation {

    /**
     * Command keyword under which the constructor registers the DSL syntax through
     * createDSLSyntax.
     */
    public static final String NAME = "import";

    /**
     * Builds the syntax metadata shown to users; the texts only describe the command, while the
     * accepted modifiers are registered in addOptionalParameters and checked in
     * completeDefinition.
     */
    public ImportOperation() {
        createDSLSyntax(NAME);

        syntax.setDescription("Imports the specified artifacts from the specified location into the current node.\n" + "Existing artifacts will be replaced.");

        syntax.setSyntaxDescription("Parameters:\n"
                + "\n"
                + "   <ArtifactType> - Type of the artifact.\n"
                + "   <ArtifactName> - Name of the artifact.\n"
                + "                    Value * means that all suitable artifacts found in the location will be imported.\n"
                + "\n"
                + "The following artifact types are supported:\n"
                + "\n"
                + "      client-factory  - Client Connection Factory Object. Stored in 'clients' area of Repository. Name format is <FactoryType>.<FactoryName>.\n"
                + "      db-factory      - DB Connection Factory Object. Stored in 'jdbc' area of Repository. Name format is <FactoryType>.<FactoryName>.\n"
                + "      msg-factory     - Message Connection Factory Object. Stored in 'transports' area of Repository. Name format is <FactoryType>.<FactoryName>.\n"
                + "      service         - Service Configuration Object. Stored in 'service' area of Repository. Name format is <ServiceType>.<ServiceName>.\n"
                + "      package         - Package Object. Stored in 'pkg' area of Repository. Name format is <PackageType>.<PackageName>.\n"
                + "                        Package is imported with all its archives. Package is registered in Package Manifest and loaded after importing.\n"
                + "                        All semantic types related to this package are also imported (i.e. types whose classes belong to the package).\n"
                + "      archive         - Archive (JAR file). Stored in 'lib' area of Repository. Name format is <ArchiveName>.jar.\n"
                + "      ext-archive     - Extension archive (JAR file). Stored in 'ext' area of Repository. Name format is <ArchiveName>.jar.\n"
                + "      sdo             - Semantic Type (SDO). Stored in 'types' area of Repository. Name format is <TypeName>.\n"
                + "                        Semantic type is imported with the related package or extension archive where the type's class is located.\n"
                + "                        Such package is registered in Package Manifest and loaded after importing.\n"
                + "      event-prototype - Event prototype. Stored in 'objects/sys/datagram/prototype' area of Repository. Name format is <EventId>.\n"
                + "      file-descriptor - File Descriptor. Stored in 'objects/file/descriptor' area of Repository. Name format is FileDescriptor.<FileName>.\n"
                + "      job             - Scheduler Job. Name format is <JobName>.\n"
                + "                        Job is imported with its Task List if exists. Job will be in a disabled state after importing.\n"
                + "      tasklist        - Scheduler Task List. Name format is <ListName>.\n"
                + "                        Task List will be in a disabled state after importing.\n"
                + "      mlcache         - Models and dictionaries for NLP services. Name format is <ServiceName> or <ModelName> or <ServiceName>/<ModelName>.\n"
                + "      object          - Any object from .tfcache/objects directory, namespace should be specified.\n"
                + "\n"
                + "   from           - Path to the location from where the artifacts will be imported.\n"
                + "                    Location must point to an existing FRM file for all artifact types, except archive and ext-archive.\n"
                + "                    For archives the location can also point to an existing directory.\n"
                + "\n"
                + "Optional parameters:\n"
                + "\n"
                + "   no load        - Package will not be registered in Package Manifest and loaded after importing.\n"
                + "                    Semantic types related to this package will not be imported.\n"
                + "                    This parameter is only applicable for Package artifacts.\n"
                + "   global         - Specifies a scope of an imported package. Global packages are replicated to all nodes of Sysplex.\n"
                + "                    Packages of 'sdo' type are global by default, packages of 'collection' type are local.\n"
                + "                    This parameter is only applicable for Package or SDO artifacts.\n"
                + "   enable         - Enables Jobs and Task Lists after importing.\n"
                + "                    This parameter is only applicable for Job or Task List artifacts.\n"
                + "   name           - Specifies a new name for the imported Task List.\n"
                + "                    This parameter is mandatory if the Task List is imported from a Task List Model.\n"
                + "                    This parameter is only applicable for Task List artifacts.\n"
                + "   model          - Indicates to import the specified Task List Model to another Model instead of a regular Task List.\n"
                + "                    This parameter is only applicable for importing from a Task List Model.\n"
                + "                    This parameter is only applicable for Task List artifacts.\n"
                + "   force          - Forces an overwrite of active archives even if there are dependent semantic types.\n"
                + "   no overwrite   - Existing event prototype will not be overwritten after importing, just skipped.\n"
                + "   with ancestors - Imports semantic types with all their ancestors.\n"
                + "                    This parameter is applicable for SDO artifacts only.\n"
                + "   with wait      - Executes this operation in synchronous mode (waits until completion or reply timeout expiration).");

        syntax.setExamples(
                "import client-factory (FTPClient.Test.cfo) from 'C:/Test/Test.frm'\n"
                        + "import db-factory (SQLServer.Test1, SQLServer.Test2) from 'C:/Test/Test.frm'\n"
                        + "import service (TestService.Test) from 'C:/Test/Test.frm'\n"
                        + "import package (sdo.Test, sdo.Test1) from 'C:/Test/Test.frm'\n"
                        + "import package (sdo.Test) from 'C:/Test/Test.frm' no load\n"
                        + "import archive (employee.jar) from 'C:/Test/Test.frm'\n"
                        + "import archive (employee.jar) from 'C:/Test'\n"
                        + "import ext-archive (mail.jar) from 'C:/Test/Test.frm'\n"
                        + "import ext-archive (*) from 'C:/Test'\n"
                        + "import sdo (Employee, Department) from 'C:/Test/Test.frm'\n"
                        + "import sdo (Employee) from 'C:/Test/Test.frm' with ancestors\n"
                        + "import sdo (*) from 'C:/Test/Test.frm'\n"
                        + "import sdo (Employee) from 'C:/Test/Test.frm' no load\n"
                        + "import event-prototype (my.event) from 'C:/Test/Test.frm'\n"
                        + "import event-prototype (*) from 'C:/Test/Test.frm'\n"
                        + "import file-descriptor (FileDescriptor.User) from 'C:/Test/Test.frm'\n"
                        + "import file-descriptor (*) from 'C:/Test/Test.frm'\n"
                        + "import job (Test) from 'C:/Test/Test.frm'\n"
                        + "import tasklist (*) from 'C:/Test/Test.frm'\n"
                        + "import tasklist (Test) from 'C:/Test/Test.frm' name Test1\n"
                        + "import tasklist (Test) from 'C:/Test/Test.frm' name Test1 model\n"
                        + "import tasklist (Test) from 'C:/Test/Test.frm' model\n"
                        + "import mlcache (*) from 'C:/Test/Test.frm'\n"
                        + "import mlcache (TXCluster, CTExtractor/en-ner-location.bin.mlm) from 'C:/Test/Test.frm'\n"
                        + "import object (http/request/MyDataspace/MyServer/*) from './my_frm.frm'\n"
                        + "import object (http/request/MyDataspace/MyServer/HTTPRequest.MyRequest.xdo) from './my_frm.frm'\n"
                        + "import object (http/request/MyDataspace/MyServer/*) (http/request/MyDataspace/AnotherServer/) from './my_frm.frm'\n"
                        + "import object (http/request/MyDataspace/MyServer/HTTPRequest.request1.xdo, http/request/MyDataspace/MyServer/HTTPRequest.request2.xdo) from './my_frm.frm'\n"
                        + "import facets (Skills) from 'C:/Test/Test.frm'\n"
                        + "import aspects (*) from 'C:/Test/Test.frm'");
    }

    /**
     * Direction keyword for this operation, matching the 'from' used in every example statement.
     */
    @Override
    protected String getDirection() {
        return "from";
    }

    @Override
    protected void addOptionalParameters() {
        // GLOBAL carries a BooleanParameter named Global and NAME an IdentifierParameter named
        // NewName; completeDefinition looks these up by the same names, so renaming one side
        // requires renaming the other.
        syntax.addModifier(new Modifier("NO LOAD", false));
        syntax.addModifier((AbstractModifier) new Modifier("GLOBAL", false).addParameter(new BooleanParameter("Global")));
        syntax.addModifier(new Modifier("ENABLE", false));
        syntax.addModifier(new Modifier("MODEL", false));
        syntax.addModifier((AbstractModifier) new Modifier("NAME", false).addParameter(new IdentifierParameter("NewName")));
        syntax.addModifier(new Modifier("FORCE", false));
        syntax.addModifier(new Modifier("NO OVERWRITE", false));

        super.addOptionalParameters();
    }

    @Override
    protected Definition completeDefinition(DSLStatement statement, Definition definition) throws ParsingException {
        // Each type-specific modifier is rejected with a ParsingException when the artifact type
        // does not match, so invalid combinations fail before any file is opened.
        if (statement.existsModifier("NO LOAD")) {
            if (definition.type != FrmEntityType.PACKAGE) {
                throw new ParsingException(getSyntaxErrorMessage("Parameter 'no load' is only applicable for Package type."));
            }
            definition.noLoad = true;
        }
        
        if (statement.existsModifier("GLOBAL")) {
            if (definition.type != FrmEntityType.PACKAGE && definition.type != FrmEntityType.SEMANTIC_TYPE) {
                throw new ParsingException(getSyntaxErrorMessage("Parameter 'global' is only applicable for Package or SDO types."));
            }
            // The scope is kept as a Boolean object that stays null when GLOBAL is absent;
            // importArtifact reads null as keeping the package's own scope.
            definition.global = Boolean.parseBoolean(statement.getParameter("Global").getValue());
        } else if (statement.existsModifier("ENABLE")) {
            if ((definition.type != FrmEntityType.JOB) && (definition.type != FrmEntityType.TASKLIST)) {
                throw new ParsingException(getSyntaxErrorMessage("Parameter 'enable' is only applicable for Job or Tasklist types."));
            }
            definition.enable = true;
        } else if (statement.existsModifier("MODEL")) {
            if ((definition.type != FrmEntityType.TASKLIST)) {
                throw new ParsingException(getSyntaxErrorMessage("Parameter 'model' is only applicable for Tasklist type."));
            }
            definition.model = true;
        } else if (statement.existsModifier("NAME")) {
            if ((definition.type != FrmEntityType.TASKLIST)) {
                throw new ParsingException(getSyntaxErrorMessage("Parameter 'name' is only applicable for Tasklist type."));
            }
            definition.newName = statement.getParameter("NewName").getValue();
        }
        
        // FORCE and NO OVERWRITE apply to any type and are assigned unconditionally, so they end
        // up false whenever the modifier is absent.
        definition.force = statement.existsModifier("FORCE");
        definition.noOverwrite = statement.existsModifier("NO OVERWRITE");

        return super.completeDefinition(statement, definition);
    }

    @Override
    protected SLResponse doInvoke(Definition definition, MFSession session, long timeout) throws Exception {
        // Every read of the location goes through this handle, both the FRM stream and the
        // per-file copies.
        SLFileUtils file = (SLFileUtils) new SLFileUtilsFactory().create(session, definition.location);
        file.setVerbose(false);

        // All artifact files are staged under this temporary directory and Artifact objects keep
        // File references into it, so importing has to finish inside the try block before the
        // finally clause deletes it.
        File frmDir = createTempDir();
        try {
            List<Artifact> artifacts;

            // checkLocation picks the reading path: true means the location is read as an FRM
            // archive that is extracted and scanned per type; otherwise the location is treated as
            // a directory whose matching files are copied one at a time.
            if (checkLocation(definition, file)) {
                raiseSLMessage("\nOpening FRM...\n", session);
                extractFrmToTmpDir(frmDir, file);
                artifacts = getArtifactsFromFrmFile(frmDir, definition, session);
            } else {
                artifacts = getArtifactsFromSingleFile(frmDir, file, definition, session);
            }

            // An empty result only produces a message; the operation still returns a normal
            // response.
            if (!artifacts.isEmpty()) {
                importArtifacts(artifacts, frmDir, this, definition, session);
            } else {
                raiseSLMessage("\nNothing found.\n", session);
            }
        } finally {
            // Cleanup also runs when scanning or importing throws, so artifacts already imported
            // stay in place while the staged files are removed.
            if (frmDir != null) {
                FileIOUtils.deleteFileDir(frmDir);
            }
        }

        return new SLResponse();
    }

    /**
     * SDO artifacts must be found together with the archives that contain their classes, so they
     * take a separate search; other types are looked up per namespace entry of the Definition and
     * the results are concatenated in map iteration order.
     */
    private List<Artifact> getArtifactsFromFrmFile(File frmDir, Definition definition, MFSession session) throws Exception {
        raiseSLMessage("\nSearching artifacts...\n", session);

        if (definition.type == FrmEntityType.SEMANTIC_TYPE) {
            return getTypeArtifactsFromTmpDir(definition, frmDir, session);
        }

        List<Artifact> result = new ArrayList<>();
        for (Map.Entry<String,List<String>> entry : definition.namespaceArtifactNames.entrySet()) {
            result.addAll(getArtifactsFromTmpDir(definition.type, entry.getValue(), entry.getKey(),
                    frmDir, session, callable.getXSerializer()));
        }
        return result;
    }

    public static void extractFrmToTmpDir(File frmDir, SLFileUtils frm) throws Exception {
        // The reader wraps the stream from openInputStream and is closed by try-with-resources
        // even if extraction fails; extractTo lays the FRM out under frmDir, where each type is
        // later found under its relative path.
        try (FrmFileReader reader = new FrmFileReader(openInputStream(frm))) {
            reader.extractTo(frmDir);
        }
    }

    /**
     * Resolves the requested names for one type in the extracted FRM and turns each into an
     * Artifact. Packages come with their archives and types, semantic types and event prototypes
     * are deserialized right away so the importer works with objects, and every other type keeps
     * only its file reference. A requested name without a file makes getArtifactContent throw,
     * which aborts the whole scan.
     */
    public static List<Artifact> getArtifactsFromTmpDir(FrmEntityType type, List<String> names, String namespace, File frmDir,
                                                           MFSession session, XSerializer serializer) throws Exception {
        List<Artifact> result = new ArrayList<>();

        // typeDir is used only by the non-package branches; packages derive their own directories
        // from frmDir.
        File typeDir = new File(frmDir, type.getRelativePath());

        for (String name : getArtifactNames(type, names, namespace, frmDir)) {
            Artifact artifact = null;
            if (type == FrmEntityType.PACKAGE) {
                artifact = getPackageArtifact(type, name, frmDir, session, false, serializer);
            } else if (type == FrmEntityType.SEMANTIC_TYPE) {
                // getArtifactContent checks that the file exists and returns an Artifact holding
                // it; its data is deserialized here, and the file is copied onto the new artifact
                // because doGetArtifact receives only the object.
                Artifact artifactContent = getArtifactContent(FrmEntityType.SEMANTIC_TYPE, name, typeDir);
                SemanticType semanticType = (SemanticType) serializer.deserialize(artifactContent.getData());
                artifact = doGetArtifact(type, name, semanticType, session);
                artifact.setFile(artifactContent.getFile());
            } else if (type == FrmEntityType.EVENT_PROTOTYPE) {
                Artifact artifactContent = getArtifactContent(FrmEntityType.EVENT_PROTOTYPE, name, typeDir);
                // The cast requires each event prototype file selected here to deserialize to an
                // ImmutableEventDatagram.
                ImmutableEventDatagram eventDatagram = (ImmutableEventDatagram) serializer.deserialize(artifactContent.getData());
                artifact = doGetArtifact(type, name, eventDatagram, session);
                artifact.setFile(artifactContent.getFile());
            } else {
                // Data is null here; the artifact is backed only by its file inside frmDir.
                artifact = getArtifact(type, name, typeDir, session);
            }
            result.add(artifact);
        }

        return result;
    }

    /**
     * Builds a package artifact backed by the package file, attaches one archive artifact per JAR
     * listed in the deserialized package, and optionally attaches the semantic types whose classes
     * lie in those JARs.
     */
    private static PackageArtifact getPackageArtifact(FrmEntityType type, String name, File frmDir, MFSession session, boolean skipTypes, XSerializer serializer)
            throws Exception {
        PackageArtifact result = getArtifact(type, name, new File(frmDir, type.getRelativePath()), session);
        // The package object decides which JARs are loaded and is later handed to the repository
        // and the manifest by importArtifact.
        result.setPackage((com.alvitra.repository.pkg.Package) serializer.deserialize(result.getData()));

        File jarsDir = new File(frmDir, FrmEntityType.ARCHIVE.getRelativePath());
        for (String jarName : result.pkg.listJARs()) {
            // Each listed JAR must exist under the FRM's archive directory, or getArtifactContent
            // throws and the package is not imported.
            result.addJar(getArtifact(FrmEntityType.ARCHIVE, jarName, jarsDir, session));
        }

        // skipTypes is true on the SDO path, where types are attached by getTypeArtifactsFromJar
        // instead; otherwise every semantic type in the FRM is loaded and matched against the JAR
        // entries.
        if (!skipTypes) {
            Map<String, SemanticType> semanticTypes = ImportOperation.getTypes(frmDir, null, serializer);
            if (!semanticTypes.isEmpty()) {
                for (Artifact jar : result.jars) {
                    JarFile jarFile = new JarFile(jar.getFile());
                    for (String className : jarFile.listEntries()) {
                        // Entry paths are converted to class names because the type map is keyed
                        // by class name; entries that are not the class of an exported type find
                        // no match and are ignored.
                        SemanticType semanticType = semanticTypes.get(MemoryJarFile.convertPathInJarToClassName(className));
                        if (semanticType != null) {
                            result.addSemanticType(doGetTypeArtifact(semanticType, session));
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Collects the sources, extension archives first and then packages, that contain the classes
     * of the requested semantic types. types is a mutable map keyed by class name; each match
     * removes its entry, so a class is claimed by the first source that has it and the search
     * stops once the map is empty. Types whose class is in no source are not imported at all.
     */
    private List<Artifact> getTypeArtifactsFromTmpDir(Definition definition, File frmDir, MFSession session) throws Exception {
        List<Artifact> result = new ArrayList<>();

        // Semantic types are not namespaced, so the requested names are taken from the
        // empty-string key.
        final List<String> typeNames = definition.namespaceArtifactNames.get("");
        // Ancestors are collected only for explicit names; with a wildcard every type file in the
        // FRM is loaded anyway, which already includes any ancestors present there.
        final Map<String, SemanticType> types = (definition.withAncestors && !isWildcard(typeNames)) ?
                getTypesWithAncestors(frmDir, typeNames, session) :
                getTypes(frmDir, getArtifactNames(definition.type, typeNames, null, frmDir),
                        callable.getXSerializer());

        getTypeArtifactsFromSource(FrmEntityType.EXT_ARCHIVE, frmDir, types, (artifactName) -> {
            // The null session keeps getArtifact from announcing every archive;
            // getTypeArtifactsFromJar reports only archives that hold a requested type.
            ExtArchiveArtifact jar = getArtifact(FrmEntityType.EXT_ARCHIVE, artifactName, FrmEntityType.EXT_ARCHIVE.getDirectory(frmDir), null);
            getTypeArtifactsFromJar(jar, jar, types, session, result);
        });

        getTypeArtifactsFromSource(FrmEntityType.PACKAGE, frmDir, types, (artifactName) -> {
            // Types are skipped while building the package because they are attached below from
            // the shrinking types map.
            PackageArtifact pkg = getPackageArtifact(FrmEntityType.PACKAGE, artifactName, frmDir, null, true, callable.getXSerializer());
            for (Artifact jar : pkg.jars) {
                getTypeArtifactsFromJar(jar, pkg, types, session, result);
            }
        });

        return result;
    }

    /**
     * Creates the result map and points the recursive search at the FRM's semantic type directory.
     */
    private Map<String, SemanticType> getTypesWithAncestors(File frmDir, List<String> typeNames, MFSession session) throws Exception {
        Map<String, SemanticType> result = new HashMap<>();
        getTypesWithAncestors(new File(frmDir, FrmEntityType.SEMANTIC_TYPE.getRelativePath()), typeNames, session, result);
        return result;
    }

    /**
     * Deserializes the given type names, or every type file in the FRM when typeNames is null,
     * into a map keyed by class name rather than type name, because callers match the types
     * against JAR entries.
     */
    private static Map<String, SemanticType> getTypes(File frmDir, List<String> typeNames,
                                                       XSerializer serializer) throws Exception {
        Map<String, SemanticType> result = new HashMap<>();
        File typesDir = new File(frmDir, FrmEntityType.SEMANTIC_TYPE.getRelativePath());
        for (String typeName : typeNames != null ? typeNames
                : doGetArtifactNames(FrmEntityType.SEMANTIC_TYPE, null, frmDir)) {
            SemanticType type = getSemanticType(typeName, typesDir, serializer);
            // A later type with the same class name replaces the earlier one in the map.
            result.put(type.getClassName(), type);
        }
        return result;
    }

    /**
     * For each requested name the list holds the type first and then its ancestors in order, so
     * the sublist from index 1 is exactly the ancestors. Example: Employee whose ancestor Person
     * has no exported ancestor gives [Employee, Person] and the message "Ancestors [Person] found
     * for semantic type 'Employee'.". Ancestors shared by several names collapse into one map
     * entry.
     */
    private void getTypesWithAncestors(File typesDir, List<String> typeNames, MFSession session, Map<String, SemanticType> result) throws Exception {
        for (String typeName : typeNames) {
            List<SemanticType> typeWithAncestors = new ArrayList<>();
            findTypeWithAncestors(typeName, typesDir, typeWithAncestors);

            if (typeWithAncestors.size() > 1) {
                raiseSLMessage("  Ancestors " + typeWithAncestors.
                        subList(1, typeWithAncestors.size()).
                        stream().
                        map(SemanticType::getTypeName).
                        collect(Collectors.toList()) +
                        " found for semantic type '" + typeName + "'.\n", session);
            }
            typeWithAncestors.forEach((type) -> result.put(type.getClassName(), type));
        }
    }

    /**
     * Follows getAncestorType links through the type files. A missing file ends the chain
     * silently, so a requested type absent from the FRM contributes nothing and an ancestor that
     * was not exported stops the walk there.
     */
    private void findTypeWithAncestors(String typeName, File typesDir, List<SemanticType> result) throws Exception {
        File file = getArtifactFile(FrmEntityType.SEMANTIC_TYPE, typeName, typesDir);
        if (file.exists()) {
            SemanticType type = getSemanticType(typeName, typesDir, callable.getXSerializer());
            result.add(type);
            if (type.getAncestorType() != null) {
                findTypeWithAncestors(type.getAncestorType(), typesDir, result);
            }
        }
    }

    /**
     * Reads and deserializes one type file; a missing file surfaces as the exception thrown by
     * getArtifactContent.
     */
    private static SemanticType getSemanticType(String typeName, File typesDir, XSerializer serializer) throws Exception {
        return (SemanticType) serializer.deserialize(getArtifactContent(FrmEntityType.SEMANTIC_TYPE, typeName, typesDir).getData());
    }

    /**
     * Feeds each artifact name of sourceType to the getter until the getter has emptied the shared
     * types map; nothing is listed when there are no types left to find.
     */
    private void getTypeArtifactsFromSource(FrmEntityType sourceType, File frmDir,
                                              Map<String, SemanticType> types, Consumer<String> artifactsGetter) throws Exception {
        if (!types.isEmpty()) {
            for (String artifactName : getArtifactNames(sourceType, null, null, frmDir)) {
                artifactsGetter.accept(artifactName);
                if (types.isEmpty()) {
                    break;
                }
            }
        }
    }

    /**
     * Checks which remaining types have their class file in this JAR. jar is the archive being
     * read and source is the artifact that gets imported: the same object for an extension
     * archive, the owning package for a package JAR.
     */
    private void getTypeArtifactsFromJar(Artifact jar, ExtArchiveArtifact source,
                                           Map<String, SemanticType> types, MFSession session,
                                           List<Artifact> result) throws Exception {
        boolean jarFound = false;
        JarFile jarFile = new JarFile(jar.getFile());
        // Iterating over a copy of the entries lets matched types be removed from the map inside
        // the loop without a ConcurrentModificationException.
        for (Map.Entry<String, SemanticType> typeEntry : new ArrayList<>(types.entrySet())) {
            if (jarFile.getEntry(MemoryJarFile.convertClassNameToEntryInJar(typeEntry.getKey())) != null) {
                SemanticType type = typeEntry.getValue();
                // The source is added to the result and announced only on the first match within
                // this JAR, with that type's name in the message.
                if (!jarFound) {
                    raiseSLMessage("  " + source.toCapitalizedString() + " found for semantic type '" +
                            type.getTypeName() + "'.\n", session);
                    result.add(source);
                    jarFound = true;
                }

                source.addSemanticType(doGetTypeArtifact(type, session));
                // Removing the entry keeps later sources from claiming the same type and lets the
                // callers stop early.
                types.remove(typeEntry.getKey());
            }

            if (types.isEmpty()) {
                break;
            }
        }
    }

    /**
     * Wraps a semantic type in a TypeArtifact named after its type name, raising a found message
     * when a session is given.
     */
    private static TypeArtifact doGetTypeArtifact(SemanticType type, MFSession session) throws Exception {
        return doGetArtifact(FrmEntityType.SEMANTIC_TYPE, type.getTypeName(), type, session);
    }

    /**
     * The FRM directory is listed only when doGetNames needs the listing, because the listing is
     * passed in as a Callable.
     */
    private static List<String> getArtifactNames(FrmEntityType type, List<String> names, String namespace, File frmDir) throws Exception {
        return doGetNames(type, names, () -> doGetArtifactNames(type, namespace, frmDir));
    }

    /**
     * Checks that the artifact file exists, then creates an artifact of the type-specific class
     * without data and attaches the file. The generic return lets callers take ExtArchiveArtifact
     * or PackageArtifact without a cast; a mismatch with the type shows up as a ClassCastException
     * at the call site.
     */
    private static <T extends Artifact> T getArtifact(FrmEntityType type, String name, File fromDir, MFSession session)
            throws Exception {
        Artifact artifact = getArtifactContent(type, name, fromDir);
        T result = doGetArtifact(type, name, null, session);
        result.setFile(artifact.getFile());
        return result;
    }

    /**
     * Chooses the Artifact subclass by type and casts data to what that subclass takes: File for
     * archives, byte[] for packages, task lists and other types, SemanticType and
     * ImmutableEventDatagram for their types. A null data passes any of these casts, which is how
     * getArtifact builds file-only artifacts.
     */
    private static <T extends Artifact, TData> T doGetArtifact(FrmEntityType type, String name, TData data, MFSession session) throws Exception {
        T result;
        if (type == FrmEntityType.ARCHIVE) {
            result = (T) new Artifact(type, name, (File) data);
        } else if (type == FrmEntityType.EXT_ARCHIVE) {
            result = (T) new ExtArchiveArtifact(type, name, (File) data);
        } else if (type == FrmEntityType.PACKAGE) {
            result = (T) new PackageArtifact(type, name, (byte[]) data);
        } else if (type == FrmEntityType.SEMANTIC_TYPE) {
            result = (T) new TypeArtifact(type, name, (SemanticType) data);
        } else if (type == FrmEntityType.EVENT_PROTOTYPE) {
            result = (T) new EventPrototypeArtifact(type, name, (ImmutableEventDatagram) data, null);
        } else if (type == FrmEntityType.TASKLIST) {
            result = (T) new TaskListArtifact(name, (byte[]) data);
        } else {
            result = (T) new Artifact(type, name, (byte[]) data);
        }

        // A null session suppresses the per-artifact message; scanning passes null where artifacts
        // are built only as a by-product.
        if (session != null) {
            raiseSLMessage(new SLMessage("  " + result.toCapitalizedString() + " found.\n", session));
        }

        return result;
    }

    /**
     * Returns a file-backed Artifact for name under fromDir. A FileNotFoundException, direct or as
     * cause, becomes "<Artifact> not found.", and anything else becomes "Obtaining content of
     * <Artifact> failed." with the original as cause. The does-not-exist exception thrown below is
     * not a FileNotFoundException, so a missing file ends up in the second form with that message
     * as cause.
     */
    private static Artifact getArtifactContent(FrmEntityType type, String name, File fromDir) throws Exception {
        try {
            File file = getArtifactFile(type, name, fromDir);
            if (!file.exists()) {
                throw new Exception("Artifact with file name " + file + " does not exist.");
            }
            return new Artifact(type, name, file);
        }
        catch (Exception exception) {
            if (exception instanceof FileNotFoundException ||
                    exception.getCause() instanceof FileNotFoundException) {
                throw new Exception(Artifact.toCapitalizedString(type, name) + " not found.");
            }
            throw new Exception("Obtaining content of " + Artifact.toCapitalizedString(type, name) + " failed.",
                    exception);
        }
    }

    /**
     * Every resolved name is copied from the location into frmDir under the same name and wrapped
     * in an artifact whose data is the staged File; try-with-resources closes each staged file
     * before the next copy starts.
     */
    private List<Artifact> getArtifactsFromSingleFile(File frmDir, SLFileUtils remoteDir, Definition definition,
                                                      MFSession session)
            throws Exception {
        raiseSLMessage("\nSearching artifacts...\n", session);

        List<Artifact> result = new ArrayList<>();

        List<String> artifactNames = getArtifactNames(definition, remoteDir);
        if (!artifactNames.isEmpty()) {
            for (String artifactName : artifactNames) {
                File artifactFile = new File(frmDir, artifactName);
                try (FileOutputStream stream = new FileOutputStream(artifactFile)) {
                    // The source path places the artifact's file name inside the location's file
                    // name, so the location is used as a directory here.
                    remoteDir.readFile(getArtifactFile(definition.type, artifactName,
                            new File(remoteDir.getFilename())).getAbsolutePath(), stream);
                    result.add(doGetArtifact(definition.type, artifactName, artifactFile, session));
                }
            }
        }

        return result;
    }

    /**
     * Lists the location once per namespace entry, keeping only names with the type's extension,
     * and lets doGetNames apply wildcard or name filtering; the results of all entries are
     * concatenated.
     */
    private List<String> getArtifactNames(Definition definition, SLFileUtils dir) throws Exception {
        List<String> result = new ArrayList<>();

        for (Map.Entry<String,List<String>> entry : definition.namespaceArtifactNames.entrySet()) {
            result.addAll(doGetNames(definition.type, entry.getValue(), () -> dir.listDirectory().
                    stream().
                    filter((name) -> name.endsWith(definition.type.getExtension())).
                    collect(Collectors.toList())));
        }
        return result;
    }

    /**
     * Lists artifact names for a type in the extracted FRM. A missing type directory yields an
     * empty list, so a wildcard over an absent type finds nothing. Event prototypes, mlcache
     * entries and objects have their own listing layouts; every other type lists files with the
     * type's extension and strips it.
     */
    private static List<String> doGetArtifactNames(FrmEntityType type, String namespace, File frmDir) throws Exception {
        File dir = new File(frmDir, type.getRelativePath());
        if (!dir.exists()) {
            return new ArrayList<>();
        }

        if (type == FrmEntityType.EVENT_PROTOTYPE) {
            return listEventPrototypeFiles(dir);
        }

        if (type == FrmEntityType.MLCACHE) {
            return ImportOperation.listMlcache(dir);
        }

        if (type == FrmEntityType.OBJECT) {
            return ImportOperation.listObjects(dir, namespace);
        }

        return Arrays.stream(FileIOUtils.directoryList(dir.getAbsolutePath(), type.getExtension())).
                map(file -> type.stripExtension(file.getName())).
                collect(Collectors.toList());
    }

    /**
     * Null names or a wildcard return the full listing. For task lists, event prototypes, mlcache
     * and objects the requested names are matched against the listing, because their file names
     * differ from the names users give; for other types the names are returned unchanged and only
     * checked when their files are opened.
     */
    private static List<String> doGetNames(FrmEntityType type, List<String> names, Callable<List<String>> namesGetter)
            throws Exception {
        if (names == null || isWildcard(names)) {
            return namesGetter.call();
        }

        if (type == FrmEntityType.TASKLIST) {
            return doGetTaskListNames(names, namesGetter.call());
        }

        if (type == FrmEntityType.EVENT_PROTOTYPE) {
            return doGetEventPrototypeNames(names, namesGetter.call());
        }

        if (type == FrmEntityType.MLCACHE) {
            return doListMlcache(names, namesGetter.call());
        }

        if (type == FrmEntityType.OBJECT) {
            return doListObjects(names, namesGetter.call());
        }

        return names;
    }

    private static List<String> doGetEventPrototypeNames(List<String> names, List<String> fileNames) {
        return fileNames.stream()
                .filter(fileName -> names.contains(fileName) || names.contains(
                        FrmFileWriter.convertFrmEntity(FrmEntityType.EVENT_PROTOTYPE, new FrmEntity(
                                        fileName.substring(fileName.lastIndexOf('/') + 1), ""))
                                .getName()))
                .collect(Collectors.toList());
    }

    /**
     * Keeps task list file names whose name, as extracted by TaskListArtifact.extractName, was
     * requested; requested names that match no file are dropped without error.
     */
    private static List<String> doGetTaskListNames(List<String> names, List<String> fileNames) throws Exception {
        return fileNames.stream().
                filter((fileName) -> names.contains(TaskListArtifact.extractName(fileName))).
                collect(Collectors.toList());
    }

    /**
     * The file name comes from getFilename for the type and name and is placed directly in dir.
     */
    private static File getArtifactFile(FrmEntityType type, String name, File dir) {
        return new File(dir, ImportOperation.getFilename(type, name));
    }

    /**
     * Template for repository items addressed by an instance name and a model name: the prototype
     * parsed from the artifact name is split into those two parts, and each anonymous subclass
     * implements removal and import for one repository area.
     */
    private static abstract class Importer {
        void removeOldArtifact(Prototype prototype) throws Exception {
            doRemoveOldArtifact(prototype.getInstanceName(), prototype.getModelName());
        }

        abstract void doRemoveOldArtifact(String name, String type) throws Exception;

        /**
         * fromDir is the directory holding the staged artifact file; the concrete import method
         * reads the file from there itself.
         */
        void importNewArtifact(String fromDir, Prototype prototype) throws Exception {
            doImportNewArtifact(fromDir, prototype.getInstanceName(), prototype.getModelName());
        }

        abstract void doImportNewArtifact(String fromDir, String name, String type) throws Exception;
    }

    //
    // Artifacts importing
    //

    public static void importArtifacts(List<Artifact> artifacts, File frmDir,
                                        AbstractDSLOperation<RuntimeContext> operation,
                                        Definition definition, MFSession session) throws Exception {
        // Artifacts are imported in list order and the first failure stops the loop, leaving the
        // earlier ones imported.
        raiseSLMessage(new SLMessage("\nAdding artifacts to node...\n", session));
        for (Artifact artifact : artifacts) {
            importArtifact(artifact, frmDir, operation, definition, session);
        }
    }

    private static void importArtifact(Artifact artifact, File frmDir,
                                        AbstractDSLOperation<RuntimeContext> operation,
                                        Definition definition, MFSession session) throws Exception {
        // The local callable comes from the given operation, so this static method works for any
        // operation passed in.
        RuntimeContext callable = operation.callable();

        String targetPath = definition.targetPath;
        // Without a target path the artifact keeps its source location; with one, the file-name
        // part of its archive entry name is appended and doubled slashes are collapsed. Example:
        // "a/b/" plus the entry file "X.y.xdo" gives "a/b//X.y.xdo", then "a/b/X.y.xdo".
        if (targetPath == null) {
            raiseSLMessage(new SLMessage("  Adding " + artifact + "...\n", session));
        }
        else {
            targetPath += "/" + new File(artifact.getArchiveEntryName()).getName();
            targetPath = targetPath.replace("//", "/");
            raiseSLMessage(new SLMessage("  Adding " + artifact + " to " + targetPath + "...\n", session));
        }

        RepositoryAccessor repository = callable.getRepositoryAccessor();

        switch (artifact.type) {
            case ARCHIVE:
                // An existing archive of the same name is removed first, so the import replaces
                // it.
                if (repository.existsArchive(artifact.name)) {
                    repository.removeArchive(artifact.name);
                }
                repository.addArchive(artifact.getFile());

                break;
            case EXT_ARCHIVE: {
                // Types attached to this archive are removed before the archive itself, the
                // archive is replaced with FORCE passed to the removal, and the types are added
                // back once the new archive is in place.
                removeOldSemanticTypes(artifact, callable);

                if (repository.existsExtensionArchive(artifact.name)) {
                    repository.removeExtensionArchive(artifact.name, definition.force);
                }

                repository.addExtensionArchive(artifact.getFile());

                addSemanticTypes(artifact, session, callable);
                break;
            }
            case SERVICE:
                // Service configurations and the three factory kinds below share one pattern:
                // remove the existing item with the parsed name and model if present, then import
                // it from the staged directory.
                doImportArtifact(artifact, new Importer() {
                    @Override
                    void doRemoveOldArtifact(String name, String type) throws Exception {
                        if (repository.existsServiceConfiguration(name, type)) {
                            repository.removeServiceConfiguration(name, type);
                        }
                    }

                    @Override
                    void doImportNewArtifact(String fromDir, String name, String type) throws Exception {
                        repository.importServiceConfiguration(fromDir, name, type, true);
                    }
                });
                break;
            case JDBC_FACTORY:
                doImportArtifact(artifact, new Importer() {
                    @Override
                    void doRemoveOldArtifact(String name, String type) throws Exception {
                        if (repository.existsJDBCFactory(name, type)) {
                            repository.removeJDBCFactory(name, type);
                        }
                    }

                    @Override
                    void doImportNewArtifact(String fromDir, String name, String type) throws Exception {
                        repository.importJDBCFactory(fromDir, name, type);
                    }
                });
                break;
            case CLIENT_FACTORY:
                doImportArtifact(artifact, new Importer() {
                    @Override
                    void doRemoveOldArtifact(String name, String type) throws Exception {
                        if (repository.existsClientFactory(name, type)) {
                            repository.removeClientFactory(name, type);
                        }
                    }

                    @Override
                    void doImportNewArtifact(String fromDir, String name, String type) throws Exception {
                        repository.importClientFactory(fromDir, name, type);
                    }
                });
                break;
            case TRANSPORT_FACTORY:
                doImportArtifact(artifact, new Importer() {
                    @Override
                    void doRemoveOldArtifact(String name, String type) throws Exception {
                        if (repository.existsTransportFactory(name, type)) {
                            repository.removeTransportFactory(name, type);
                        }
                    }

                    @Override
                    void doImportNewArtifact(String fromDir, String name, String type) throws Exception {
                        repository.importTransportFactory(fromDir, name, type);
                    }
                });
                break;
            case PACKAGE: {
                // Replacement order: remove the package's types, unload and unregister it in the
                // package manifest, remove it from the repository, then add the new package with
                // its staged JAR files.
                removeOldSemanticTypes(artifact, callable);

                PackageManifestManager manifestManager = callable.getPackageManifestManager();

                if (callable.getPackageManifestManager().existsPackage(artifact.name)) {
                    if (manifestManager.isPackageLoaded(artifact.name)) {
                        manifestManager.unloadPackage(artifact.name);
                    }
                    manifestManager.removePackage(artifact.name);
                }

                if (repository.existsPackage(artifact.name)) {
                    repository.removePackage(artifact.name, true);
                }

                PackageArtifact pkgArtifact = (PackageArtifact) artifact;
                
                // A GLOBAL modifier overrides the scope stored in the package before it is added;
                // without it the package keeps its own setting.
                if (definition.global != null) {
                    setGlobal(pkgArtifact.pkg, definition.global);
                }
                
                repository.addPackage(pkgArtifact.pkg, pkgArtifact.jars.stream().map(Artifact::getFile).
                        <File>toArray(File[]::new));

                // With NO LOAD the package is stored but neither registered in the manifest nor
                // given its semantic types back, although its old types were removed above.
                if (!definition.noLoad) {
                    manifestManager.addPackage(PackageDescriptor.create(pkgArtifact.pkg, true, definition.global));

                    addSemanticTypes(pkgArtifact, session, callable);
                }


                break;
            }
            case FILE_DESCRIPTOR:
                doImportArtifact(artifact, new Importer() {
                    @Override
                    void doRemoveOldArtifact(String name, String type) throws Exception {
                        if (FileDescriptorRepositoryUtils.existsFileDescriptor(name)) {
                            FileDescriptorRepositoryUtils.removeFileDescriptor(name);
                        }
                    }

                    @Override
                    void doImportNewArtifact(String fromDir, String name, String type) throws Exception {
                        byte[] bytes = FileIOUtils.getFile(fromDir,
                                FileDescriptor.class.getSimpleName() + "." + name + FrmEntityType.FILE_DESCRIPTOR.getExtension());
                        FileDescriptor descriptor = (FileDescriptor) callable.getXSerializerFactory().
                                getDefaultSerializer().deserialize(bytes);
                        FileDescriptorRepositoryUtils.saveFileDescriptor(name, descriptor);
                    }
                });
                break;
            case SEMANTIC_TYPE: {
                // The type is replaced through the semantic type factory when the cache already
                // knows its type name.
                SemanticType semanticType = ((TypeArtifact) artifact).semanticType;

                if (callable.getSemanticTypeCache().existsSemanticType(semanticType.getTypeName())) {
                    callable.getSemanticTypeFactory().removeSemanticType(semanticType.getTypeName(), true);
                }

                callable.getSemanticTypeFactory().addSemanticType(semanticType);

                break;
            }
            case EVENT_PROTOTYPE: {
                ImmutableEventDatagram eventDatagram = ((EventPrototypeArtifact) artifact).eventDatagram;

                // With NO OVERWRITE an existing event id is left untouched and only reported;
                // otherwise the old prototype is removed before the new one is added.
                if (callable.getDatagramPrototypeCache().existsEventId(eventDatagram.getEventId()) && definition.noOverwrite) {
                    raiseSLMessage(new SLMessage("    Skipped, already exists.\n", session));
                    break;
                }

                if (callable.getDatagramPrototypeCache().existsEventId(eventDatagram.getEventId())) {
                    callable.getDatagramPrototypeFactory().removeEventPrototype(eventDatagram.getEventId());
                }

                // The order of checks matters: advisory and exception prototypes match by
                // instanceof, DataEvent and DeltaEvent only by exact class so their subclasses
                // fall through, opaque datagrams match by instanceof, and anything left is added
                // as a plain event prototype.
                if (eventDatagram instanceof AdvisoryEvent) {
                    PrototypeFactory.addAdvisoryPrototype(eventDatagram.getEventId(), (AdvisoryEventDatagram) eventDatagram);
                } else if (eventDatagram instanceof ExceptionEvent) {
                    PrototypeFactory.addExceptionPrototype(eventDatagram.getEventId(), (ExceptionEventDatagram) eventDatagram);
                } else if (eventDatagram.getClass().equals(DataEvent.class)) {
                    PrototypeFactory.addDataEventPrototype(eventDatagram.getEventId(), (DataEvent) eventDatagram);
                } else if (eventDatagram.getClass().equals(DeltaEvent.class)) {
                    PrototypeFactory.addDeltaEventPrototype(eventDatagram.getEventId(), (DeltaEvent) eventDatagram);
                } else if (eventDatagram instanceof OpaqueDatagram) {
                    PrototypeFactory.addOpaqueEventPrototype(eventDatagram.getEventId(), (OpaqueEvent) eventDatagram);
                } else {
                    PrototypeFactory.addEventPrototype(eventDatagram.getEventId(), (EventDatagram) eventDatagram);
                }

                break;
            }
            case JOB: {
                ScheduledJob job = (ScheduledJob) callable.getXSerializer().deserialize(artifact.getData());

                Artifact tlArtifact = null;
                TaskList taskList = null;

                // The job's task list is looked up in the extracted FRM by matching the end of the
                // task list file names against the job's task list OID; the first match wins, and
                // no match imports the job alone.
                if (job.getTaskListOID() != null) {
                    String tlOID = job.getTaskListOID().toString();
                    String artifactName = doGetArtifactNames(FrmEntityType.TASKLIST, null, frmDir).stream().
                            filter((name) -> name.endsWith(tlOID)).
                            findFirst().orElse(null);

                    if (artifactName != null) {
                        tlArtifact = getArtifact(FrmEntityType.TASKLIST, artifactName,
                                new File(frmDir, FrmEntityType.TASKLIST.getRelativePath()), null);
                        if (tlArtifact != null) {
                            taskList = (TaskList) callable.getXSerializer().deserialize(tlArtifact.getData());
                            raiseSLMessage(new SLMessage("  Task list '" + taskList.getName() +
                                    "' found for job '" + job.getName() + "'.\n", session));
                        }
                    }
                }

                // An existing job is disabled before it is dropped and recreated; the new job is
                // enabled only with ENABLE.
                Scheduler scheduler = getScheduler(callable, session);
                if (scheduler.existsJob(job.getName())) {
                    scheduler.disableJob(job.getName());
                    scheduler.dropJob(job.getName());
                }

                scheduler.createJob(job.getName(), job);

                // The task list is created under its own name after the job exists, using the
                // ENABLE flag, and is then linked to the job by name.
                if (taskList != null) {
                    raiseSLMessage(new SLMessage("  Adding " + tlArtifact + "...\n", session));
                    doCreateTaskList(session, scheduler, taskList, null, definition.enable);
                    scheduler.setJobTaskList(job.getName(), taskList.getName());
                }

                if (definition.enable) {
                    raiseSLMessage(new SLMessage("  Enabling " + artifact + "...\n", session));
                    scheduler.enableJob(job.getName());
                }

                break;
            }
            case TASKLIST:
                // Standalone task lists go through the model-aware overload, which checks the
                // MODEL and NAME modifiers against the list's model flag.
                doCreateTaskList(operation, session, getScheduler(callable, session),
                        (TaskList) callable.getXSerializer().deserialize(artifact.getData()),
                        definition.enable, definition.model, definition.newName);
                break;
            case MLCACHE:
                // The target is a path relative to the working directory, built from the type's
                // relative path and the artifact name, such as "<relative
                // path>/CTExtractor/en-ner-location.bin.mlm". An existing file without FORCE only
                // logs a warning and is left as it is.
                File localModelFile = new File(artifact.type.getRelativePath(), artifact.name);
                if (localModelFile.exists() && !definition.force) {
                    SLOperationLogger.log(ImportOperation.class, " WARNING: File " + localModelFile.toString() +
                            " already exists. Remove it first or specify FORCE option.\n");
                } else {
                    // Parent directories are created before copying so that nested model names can
                    // be written.
                    new File(localModelFile.getParent()).mkdirs();

                    try (InputStream inputStream = Files.newInputStream(artifact.getFile().toPath());
                         OutputStream outputStream = Files.newOutputStream(localModelFile.toPath())) {

                        FileIOUtils.copy(inputStream, outputStream);
                    }
                }
                break;
            case FACETS:
            case ASPECTS:
                // The artifact content is run as one SQL statement on a SYS connection opened with
                // the session owner's security context; try-with-resources closes the connection.
                try (Connection connection = callable.getDataspaceManager()
                        .getJDBCConnection("SYS", session.getOwner().getSecurityContext())) {
                    Statement stat = connection.createStatement();
                    String sql = new String(artifact.getData());
                    stat.execute(sql);
                }
                break;
            case OBJECT:
                // The namespace is the directory part of the artifact name, or of the target path
                // when one is given, and the object name is the file name without ".xdo" and
                // without the prefix up to the first dot. Example:
                // "http/request/MyDataspace/MyServer/HTTPRequest.MyRequest.xdo" binds object
                // "MyRequest" in "http/request/MyDataspace/MyServer".
                String namespace = new File(artifact.name).getParentFile().getPath();
                if (targetPath != null) {
                    namespace = new File(targetPath).getParentFile().getPath();
                }
                String filename = new File(artifact.name).getName();
                String name = filename;
                if (name.endsWith(".xdo")) {
                    name = name.substring(0, name.length() - ".xdo".length());
                }
                if (name.contains(".")) {
                    name = name.substring(name.indexOf(".") + 1);
                }

                // An existing binding is removed before the deserialized object is bound, so the
                // import replaces it.
                if (RepositoryUtils.existsObject(namespace, name)) {
                    RepositoryUtils.unbindObject(namespace, name);
                }
                byte[] bytes = FileIOUtils.getFile(artifact.getFile().getParentFile().getAbsolutePath(), filename);
                Object object = callable.getXSerializerFactory().getDefaultSerializer().deserialize(bytes);
                RepositoryUtils.bindObject(namespace, name, object);
                break;
        }
    }

    /**
     * Parses the artifact name into instance and model names, removes the old item and imports the
     * new one from the staged file's directory, in that order.
     */
    private static void doImportArtifact(Artifact artifact, Importer importer) throws Exception {
        Prototype prototype = Prototype.parseName(artifact.name, false);
        importer.removeOldArtifact(prototype);
        importer.importNewArtifact(artifact.getFile().getParentFile().getAbsolutePath(), prototype);
    }

    /**
     * Both extension archive and package artifacts pass here, so the artifact must be an
     * ExtArchiveArtifact, PackageArtifact included; only types already in the cache are removed.
     */
    private static void removeOldSemanticTypes(Artifact artifact, RuntimeContext callable) throws Exception {
        for (TypeArtifact typeArtifact : ((ExtArchiveArtifact) artifact).types) {
            if (callable.getSemanticTypeCache().existsSemanticType(typeArtifact.semanticType.getTypeName())) {
                callable.getSemanticTypeFactory().removeSemanticType(typeArtifact.semanticType.getTypeName(), true);
            }
        }
    }

    /**
     * Adds every attached type once its archive or package is in place, raising one message per
     * type.
     */
    private static void addSemanticTypes(Artifact artifact, MFSession session, RuntimeContext callable) throws Exception {
        for (TypeArtifact typeArtifact : ((ExtArchiveArtifact) artifact).types) {
            raiseSLMessage(new SLMessage("  Adding " + typeArtifact + "...\n", session));
            callable.getSemanticTypeFactory().addSemanticType(typeArtifact.semanticType);
        }
    }

    /**
     * Drops any existing list with the task list's own name, creates the list under newName when
     * one is given, and enables it only when enable is true.
     */
    private static void doCreateTaskList(MFSession session, Scheduler scheduler, TaskList taskList,
                                          String newName, boolean enable) throws Exception {
        String listName = taskList.getName();
        dropExistingTaskList(scheduler, listName);

        if (newName != null) {
            listName = newName;
        }

        scheduler.createTaskList(listName, taskList);

        enableTaskList(scheduler, session, listName, enable);
    }

    /**
     * Decides how a task list is created from its model flag and the MODEL and NAME modifiers. A
     * model imported with MODEL stays a model, may take a new name, cannot be enabled and must not
     * already exist (error 6136). A model imported without MODEL needs a new name (error 6151),
     * replaces any list with that name and is created as a regular list. A regular list rejects
     * MODEL and NAME and takes the simple path.
     */
    private static void doCreateTaskList(AbstractDSLOperation<RuntimeContext> operation, MFSession session, Scheduler scheduler, TaskList taskList,
                                          boolean enable, boolean model, String newName) throws Exception {
        if (taskList.isModel()) {
            String listName = taskList.getName();

            // Import from model
            if (model) {
                if (enable) {
                    throw new Exception(operation.getSyntaxErrorMessage("Parameter 'enable' is not applicable for importing Task List Model."));
                }

                if (newName != null) {
                    listName = newName;
                }

                if (scheduler.existsTaskList(listName)) {
                    throw new SchedulerException(6136, "Task List '" + listName + "' already exists.");
                }
            } else {
                if (newName == null) {
                    throw new SchedulerException(6151, "New name must be specified for Task List imported from Model.");
                }

                listName = newName;
                dropExistingTaskList(scheduler, listName);
            }

            scheduler.createTaskList(listName, taskList, model);

            // Passing !model enables a list created from a model as a regular list and leaves a
            // model copy disabled.
            enableTaskList(scheduler, session, listName, !model);
        } else {
            if (model) {
                throw new ParsingException(operation.getSyntaxErrorMessage("Parameter 'model' is only applicable for importing Task List Model."));
            }

            if (newName != null) {
                throw new ParsingException(operation.getSyntaxErrorMessage("Parameter 'newName' is only applicable for importing Task List Model."));
            }

            doCreateTaskList(session, scheduler, taskList, newName, enable);
        }
    }

    /**
     * An existing list is disabled before it is dropped.
     */
    private static void dropExistingTaskList(Scheduler scheduler, String listName) throws Exception {
        if (scheduler.existsTaskList(listName)) {
            scheduler.disableTaskList(listName);
            scheduler.dropTaskList(listName);
        }
    }

    /**
     * The message is raised after enabling, so it appears only when enabling did not throw.
     */
    private static void enableTaskList(Scheduler scheduler, MFSession session, String listName, boolean enable) throws Exception {
        if (enable) {
            scheduler.enableTaskList(listName);
            raiseSLMessage(new SLMessage("  Enabling Task List '" + listName + "'...\n", session));
        }
    }

    public static List<String> listEventPrototypeFiles(File dir) {
        return Arrays.stream(new String[]{"AdvisoryDatagramFactory", "EventDatagramFactory",
                "ExceptionDatagramFactory", "OpaqueDatagramFactory"})
                .flatMap(d -> Arrays.stream(Optional.ofNullable(new File(dir, d).list()).orElse(new String[0]))
                        .map(n -> d + "/" + n))
                .collect(Collectors.toList());
    }

    /**
     * Turns an event prototype file path into an event id; names without ".xdo" come back
     * unchanged. The extension is removed, everything up to the first File.separator is dropped,
     * then everything up to the first dot, and only in that last case are underscores turned into
     * dots. Example with "/" as separator: "EventDatagramFactory/EventDatagram.my_event.xdo"
     * becomes "my.event".
     */
    public static String convertEventPrototypeFileToId(String filename) {
        if (filename.endsWith(".xdo")) {
            filename = filename.substring(0, filename.length() - ".xdo".length());
            if (filename.contains(File.separator)) {
                filename = filename.substring(filename.indexOf(File.separator) + 1);
            }
            if (filename.contains(".")) {
                filename = filename.substring(filename.indexOf(".") + 1);
                filename = filename.replace("_", ".");
            }
        }
        return filename;
    }
}
