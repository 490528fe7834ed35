/*
 * Base for statements that move repository artifacts between the fabric and an FRM file or
 * directory, shared by the import and export directions. createDSLSyntax builds the grammar,
 * convertDslToSl turns a parsed statement into a Definition, and invoke checks the names before
 * running the subclass's doInvoke, either inline or on a background thread. The nested Artifact
 * classes carry each entry's type, name and bytes, which are read lazily from a file. Static
 * helpers build file and archive entry names, open buffered input streams, and list and filter
 * object and mlcache files under a directory. Subclasses supply getDirection and doInvoke, and may
 * extend addOptionalParameters and completeDefinition.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.repository.enums.PackageType;
import com.alvitra.repository.types.Prototype;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.mf.operation.frm.FrmEntityType;
import com.alvitra.runtime.mf.operation.frm.FrmFileReader;
import com.alvitra.runtime.mf.operation.repository.AbstractRepositoryOperation;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.PseudoSLResponse;
import com.alvitra.sdo.operation.SLMessage;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.mf.admin.FabricContext;
import com.alvitra.sef.utils.SemanticUtils;
import com.alvitra.sef.utils.Utils;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.file.SLFileInputStream;
import com.alvitra.slex.file.SLFileUtils;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.AbstractParameter;
import com.alvitra.slex.lang.parameter.EnumParameter;
import com.alvitra.slex.lang.parameter.ExpressionParameter;
import com.alvitra.slex.lang.parameter.SLFilePathParameter;
import com.alvitra.slex.lang.parameter.SetParameter;
import com.alvitra.slex.lang.parameter.StringParameter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Subclasses must implement getDirection and doInvoke; the syntax built here depends on
 * getDirection, and invoke depends on doInvoke.
 */
public abstract class AbstractExportImportOperation
        extends AbstractRepositoryOperation {
    /**
     * Function with one operand.
     */
    public interface Function<T, R> {
        /**
         * Unlike java.util.function.Function, apply may throw any checked exception, so a caller
         * has to handle Exception.
         */
        R apply(T value) throws Exception;
    }

    /**
     * Consumer.
     */
    public interface Consumer<T> {
        /**
         * Like java.util.function.Consumer, except that accept may throw any checked exception.
         */
        void accept(T t) throws Exception;
    }

    /**
     * Data class representing an artifact.
     */
    public static class Artifact {
        public FrmEntityType type;
        public String name;
        /**
         * Stays null until setData is called or getData loads it from file; once loaded it is
         * cached.
         */
        private byte[] data;
        /**
         * Source for getData when no bytes were given in memory; it is only read if data is still
         * null.
         */
        private File file;

        /**
         * Both data and file stay null here, so getData throws until setData or setFile is called.
         */
        public Artifact(final FrmEntityType type, final String name) {
            this.type = type;
            this.name = name;
        }

        public Artifact(final FrmEntityType type, final String name, final byte[] data) {
            this(type, name);
            this.data = data;
        }

        public Artifact(final FrmEntityType type, final String name, final File file) {
            this(type, name);
            this.file = file;
        }

        public void setFile(File file) {
            this.file = file;
        }

        /**
         * Appends the type's extension unless the name already ends with it; with an extension
         * ".x", "Foo" becomes "Foo.x", and "Foo.X" is kept because only the name is lowercased for
         * the check.
         */
        public String getFilename() {
            return AbstractExportImportOperation.getFilename(type, name);
        }

        /**
         * The result of getFilename() is passed through the static getFilename again, so a
         * subclass that overrides getFilename without the extension still gets it in the entry
         * name.
         */
        public String getArchiveEntryName() {
            return AbstractExportImportOperation.getArchiveEntryName(type, getFilename());
        }

        /**
         * Produces the type's print name followed by the artifact name in single quotes, for use
         * in messages.
         */
        public static String toString(final FrmEntityType type, final String name) {
            return type.getPrintName() + " '" + name + "'";
        }

        @Override
        public String toString() {
            return toString(type, name);
        }

        public static String toCapitalizedString(final FrmEntityType type, final String name) {
            return StringUtils.toCapitalized(Artifact.toString(type, name));
        }

        public String toCapitalizedString() {
            return toCapitalizedString(type, name);
        }

        /**
         * Reads the file only on the first call when no bytes were given, then returns the same
         * cached array on every later call. It throws IllegalArgumentException when neither bytes
         * nor a file are set.
         */
        public byte[] getData() throws UtilitiesException {
            if (data == null) {
                if (file == null) {
                    throw new IllegalArgumentException("Neither data of filename are specified.");
                }
                data = FileIOUtils.getFileContent(file);
            }
            return data;
        }

        /**
         * Replaces any cached bytes; after this the file is no longer consulted by getData.
         */
        public void setData(byte[] data) {
            this.data = data;
        }

        public File getFile() {
            return file;
        }
    }

    /**
     * Data class representing a semantic type.
     */
    public static class TypeArtifact
            extends Artifact {
        /**
         * Semantic type that this artifact stands for, set at construction.
         */
        public SemanticType semanticType;

        public TypeArtifact(final FrmEntityType type, final String name, final SemanticType semanticType) {
            super(type, name);
            this.semanticType = semanticType;
        }
    }

    /**
     * Data class representing an event prototype.
     */
    public static class EventPrototypeArtifact
            extends Artifact {
        public ImmutableEventDatagram eventDatagram;
        /**
         * Returned by getFilename exactly as given, so no type extension is added to it there.
         */
        private String filename;

        public EventPrototypeArtifact(final FrmEntityType type, final String name,
                                      final ImmutableEventDatagram eventDatagram, final String filename) {
            super(type, name);
            this.eventDatagram = eventDatagram;
            this.filename = filename;
        }

        @Override
        public String getFilename() {
            return filename;
        }
    }

    /**
     * Data class representing ExtArchive artifact.
     */
    public static class ExtArchiveArtifact
            extends Artifact {
        /**
         * Semantic types gathered through addSemanticType; the list is public and mutable.
         */
        public List<TypeArtifact> types = new ArrayList<>();

        public ExtArchiveArtifact(final FrmEntityType type, final String name, final byte[] data) {
            super(type, name, data);
        }

        public ExtArchiveArtifact(final FrmEntityType type, final String name, final File file) {
            super(type, name, file);
        }

        public void addSemanticType(final TypeArtifact type) {
            this.types.add(type);
        }
    }

    /**
     * Data class representing Package artifact.
     */
    public static class PackageArtifact
            extends ExtArchiveArtifact {
        public com.alvitra.repository.pkg.Package pkg;
        /**
         * Jar artifacts added through addJar, kept in insertion order.
         */
        public List<Artifact> jars = new ArrayList<>();

        public PackageArtifact(final FrmEntityType type, final String name, final byte[] data) {
            super(type, name, data);
        }

        public void setPackage(final com.alvitra.repository.pkg.Package pkg) {
            this.pkg = pkg;
        }

        public void addJar(final Artifact jar) {
            this.jars.add(jar);
        }
    }

    /**
     * Data class representing an task list.
     */
    public static class TaskListArtifact
            extends Artifact {
        /**
         * Object id that getFilename joins with the name through Prototype.toString.
         */
        public String oid;

        public TaskListArtifact(final String name, final String oid, final byte[] data) {
            super(FrmEntityType.TASKLIST, name, data);
            this.oid = oid;
        }

        /**
         * Splits the file name at its last dot, so "tasks.123" gives name "tasks" and oid "123". A
         * name with no dot yields the whole string for both.
         */
        public TaskListArtifact(final String fileName, final byte[] data) {
            super(FrmEntityType.TASKLIST, extractName(fileName), data);
            oid = extractOid(fileName);
        }

        public static String extractName(final String fileName) {
            final int iDelimiter = fileName.lastIndexOf(".");
            // The text before the last dot, or the whole name when there is no dot.
            return iDelimiter == -1 ? fileName : fileName.substring(0, iDelimiter);
        }

        public static String extractOid(final String fileName) {
            final int iDelimiter = fileName.lastIndexOf(".");
            // The text after the last dot, or the whole name when there is no dot.
            return iDelimiter == -1 ? fileName : fileName.substring(iDelimiter + 1);
        }

        @Override
        public String getFilename() {
            return AbstractExportImportOperation.getFilename(type, Prototype.toString(name, oid));
        }
    }

    /**
     * Data class repesenting an operation definition.
     */
    public static class Definition
            extends AbstractSLStatement {
        public FrmEntityType type;
        /**
         * For typed statements the key is the namespace ("" when none is given) and the value is
         * the list of names or just "*". For OBJECT statements the key is each source path and the
         * value is always "*".
         */
        public Map<String, List<String>> namespaceArtifactNames;
        public String targetPath;
        public String location;
        public boolean withWait = false;
        public boolean noLoad = false;
        /**
         * Boolean rather than boolean, so null means the option was not set.
         */
        public Boolean global = null;
        public boolean force = false;
        public boolean enable = false;
        public boolean model = false;
        public String newName;
        public boolean noOverwrite = false;
        public boolean withAncestors = false;

        /**
         * Uses a null operation name and leaves type, namespaceArtifactNames and location null; a
         * caller must fill these in before checkArtifactNames or checkLocation is used.
         */
        public Definition(boolean force) {
            super(null);
            this.enable = true;
            this.force = force;
        }

        protected Definition(final String operationName,
                             final FrmEntityType type, final Map<String, List<String>> namespaceArtifactNames,
                             final String targetPath, final String location,
                             final boolean withWait) {
            super(operationName);
            this.type = type;
            this.namespaceArtifactNames = namespaceArtifactNames;
            this.targetPath = targetPath;
            this.location = location;
            this.withWait = withWait;
        }
    }

    /**
     * Modifiers are added in this order: a choice between a typed name set and OBJECT with
     * parenthesized source and target paths, then the direction with Location, then the subclass
     * options, then WITH WAIT. The literal "sdo" is accepted as a type here and mapped to
     * SEMANTIC_TYPE in convertDslToSl.
     */
    @Override
    protected void createDSLSyntax(final String name) {
        super.createDSLSyntax(name);
        syntax.setAction(name);
        syntax.addModifier(
                (AbstractModifier) ((ChoiceModifier) new ChoiceModifier("IMPORT_CHOICE")
                        .addModifier(
                                new CompoundModifier("IMPORT_CHOICE_COMP_1")
                                        .addParameter(
                                                new EnumParameter("ArtifactType")
                                                        .addPossibleValues(
                                                                FrmEntityType.CLIENT_FACTORY.getSlangName(), FrmEntityType.JDBC_FACTORY.getSlangName(),
                                                                FrmEntityType.TRANSPORT_FACTORY.getSlangName(), FrmEntityType.SERVICE.getSlangName(),
                                                                FrmEntityType.PACKAGE.getSlangName(), FrmEntityType.ARCHIVE.getSlangName(),
                                                                FrmEntityType.EXT_ARCHIVE.getSlangName(), "sdo", FrmEntityType.EVENT_PROTOTYPE.getSlangName(),
                                                                FrmEntityType.FILE_DESCRIPTOR.getSlangName(), FrmEntityType.JOB.getSlangName(),
                                                                FrmEntityType.TASKLIST.getSlangName(), FrmEntityType.MLCACHE.getSlangName(),
                                                                FrmEntityType.FACETS.getSlangName(), FrmEntityType.ASPECTS.getSlangName()
                                                        ).setCaseSensitive(false)
                                        )
                                            .addParameter(
                                                new SetParameter("ArtifactNameSet")
                                                        .addParameter(
                                                                new ExpressionParameter("ArtifactName")
                                                        ).addParameter(
                                                                (AbstractParameter) new StringParameter("NamespaceName").setRequired(false)
                                                        )
                                        )

                        ))
                        .addModifier(
                                ((CompoundModifier) new CompoundModifier("IMPORT_CHOICE_COMP_2").setSyntaxHint(new SyntaxHint("  ", true)))
                                        .addModifier(
                                                new Modifier("OBJECT")
                                        )
                                        .addParameter(
                                                (AbstractParameter) new ExpressionParameter("source path", '(', ')')
                                                        .setCompactSyntax("(source path [, source path, ...])")
                                        )
                                        .addParameter(
                                                (AbstractParameter) new ExpressionParameter("target path", '(', ')').setRequired(false)
                                        )
                        )
        );
        // The keyword comes from the subclass, "FROM" or "TO" as getDirection documents, and it is
        // followed by the file path parameter named Location.
        syntax.addModifier(
                (AbstractModifier) new Modifier(getDirection()).addParameter(new SLFilePathParameter("Location")).setSyntaxHintSpace()
        );
        // Hook for subclass options, placed so that they come before WITH WAIT.
        addOptionalParameters();
        syntax.addModifier(
                (AbstractModifier) new Modifier("WITH WAIT", false).setName("WithWait")
        );
    }

    /**
     * @return Direction 'FROM' or 'TO'
     */
    protected abstract String getDirection();

    /**
     * This method is called by <code>createDSLSyntax</code>.
     * To be overridden by subclasses to add syntax specific parameters.
     */
    protected void addOptionalParameters() {
        // Default option; a subclass that overrides this without calling super drops it, and
        // completeDefinition then never sees it.
        syntax.addModifier(
                new Modifier("WITH ANCESTORS", false)
        );
    }

    @Override
    public SLStatement convertDslToSl(final DSLStatement statement) throws ParsingException {
        // A null ArtifactType means the parser matched the OBJECT branch of the choice.
        String type = statement.getParameter("ArtifactType").getValue();
        String targetPath = null;
        final Map<String, List<String>> namespaceArtifactNamesMap = new HashMap<>();
        if (type != null) {
            // We have something like 'JOB [stats]'.
            final List<String> artifactNames = SetParameter.getValue(statement, "ArtifactNameSet", "ArtifactName");
            final List<String> namespaceNames = SetParameter.getValue(statement, "ArtifactNameSet", "NamespaceName");
            for (int i = 0; i < artifactNames.size(); i++) {
                final String artifactName = artifactNames.get(i);
                // Namespace names line up by index with artifact names; a missing or blank
                // namespace is normalized to "".
                String namespaceName = namespaceNames.get(i);
                if (namespaceName == null || namespaceName.trim().length() == 0) {
                    namespaceName = "";
                }
                final List<String> namespaceArtifactNames =
                        namespaceArtifactNamesMap.computeIfAbsent(namespaceName, k -> new ArrayList<>());
                // ALL or "*" replaces that namespace's list with just "*" and stops the loop, so
                // for "a, *, b" in one namespace the result is ["*"] and "b" is never read.
                if (artifactName.equalsIgnoreCase("ALL") || artifactName.equalsIgnoreCase("*")) {
                    namespaceArtifactNames.clear();
                    namespaceArtifactNames.add("*");
                    break;
                }
                // Duplicate names within one namespace are kept only once.
                if (!namespaceArtifactNames.contains(artifactName)) {
                    namespaceArtifactNames.add(artifactName);
                }
            }
        } else {
            // We have something like 'OBJECT (/src/some/path dir/* ...)'.
            type = "object";
            targetPath = statement.getParameter("target path").getValue();
            final List<String> sourcePaths = Stream.of(statement.getParameter("source path").getValue().trim().split(","))
                                                    .map(String::trim)
                                                    .filter(p -> p.length() > 0)
                                                    .collect(Collectors.toList());
            for (final String sourcePath : sourcePaths) {
                validateSourcePath(sourcePath);
                // Each source path becomes a key with a wildcard name list; a repeated source path
                // simply overwrites its own entry.
                namespaceArtifactNamesMap.put(sourcePath, Arrays.asList("*"));
            }
            if (targetPath != null && targetPath.contains("*")) {
                throw new ParsingException("Target path can not contain *.");
            }
            // With a target path only a single source is accepted, since every source would
            // otherwise map onto the same target.
            if (sourcePaths.size() > 1 && targetPath != null) {
                throw new ParsingException("Only one source path is allowed if there target path is specified.");
            }
        }
        // "SDO" maps to SEMANTIC_TYPE, and any other word, including "object" from the OBJECT
        // branch, goes through slangNameToType. Subclasses then add their own options in
        // completeDefinition.
        return completeDefinition(statement, new Definition(
                getName(),
                type.equalsIgnoreCase("SDO") ? FrmEntityType.SEMANTIC_TYPE : FrmEntityType.slangNameToType(type),
                namespaceArtifactNamesMap,
                targetPath,
                statement.getParameter("Location").getValue(),
                statement.existsModifier("WithWait")
        ));
    }

    private void validateSourcePath(final String sourcePath) throws ParsingException {
        String sourcePathNoStar = sourcePath;
        if (sourcePath.endsWith("*")) {
            sourcePathNoStar = sourcePath.substring(0, sourcePath.length() - 1);
            if (!sourcePath.endsWith("/*")) {
                throw new ParsingException(String.format("Wildcard source %s should end with /*.", sourcePath));
            }
        }
        if (sourcePathNoStar.contains("*")) {
            throw new ParsingException(String.format("Source path %s can contain * only in the end", sourcePath));
        }
    }

    /**
     * WITH ANCESTORS is accepted only for SEMANTIC_TYPE; any other type raises a syntax error.
     * Subclasses override this to read their own optional parameters.
     */
    protected Definition completeDefinition(final DSLStatement statement, final Definition definition)
            throws ParsingException {
        if (statement.existsModifier("WITH ANCESTORS")) {
            if (definition.type == FrmEntityType.SEMANTIC_TYPE) {
                definition.withAncestors = true;
            } else {
                throw new ParsingException(getSyntaxErrorMessage("Parameter 'with ancestors' is only applicable for SDO type."));
            }
        }
        return definition;
    }

    @Override
    public SLResponse invoke(final SLStatement statement, final MFSession session, final long timeout) throws Exception {
        final Definition definition = (Definition)statement;
        // Names are checked before either mode, so invalid names are reported to the caller even
        // when the work runs in the background.
        checkArtifactNames(definition);
        if (definition.withWait) {
            return doInvoke(definition, session, timeout);
        } else {
            // The logger context belongs to the calling thread, so it is captured here and set
            // again inside the new thread so that its messages reach the same context.
            final SLOperationLogger.SLOperationLoggerContext currentContext = SLOperationLogger.getCurrentContext();
            FabricThreadManager.getInstance().createThread(
                "FSYS:SLANG.ExportImport",
                "Exports or import artifacts.",
                () -> {
                    Utils.sleep(500);
                    try {
                        SLOperationLogger.setCurrentContext(currentContext);
                        doInvoke(definition, session, timeout);
                        // After a successful run a message with null text is sent, the same as
                        // processError sends after reporting an error.
                        raiseSLMessage(null, session);
                    } catch (final Throwable exception) {
                        processError(exception, session);
                    } finally {
                        // Runs on success and on failure alike, detaching the session from the
                        // logger in this thread.
                        SLOperationLogger.unsetCurrentSession(session);
                    }
                }).start();
            // The caller gets a placeholder at once; the response from doInvoke in the background
            // thread is discarded.
            return new PseudoSLResponse();
        }
    }

    /**
     * Actually implement operation.
     *
     * @param definition Operation definition.
     * @param session Running session.
     * @param timeout Timeout.
     * @return Operation result.
     * @throws Exception
     */
    protected abstract SLResponse doInvoke(final Definition definition, final MFSession session, final long timeout)
            throws Exception;

    /**
     * Check and modify if necessary location.
     *
     * @param definition Definition to check.
     * @param file       SLFile to use.
     * @return <tt>true</tt> if file has *.frm extension; <tt>false</tt> otherwise.
     * @throws Exception
     */
    protected boolean checkLocation(final Definition definition, final SLFileUtils file) throws Exception {
        // Examples: a location "exp" that does not exist becomes "exp.frm" and the method returns
        // true. An existing directory "dir" is kept for ARCHIVE or EXT_ARCHIVE and the method
        // returns false. An existing non-FRM file is rejected. The ".frm" check ignores case.
        final boolean isFrmFile = definition.location.toLowerCase().endsWith(".frm");
        if (file.supportsExistsOperation()) {
            if (!isFrmFile) {
                if (!file.isDirectory()) {
                    if (file.exists()) { // Not a frm file and exists, this will cause truncate the file.
                        throw new Exception("Location is not FRM file.");
                    }
                    definition.location += ".frm";
                    // ok, file does not exist, and it does not have a frm extension, add it.
                } else if (!(definition.type == FrmEntityType.ARCHIVE || definition.type == FrmEntityType.EXT_ARCHIVE)) {
                    throw new Exception("Location is not FRM file.");
                }
                // ok, a directory is allowed for archives.
            }
            // ok, file ends with .frm
        } else {
            // When existence cannot be tested, ".frm" is appended to any location that lacks it,
            // even if the location is a directory.
            if (!isFrmFile) {
                definition.location += ".frm";
            }
        }
        // Points the file helper at the possibly extended location, so later opens use that name.
        file.setFilename(definition.location);
        return definition.location.toLowerCase().endsWith(".frm");
    }

    /**
     * Each message is wrapped with the session and followed by a 50 ms pause.
     */
    @Override
    protected void raiseSLMessage(final String message, final MFSession session) {
        raiseSLMessage(new SLMessage(message, session));
        Utils.sleep(50);
    }

    /**
     * The exception is formatted with an indented line separator and then followed by a message
     * with null text. If reporting itself throws, both the original exception and the reporting
     * error go to Trace.
     */
    protected void processError(final Throwable exception, final MFSession session) {
        try {
            raiseSLMessageError(
                com.alvitra.lib.utils.Utils.formatException(exception, "\n       "),
                session
            );
            raiseSLMessage(null, session);
        } catch (final Throwable error) {
            Trace.logException(this, exception, true);
            Trace.logException(this, error, true);
        }
    }

    /**
     * Opens the named file through the helper and wraps it as doOpenInputStream does.
     */
    protected static InputStream openInputStream(final SLFileUtils utils, final String filename) throws Exception {
        return doOpenInputStream(utils, utils.createSLFileInputStream(filename));
    }

    /**
     * Same as the named overload but uses the file name already set on the helper, for example by
     * checkLocation.
     */
    protected static InputStream openInputStream(final SLFileUtils utils) throws Exception {
        return doOpenInputStream(utils, utils.createSLFileInputStream());
    }

    /**
     * FileNotFoundException becomes a plain "not found" exception without a cause, while any other
     * IOException is wrapped with its cause. The stream returned is buffered to the helper's
     * transfer buffer size, and the caller must close it.
     */
    private static InputStream doOpenInputStream(final SLFileUtils utils, final SLFileInputStream inputStream) throws Exception {
        try {
            inputStream.open();
        } catch (final IOException exception) {
            if (exception instanceof FileNotFoundException) {
                throw new Exception("File '" + utils.getFilename() + "' not found.");
            } else {
                throw new Exception("Opening file '" + utils.getFilename() + "' failed.", exception);
            }
        }

        return new BufferedInputStream(inputStream, utils.getTransferBufferSize());
    }

    protected static String getFilename(final FrmEntityType type, final String artifactName) {
        // Only the name is lowercased before the extension check; the extension is appended as the
        // type defines it.
        return !artifactName.toLowerCase().endsWith(type.getExtension()) ? artifactName + type.getExtension() : artifactName;
    }

    protected static String getArchiveEntryName(final FrmEntityType type, final String name) {
        // Joins the type's relative path and the file name with the platform File.separator.
        return type.getRelativePath() + File.separator + getFilename(type, name);
    }

    protected File createTempDir() throws Exception {
        // The temporary directory is created under the callable's startup directory.
        return FileIOUtils.createTempDir(new File(callable.getStartupDir()));
    }

    /**
     * Walks rootDir recursively, skipping no entries, and collects .dic, .mlm and .swl files. Each
     * path is made relative to rootDir and then converted with toFrmPath.
     */
    public static List<String> listMlcache(final File rootDir) throws IOException {
        final List<String> result = new ArrayList<>();
        FileIOUtils.directoryListRecursive(
                rootDir,
                f -> {
                    if (f.getName().endsWith(".dic")
                            || f.getName().endsWith(".mlm")
                            || f.getName().endsWith(".swl")) {
                        result.add(FrmFileReader.toFrmPath(rootDir.toPath().relativize(f.toPath()).toString()));
                    }
                },
                f -> true
        );
        return result;
    }

    /**
     * Keeps the file names that contain any filter name after that filter is converted to an FRM
     * path; an empty filter list yields an empty result.
     */
    protected static List<String> doListMlcache(final List<String> filterNames, final List<String> fileNames)
            throws IOException {
        return fileNames.stream()
                .filter(fileName ->
                        filterNames.stream().anyMatch(filterName ->
                                fileName.contains(FrmFileReader.toFrmPath(filterName))
                        )
                ).collect(Collectors.toList());
    }

    public static List<String> listObjects(final File baseDir, final String namespace) throws IOException {
        final String ns;
        if (namespace != null && namespace.endsWith("*")) {
            ns = namespace.substring(0, namespace.length() - 1);
        } else {
            ns = namespace;
        }
        final File rootDir = new File(baseDir, ns != null ? ns : "");
        final List<String> result = new ArrayList<>();
        if (rootDir.isDirectory()) {
            FileIOUtils.directoryListRecursive(
                    rootDir,
                    f -> {
                        if (f.getName().endsWith(".xdo")) {
                            // Paths are made relative to baseDir, not rootDir, so results keep the
                            // namespace prefix, for example "ns/a.xdo".
                            result.add(FrmFileReader.toFrmPath(baseDir.toPath().relativize(f.toPath()).toString()));
                        }
                    },
                    f -> !f.getName().equals("sys")
            );
        } else {
            // When the namespace names a single .xdo file, only that file is listed. Anything
            // else, including a path that does not exist, gives an empty list.
            if (rootDir.getName().endsWith(".xdo")) {
                result.add(FrmFileReader.toFrmPath(baseDir.toPath().relativize(rootDir.toPath()).toString()));
            }
        }
        return result;
    }

    /**
     * A path is kept if it ends with a filter, or if its base name equals the filter, starts with
     * filter plus ".", or contains "." plus filter plus ".". For example "ns/a.b.xdo" matches "a",
     * "b", "b.xdo" and "a.b.xdo".
     */
    public static List<String> doListObjects(List<String> filterNames, List<String> fileNames) throws IOException {
        return fileNames.stream()
                .filter(n -> {
                    String fileName = new File(n).getName();
                    return filterNames.stream().anyMatch(filterName ->
                            n.endsWith(filterName)
                                    || fileName.equals(filterName)
                                    || fileName.startsWith(filterName + ".")
                                    || fileName.contains("." + filterName + ".")
                    );
                }).collect(Collectors.toList());
    }

    protected List<SemanticType> getRelatedSemanticTypes(final List<URL> urls) throws Exception {
        // Assumes callable is a FabricContext; otherwise the cast throws ClassCastException.
        return SemanticUtils.getRelatedSemanticTypes(urls, (FabricContext)callable);
    }

    protected void checkArtifactNames(final Definition definition) throws Exception {
        // Each namespace or source path entry is checked separately with the same type.
        for (final Map.Entry<String, List<String>> entry : definition.namespaceArtifactNames.entrySet()) {
            checkArtifactNames(definition.type, entry.getValue(), entry.getKey());
        }
    }

    protected void checkArtifactNames(final FrmEntityType type, final List<String> artifactNames,
                                      final String namespace) throws Exception {
        // A namespace is accepted only for OBJECT, and OBJECT requires one. Because prefixes are
        // compared, "sysdata" or "/system" are refused as well as "sys".
        if (namespace != null && namespace.length() > 0) {
            if (type != FrmEntityType.OBJECT) {
                throw new Exception("Namespace can be specified for OBJECT type only.");
            }
        }
        if (type == FrmEntityType.OBJECT) {
            if (namespace == null || namespace.length() == 0) {
                throw new Exception("Namespace should be specified for OBJECT type.");
            }
            if (namespace.startsWith("/sys") || namespace.startsWith("sys")) {
                throw new Exception("It is not allowed to import/export sys objects.");
            }
        }
        // A wildcard list skips the per-name checks. Types not listed in the switch, such as JOB
        // or TASKLIST, get no name check.
        if (!isWildcard(artifactNames)) {
            for (final String name : artifactNames) {
                switch (type) {
                    case CLIENT_FACTORY:
                    case JDBC_FACTORY:
                    case TRANSPORT_FACTORY:
                    case SERVICE:
                        checkArtifactName(name);
                        break;
                    case PACKAGE:
                        final Prototype prototype = checkArtifactName(name);
                        // Beyond parsing the name, its model part must match a PackageType
                        // constant name exactly.
                        getPackageType(prototype.getModelName());
                        break;
                    case ARCHIVE:
                    case EXT_ARCHIVE:
                        // Unlike getFilename, this extension check is case-sensitive.
                        if (!name.endsWith(type.getExtension())) {
                            throw new Exception("Invalid extension in archive name '" + name + "'.");
                        }
                        break;
                    case SEMANTIC_TYPE:
                        checkTypeName(name);
                        break;
                }
            }
        }
    }

    protected static Prototype checkArtifactName(final String name) throws Exception {
        // Any parse failure propagates as the exception thrown by Prototype.parseName.
        return Prototype.parseName(name, false);
    }

    protected static String checkTypeName(final String typeName) throws Exception {
        // Returns the name unchanged when StringUtils accepts it as a semantic name, and throws
        // otherwise.
        if (!StringUtils.validateSemanticName(typeName)) {
            throw new Exception("Semantic type name '" + typeName + "' is invalid.");
        }
        return typeName;
    }

    protected static PackageType getPackageType(final String type) throws Exception {
        try {
            // valueOf needs the exact constant name; any other text is reported as an invalid
            // package type.
            return PackageType.valueOf(type);
        } catch (final IllegalArgumentException exception) {
            throw new Exception("Invalid package type '" + type + "'.");
        }
    }

    protected static boolean isWildcard(final List<String> names) {
        // True only for a one-element list holding exactly "*"; ["*", "a"] does not count.
        return names.size() == 1 && names.get(0).equals("*");
    }

    protected static boolean isWildcard(final String name) {
        // Null-safe; null is not a wildcard.
        return name != null && name.equals("*");
    }

    protected DataspaceStore getStore() {
        // Assumes the callable's dataspace store is a DataspaceStore; otherwise the cast throws
        // ClassCastException.
        return (DataspaceStore) callable.getDataspaceStore();
    }
}
