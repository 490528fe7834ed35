package com.alvitra.ds.utils.schemaserialization;

import com.alvitra.cli.ds.CollectionType;
import com.alvitra.ds.AbstractDataspace;
import org.hsqldb.lib.Iterator;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.utils.schemaserialization.manifest.ManifestDefinition;
import com.alvitra.ds.utils.schemaserialization.manifest.ManifestEntity;
import com.alvitra.sef.dispatcher.AbstractOperation;
import com.alvitra.slex.SizeUnit;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;

/**
 * <p>
 * Containing 2 subcategories of utilities:
 *
 * 1. Utilities, which requires classes from 'com.alvitra.ds' package 
 * 2. Utility methods of general purpose
 */
public class DumpLoadUtil {

    /**
     * Replaces fully schema-qualified sql operation names in the DDL string
     * with the plain statement name
     *
     * @param sql string
     * @param object schema object
     * @return the modified string
     */
    public static String replaceSchemaQualifiedNameByName(String sql, SchemaObject object) {
        return sql.replace(object.getObjectName().getSchemaQualifiedStatementName(),
            object.getObjectName().statementName);
    }

    /**
     * Reads all bytes into a file from the inputstream provided by this {@link SchemaLoader} 
     *
     * @param loader 
     * @param input
     * @param file
     * @throws Exception
     */
    public static void loadFile(final SchemaLoader loader,
        InputStream input, File file) throws Exception {

        FileUtils.writeByteArrayToFile(file, loader.readBytes(input));
    }

    /**
     * Writes all bytes from a file into the outputstream opened by this {@link SchemaDumper} 
     *
     * @param dumper
     * @param output
     * @param file
     * @throws Exception
     */
    public static void dumpFile(final SchemaDumper dumper,
            OutputStream output, File file) throws Exception {

        dumper.writeBytes(output, FileUtils.readFileToByteArray(file));
    }

    /**
     * Formats a number with grouping separator
     *
     * @param l a number
     * @return formatted string
     */
    public static String formatNumber(long l) {
        return NumberFormat.getInstance().format(l);
    }

    /**
     * <p>
     * Formats file size to the best fractional unit
     * (B, KB, MB, GB, TB, ...)
     * 
     * @param fileSize
     * @return formatted string
     */
    public static String formatFileSize(long fileSize) {
        return SizeUnit.convertToBestFractional(fileSize, SizeUnit.BYTES).toStringWithPrecision(2);
    }
    
    /**
     * Produces pluralized CLI log name for a schema object type
     * 
     * @param type
     * @return formatted pluralized type name
     */
    public static String getTypeLogPluralName(ObjectType type) {
        String name = type.getName();

        if (StringUtils.isAllUpperCase(name)) {
            return name;
        }

        name = WordUtils.capitalizeFully(name);

        if (name.endsWith("x")) {
            return name + "es";
        } else if (name.endsWith("y")) {
            return StringUtils.removeEndIgnoreCase(name, "y") + "ies";
        } else if (name.endsWith("s")) {
            return name;
        } else {
            return name + "s";
        }

    }

    /**
     * Produces a table (List of Object arrays), 1st value in an array is a column name,
     * the second is the value of this column from the manifest definition of the loader. 
     * 
     * @param loader
     * @return list of object arrays for table log
     */
    public static List<Object[]> describeDataspaceColumns(final SchemaLoader loader)  throws Exception{
        List<Object[]> res = new ArrayList<>();

        ManifestDefinition definition = loader.loadManifest();
        long fileSize = loader.getFileSize();

        res.add(new Object[]{"Name", loader.getFilename()});
        res.add(new Object[]{"Size", formatFileSize(fileSize)});
        res.add(new Object[]{"Created On", formatDate(definition.getCreationTime())});

        res.add(new Object[]{"Dataspace Type", definition.getDataspaceType()});
        res.add(new Object[]{"Dataspace Name", definition.getDataspaceName()});
        res.add(new Object[]{"Version", definition.getVersion()});
        res.add(new Object[]{"Password Protected", String.valueOf(definition.isPasswordProtected())});
        res.add(new Object[]{"Domain Name", definition.getDomainName()});
        res.add(new Object[]{"Node Name", definition.getNodeName()});

        for (ObjectType type: ObjectType.getTypesForStats()) {
            List<ManifestEntity> entities = definition.getTypeEntities(type);

            if (entities == null) {
                entities = Collections.EMPTY_LIST;
            }

            if (type.equals(ObjectType.COLLECTION)) {
                if (!entities.isEmpty()) {
                    Map<String, List<ManifestEntity>> index = entities.stream()
                            .collect(Collectors.groupingBy(entity ->
                                    (String) entity.getProperty(ManifestEntity.COLLECTION_TYPE_PROP)));

                    for (String colTypeName : index.keySet()) {
                        String title = "";
                        try {
                            CollectionType colType = CollectionType.valueOf(colTypeName);
                            title = spacify(colType.getCollectionClass().getSimpleName());
                        } catch (Exception e) {
                        }

                        res.add(new Object[]{title + " Collections", ManifestEntity.toNames(index.get(colTypeName))});
                    }
                }

                continue;
            }

            List<String> names;
            if (type.equals(ObjectType.PACKAGE)) {
                names = entities.stream().map(entity -> {
                    String item = entity.getName();
                    if (entity.getProperty(ManifestEntity.JARS_PROP) != null ) {
                        List<String> jars = (List)entity.getProperty(ManifestEntity.JARS_PROP);
                        item = item + "(" + String.join(",", jars) + ")";
                    }
                    return item;
                }).collect(Collectors.toList());
            } else {
                names = ManifestEntity.toNames(entities);
            }

            res.add(new Object[]{getTypeLogPluralName(type), names});
        }

        return res;
    }

    /**
     * Inserts spaces between words in a CamelCase string
     *
     * @param str
     * @return modified string
     */
    public static String spacify(String str) {
        return str.replaceAll("(.)([A-Z])", "$1 $2");
    }

    
    /**
     * Formats a date
     * 
     * @param time
     * @return formatted string
     */
    protected static String formatDate(long time) {
        return AbstractOperation.formatDate(time);
    }

    /**
     * Obtains schema objects of a given type for the specific dataspace from the metadata
     *  
     * @param session
     * @param dataspace
     * @param type
     * @return list of schema objects
     */
    protected static List<SchemaObject>  getSchemaObjects(Session session,
                AbstractDataspace dataspace, ObjectType type) {
        List<SchemaObject> objects = new ArrayList<>();

        Iterator it = session.dataspaceStore.schemaManager.dataspaceObjectIterator(dataspace.getObjectName().name, type.getCode());

        while (it.hasNext()) {
            objects.add((SchemaObject)it.next());
        }

        return objects;
    }

    /**
     * <p>
     * Returns an ordered map of entities from the manifest,
     * keys are the dependency objects types 
     *
     * @param manifestDefinition
     */
    public static LinkedHashMap<ObjectType, List<ManifestEntity>> 
            getDumpedDependentObjectsInOrder(ManifestDefinition manifestDefinition) {

        LinkedHashMap<ObjectType, List<ManifestEntity>> result = new LinkedHashMap<>();

        for (ObjectType type : ObjectType.getDependencyTypes()) {
            List<ManifestEntity> entities = manifestDefinition.getTypeEntities(type);

            if (entities != null && !entities.isEmpty()) {
                result.put(type, entities);
            }
        }

        return result;
    }

}
