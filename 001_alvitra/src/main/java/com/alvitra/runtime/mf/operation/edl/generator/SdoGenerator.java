/*
 * Builds, through methods inherited from AbstractSdoGenerator, an in-memory model of a Java data
 * class from EDL data field descriptions. Each addField call dispatches on the field kind and adds
 * the field with its annotations. It also generates accessor methods, appends default-value code
 * to the no-argument constructor, and appends a copy fragment to one shared clone method. That
 * clone method is created lazily on first use and starts by instantiating the generated class into
 * a local named result. It gets its closing return only when finish is called, so finish must
 * follow the last addField. A JavaDoc observer is registered at construction.
 */
package com.alvitra.runtime.mf.operation.edl.generator;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.alvitra.Trace;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.operation.edl.DataField;
import com.alvitra.runtime.mf.operation.edl.EDLException;
import com.alvitra.runtime.mf.operation.edl.EnumDataField;
import com.alvitra.runtime.mf.operation.edl.ListDataField;
import com.alvitra.runtime.mf.operation.edl.MapDataField;
import com.alvitra.runtime.mf.operation.edl.SimpleDataField;
import com.alvitra.runtime.mf.operation.edl.StaticStringDataField;
import com.alvitra.runtime.mf.operation.edl.annotations.Alias;
import com.alvitra.runtime.mf.operation.edl.annotations.Choice;
import com.alvitra.runtime.mf.operation.edl.annotations.Default;
import com.alvitra.runtime.mf.operation.edl.annotations.Description;
import com.alvitra.runtime.mf.operation.edl.annotations.Domain;
import com.alvitra.runtime.mf.operation.edl.annotations.Implicit;
import com.alvitra.runtime.mf.operation.edl.annotations.ImplicitMap;
import com.alvitra.runtime.mf.operation.edl.annotations.Key;
import com.alvitra.runtime.mf.operation.edl.annotations.Length;
import com.alvitra.runtime.mf.operation.edl.annotations.NotNull;
import com.alvitra.runtime.mf.operation.edl.annotations.Offset;
import com.alvitra.runtime.mf.operation.edl.annotations.Precision;
import com.alvitra.runtime.mf.operation.edl.annotations.Range;
import com.alvitra.runtime.mf.operation.edl.annotations.Regexp;
import com.alvitra.runtime.mf.operation.edl.annotations.Scale;
import com.alvitra.runtime.mf.operation.edl.annotations.SuppressGenericType;
import com.alvitra.runtime.mf.operation.edl.annotations.Value;
import com.alvitra.runtime.mf.operation.edl.annotations.XmlAttribute;
import com.alvitra.runtime.mf.operation.edl.javadoc.SdoJavaDocGenerator;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sef.evtrigger.function.types.EnumType;
import com.alvitra.sef.evtrigger.function.types.Type;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class SdoGenerator extends AbstractSdoGenerator
{
   /**
    * Shared clone method of the generated class. It is null until getCloneMethod first runs; after
    * that, every field adder appends its copy fragment to this same instance.
    */
   private SdoMethod cloneMethod;

   /**
    * Observer whose only non-empty hook, onAddField, builds the JavaDoc of a generated field from
    * its EDL description; the other callbacks do nothing.
    */
   private static class JavaDocGeneratorObserver implements GeneratorObserver
   {
      public void onCreateClass(SdoClass sdoClass)
      {
      }

      public void onAddField(SdoField sdoField, DataField dataField)
      {
         // A failure to build JavaDoc is logged and swallowed, so the field is still generated,
         // just without JavaDoc.
         try
         {
            sdoField.setJavaDoc(SdoJavaDocGenerator.createJavaDocForField(sdoField, dataField));
         } catch (EDLException exception)
         {
            Trace.logException(this, exception, false);
         }
      }
      public void onCreateConstructor(SdoConstructor sdoConstructor)
      {
      }

      public void onAddMethod(SdoMethod field)
      {
      }
   }

   /**
    * Private; instances come from the create factories. The class JavaDoc is set from the comment
    * right after the base class is initialised, and the observer is registered before any field
    * can be added.
    */
   private SdoGenerator(SdoCompiler compiler, String packageName, String className, String comment)
   {
      super(compiler, packageName, className);
      getSdoClass().setJavaDoc(SdoJavaDocGenerator.createJavaDocForClass(comment));

      addObserver(new JavaDocGeneratorObserver());
   }

   public static SdoGenerator create(SdoCompiler compiler, String packageName, String className, String comment)
   {
      return new SdoGenerator(compiler, packageName, className, comment);
   }

   /**
    * Splits a qualified class name at its last dot: "com.acme.Order" gives package "com.acme" and
    * class "Order", while a name without a dot keeps the empty package.
    */
   public static SdoGenerator create(SdoCompiler compiler, String className, String comment)
   {
      String packageName = "";
      int pos;
      if ((pos = className.lastIndexOf('.')) != -1)
      {
         packageName = className.substring(0, pos);
         className = className.substring(pos + 1);
      }

      return new SdoGenerator(compiler, packageName, className, comment);
   }

   /**
    * Written fully qualified because a bare Enum in this file would resolve to java.lang.Enum.
    */
   public void addEnumAnnotation()
   {
      getSdoClass().addAnnotation(new SdoAnnotation(com.alvitra.runtime.mf.operation.edl.annotations.Enum.class.getName()));
   }

   /**
    * Adds the Alias class annotation only for a non-null, non-empty alias; null or an empty string
    * leaves the class unannotated.
    */
   public void setAlias(String alias)
   {
      if (alias != null && alias.length() > 0)
      {
         final SdoAnnotation annotation = new SdoAnnotation(Alias.class.getName());
         annotation.addValue("alias", alias);
         getSdoClass().addAnnotation(annotation);
      }
   }

   public void addChoiceAnnotation()
   {
      getSdoClass().addAnnotation(new SdoAnnotation(Choice.class.getName()));
   }

   /**
    * Dispatches on the concrete DataField kind; a ListDataField becomes a Java array when isArray
    * is set and a java.util.List otherwise. Each adder registers the field, its accessors and its
    * clone fragment. The shared annotations from addCommonAnnotations are applied afterwards to
    * whatever field was produced. Any other kind raises EDLException before anything is added.
    */
   public void addField(DataField field) throws EDLException
   {
      SdoField sdoField;
      if (field instanceof SimpleDataField)
         sdoField = addSimpleField((SimpleDataField)field);
      else if (field instanceof ListDataField)
      {
         if (((ListDataField)field).isArray())
            sdoField = addArrayField((ListDataField)field);
         else
            sdoField = addListField((ListDataField)field);
      }
      else if (field instanceof MapDataField)
         sdoField = addMapField((MapDataField)field);
      else if (field instanceof StaticStringDataField)
         sdoField = addStaticStringField((StaticStringDataField)field);
      else if (field instanceof EnumDataField)
         sdoField = addEnumField((EnumDataField)field);
      else
         throw new EDLException("Unsupported data field: " + DataField.class);

      addCommonAnnotations(sdoField, field);
   }

   /**
    * Plain value field: its Java type and declaration initializer come from the field's Type, with
    * the EDL default value fed to the type's default initializer.
    */
   private SdoField addSimpleField(SimpleDataField field) throws EDLException
   {
      Type<?> fieldType = field.getType();
      addSemanticTypeToCompiler(fieldType);

      SdoField sdoField = new SdoField(fieldType.getJavaClassName(), field.getName(),
                                       fieldType.getDefaultInitializer(field.getDefaultValue()));

      // The Default annotation is added only when a default exists, so an absent default leaves no
      // annotation.
      if (field.getDefaultValue() != null)
         addDefaultValueAnnotationForField(sdoField, field.getDefaultValue());

      if (field.isXmlAttribute())
         addXmlAttributeAnnotationForField(sdoField);

      addField(sdoField, field);
      String initializer = null;
      // Some types need constructor code besides the declaration initializer. That code is wrapped
      // in braces so any locals it declares stay scoped to this block within the shared
      // constructor body.
      if ((initializer = fieldType.getConstructorInitializer(field.getName(), field.getDefaultValue())) != null)
         getSdoConstructor().appendToBody("{" + initializer + "}\n");

      generateSetMethod(fieldType.getJavaClassName(), field.getName());
      generateGetMethod(fieldType.getJavaClassName(), field.getName());

      // Appends a null-guarded copy: a non-null value goes through createSimpleFieldClone, so date
      // and object-like types are copied while other kinds are assigned directly.
      getCloneMethod().appendToBody(
         createCloneTemplateIfNotNull(field.getName(),
                                      "   result." + field.getName() + " = " +
                                      createSimpleFieldClone(fieldType,
                                                             "this." + field.getName()) + ";"));

      return sdoField;
   }

   /**
    * Level suffix for annotation names: 0 gives the empty suffix, 2 gives "2".
    */
   private String getLevelString(int level)
   {
      return level == 0 ? "" : String.valueOf(level);
   }

   /**
    * Annotations for one map level: the SemanticType annotation, suffixed by level, carries the
    * key Java type as type and the value Java type as type1. Implicit and SuppressGenericType
    * belong only to the outermost level, so nested levels add just the semantic type.
    */
   private void addMapFieldAnnotations(SdoField sdoField, MapDataField field, int level) throws EDLException
   {
      addSemanticTypeToCompiler(field.getType());
      addSemanticTypeToCompiler(field.getValueType());
      addFieldSemanticTypeAnnotation(sdoField, field.getType().getJavaClassName(),
                                     null, field.getValueType().getJavaClassName(), level);

      if (level == 0)
      {
         if (field.isImplicit())
            sdoField.addAnnotation(new SdoAnnotation(Implicit.class.getName() + getLevelString(level)));

         if (field.isSuppressGenericType())
            sdoField.addAnnotation(new SdoAnnotation(SuppressGenericType.class.getName() + getLevelString(level)));
      }
   }

   /**
    * Same as the map variant but for one list level, passing the entry type name as alias and no
    * type1.
    */
   private void addListFieldAnnotations(SdoField sdoField, ListDataField field, int level) throws EDLException
   {
      addSemanticTypeToCompiler(field.getType());
      addFieldSemanticTypeAnnotation(sdoField, field.getType().getJavaClassName(),
                                     field.getEntryTypeName(), null, level);

      if (level == 0)
      {
         if (field.isImplicit())
            sdoField.addAnnotation(new SdoAnnotation(Implicit.class.getName() + getLevelString(level)));

         if (field.isSuppressGenericType())
            sdoField.addAnnotation(new SdoAnnotation(SuppressGenericType.class.getName() + getLevelString(level)));
      }
   }

   /**
    * Walks nested containers from the outer field inward, adding one annotation set per level and
    * following a map's value field or a list's element field. Example: a list of maps of strings
    * yields the SemanticType annotation for the list at level 0, then the same name suffixed with
    * 1 for the map at level 1, and stops at the string field. The loop also ends on null, since
    * instanceof is false for null.
    */
   private void addMapOrListFieldAnnotations(SdoField sdoField, DataField field) throws EDLException
   {
      int level = 0;
      while (true)
      {
         if (field instanceof MapDataField)
         {
            addMapFieldAnnotations(sdoField, (MapDataField)field, level);
            field = ((MapDataField)field).getValueField();
         } else if (field instanceof ListDataField)
         {
            addListFieldAnnotations(sdoField, (ListDataField)field, level);
            field = ((ListDataField)field).getElementDataField();
         } else
            break;

         level++;
      }
   }

   /**
    * List-valued field declared as raw java.util.List and initialised with an empty ArrayList. The
    * Type from getType serves as the element type. It is the argument or return type of
    * element-level methods such as addTo, getAt and removeFromAt, while set and get work on the
    * whole list.
    */
   private SdoField addListField(ListDataField field) throws EDLException
   {
      SdoField sdoField = new SdoField("java.util.List", field.getName(), "new java.util.ArrayList()");
      addMapOrListFieldAnnotations(sdoField, field);

      // Precision and scale are taken from the element field here, so they describe the list
      // entries.
      addPrecisionAndScaleAnnotations(sdoField, field.getElementDataField());

      addField(sdoField, field);

      Type<?> fieldType = field.getType();

      // Each default value becomes one add statement in the constructor, in list order. When the
      // type gives no plain object expression, its constructor initializer is prefixed with the
      // Java class name so it declares a local named after the field plus OneValue. That local is
      // braced so repeated defaults do not redeclare it; for a field named codes, each block
      // declares codesOneValue and adds it to this.codes.
      if (field.getDefaultValues() != null && field.getDefaultValues().size() > 0)
      {
         addDefaultValuesAnnotationForField(sdoField, field.getDefaultValues());

         for (String defaultValue : field.getDefaultValues())
         {
            String initializer = fieldType.getDefaultObjectInitializer(defaultValue);
            if (initializer != null)
            {
               initializer = "this." + field.getName() + ".add(" + initializer + ");\n";
            }
            else
            {
               String valueName = field.getName() + "OneValue";
               initializer = fieldType.getConstructorInitializer(valueName, defaultValue);
               if (initializer != null)
               {
                  initializer = fieldType.getJavaClassName() + " " + initializer;
                  initializer = "{" + initializer + ";this." + field.getName() + ".add(" + valueName + ");}\n";
               }
            }

            getSdoConstructor().appendToBody(initializer);
         }
      }

      generateSetMethod("java.util.List", field.getName());
      generateGetMethod("java.util.List", field.getName());
      generateAddToMethod(fieldType.getJavaClassName(), field.getName());
      generateAddToAtMethod(fieldType.getJavaClassName(), field.getName());
      generateRemoveFromMethod(fieldType.getJavaClassName(), field.getName());
      generateRemoveFromAtMethod(fieldType.getJavaClassName(), field.getName());
      generateGetAtMethod(fieldType.getJavaClassName(), field.getName());
      generateIsEmptyMethod(field.getName());
      generateIterateMethod(fieldType.getJavaClassName(), field.getName());

      String resultFieldName = "result." + field.getName();
      String thisFieldName = "this." + field.getName();
      String clone = null;
      // Deep copy when the element type needs it: a new ArrayList of the same size is filled entry
      // by entry, cloning non-null entries and keeping nulls at their index. Otherwise
      // ArrayList.clone gives a shallow copy; since the generated code casts to ArrayList, the
      // field must hold an ArrayList at clone time.
      if (isNeedToClone(field.getType()))
      {
         clone = "   " + resultFieldName + " = new java.util.ArrayList(" + thisFieldName + ".size());\n";
         clone += "   for(int i = 0; i < " + thisFieldName + ".size(); i++){\n" +
                  "      Object value = null;\n" +
                  "      if (" + thisFieldName + ".get(i) != null)\n" +
                  "         value = " + createSimpleFieldClone(field.getType(), thisFieldName + ".get(i)") + ";\n" +
                  "      " + resultFieldName + ".add(value);\n" +
                  "   }\n";
      } else
         clone = "   " + resultFieldName + " = (java.util.ArrayList)((java.util.ArrayList)" + thisFieldName +
                 ").clone();\n";

      getCloneMethod().appendToBody(createCloneTemplateIfNotNull(field.getName(),
                                                                 clone)
      );

      return sdoField;
   }

   /**
    * Fixed-length array field. A length is mandatory and the number of defaults may not exceed it:
    * length 3 with four defaults fails here before any code is generated.
    */
   private SdoField addArrayField(ListDataField field) throws EDLException
   {
      if (field.getLength() == null)
         throw new EDLException("Length should be specified for ARRAY field '" + field.getName() + "'.");

      if (field.getDefaultValues() != null && field.getDefaultValues().size() > field.getLength())
         throw new EDLException("Default values count specified for ARRAY field '" + field.getName() +
                                "' greater than ARRAY length '" + field.getLength() + "'.");

      Type<?> fieldType = field.getType();
      addSemanticTypeToCompiler(fieldType);

      String arrayType = fieldType.getJavaClassName() + "[]";

      // Builds the allocation expression with the length in the first bracket pair. For element
      // class String and length 5 this gives "new String[5]". For an element class that is itself
      // an array, such as int[], the trailing brackets are moved so it reads "new int[5][]", which
      // is valid Java where "new int[][5]" is not.
      String initValue = "new " + fieldType.getJavaClassName();
      if( initValue.endsWith("[]"))
          initValue = initValue.substring(0,initValue.length() - 2) + "[" + field.getLength() + "][]";
      else
          initValue = initValue + "[" + field.getLength() + "]";
      SdoField sdoField = new SdoField(arrayType, field.getName(),initValue);
      addField(sdoField, field);

      if (field.getDefaultValues() != null && field.getDefaultValues().size() > 0)
      {
         addDefaultValuesAnnotationForField(sdoField, field.getDefaultValues());

         // Defaults fill slots 0, 1, 2 and so on in list order, and the index advances only when
         // an initializer was produced. Slots beyond the defaults keep the Java default value for
         // the element type.
         int i = 0;
         for (String defaultValue : field.getDefaultValues())
         {
            String initializer = fieldType.getDefaultObjectInitializer(defaultValue);
            if (initializer != null)
            {
               initializer = "this." + field.getName() + "[" + i++ + "] = " + initializer + ";\n";
            }
            else
            {
               String valueName = field.getName() + "OneValue";
               initializer = fieldType.getConstructorInitializer(valueName, defaultValue);
               if (initializer != null)
               {
                  initializer = fieldType.getJavaClassName() + " " + initializer;
                  initializer = "{" + initializer + ";this." + field.getName() + "[" + i++ + "] = " + valueName + ";}\n";
               }
            }

            getSdoConstructor().appendToBody(initializer);
         }
      }

      generateSetMethod(arrayType, field.getName());
      generateGetMethod(arrayType, field.getName());
      // The indexed accessors generated here check array bounds themselves before touching the
      // array.
      generateSetAtMethodForArray(fieldType.getJavaClassName(), field.getName());
      generateGetAtMethodForArray(fieldType.getJavaClassName(), field.getName());

      String resultFieldName = "result." + field.getName();
      String thisFieldName = "this." + field.getName();
      String clone = null;
      // Deep copy allocates a same-length array and clones each non-null slot, leaving null slots
      // null; otherwise the array's own clone() makes a shallow copy.
      if (isNeedToClone(field.getType()))
      {
         clone = "   " + resultFieldName + " = new " + fieldType.getJavaClassName() + "[" + thisFieldName + ".length];\n";
         clone += "   for(int i = 0; i < " + thisFieldName + ".length; i++)\n" +
                  "      if (" + thisFieldName + "[i] != null)" +
                  "         " + resultFieldName + "[i] = " + createSimpleFieldClone(field.getType(), thisFieldName + "[i]") + ";\n";
      } else
         clone = "   " + resultFieldName + " = (" + fieldType.getJavaClassName() + "[])" + thisFieldName +
                 ".clone();\n";
      getCloneMethod().appendToBody(createCloneTemplateIfNotNull(field.getName(),
                                                                 clone)
      );

      return sdoField;
   }

   /**
    * Derives a constant name from the field name, e.g. "items" gives "ITEMS_MAX_LENGTH".
    */
   protected String makeArrayMaxLengthFieldName(ListDataField field)
   {
      return field.getName().toUpperCase() + "_MAX_LENGTH";
   }

   /**
    * Map field in one of two shapes. Without an entry type name it is a raw java.util.Map backed
    * by a HashMap. With one, a nested entry class holding public key and value fields is
    * generated, and the field becomes a List of those entries with map-style methods that convert
    * or scan linearly.
    */
   private SdoField addMapField(MapDataField field) throws EDLException
   {
      Type<?> keyFieldType = field.getType();
      Type<?> valueFieldType = field.getValueType();

      addSemanticTypeToCompiler(keyFieldType);
      addSemanticTypeToCompiler(valueFieldType);

      if (field.getEntryTypeName() == null)
      {
         SdoField sdoField = new SdoField("java.util.Map", field.getName(), "new java.util.HashMap()");
         addMapOrListFieldAnnotations(sdoField, field);
         addField(sdoField, field);

         // Key and value Java types drive the signatures of putTo, getFrom and removeFrom; each
         // returns what the underlying map call returns, cast to the value type.
         generateSetMethod("java.util.Map", field.getName());
         generateGetMethod("java.util.Map", field.getName());
         generatePutToMethod(keyFieldType.getJavaClassName(),
                             valueFieldType.getJavaClassName(),
                             field.getName()
         );
         generateGetFromMethod(keyFieldType.getJavaClassName(),
                               valueFieldType.getJavaClassName(),
                               field.getName()
         );
         generateRemoveFromMethod(keyFieldType.getJavaClassName(),
                                  valueFieldType.getJavaClassName(),
                                  field.getName()
         );
         generateIsEmptyMethod(field.getName());

         String resultFieldName = "result." + field.getName();
         String thisFieldName = "this." + field.getName();
         String clone = null;
         // When keys need copying, the map is rebuilt entry by entry, cloning each non-null key
         // and, if the value type also needs it, each non-null value.
         if (isNeedToClone(keyFieldType))
         {
            clone = "   " + resultFieldName + " = new java.util.HashMap();\n";
            clone += "   java.util.Iterator iterator = " + thisFieldName + ".entrySet().iterator();\n";
            clone += "   while(iterator.hasNext())\n";
            clone += "   {\n";
            clone += "      java.util.Map.Entry entry = (java.util.Map.Entry)iterator.next();\n";
            clone += "      " + keyFieldType.getJavaClassName() + " newKey = entry.getKey();\n";
            clone += "      if (newKey != null)";
            clone += "         newKey = " + createSimpleFieldClone(keyFieldType, "newKey") + ";\n";
            clone += "      " + valueFieldType.getJavaClassName() + " newValue = entry.getValue();\n";
            if (isNeedToClone(valueFieldType))
            {
               clone += "      if (newValue != null)";
               clone += "         newValue = " + createSimpleFieldClone(valueFieldType, "newValue") + ";\n";
            }
            clone += "      " + resultFieldName + ".put(newKey, newValue);\n";
            clone += "   }\n";
         } else
            clone = "   " + resultFieldName + " = (java.util.HashMap)((java.util.HashMap)" + thisFieldName +
                    ").clone();\n";
         // Keys are shared but values need copying: the shallow HashMap clone is walked and each
         // non-null value is replaced in the copy through setValue, which leaves the source map's
         // entries untouched.
         if (!isNeedToClone(keyFieldType) && isNeedToClone(valueFieldType))
         {
            clone += "   java.util.Iterator iterator = " + resultFieldName + ".entrySet().iterator();\n";
            clone += "   while(iterator.hasNext())\n";
            clone += "   {\n";
            clone += "      java.util.Map.Entry entry = (java.util.Map.Entry)iterator.next();\n";
            clone += "      " + valueFieldType.getJavaClassName() + " newValue = entry.getValue();\n";
            clone += "      if (newValue != null)";
            clone += "         newValue = " + createSimpleFieldClone(valueFieldType, "newValue") + ";\n";
            clone += "      entry.setValue(newValue);\n";
            clone += "   }\n";
         }

         getCloneMethod().appendToBody(createCloneTemplateIfNotNull(field.getName(),
                                                                    clone)
         );

         return sdoField;
      }

      // Generate nested class
      SdoNestedClass nestedClass = new SdoNestedClass(field.getEntryTypeName(), getSdoClass());
      nestedClass.setSuperclass(CloneableDataObject.class.getName());
      // The entry type name must not already be a semantic type bound to a different class. If the
      // cache maps it to this same nested class, or has no entry for it, generation proceeds.
      SemanticType semanticType = RuntimeContext.getInstance().getSemanticTypeCache().lookupSemanticType(field.getEntryTypeName());
      if (semanticType != null && !semanticType.getClassName().equals(nestedClass.getFullClassName()))
         throw new EDLException("Failed to create MAP field '" + field.getName() + "'. " +
                                "Cause: semantic type with name '" + semanticType.getTypeName() +
                                "' already exists and refers to another class '" + semanticType.getClassName() +
                                "'. Please drop this semantic type or use another name.");

      // The key field carries the Key annotation. The value field carries Value plus the container
      // annotations of the value field, so a map whose values are lists or maps keeps its nested
      // SemanticType levels on the entry class.
      SdoField keyField = new SdoField(keyFieldType.getJavaClassName(), field.getKeyName());
      keyField.setModifier("public");
      keyField.addAnnotation(new SdoAnnotation(Key.class.getName()));
      nestedClass.addField(keyField);
      SdoField valueField = new SdoField(valueFieldType.getJavaClassName(), field.getValueName());
      valueField.setModifier("public");
      valueField.addAnnotation(new SdoAnnotation(Value.class.getName()));
      addMapOrListFieldAnnotations(valueField, field.getValueField());
      nestedClass.addField(valueField);

      // The entry class gets its own clone, built with the same null-guarded templates as the
      // outer class, and a constructor is added to it.
      SdoMethod nestedCloneMethod = new SdoMethod("Object", "clone");
      nestedCloneMethod = new SdoMethod("Object", "clone");
      nestedCloneMethod.appendToBody(nestedClass.getFullClassName() + " result = new " +
                                     nestedClass.getFullClassName() + "();\n");
      nestedCloneMethod.appendToBody(createCloneTemplateIfNotNull(field.getKeyName(),
                                                                  "result." + field.getKeyName() + " = " +
                                                                  createSimpleFieldClone(keyFieldType,
                                                                                         "this." + field.getKeyName()) + ";"));
      nestedCloneMethod.appendToBody(createCloneTemplateIfNotNull(field.getValueName(),
                                                                  "result." + field.getValueName() + " = " +
                                                                  createSimpleFieldClone(valueFieldType,
                                                                                         "this." + field.getValueName()) + ";"));
      nestedCloneMethod.appendToBody("return result;\n");
      nestedClass.addMethod(nestedCloneMethod);
      nestedClass.addConstructor(new SdoConstructor(nestedClass));

      addNestedClass(nestedClass);

      // Add field with nested class type
      SdoField sdoField = new SdoField("java.util.List", field.getName(), "new java.util.ArrayList()");
      addFieldSemanticTypeAnnotation(sdoField, nestedClass.getFullClassName(), null, null);
      sdoField.addAnnotation(new SdoAnnotation(ImplicitMap.class.getName()));
      addField(sdoField, field);

      generateSetMethodForTypeMap(field, nestedClass.getFullClassName());
      generateGetMethodForTypeMap(field, nestedClass.getFullClassName());
      generatePutToMethodForTypeMap(field, nestedClass.getFullClassName());
      generateGetFromMethodForTypeMap(field, nestedClass.getFullClassName());
      generateRemoveFromMethodForTypeMap(field, nestedClass.getFullClassName());
      generateIsEmptyMethod(field.getName());

      String resultFieldName = "result." + field.getName();
      String thisFieldName = "this." + field.getName();
      // Each element is copied through the entry class's own clone after a cast, so every element
      // must be a non-null instance of the nested class.
      String clone = "   " + resultFieldName + " = new java.util.ArrayList(" + thisFieldName + ".size());\n" +
                     "   for(int i = 0; i < " + thisFieldName + ".size(); i++)\n" +
                     "      " + resultFieldName + ".add(((" + nestedClass.getFullClassName() + ")" + thisFieldName +
                     ".get(i)).clone());\n";
      getCloneMethod().appendToBody(createCloneTemplateIfNotNull(field.getName(),
                                                                 clone)
      );

      return sdoField;
   }

   /**
    * Public static field whose initializer comes from the type applied to the field name rather
    * than to a default value. No accessors or clone fragment are generated, since a static field
    * belongs to the class, not to the copied instance.
    */
   private SdoField addStaticStringField(StaticStringDataField field) throws EDLException
   {
      Type<?> fieldType = field.getType();

      SdoField sdoField = new SdoField(fieldType.getJavaClassName(), field.getName(),
                                       fieldType.getDefaultInitializer(field.getName()));
      sdoField.setStatic(true);
      sdoField.setModifier("public");
      addField(sdoField, field);

      return sdoField;
   }

   private SdoField addEnumField(EnumDataField field) throws EDLException
   {
      // getType must return an EnumType here; any other Type raises ClassCastException at this
      // cast.
      EnumType fieldType = (EnumType)field.getType();
      addSemanticTypeToCompiler(fieldType);

      SdoField sdoField = new SdoField(fieldType.getJavaClassName(), field.getName(),
                                       fieldType.getDefaultInitializer(field.getDefaultValue()));

      // The Default annotation keeps only the text after the last dot, so "Color.RED" is recorded
      // as "RED", while the declaration initializer above still receives the full default.
      if (field.getDefaultValue() != null)
      {
         String defaultValue = field.getDefaultValue();
         if (defaultValue.lastIndexOf(".") != -1)
            defaultValue = defaultValue.substring(defaultValue.lastIndexOf(".") + 1);

         addDefaultValueAnnotationForField(sdoField, defaultValue);
      }

      addField(sdoField, field);

      // User-defined enums get a setter named set plus methodSuffixForField; other enums use
      // generateSetMethod, which names the setter with getSetterForField.
      if (!fieldType.isUserDefinedEnum())
         generateSetMethod(fieldType.getJavaClassName(), field.getName());
      else
         generateUserDefinedEnumSetMethod(fieldType, field.getName());
      generateGetMethod(fieldType.getJavaClassName(), field.getName());

      // Enum values are copied by reference with no null guard, since assigning a null reference
      // needs no special case.
      getCloneMethod().appendToBody("   result." + field.getName() + " = this." + field.getName() + ";");

      return sdoField;
   }

   /**
    * Single default stored as the annotation's value element; the list variant below stores the
    * defaults under values instead.
    */
   protected void addDefaultValueAnnotationForField(SdoField sdoField, String defaultValue)
   {
      final SdoAnnotation annotation = new SdoAnnotation(Default.class.getName());
      annotation.addValue("value", defaultValue);
      sdoField.addAnnotation(annotation);
   }


   protected void addXmlAttributeAnnotationForField(SdoField sdoField)
   {
      final SdoAnnotation annotation = new SdoAnnotation(XmlAttribute.class.getName());
      sdoField.addAnnotation(annotation);
   }

   protected void addDefaultValuesAnnotationForField(SdoField sdoField, List<String> defaultValues)
   {
      final SdoAnnotation annotation = new SdoAnnotation(Default.class.getName());
      annotation.addValue("values", defaultValues);
      sdoField.addAnnotation(annotation);
   }

   protected void generateUserDefinedEnumSetMethod(EnumType fieldType, String name)
   {
      SdoMethod method = new SdoMethod("void", "set" + methodSuffixForField(name));
      method.addArgument(fieldType.getJavaClassName(), name);
      method.appendToBody("this." + name + " = " + name + ";");
      addMethod(method);
   }

   /**
    * Annotations shared by every field kind, each added only when its source attribute is set.
    */
   protected void addCommonAnnotations(SdoField sdoField, DataField field)
   {
      // Offset is written only when both begin and end are known; a field with just one of them
      // gets no Offset annotation.
      if (field.getBeginOffset() != null && field.getEndOffset() != null)
      {
         SdoAnnotation annotation = new SdoAnnotation(Offset.class.getName());
         annotation.addValue("begin", field.getBeginOffset());
         annotation.addValue("end", field.getEndOffset());
         sdoField.addAnnotation(annotation);
      }

      if (field.getDescription() != null)
      {
         SdoAnnotation annotation = new SdoAnnotation(Description.class.getName());
         annotation.addValue("value", field.getDescription());
         sdoField.addAnnotation(annotation);
      }

      // An explicit alias renames the field for both Jackson, through JsonProperty, and XStream,
      // through XStreamAlias.
      if (field.getAlias() != null)
      {
         SdoAnnotation annotation = new SdoAnnotation(JsonProperty.class.getName());
         annotation.addValue("value", field.getAlias());
         sdoField.addAnnotation(annotation);

         SdoAnnotation annotation1 = new SdoAnnotation(XStreamAlias.class.getName());
         annotation1.addValue("value", field.getAlias());
         sdoField.addAnnotation(annotation1);

      }

      // Strict case adds the kebab-case form as an extra Jackson alias, and also as the XStream
      // name unless an explicit alias already set one. The strategy's output is post-processed to
      // hyphenate digit runs: "orderId2" translates to "order-id2" and then becomes "order-id-2".
      if (field.isStrictCase())
      {
         PropertyNamingStrategy.KebabCaseStrategy kc = (PropertyNamingStrategy.KebabCaseStrategy)PropertyNamingStrategy.KEBAB_CASE;
         String kebabName = kc.translate(field.getName());
         kebabName = kebabName.replaceAll("(\\d+)", "-$1");

         SdoAnnotation annotation = new SdoAnnotation(JsonAlias.class.getName());
         annotation.addValue("value", Collections.singletonList(kebabName));
         sdoField.addAnnotation(annotation);

         if (!sdoField.containsAnnotation(XStreamAlias.class.getName()))
         {
            SdoAnnotation annotation1 = new SdoAnnotation(XStreamAlias.class.getName());
            annotation1.addValue("value", kebabName);
            sdoField.addAnnotation(annotation1);
         }
      }

      // Implicit lists with an entry type name get XStreamImplicit, so each element is written
      // under that item name.
      if ((field instanceof ListDataField) &&
          ((ListDataField)field).isImplicit())
      {
         final String entryTypeName = ((ListDataField)field).getEntryTypeName();
         if (entryTypeName != null)
         {
            final SdoAnnotation annotation = new SdoAnnotation(XStreamImplicit.class.getName());
            annotation.addValue("itemFieldName", entryTypeName);
            sdoField.addAnnotation(annotation);
         }
      }

      if (field.isNotNull())
      {
         final SdoAnnotation annotation = new SdoAnnotation(NotNull.class.getName());
         sdoField.addAnnotation(annotation);
      }

      // Domain may carry a name, a non-empty value list, or both; an empty list counts as absent.
      if (field.getDomainName() != null || (field.getDomainValues() != null && field.getDomainValues().size() > 0))
      {
         final SdoAnnotation annotation = new SdoAnnotation(Domain.class.getName());
         if (field.getDomainName() != null)
            annotation.addValue("name", field.getDomainName());
         if (field.getDomainValues() != null && field.getDomainValues().size() > 0)
            annotation.addValue("values", field.getDomainValues());
         sdoField.addAnnotation(annotation);
      }

      // Range values are pairs split by position into two parallel lists: pairs (1,5) and (10,20)
      // become startvalues [1, 10] and endvalues [5, 20].
      if (field.getRangeName() != null || (field.getRangeValues() != null && field.getRangeValues().size() > 0))
      {
         final SdoAnnotation annotation = new SdoAnnotation(Range.class.getName());
         if (field.getRangeName() != null)
            annotation.addValue("name", field.getRangeName());
         if (field.getRangeValues() != null && field.getRangeValues().size() > 0)
         {
            annotation.addValue("startvalues", (List)field.getRangeValues().stream().map(e->e.getKey()).collect(Collectors.toList()));
            annotation.addValue("endvalues", (List)field.getRangeValues().stream().map(e->e.getValue()).collect(Collectors.toList()));
         }
         sdoField.addAnnotation(annotation);
      }

      if (field.getLength() != null)
      {
         final SdoAnnotation annotation = new SdoAnnotation(Length.class.getName());
         annotation.addValue("value", field.getLength());
         sdoField.addAnnotation(annotation);
      }

      if (field.getRegexp() != null)
      {
         final SdoAnnotation annotation = new SdoAnnotation(Regexp.class.getName());
         annotation.addValue("value", field.getRegexp());
         sdoField.addAnnotation(annotation);
      }

      // Precision and scale of the field itself; list fields also received their element's values
      // earlier in addListField.
      addPrecisionAndScaleAnnotations(sdoField, field);
   }

   private void addPrecisionAndScaleAnnotations(SdoField sdoField, DataField field)
   {
      if (field.getPrecision() != null)
      {
         SdoAnnotation sdoAnnotation = new SdoAnnotation(Precision.class.getName());
         sdoAnnotation.addValue("value", field.getPrecision());
         sdoField.addAnnotation(sdoAnnotation);
      }

      if (field.getScale() != null)
      {
         SdoAnnotation sdoAnnotation = new SdoAnnotation(Scale.class.getName());
         sdoAnnotation.addValue("value", field.getScale());
         sdoField.addAnnotation(sdoAnnotation);
      }

   }

   /**
    * Level 0 overload, which gives the unsuffixed annotation name.
    */
   protected void addFieldSemanticTypeAnnotation(SdoField sdoField, String type, String alias, String type1)
   {
      addFieldSemanticTypeAnnotation(sdoField, type, alias, type1, 0);
   }

   /**
    * SemanticType annotation whose name gets the level as a suffix for nested container levels;
    * alias and type1 are written only when non-null.
    */
   protected void addFieldSemanticTypeAnnotation(SdoField sdoField, String type, String alias, String type1, int level)
   {
      String slevel = level == 0 ? "" : String.valueOf(level);
      final SdoAnnotation annotation = new SdoAnnotation(com.alvitra.runtime.mf.operation.edl.annotations.SemanticType.class.getName() + slevel);
      annotation.addValue("type", type);
      if (alias != null)
         annotation.addValue("alias", alias);
      if (type1 != null)
         annotation.addValue("type1", type1);
      sdoField.addAnnotation(annotation);
   }

   /**
    * Hook called before a field type is used; it does nothing in this class and subclasses may
    * override it.
    */
   protected void addSemanticTypeToCompiler(Type<?> fieldType) throws EDLException
   {
   }

   /**
    * Creates the shared clone method on the first call and returns the same instance afterwards,
    * so fragments accumulate in the order fields are added. The body starts by instantiating the
    * generated class into result, which each later fragment assigns into.
    */
   protected SdoMethod getCloneMethod()
   {
      if (cloneMethod == null)
      {
         // Cause creating constructors to generate constructor without parameters
         getSdoConstructor();

         cloneMethod = new SdoMethod("Object", "clone");
         cloneMethod.appendToBody(getSdoClass().getFullClassName() + " result = new " +
                                  getSdoClass().getFullClassName() + "();\n");

         addMethod(cloneMethod);
      }

      return cloneMethod;
   }

   public void finish()
   {
      // Closes the shared clone body. Call it once, after the last addField; fragments appended
      // later would follow the return statement.
      getCloneMethod().appendToBody("return result;\n");
   }

   /**
    * Kinds listed here are copied through createSimpleFieldClone, and every other kind is assigned
    * as is. This set matches the non-default cases of createSimpleFieldClone, so the two switches
    * must change together.
    */
   private boolean isNeedToClone(Type<?> fieldType)
   {
      switch (fieldType.getType())
      {
         case DATE:
         case SQL_DATE:
         case SQL_TIMESTAMP:
         case EVENT:
         case OBJECT:
         case SEMANTIC_TYPE:
         case LIST:
         case MAP:
            return true;

         default:
            return false;
      }
   }

   /**
    * Returns a Java expression that copies fieldName. Date, timestamp and event kinds use their
    * own clone() with casts, object-like kinds go through SdoCloneHelper.clone, and any other kind
    * returns the expression unchanged. For a java.util.Date field "this.created" the result is
    * "(java.util.Date)((java.util.Date)this.created).clone()".
    */
   private String createSimpleFieldClone(Type<?> fieldType, String fieldName)
   {
      switch (fieldType.getType())
      {
         case DATE:
         case SQL_DATE:
         case SQL_TIMESTAMP:
         case EVENT:
            return "(" + fieldType.getJavaClassName() + ")((" + fieldType.getJavaClassName() + ")" +
                   fieldName + ").clone()";

         case OBJECT:
         case SEMANTIC_TYPE:
         case LIST:
         case MAP:
            return "(" + fieldType.getJavaClassName() +
                   ")com.alvitra.runtime.mf.operation.edl.generator.SdoCloneHelper.clone(" + fieldName + ")";
         default:
            return fieldName;
      }
   }

   /**
    * Wraps copy code in a null check on this plus the field name; a null field is copied into
    * result as null.
    */
   private String createCloneTemplateIfNotNull(String fieldName, String code)
   {
      return "if (this." + fieldName + " != null)\n{\n" + code + "\n}\n" +
             "else\n" +
             "   result." + fieldName + " = this." + fieldName + ";\n\n";
   }

   /**
    * The getter name comes from the inherited getGetterForField.
    */
   protected void generateGetMethod(String type, String name)
   {
      SdoMethod method = new SdoMethod(type, getGetterForField(name));
      method.appendToBody("return this." + name + ";");
      addMethod(method);
   }

   /**
    * The setter name comes from the inherited getSetterForField, and the generated setter stores
    * the argument reference as is.
    */
   protected void generateSetMethod(String type, String name)
   {
      SdoMethod method = new SdoMethod("void", getSetterForField(name));
      method.addArgument(type, name);
      method.appendToBody("this." + name + " = " + name + ";");
      addMethod(method);
   }

   protected void generateAddToMethod(String type, String name)
   {
      SdoMethod method = new SdoMethod("void", "addTo" + methodSuffixForField(name));
      method.addArgument(type, "value");
      method.appendToBody("this." + name + ".add(value);");
      addMethod(method);
   }

   protected void generateAddToAtMethod(String type, String name)
   {
      // The generated method declares IndexOutOfBoundsException, which List.add(int, E) throws for
      // an index outside 0 to size.
      SdoMethod method = new SdoMethod("void", "addTo" + methodSuffixForField(name) + "At");
      method.addThrowsException(IndexOutOfBoundsException.class.getName());
      method.addArgument("int", "index");
      method.addArgument(type, "value");
      method.appendToBody("this." + name + ".add(index, value);");
      addMethod(method);
   }

   protected void generateRemoveFromMethod(String type, String name)
   {
      SdoMethod method = new SdoMethod("boolean", "removeFrom" + methodSuffixForField(name));
      method.addArgument(type, "value");
      method.appendToBody("return this." + name + ".remove(value);");
      addMethod(method);
   }

   protected void generateRemoveFromAtMethod(String type, String name)
   {
      // The generated method returns the removed element cast to the element type.
      SdoMethod method = new SdoMethod(type, "removeFrom" + methodSuffixForField(name) + "At");
      method.addThrowsException(IndexOutOfBoundsException.class.getName());
      method.addArgument("int", "index");
      method.appendToBody("return (" + type + ")this." + name + ".remove(index);");
      addMethod(method);
   }

   protected void generateGetAtMethod(String type, String name)
   {
      SdoMethod method = new SdoMethod(type, "get" + methodSuffixForField(name) + "At");
      method.addThrowsException(IndexOutOfBoundsException.class.getName());
      method.addArgument("int", "index");
      method.appendToBody("return (" + type + ")this." + name + ".get(index);");
      addMethod(method);
   }

   protected void generateIsEmptyMethod(String name)
   {
      // The generated check treats a null collection as empty before calling isEmpty on it.
      SdoMethod method = new SdoMethod("boolean", "isEmpty" + methodSuffixForField(name));
      method.appendToBody("if (this." + name + " == null) return true;");
      method.appendToBody("return this." + name + ".isEmpty();");
      addMethod(method);
   }

   protected void generateIterateMethod(String type, String name)
   {
      SdoMethod method = new SdoMethod("java.util.Iterator", "iterate" + methodSuffixForField(name));
      method.appendToBody("return this." + name + ".iterator();");
      addMethod(method);
   }

   protected void generateSetAtMethodForArray(String type, String name)
   {
      SdoMethod method = new SdoMethod("void", "set" + methodSuffixForField(name) + "At");
      method.addThrowsException(IndexOutOfBoundsException.class.getName());
      method.addArgument("int", "index");
      method.addArgument(type, "value");
      // Generated bounds check: for length 5 and index 7 it throws with the message "Index 7 is
      // out of range [0..5).".
      method.appendToBody("if (index < 0 || index >= this." + name + ".length) " +
                          "throw new IndexOutOfBoundsException(\"Index \" + index + \" is out of range [0..\" + this." +
                          name + ".length + \").\");\n");
      method.appendToBody("this." + name + "[index]= value;");
      addMethod(method);
   }

   protected void generateGetAtMethodForArray(String type, String name)
   {
      SdoMethod method = new SdoMethod(type, "get" + methodSuffixForField(name) + "At");
      method.addThrowsException(IndexOutOfBoundsException.class.getName());
      method.addArgument("int", "index");
      method.appendToBody("if (index < 0 || index >= this." + name + ".length) " +
                          "throw new IndexOutOfBoundsException(\"Index \" + index + \" is out of range [0..\" + this." +
                          name + ".length + \").\");\n");
      method.appendToBody("return (" + type + ")this." + name + "[index];");
      addMethod(method);
   }

   protected void generatePutToMethod(String keyType, String valueType, String name)
   {
      // The generated method returns the previous value for the key, or null when there was none,
      // as Map.put does.
      SdoMethod method = new SdoMethod(valueType, "putTo" + methodSuffixForField(name));
      method.addArgument(keyType, "key");
      method.addArgument(valueType, "value");
      method.appendToBody("return (" + valueType + ")this." + name + ".put(key, value);");
      addMethod(method);
   }

   protected void generateGetFromMethod(String keyType, String valueType, String name)
   {
      SdoMethod method = new SdoMethod(valueType, "getFrom" + methodSuffixForField(name));
      method.addArgument(keyType, "key");
      method.appendToBody("return (" + valueType + ")this." + name + ".get(key);");
      addMethod(method);
   }

   protected void generateRemoveFromMethod(String keyType, String valueType, String name)
   {
      SdoMethod method = new SdoMethod(valueType, "removeFrom" + methodSuffixForField(name));
      method.addArgument(keyType, "key");
      method.appendToBody("return (" + valueType + ")this." + name + ".remove(key);");
      addMethod(method);
   }

   /**
    * Builds a fresh HashMap from the entry list on every call, so changes to the returned map do
    * not reach the field. When two entries share a key, the later entry's value wins.
    */
   protected void generateGetMethodForTypeMap(MapDataField field, String entryType)
   {
      SdoMethod method = new SdoMethod("java.util.Map", "get" + methodSuffixForField(field.getName()));
      method.appendToBody("java.util.Map result = new java.util.HashMap();\n");
      method.appendToBody("java.util.Iterator iterator = " + field.getName() + ".iterator();\n");
      method.appendToBody("while(iterator.hasNext()){\n" + entryType + " entry = (" + entryType +
                          ")iterator.next();\n");
      method.appendToBody("result.put(entry." + field.getKeyName() + ",entry." + field.getValueName() + ");\n}\n");
      method.appendToBody("return result;");
      addMethod(method);
   }

   /**
    * Replaces the entry list with a new ArrayList holding one new entry object per map entry,
    * casting keys and values to the field's key and value types.
    */
   protected void generateSetMethodForTypeMap(MapDataField field, String entryType) throws EDLException
   {
      SdoMethod method = new SdoMethod("void ", "set" + methodSuffixForField(field.getName()));
      method.addArgument("java.util.Map", field.getName());
      method.appendToBody("this." + field.getName() + "= new java.util.ArrayList();\n");
      method.appendToBody("java.util.Iterator iterator = " + field.getName() + ".entrySet().iterator();\n");
      method.appendToBody("while(iterator.hasNext()){\n" +
                          "java.util.Map.Entry entry = (java.util.Map.Entry)iterator.next();\n");
      method.appendToBody(entryType + " entry1 = new " + entryType + "();\n");
      method.appendToBody("entry1." + field.getKeyName() + " = (" + field.getType().getJavaClassName() +
                          ")entry.getKey();\n");
      method.appendToBody("entry1." + field.getValueName() + " = (" + field.getValueType().getJavaClassName() +
                          ")entry.getValue();\n");
      method.appendToBody("this." + field.getName() + ".add(entry1);\n");
      method.appendToBody("}");
      addMethod(method);
   }

   /**
    * Linear scan: if an entry's key equals the argument, its value is replaced and the old value
    * returned; otherwise a new entry is appended and null returned. The comparison calls equals on
    * the stored key, not on the argument.
    */
   protected void generatePutToMethodForTypeMap(MapDataField field, String entryType) throws EDLException
   {
      SdoMethod method = new SdoMethod(field.getValueType().getJavaClassName(),
                                       "putTo" + methodSuffixForField(field.getName()));
      method.addArgument(field.getType().getJavaClassName(), "key");
      method.addArgument(field.getValueType().getJavaClassName(), "value");
      method.appendToBody("java.util.Iterator iterator = " + field.getName() + ".iterator();\n");
      method.appendToBody("while(iterator.hasNext()){\n" + entryType + " entry = (" + entryType +
                          ")iterator.next();\n");
      method.appendToBody("if (entry." + field.getKeyName() + ".equals(key)) " +
                          "{ " + field.getValueType().getJavaClassName() + " oldValue=entry." + field.getValueName() + "; " +
                          "entry." + field.getValueName() + " = value; return oldValue;}\n}\n");
      method.appendToBody(entryType + " entry = new " + entryType + "();\n");
      method.appendToBody("entry." + field.getKeyName() + " = key;\n");
      method.appendToBody("entry." + field.getValueName() + " = value;\n");
      method.appendToBody(field.getName() + ".add(entry);\n");
      method.appendToBody("return null;");
      addMethod(method);
   }

   /**
    * Returns the value of the first entry whose key equals the argument, or null when none
    * matches.
    */
   protected void generateGetFromMethodForTypeMap(MapDataField field, String entryType) throws EDLException
   {
      SdoMethod method = new SdoMethod(field.getValueType().getJavaClassName(),
                                       "getFrom" + methodSuffixForField(field.getName()));
      method.addArgument(field.getType().getJavaClassName(), "key");
      method.appendToBody("java.util.Iterator iterator = " + field.getName() + ".iterator();\n");
      method.appendToBody("while(iterator.hasNext()){\n" + entryType + " entry = (" + entryType +
                          ")iterator.next();\n");
      method.appendToBody("if (entry." + field.getKeyName() + ".equals(key)) " +
                          "return entry." + field.getValueName() + ";}\n");
      method.appendToBody("return null;");
      addMethod(method);
   }

   /**
    * Removes the first matching entry through the iterator, which avoids a
    * ConcurrentModificationException during the scan, and returns its value; it returns null when
    * nothing matches.
    */
   protected void generateRemoveFromMethodForTypeMap(MapDataField field, String entryType) throws EDLException
   {
      SdoMethod method = new SdoMethod(field.getValueType().getJavaClassName(),
                                       "removeFrom" + methodSuffixForField(field.getName()));
      method.addArgument(field.getType().getJavaClassName(), "key");
      method.appendToBody("java.util.Iterator iterator = " + field.getName() + ".iterator();\n");
      method.appendToBody("while(iterator.hasNext()){\n" + entryType + " entry = (" + entryType +
                          ")iterator.next();\n");
      method.appendToBody("if (entry." + field.getKeyName() + ".equals(key)) " +
                          "{ iterator.remove(); return entry." + field.getValueName() + ";}\n}\n");
      method.appendToBody("return null;");
      addMethod(method);
   }
}
