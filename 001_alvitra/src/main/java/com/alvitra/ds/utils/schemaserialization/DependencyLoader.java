/*
 * Reads the dependency artifacts stored in a dump and installs them through an ArtifactImporter,
 * in the order the manifest gives for dependent objects. For each type it reads one byte block per
 * non-ignored manifest entry, then imports it unless that type is not available for this load.
 * Merge mode decides what happens when an artifact already exists. It returns the number of
 * manifest entries per type, ignored ones included.
 */
package com.alvitra.ds.utils.schemaserialization;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.utils.schemaserialization.artifact.AbstractArtifact;
import com.alvitra.ds.utils.schemaserialization.artifact.ArtifactImporter;
import com.alvitra.ds.utils.schemaserialization.manifest.ManifestEntity;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DependencyLoader extends AbstractDependency {

    private SchemaLoader loader;
    private ArtifactImporter importer;

    public DependencyLoader(SchemaLoader loader){
        this.loader = loader;
        importer = new ArtifactImporter(loader.session, loader.logger);
    }

    public Map<ObjectType, Integer> load(InputStream inFromServer) throws Exception {
        Map<ObjectType, Integer> ddd = new HashMap<>();
        boolean ignoreErrors = loader.isIgnoreErrors();
        Map<ObjectType, List<ManifestEntity>> deps = DumpLoadUtil.getDumpedDependentObjectsInOrder(loader.manifestDefinition);
        for (Map.Entry<ObjectType, List<ManifestEntity>> entry : deps.entrySet()) {
            ObjectType type = entry.getKey();
            List<ManifestEntity> mes = entry.getValue();
            for (ManifestEntity me : mes) {
                // Ignored entries have no byte block in the stream; they are only logged as
                // loaded.
                if(me.isIgnore()) {
                    loader.logger.log("    Loading " + type.getName() + " " + me.getName() + "... OK\n");
                }
            }
            // The count covers all entries of the type, including ignored ones.
            ddd.put(type, mes.size());
            List<String> names = mes.stream().filter(e -> !e.isIgnore()).map(ManifestEntity::getName).collect(Collectors.toList());
            if(names.isEmpty()) continue;
            AbstractArtifact.Type artType = TYPE_ARTIFACT.get(type);
            for(String name : names){
                // The block is read before the availability check, so a skipped artifact still
                // consumes its bytes and the next read starts at the following block.
                byte[] bts = loader.readBytes(inFromServer);
                if (!loader.isAvailableObjectType(type)) {
                    loader.logger.log("    Skipping object " + name + " of type " + type.getName() + "... OK\n");
                    continue;
                }
                try {
                    // Without merge, an existing artifact is an error. With merge, an existing SDO
                    // is kept, an existing package is loaded over without dropping, and any other
                    // type is dropped and loaded again.
                    if(!loader.isMerge()){
                        if(importer.existArtifact(artType, name)){
                            throw new DataspaceException(type.getName() + " '" + name + "' already exists.");
                        } else {
                            loadArtifact(artType, bts, name, null, type.getName());
                        }
                    } else {
                        if(importer.existArtifact(artType, name)){
                            if(artType.equals(AbstractArtifact.Type.SDO)){
                                // existing SDOs are left unchanged
                            } else if(artType.equals(AbstractArtifact.Type.PACKAGE)){
                                // existing packages are loaded again without dropping
                                loadArtifact(artType, bts, name, null, type.getName());
                            } else {
                                loader.logger.log("      Dropping " + type.getName() + " '" + name + "'... ");
                                importer.dropArtifact(artType, name);
                                loader.logger.log("OK\n");
                                loadArtifact(artType, bts, name, null, type.getName());
                            }
                        } else {
                            loadArtifact(artType, bts, name, null, type.getName());
                        }
                    }
                } catch (Exception e){
                    // With ignoreErrors, a failing artifact is logged and the loop moves on to the
                    // next name; otherwise the first failure ends the whole load.
                    if(ignoreErrors){
                        loader.logger.logError(e.getMessage(), false);
                    } else {
                        throw e;
                    }
                }
            }
        }
        return ddd;
    }

    private void loadArtifact(AbstractArtifact.Type artType, byte[] bts, String name, LinkedHashSet<String> rawNamesTo, String typeName) throws Exception {
        loader.logger.log("    Loading " + typeName + " " + name + "... ");
        // The single name is passed as a one-element set, and the last argument is the inverse of
        // the loader's artifactGlobal flag.
        importer.load(artType, bts, new LinkedHashSet<String>(Collections.singletonList(name)), null, loader.ignoreErrors, !loader.artifactGlobal);
        loader.logger.log("OK\n");
    }
}
