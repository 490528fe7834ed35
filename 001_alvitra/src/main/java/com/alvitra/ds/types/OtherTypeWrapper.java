/*
 * Wraps an arbitrary value for a dataspace column, holding either the live object or its
 * serialized bytes and converting between them on demand with one shared JSerializer. The
 * serializer comes from the runtime context, the client context or the global factory, in that
 * order of preference. It is created in the static initializer and again after unloadSerializer.
 * getBytes serializes on each call unless bytes are held, getBytesLength caches the size, and
 * getObject decodes bytes once. Static helpers wrap values and peel off nested wrappers,
 * optionally cloning the inner object.
 */
package com.alvitra.ds.types;

import com.alvitra.Trace;
import com.alvitra.cli.ClientContext;
import com.alvitra.cli.ClientState;
import com.alvitra.ds.DataspaceStoreManager;
import com.alvitra.omf.java.JSerializer;
import com.alvitra.omf.java.JSerializerException;
import com.alvitra.omf.java.JSerializerFactory;
import com.alvitra.runtime.RuntimeState;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.utils.SDOUtils;

import java.util.Arrays;

public class OtherTypeWrapper {

   private static JSerializer serializer = null;

   private Object object;
   private byte[] objectBytes;
   /**
    * Minus one means not yet measured. Once getBytesLength stores a size, getBytes checks every
    * later serialization against it. Being transient keeps it out of Java serialization of the
    * wrapper.
    */
   private transient int length = -1;

   static {
      initSerializer();
   }

   /**
    * Synchronized with a null check so that racing callers build only one serializer.
    */
   private static synchronized void initSerializer() {
      if (serializer == null) {
         JSerializerFactory jFactory = null;
         if (RuntimeState.isActive()) {
            jFactory = DataspaceStoreManager.getRuntimeContext().getJSerializerFactory();
         } else if (ClientState.isActive()) {
            jFactory = ClientContext.getInstance().getJSerializerFactory();
         }
         else {
            jFactory = JSerializerFactory.getInstance();
         }
         serializer = jFactory.createSerializer("DataspaceOtherTypeSerializer");
      }
   }

   /**
    * The next getBytes or deserialize call sees null and builds a new serializer.
    */
   public static synchronized void unloadSerializer() {
      serializer = null;
   }

   OtherTypeWrapper() {
      length = -1;
   }

   /**
    * With withDeserialization the bytes are decoded now and only the object is kept. Otherwise the
    * array is kept as given and decoded on the first getObject.
    */
   public OtherTypeWrapper(byte[] objectBytes, boolean withDeserialization) {
      if (withDeserialization) {
         this.object = deserialize(objectBytes);
      } else {
         this.objectBytes = objectBytes;
      }
   }

   public OtherTypeWrapper(Object object) {
      this.object = object;
   }

   public synchronized byte[] getBytes() {
      // Held bytes take priority and are returned without any length check.
      if (objectBytes != null)
         return objectBytes;

      if (serializer == null) {
         initSerializer();
      }
      try {
         byte[] bytes = serializer.serialize(object);
         // A cached length that disagrees with fresh output is logged with a stack trace and then
         // enforced. A length of 0 gives an empty array, which also replaces null output, and a
         // shorter length truncates: 12 bytes against a length of 10 become the first 10. Output
         // shorter than the length is left as it is.
         if (length != -1 && (bytes == null && length != 0 || bytes != null && bytes.length != length)) {
            Trace.logError(this, "WARNING: Serialized bytes length mismatch when getting bytes for wrapped " +
                    "object {}. Expected length: {}, but object length is {}. Cutting object to the length {}.",
                    object != null ? object.getClass().toString() : "null",
                    length, bytes == null ? "null" : bytes.length, length);
            Trace.logException(this, new Exception(), true);
            if (length == 0) {
               bytes = new byte[0];
            }
            if (length < bytes.length) {
               bytes = Arrays.copyOf(bytes, length);
            }
         }
         return bytes;
      } catch (Exception e) {
         // Any failure, serializer errors included, becomes error 3473 carrying the exception
         // text.
         throw com.alvitra.ds.error.Error.error(3473, e.toString());
      }
   }

   public synchronized int getBytesLength() {
      // The first call serializes once to measure, counting null output as 0; the stored size then
      // governs every later getBytes.
      if (length == -1) {
         byte[] bytes = getBytes();
         if (bytes == null) {
            length = 0;
         } else {
            length = bytes.length;
         }
      }
      return length;
   }

   public Object getObject() {
      // Bytes are decoded once and then dropped, so afterwards getBytes serializes the object
      // again.
      if (object == null && objectBytes != null) {
         object = deserialize(objectBytes);
         objectBytes = null;
      }
      return object;
   }

   @Override
   public String toString() {
      return super.toString();
   }

   @Override
   public boolean equals(Object other) {
      if (other instanceof OtherTypeWrapper) {
         // The branch follows how this wrapper holds its value: held bytes compare with the other
         // wrapper's bytes, and otherwise objects compare with the other wrapper's object.
         if (objectBytes != null) {
            return SDOUtils.equals(objectBytes, ((OtherTypeWrapper)other).objectBytes);
         } else {
            return SDOUtils.equals(object, ((OtherTypeWrapper)other).object);
         }
      }
      return false;
   }

   @Override
   public int hashCode() {
      if (object != null)
         object.hashCode();
      return 1;
   }

   /**
    * Reuses held bytes or serializes the object, then builds the copy so that a memory table gets
    * a freshly deserialized object and any other table keeps bytes.
    */
   public OtherTypeWrapper cloneForInsert(boolean isMemoryTable) throws JSerializerException {
      byte[] bytes = null;
      if (object != null) {
         bytes = serializer.serialize(object);
      } else if (objectBytes != null) {
         bytes = objectBytes;
      }
      return new OtherTypeWrapper(bytes, isMemoryTable);
   }

   public static Object unwrap(Object data) {
      // Loops because a wrapper may hold another wrapper; each getObject may decode bytes along
      // the way.
      while (data instanceof OtherTypeWrapper) {
         data = ((OtherTypeWrapper) data).getObject();
      }
      return data;
   }

   public static OtherTypeWrapper wrap(Object data) {
      // An existing wrapper is returned itself rather than wrapped again.
      if (data instanceof  OtherTypeWrapper) {
         return ((OtherTypeWrapper)data);
      }
      return new OtherTypeWrapper(data);
   }

   public static Object unwrapWithArrays(Object data) {

       // Unwraps the elements of a top-level Object[] into a new array; arrays nested deeper are
       // not walked.
       if (data != null && data instanceof Object[]) {
           return Arrays.stream((Object[])data).map(
                   element -> unwrap(element)).toArray(size -> new Object[size]);
       }
       return unwrap(data);
   }

   public static Object unwrapAndClone(Object data) {
      while (data instanceof OtherTypeWrapper) {
         // Jumps to the innermost wrapper through the object field, then clones its object through
         // the serializer. If cloning fails, the uncloned object is used and the error is logged.
         // Held bytes are deserialized into a fresh object, and an empty wrapper yields null.
         while (((OtherTypeWrapper) data).object instanceof OtherTypeWrapper) {
            data = ((OtherTypeWrapper) data).object;
         }
         if (((OtherTypeWrapper) data).object != null) {
            try {
               data = SDOUtils.cloneByJSerializer(((OtherTypeWrapper) data).object); // ensures, it's serialized
            } catch (SDOException e) {
               data = ((OtherTypeWrapper) data).object;
               Trace.logException(OtherTypeWrapper.class, e, true);
            }
         } else if (((OtherTypeWrapper) data).objectBytes != null) {
            data = deserialize(((OtherTypeWrapper)data).objectBytes);
         }
         else {
            data = null;
         }
      }
      return data;
   }

   private static Object deserialize(byte[] bytes) {
      // Builds the serializer first if it was unloaded; decoding failures become error 3473.
      if (serializer == null) {
         initSerializer();
      }
      try {
         return serializer.deserialize(bytes);
      } catch (Exception e) {
         throw com.alvitra.ds.error.Error.error(3473, e);
      }
   }
}
