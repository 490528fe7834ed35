/*
 * Maps a live schema object to the SchemaObjectDef subclass that dumps, loads and compares it. The
 * branches are tested in order and the first match wins. More specific checks therefore have to
 * stay ahead of broader ones. Objects that match nothing fall back to the base definition.
 */
package com.alvitra.ds.utils.schemaserialization;

import com.alvitra.ds.persist.fulltext.FullTextIndex;
import com.alvitra.ds.schema.DataspaceSchema;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.schema.collection.fspace.directory.DirectoryTableCollection;
import com.alvitra.ds.schema.collection.fspace.table.FileTableCollection;
import com.alvitra.ds.schema.collection.tspace.view.ViewCollection;
import com.alvitra.ds.schema.collection.tspace.vtable.VirtualTableCollection;
import com.alvitra.ds.schema.event.Actor;
import com.alvitra.ds.schema.procedure.RoutineSchema;
import com.alvitra.ds.schema.server.ServerObject;
import com.alvitra.ds.schema.server.web.WebServerObject;
import com.alvitra.ds.trigger.EventTriggerDefSQL;
import com.alvitra.ds.types.AspectsSchemaObject;
import com.alvitra.ds.types.FacetsSchemaObject;

/**
 * This factory creates an instance of SchemaObjectDef for the specified schema object.
 */
public class SchemaObjectDefFactory {
    /**
     * Creates an appropriate instance of schema object.
     */
    public static SchemaObjectDef get(SchemaObject obj, String schemaName) {
        SchemaObjectDef def = null;
        if (obj instanceof DataspaceSchema) {
            // schemaName is used only in this branch.
            def = new SchemaDef(obj, schemaName);
        } else if (obj instanceof WebServerObject) {
            // WebServerObject is tested before ServerObject, so an object that matches both gets
            // WebServerDef.
            def = new WebServerDef(obj);
        } else if (obj instanceof ServerObject) {
            def = new ServerDef(obj);
        } else if (obj instanceof FileTableCollection) {
            def = new FileTableDef((FileTableCollection)obj);
        } else if (obj instanceof DirectoryTableCollection) {
            def = new DirectoryTableDef((DirectoryTableCollection)obj);
        } else if (obj instanceof VirtualTableCollection) {
            def = new VirtualTableDef(obj);
        } else if (obj instanceof ViewCollection) {
            // Views are caught here, before the type-code 4 test below, so a view gets the plain
            // base definition instead of CollectionDef.
            def = new SchemaObjectDef(obj);
        } else if (obj.getObjectType() == 4) {
            // Objects that reach this point with type code 4 are cast to Collection. A null obj
            // throws here, since every instanceof test before this fails for null.
            def = new CollectionDef((Collection) obj);
        } else if (obj instanceof RoutineSchema
                || obj instanceof Actor
                || obj instanceof EventTriggerDefSQL) {
            def = new RplSchemaDef(obj);
        } else if (obj instanceof FullTextIndex) {
            def = new TextIndexDef(obj);
        } else if (obj instanceof FacetsSchemaObject) {
            def = new FacetsDef(obj);
        } else if (obj instanceof AspectsSchemaObject) {
            def = new AspectsDef(obj);
        } else {
            def = new SchemaObjectDef(obj);
        }
        
        return def;
    }

    /**
     * Same as get with no schema name, which matters only for DataspaceSchema objects.
     */
    public static SchemaObjectDef get(SchemaObject obj) {
        return get(obj, null);
    }
}
