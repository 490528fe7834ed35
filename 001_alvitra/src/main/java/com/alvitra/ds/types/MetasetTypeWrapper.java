/*
 * Exposes the metaset of one dataspace, looked up by dataspace name on every call so it follows
 * the current schema. It also records when a property changes so the change can be replayed as a
 * statement. The read methods forward straight to the metaset, while set and remove forward and
 * then mark the wrapper for logging. getAndResetLoggedStatement turns the current dynamic and
 * predefined properties into an alter dataspace statement. Its values are JSON text from
 * serializeMetasetValues, which deserializeMetasetValues reads back.
 */
package com.alvitra.ds.types;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.schema.DataspaceSchema;
import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;
import com.alvitra.sef.scheduler.Metaset;
import com.alvitra.sef.scheduler.SchedulerException;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MetasetTypeWrapper implements LoggedExpression {

   private final String dataspaceName;
   private final DataspaceStore dataspaceStore;

   /**
    * Turned on by set and remove only after the metaset call returns, so a call that throws leaves
    * it unchanged.
    */
   private boolean shouldBeLogged = false;

   public MetasetTypeWrapper(final String dataspaceName, final DataspaceStore dataspaceStore) {
      this.dataspaceName = dataspaceName;
      this.dataspaceStore = dataspaceStore;
   }

   /**
    * Throws a DataspaceException naming what is missing in three cases: the dataspace is unknown,
    * its metaset name is null or empty, or the schema returns no metaset.
    */
   private Metaset getMetaset() {
      DataspaceSchema dataspaceSchema = dataspaceStore.schemaManager.findSchema(dataspaceName);
      if (dataspaceSchema == null)
         throw new DataspaceException("Dataspace with name " + dataspaceName + " does not exist.");
      String metasetName = dataspaceSchema.getMetasetName();
      if (metasetName == null || metasetName.length() == 0)
         throw new DataspaceException("Metaset for dataspace " + dataspaceSchema.getName() + " is not set.");

      Metaset metaset = dataspaceSchema.getMetaset();
      if (metaset == null)
         throw new DataspaceException("Metaset " + metasetName + " does not exist.");
      return metaset;
   }

   // functions from Metaset
   public UUID getOID() {
      return getMetaset().getOID();
   }
   public String getName() {
      return getMetaset().getName();
   }
   public String getDescription() {
      return getMetaset().getDescription();
   }
   public String getAuthor() {
      return getMetaset().getAuthor();
   }
   public String getOwner() {
      return getMetaset().getOwner();
   }
   public Date getCreationTime() {
      return getMetaset().getCreationTime();
   }
   public Date getLastUpdateTime() {
      return getMetaset().getLastUpdateTime();
   }
   public void set(String propertyName, Object propertyValue) throws SchedulerException {
      getMetaset().set(propertyName, propertyValue);
      shouldBeLogged = true;
   }
   public void remove(String propertyName) throws SchedulerException {
      getMetaset().remove(propertyName);
      shouldBeLogged = true;
   }
   public Object get(String propertyName) {
      return getMetaset().get(propertyName);
   }
   public boolean exists(String propertyName) {
      return getMetaset().exists(propertyName);
   }
   public List<String> listPredefinedKeys() {
      return getMetaset().listPredefinedKeys();
   }
   public List<String> listDynamicKeys() {
      return getMetaset().listDynamicKeys();
   }
   public List<String> listKeys() {
      return getMetaset().listKeys();
   }
   public List<Object> listValues() {
      return getMetaset().listValues();
   }

   @Override
   public String getAndResetLoggedStatement() {
      // While the flag is set, both property maps are read from the metaset at that moment, so the
      // statement carries the full current state rather than single edits. With no change recorded
      // the result is null.
      if (shouldBeLogged) {
         return "alter dataspace " + dataspaceName + " set metaset dynamic values '" + serializeMetasetValues(getMetaset().getDynamicProperties()) +
                 "' metaset predefined values '" + serializeMetasetValues(getMetaset().getPredefinedProperties()) + "'";
      }
      return null;
   }

   public static String serializeMetasetValues(Map<String, Object> metasetValues) {
      try {
         // Doubling single quotes lets the JSON sit inside a quoted SQL literal, so a value O'Hara
         // appears as O''Hara.
         return HTTPUtils.getJsonSerializerForRest(DataspaceStore.getContext()).serialize(metasetValues).replace("'",
                 "''");
      } catch (SerializerException e) {
         Trace.logException(MetasetTypeWrapper.class, e, true);
         Trace.logError(MetasetTypeWrapper.class, "Failed to serializer metaset values");
         // On failure the error is logged and an empty JSON object is returned, so a statement is
         // still produced but without the values.
         return "{}";
      }
   }

   public static Map<String, Object> deserializeMetasetValues(String metasetValuesStr) {
      Map<String, Object> metasetValues;
      try {
         metasetValues = HTTPUtils.getJsonSerializerForRest(DataspaceStore.getContext()).deserialize(HashMap.class,
                 metasetValuesStr);
      } catch (SerializerException e) {
         Trace.logException(MetasetTypeWrapper.class, e, true);
         Trace.logError(MetasetTypeWrapper.class, "Failed to deserializer metaset values");
         // Parse failures are logged and yield an empty mutable map instead of an exception.
         return new HashMap<String, Object>();
      }
      return metasetValues;
   }
}
