/*
 * Collects the descriptive fields of one manifest (version, dataspace type and name, domain, node,
 * creation time, password flag) together with the entries it lists, grouped by object-type code.
 * Entries arrive through addArtifacts and addObjects, which turn artifacts and schema objects into
 * ManifestEntity values carrying a small property map. Both of these funnel into addEntity, which
 * appends to the per-type list. The setters can also replace a whole list or the whole map. The
 * class is Serializable, so every field, including the entity lists and their property values, is
 * written with it.
 */
package com.alvitra.ds.utils.schemaserialization.manifest;

import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.utils.schemaserialization.ObjectType;
import com.alvitra.ds.utils.schemaserialization.artifact.BaseArtifact;
import com.alvitra.ds.utils.schemaserialization.artifact.PackageArtifact;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ManifestDefinition implements Serializable {

    private int version;
    private String dataspaceType;
    private String dataspaceName;
    private String domainName;
    private String nodeName;
    private long creationTime;
    private boolean passwordProtected;

    /**
     * Keyed by ObjectType.getCode(). A code gets a key only once something is stored under it, so
     * a type with no entries has no list at all rather than an empty one.
     */
    private Map<Integer, List<ManifestEntity>> entities = new HashMap<>();

    public int getVersion() {
        return version;
    }

    public boolean isPasswordProtected() {
        return passwordProtected;
    }

    public Map<Integer, List<ManifestEntity>>  getEntities() {
        return entities;
    }

    /**
     * Returns the stored list itself, or null when nothing was ever added under this type's code.
     */
    public List<ManifestEntity> getTypeEntities(ObjectType type) {
        return entities.get(type.getCode());
    }

    public String  getDomainName() {
        return domainName;
    }

    public String  getNodeName() {
        return nodeName;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public void setPasswordProtected(boolean passwordProtected) {
        this.passwordProtected = passwordProtected;
    }

    /**
     * Replaces the whole map with the caller's map, so later addEntity calls modify that
     * caller-held map.
     */
    public void setEntities(HashMap<Integer, List<ManifestEntity>> entities) {
        this.entities = entities;
    }

    /**
     * Overwrites any list already stored under this code instead of appending to it.
     */
    public void setTypeEntities(int type, List<ManifestEntity> entities) {
        this.entities.put(type, entities);
    }

    /**
     * Each name becomes a name-only ManifestEntity whose getProperty returns null for every key.
     * Any list already stored under the code is replaced.
     */
    public void setTypeEntityNames(int type, List<String> entities) {
        this.entities.put(type,
                entities.stream().map( name ->  new ManifestEntity(name)).collect(Collectors.toList()));
    }

    public String getDataspaceType() {
        return dataspaceType;
    }

    public void setDataspaceType(String dataspaceType) {
        this.dataspaceType = dataspaceType;
    }
    public String  getDataspaceName() {
        return dataspaceName;
    }

    public void setDataspaceName(String dataspaceName) {
        this.dataspaceName = dataspaceName;
    }

    public boolean isPassworProtected() {
        return passwordProtected;
    }

    /**
     * Every artifact gets a fresh property map holding its ignore flag, and package artifacts also
     * carry their JAR list. Entries are appended in the iteration order of the given map and of
     * each set, so their order within a type follows those collections.
     */
    public void addArtifacts(Map<ObjectType, Set<BaseArtifact>> artifactMap) {

        for( ObjectType type: artifactMap.keySet()) {
            Set<BaseArtifact> arts = artifactMap.get(type);
            for(BaseArtifact art: arts) {
                Map<String, Object> props = new HashMap<>();
                if (art instanceof PackageArtifact) {
                    props.put(ManifestEntity.JARS_PROP, ((PackageArtifact)art).getJARs());
                }
                props.put(ManifestEntity.IGNORE, art.isIgnore());
                addEntity(type.getCode(), new ManifestEntity(art.getName(), props));
            }
        }
    }

    /**
     * The list is created on the first entity for a code, and later calls append to it. Duplicates
     * are not checked, so adding the same name twice gives two entries.
     */
    public void addEntity(int type, ManifestEntity entity) {
        if (entities.get(type) == null) {
            entities.put(type, new ArrayList<ManifestEntity>());
        }
        entities.get(type).add(entity);
    }

    /**
     * Only the types returned by ObjectType.getBasicTypes() are read. Keys of other types in
     * objMap are ignored, and basic types that are absent or mapped to null are skipped.
     */
    public void addObjects(Map<ObjectType, List<SchemaObject>> objMap) {

        for (ObjectType type: ObjectType.getBasicTypes()){

            List<SchemaObject> objs =  objMap.get(type);
            if (objs == null )
                continue;
            for (SchemaObject obj: objs) {
                Map<String, Object> props = new HashMap<>();
                // Every object listed under COLLECTION is cast to Collection, so any other class
                // there throws ClassCastException. The collection type is stored as its enum
                // constant name.
                if (type.equals(ObjectType.COLLECTION)) {
                    Collection col = (Collection)obj;
                    props.put(ManifestEntity.COLLECTION_TYPE_PROP, col.getCollectionType().name());
                }
                addEntity(type.getCode(), new ManifestEntity(obj.getObjectName().name, props));
            }
        }
    }
}
