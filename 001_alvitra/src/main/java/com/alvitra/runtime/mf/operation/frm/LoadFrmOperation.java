/*
 * Loads selected entries from an FRM file into the running node. The constructor declares the
 * command syntax, and `convertDslToSl` packs the file path and the FORCE flag into a `Definition`.
 * `invoke` extracts the FRM into a temporary directory under the startup directory and
 * deserializes `manifest.frmm`. It then calls `loadEntry` once per entity type in a fixed order.
 * For each type, `getEntryNamesFor` lists the candidates found on disk through `listFrmEntities`,
 * keeps those the manifest's include/exclude sets allow, and strips the extension for some types.
 * The remaining artifacts are imported through `ImportOperation`. The temporary directory is
 * deleted in a `finally` block, so it is also removed when loading fails.
 */
package com.alvitra.runtime.mf.operation.frm;

import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.operation.repository.ImportOperation;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AbstractExportImportOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.file.SLFileUtils;
import com.alvitra.slex.file.SLFileUtilsFactory;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.SLFilePathParameter;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class LoadFrmOperation extends AbstractFrmOperation<RuntimeContext> {

    public static final String NAME = "load frm";

    public LoadFrmOperation() {
        createDSLSyntax(NAME);
        syntax.setAction("LOAD FRM")
                .addParameter(new SLFilePathParameter("FrmPath"));
        syntax.addModifier(new Modifier("FORCE", false));

        syntax.setDescription("Loads all entries (according to FRM manifest inside FRM file) from specified FRM file into the current node.");
        syntax.setExamples("load frm './myfrm.frm'");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
        // FORCE takes no value, so its mere presence sets force to true and its absence to false.
        return new Definition(dslStatement.getParameter("FrmPath").getValue(), dslStatement.existsModifier("FORCE"));
    }

    @Override
    public SLResponse invoke(SLStatement sd, MFSession session, final long timeout) throws Exception {
        Definition d = (Definition) sd;

        SLFileUtils frm = new SLFileUtilsFactory().create(session, d.frmPath);
        frm.setVerbose(false);
        // The temporary directory is created inside the node's startup directory, and every later
        // step reads from it until the `finally` block removes it.
        File tmpDir = FileIOUtils.createTempDir(new File(callable.getStartupDir()));
        try {
            raiseSLMessage("\nOpening FRM...", session);
            ImportOperation.extractFrmToTmpDir(tmpDir, frm);
            raiseSLMessage("\nExtracting FRM Manifest...\n", session);
            File manifestFile = new File(tmpDir, "manifest.frmm");
            // Without a manifest nothing can be selected, so the whole load is aborted before any
            // type is imported; the temporary directory is still deleted by the `finally` block.
            if (!manifestFile.exists()) {
                throw new Exception("Manifest not found in FRM file.");
            }
            FrmManifest manifest = (FrmManifest)getSerializer().deserialize(Files.readAllBytes(manifestFile.toPath()));

            // Each type is loaded by its own call in this order, and an exception from one call
            // stops all the calls after it, leaving earlier types already imported.
            loadEntry(manifest, tmpDir, session, FrmEntityType.OBJECT, d.force);
            loadEntry(manifest, tmpDir, session, FrmEntityType.EXT_ARCHIVE, d.force);
            loadEntry(manifest, tmpDir, session, FrmEntityType.ARCHIVE, d.force);
            loadEntry(manifest, tmpDir, session, FrmEntityType.PACKAGE, d.force);
            loadEntry(manifest, tmpDir, session, FrmEntityType.CLIENT_FACTORY, d.force);
            loadEntry(manifest, tmpDir, session, FrmEntityType.JDBC_FACTORY, d.force);
            loadEntry(manifest, tmpDir, session, FrmEntityType.TRANSPORT_FACTORY, d.force);
            loadEntry(manifest, tmpDir, session, FrmEntityType.SEMANTIC_TYPE, d.force);
            loadEntry(manifest, tmpDir, session, FrmEntityType.EVENT_PROTOTYPE, d.force);
            loadEntry(manifest, tmpDir, session, FrmEntityType.ARTIFACT, d.force);
            loadEntry(manifest, tmpDir, session, FrmEntityType.GVAR, d.force);
            loadEntry(manifest, tmpDir, session, FrmEntityType.FILE_DESCRIPTOR, d.force);
            loadEntry(manifest, tmpDir, session, FrmEntityType.SERVICE, d.force);
            loadEntry(manifest, tmpDir, session, FrmEntityType.HTTP_ACCEPTOR, d.force);
            loadEntry(manifest, tmpDir, session, FrmEntityType.WORKING_DIR, d.force);
            loadEntry(manifest, tmpDir, session, FrmEntityType.MLCACHE, d.force);
        } finally {
            if (tmpDir != null) {
                FileIOUtils.deleteFileDir(tmpDir);
            }
        }

        return new SLResponse();
    }

    private void loadEntry(FrmManifest manifest, File tmpDir, MFSession session, FrmEntityType entityType, boolean force) throws Exception {
        raiseSLMessage("\nLoading entries of type (" + entityType.getPrintName() + ")...", session);

        List<String> typeNames = getEntryNamesFor(manifest, entityType, tmpDir);
        // The extra newline is written only when the type has candidate names, which keeps the
        // output of empty types on one line.
        if (typeNames.size() > 0) {
            raiseSLMessage("\n", session);
        }
        List<AbstractExportImportOperation.Artifact> objects = ImportOperation.getArtifactsFromTmpDir(entityType, typeNames, null, tmpDir, session, callable.getXSerializer());
        // When no artifacts were found for this type, the import call is skipped entirely.
        if (!objects.isEmpty()) {
            ImportOperation.importArtifacts(objects, tmpDir, this, new AbstractExportImportOperation.Definition(force), session);
        }
    }

    private List<String> getEntryNamesFor(FrmManifest manifest, FrmEntityType entityType, File tmpDir) throws Exception {
        // A manifest without an include or exclude map, or a map with no key for this type, yields
        // an empty set, so a type the manifest does not mention includes nothing.
        Set<FrmEntity> includeEntities = manifest.getIncludeEntities() != null ? manifest.getIncludeEntities().getOrDefault(entityType, new HashSet<>()) : new HashSet<>();
        Set<FrmEntity> excludeEntities = manifest.getExcludeEntities() != null ? manifest.getExcludeEntities().getOrDefault(entityType, new HashSet<>()) : new HashSet<>();

        // A name passes the filter below if it is listed in the include set, or if the include set
        // holds ALL while the exclude set has neither ALL nor that name. For example, include
        // {ALL} with exclude {X} drops X and keeps Y, while include {X} with exclude {ALL} still
        // keeps X.
        boolean includeAll = includeEntities != null && includeEntities.contains(FrmManifest.ALL);
        boolean excludeAll = excludeEntities != null && excludeEntities.contains(FrmManifest.ALL);

        File tmpEntityDir = new File(tmpDir, entityType.getRelativePath());

        return listFrmEntities(entityType, tmpEntityDir).stream()
                .filter(name -> (includeAll && !excludeAll && !FrmEntity.contains(excludeEntities, FrmFileWriter.convertFrmEntity(entityType, new FrmEntity(name,"")), entityType)) || FrmEntity.contains(includeEntities, FrmFileWriter.convertFrmEntity(entityType, new FrmEntity(name,"")), entityType))
                .map(name -> {
                    switch (entityType) {
                        case CLIENT_FACTORY:
                        case JDBC_FACTORY:
                        case TRANSPORT_FACTORY:
                        case SERVICE: case PACKAGE: case SEMANTIC_TYPE: {
                            // For these six types, a trailing extension is removed so the import
                            // receives the bare entry name; with an extension ".ext", the name
                            // "a.ext" becomes "a", and "a" stays "a".
                            if (entityType.getExtension().length() > 0 && name.endsWith(entityType.getExtension())) {
                                name = name.substring(0, name.length() - entityType.getExtension().length());
                            }
                            break;
                        }
                    }
                    return name;
                })
                .collect(Collectors.toList());
    }

    private List<String> listFrmEntities(FrmEntityType entityType, File tmpEntityDir) throws Exception {
        // Event prototypes, ML cache and objects have their own listing helpers; every other type
        // lists the direct children of its directory.
        if (entityType == FrmEntityType.EVENT_PROTOTYPE) {
            return ImportOperation.listEventPrototypeFiles(tmpEntityDir);
        }
        if (entityType == FrmEntityType.MLCACHE) {
            return ImportOperation.listMlcache(tmpEntityDir);
        }
        if (entityType == FrmEntityType.OBJECT) {
            return ImportOperation.listObjects(tmpEntityDir, "");
        }
        // `File.list()` returns null when the directory is absent or cannot be read, so a type
        // with no directory in the FRM gives an empty list.
        return Arrays.asList(Optional.ofNullable(tmpEntityDir.list()).orElse(new String[0]));
    }

    /**
     * The statement built by `convertDslToSl`; `invoke` reads its two fields directly.
     */
    public static class Definition extends AbstractSLStatement {

        private String frmPath;
        private boolean force;

        public Definition(String frmPath, boolean force) {
            super(NAME);
            this.frmPath = frmPath;
            this.force = force;
        }
    }
}
