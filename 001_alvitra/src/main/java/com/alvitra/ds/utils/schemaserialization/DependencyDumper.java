/*
 * Collects what dumped schema objects depend on: named artifacts such as client and database
 * factories, packages, file descriptors, semantic types and event prototypes, and schema objects
 * such as functions, aspects and facets. add looks at each object and its cascading references and
 * files every dependency by ObjectType. dump then exports the non-ignored artifacts type by type.
 * The maps keep insertion order, so artifact types come out in the order of
 * ObjectType.getDependencyTypes(). getArtifacs also adds ignored semantic-type entries for the
 * SDOs of each package; these are counted but never exported.
 */
package com.alvitra.ds.utils.schemaserialization;

import com.alvitra.ds.NameManager;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.collection.fspace.table.FileTableCollection;
import com.alvitra.ds.schema.server.NoSqlServerObject;
import com.alvitra.ds.schema.server.ServerObject;
import com.alvitra.ds.schema.server.VirtualServerObject;
import com.alvitra.ds.schema.server.web.WebServerObject;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.utils.schemaserialization.artifact.AbstractArtifact;
import com.alvitra.ds.utils.schemaserialization.artifact.ArtifactExporter;
import com.alvitra.ds.utils.schemaserialization.artifact.ArtifactFactory;
import com.alvitra.ds.utils.schemaserialization.artifact.BaseArtifact;
import com.alvitra.ds.utils.schemaserialization.artifact.PackageArtifact;
import com.alvitra.lib.analyzer.EventAnalyzer;
import com.alvitra.lib.file.FileDescriptor;
import com.alvitra.lib.file.FileDescriptorRecord;
import com.alvitra.lib.file.RecordTypeDefinition;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.slex.lang.AbstractDSLOperation;

import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class DependencyDumper extends AbstractDependency {

    /**
     * Starts with an empty set for each dependency type; addArtifact adds to the set directly, so
     * the type passed to it must be one of these.
     */
    private Map<ObjectType, Set<BaseArtifact>>  artifacs = new LinkedHashMap<>();
    /**
     * Sets are created on first use by addDataspaceDep, so a type appears here only once something
     * of that type has been added.
     */
    private Map<ObjectType, Set<SchemaObject>>  dataspaceDeps = new LinkedHashMap<>();
    private SchemaDumper dumper;

    public DependencyDumper(SchemaDumper dumper){
        this.dumper = dumper;
        for (ObjectType o : ObjectType.getDependencyTypes()) {
            artifacs.put(o, new LinkedHashSet<BaseArtifact>());
        }
    }

    public <T extends SchemaObject> void add(Session session, List<T> objects) throws Exception {
        for (SchemaObject obj : objects) {
            // Web and NoSQL servers add their client factory as "factoryType.factoryName", plus
            // the package "client.<factoryType>" if the type is not HTTP and the package exists;
            // they bypass the reference walk below.
            if(obj instanceof WebServerObject || obj instanceof NoSqlServerObject){
                ServerObject so = (ServerObject)obj;
                String name = so.getFactoryType() + "." + so.getFactoryName();
                addArtifact(ObjectType.CLIENT_FACTORY, name);
                if(!"HTTP".equals(so.getFactoryType())){
                    if(AbstractArtifact.existPackage("client." + so.getFactoryType())){
                        addArtifact(ObjectType.PACKAGE, "client." + so.getFactoryType());
                    } else {
                        dumper.logger.log("\n  Package client." + so.getFactoryType() + " doesn't exist.", false);
                    }
                }

                continue;
            }
            // Virtual servers add only their database factory and also bypass the reference walk.
            if(obj instanceof VirtualServerObject){
                VirtualServerObject vserver = (VirtualServerObject)obj;
                String name = vserver.getFactoryType() + "." + vserver.getFactoryName();
                addArtifact(ObjectType.DB_FACTORY, name);
                continue;
            }
            // File table collections add their descriptor and the semantic type of each record
            // type definition, then continue into the reference walk like other objects.
            if(obj instanceof FileTableCollection) {
                // adding file descriptor dependencies:
                FileTableCollection table = (FileTableCollection)obj;
                FileDescriptor descriptor = table.getFileTable().getFileDescriptor();
                if(descriptor != null) {
                    addArtifact(ObjectType.FILE_DESCRIPTOR, "FileDescriptor." + table.getFileTable().getFileDescriptorName());
                    for(FileDescriptorRecord r : descriptor.getRecords()){
                        if(r instanceof RecordTypeDefinition) {
                            RecordTypeDefinition rtd = (RecordTypeDefinition) r;
                            addSemanticType(rtd.getSemanticType());
                        }
                    }
                }
            }
            NameManager.ObjectName objectName = obj.getObjectName();
            boolean withLocal = obj.getObjectType() == 17;
            // Only the referenced names, the keys of this map, are used below.
            Map<NameManager.ObjectName, List<NameManager.ObjectName>>  l = session.dataspaceStore.schemaManager.getCascadingReferencesFromObject(obj, withLocal, true, 1, objectName.schema);
            for (NameManager.ObjectName dep : l.keySet()) {
                ObjectType type = ObjectType.getByCode(dep.type);
                SchemaObject so = session.dataspaceStore.schemaManager.getSchemaObject(dep);
                if (ObjectType.SEMANTIC_TYPE.equals(type)) {
                    addSemanticType(dep.name);
                } else if (ObjectType.EVENT_PROTOTYPE.equals(type)) {
                    try {
                        // An event that cannot be created is ignored, so its payload type and
                        // prototype are not recorded.
                        ImmutableEventDatagram eventDatagram = RuntimeContext.getInstance().getEventDatagramFactory().createEvent(dep.name);
                        // add SDO dependency
                        EventAnalyzer analyzer = new EventAnalyzer(eventDatagram);
                        // A payload class adds its resolved type name as a semantic type; system
                        // and predefined events are not exported themselves.
                        Class<?> clazz = analyzer.getPayLoadClass();
                        if (clazz != null) {
                            String typeName = EventAnalyzer.resolveTypeName(clazz);
                            addSemanticType(typeName);
                        }
                        boolean system = AbstractDSLOperation.isSystemEvent(eventDatagram.getEventId()) || AbstractDSLOperation.isPredefinedEvent(eventDatagram.getEventId());
                        if(!system){
                            addArtifact(ObjectType.EVENT_PROTOTYPE, dep.name);
                        }
                    } catch (Exception ex) {
                        // events that can't be created are ignored
                    }
                } else if (dep.type == 25){
                    addDataspaceDep(ObjectType.FUNCTION, so);
                } else if (ObjectType.ASPECTS.equals(type) || ObjectType.FACETS.equals(type)){
                    addDataspaceDep(type, so);
                }
            }
        }
    }

    private void addDataspaceDep(ObjectType type, SchemaObject name){
        // Dependencies of types that are not available for this dump are dropped.
        if (!dumper.isAvailableObjectType(type)) {
            return;
        }
        if(!dataspaceDeps.containsKey(type)) {
            dataspaceDeps.put(type, new LinkedHashSet<SchemaObject>());
        }
        dataspaceDeps.get(type).add(name);
    }

    private void addSemanticType(String name){
        // Names unknown to the semantic type cache, or marked as system types, are not added.
        SemanticType t = RuntimeContext.getInstance().getSemanticTypeCache().lookupSemanticType(name);
        if (t != null && !t.isSystem()) {
            addArtifact(ObjectType.SEMANTIC_TYPE, name);
        }
    }

    public void dump(OutputStream out) throws Exception {
        ArtifactExporter exporter = new ArtifactExporter(dumper.session, dumper.logger);
        for (ObjectType type : artifacs.keySet()) {
            // Ignored artifacts stay in the map but are filtered out here, so nothing is written
            // for them.
            List<String> list = artifacs.get(type).stream().filter(a -> !a.isIgnore()).map(BaseArtifact::getName).collect(Collectors.toList());
            if (list.isEmpty()) {
                continue;
            }
            dumper.logger.log("    Processing "+ type.getName() + " "+String.join(",",list) +"...");
            for (String name : list) {
                // Each name is exported on its own and written as a separate byte block, one block
                // per non-ignored name.
                dumper.writeBytes(out, exporter.export(TYPE_ARTIFACT.get(type), new HashSet<>(Collections.singletonList(name)), dumper.ignoreErrors));
            }
            dumper.logger.log(" OK\n");
        }
    }

    private void addArtifact(ObjectType type, String name){
        addArtifact(type, name, false);
    }

    private void addArtifact(ObjectType type, String name, boolean ignore){
        // Package and semantic type artifacts are added only when that type is available for this
        // dump; other types are always added.
        if ((type.equals(ObjectType.PACKAGE) || type.equals(ObjectType.SEMANTIC_TYPE)) && !dumper.getAvailableObjectTypes().contains(type)) {
            return;
        }
        BaseArtifact a = ArtifactFactory.get(type, name, ignore);
        artifacs.get(type).add(a);
    }

    public Map<ObjectType, Set<BaseArtifact>> getArtifacs() {
        // Calling this adds an ignored semantic-type artifact for each SDO of every package, so
        // the returned map and later getArtifactStats counts include them; dump still skips them
        // as ignored.
        if(artifacs.get(ObjectType.PACKAGE) != null) {
            Set<BaseArtifact> arts = artifacs.get(ObjectType.PACKAGE);
            for (BaseArtifact art : arts) {
                PackageArtifact pkg = (PackageArtifact) art;
                for (String typeName : pkg.getSDOs()) {
                    addArtifact(ObjectType.SEMANTIC_TYPE, typeName, true);
                }
            }
        }
        return artifacs;
    }

    public Map<ObjectType, Set<SchemaObject>> getDataspaceDeps() {
        return dataspaceDeps;
    }

    public Map<ObjectType, Integer>  getArtifactStats(){
        Map<ObjectType, Integer>  ss = new LinkedHashMap<>();
        // The counts include ignored artifacts.
        artifacs.forEach((t, l) -> ss.put(t, l.size()));
        return ss;
    }

    public void addPackages(List<String> packages){
        // A null list adds nothing; each package goes through the same availability check as other
        // packages.
        if(packages == null) return;
        for (String p : packages) {
            addArtifact(ObjectType.PACKAGE, p);
        }
    }
}
