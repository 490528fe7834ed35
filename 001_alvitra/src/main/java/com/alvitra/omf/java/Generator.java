/*
 * Builds, at run time with Javassist, one subclass of AbstractSerialSupport for each class to be
 * serialized. It writes Java source text for the subclass's serialize, instantiate and deserialize
 * methods, compiles that text into the class pool and loads the result through the caller's class
 * loader. generateSerialSupport is the entry point: it registers the loader's class path with the
 * pool, then takes the enum, array or plain-object branch, and records the generated CtClass in
 * ctClasses so detachCtClass and destroy can release it later. For plain objects, fields are
 * sorted by name so writing and reading visit them in one shared order. An optional SerialSchema
 * decides which fields deserialize reads.
 */
package com.alvitra.omf.java;

import com.alvitra.lib.loader.ClassLoaderReference;
import com.alvitra.lib.numalloc.LongNumberAllocatorSimple;
import com.alvitra.lib.utils.Pair;
import com.alvitra.repository.types.SemanticType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtNewMethod;
import javassist.LoaderClassPath;
import javassist.NotFoundException;
import javassist.compiler.Javac;

class Generator {

  /**
   * Identifiers used inside the generated source; every emitted header and body refers to these
   * same names, so a change here changes all generated methods together.
   */
  private static final String OBJECT_PARAM      = "obj";
  private static final String INPUT_VAR         = "input";
  private static final String OUTPUT_VAR        = "output";
  private static final String OBJECT_VAR         = "object";
  private static final String FACTORY_VAR       = "factory";
  /**
   * Marks generated class names; see getSerialSupportClassName for the full naming scheme.
   */
  private static final String SERIAL_SUPPORT_CLASS_PREFIX = "SySerial$";
  /**
   * Appended to a field name to name the generated field that holds its java.lang.reflect.Field;
   * the accessor, serialize and deserialize code must all build the name the same way.
   */
  private static final String FIELD_SUFFIX      = "_field";

  /**
   * Ready-made parameter declarations such as "java.lang.Object obj" for the generated method
   * headers.
   */
  private static final String OBJECT_PARAM_DECL  = Object.class.getName()       + " " + OBJECT_PARAM;
  private static final String INPUT_VAR_DECL     = DataInputStream.class.getName() + " " + INPUT_VAR;
  private static final String OUTPUT_VAR_DECL    = DataOutputStream.class.getName() + " " + OUTPUT_VAR;
  private static final String FACTORY_VAR_DECL   = JSerializer.class.getName()  + " " + FACTORY_VAR;


  /**
   * Used to look up semantic types and the serial supports of parent classes.
   */
  private JSerializerFactory factory;

  /**
   * The default Javassist pool; one class path per real class loader is appended to it so the
   * compiler can resolve the user's classes.
   */
  private ClassPool classPool;

  /**
   * Keyed by the generated support class name; each value pairs the serialized class with its
   * CtClass so detachCtClass can hand back the serialized class.
   */
  private final Map<String, Pair<Class, CtClass>> ctClasses = new HashMap<>();

  /**
   * Holds one LoaderClassPath per real class loader, so each loader is appended to the pool once
   * and its exact path object can later be removed again.
   */
  private final Map<ClassLoader, LoaderClassPath> classPaths     = new HashMap<>();

  Generator(JSerializerFactory factory) {
    this.factory   = factory;
    this.classPool = ClassPool.getDefault();
  }

  /**
   * Resolves the loader through ClassLoaderReference before registering it; the resolved loader is
   * the one later used for toClass and stored on the support.
   */
  private ClassLoader prepareClassLoader(Class clazz, ClassLoader classLoader) throws JSerializerException {
    classLoader = ClassLoaderReference.getRealClassLoader(classLoader);
    addClassLoader(clazz, classLoader);
    return classLoader;
  }

  /**
   * The check and the put happen under one lock, so two threads cannot append the same loader to
   * the pool twice.
   */
  private void addClassLoader(Class clazz, ClassLoader classLoader) throws JSerializerException {
    synchronized (classPaths) {
      if (!classPaths.containsKey(classLoader)) {
        LoaderClassPath classPath = new LoaderClassPath(classLoader);
        classPaths.put(classLoader, classPath);
        classPool.appendClassPath(classPath);
      }
    }
  }

  /**
   * Resolves the loader the same way prepareClassLoader does so the map key matches; returns the
   * resolved loader if it had been registered, otherwise null.
   */
  ClassLoader removeClassLoader(ClassLoader classLoader) {
    synchronized (classPaths) {
      classLoader = ClassLoaderReference.getRealClassLoader(classLoader);
      LoaderClassPath classPath = classPaths.remove(classLoader);
      if (classPath != null) {
        classPool.removeClassPath(classPath);
        return classLoader;
      }
      return null;
    }
  }

  /**
   * Detaching removes the CtClass from the pool so the pool stops holding it; returns the
   * serialized class, or null when the name is unknown.
   */
  Class detachCtClass(String ctClassName) {
    Pair<Class, CtClass> pair = ctClasses.remove(ctClassName);
    if (pair != null) {
      pair.second.detach();
      return pair.first;
    } else {
      return null;
    }
  }

  /**
   * Releases every generated CtClass and every class path this generator added to the shared pool,
   * leaving both maps empty.
   */
  void destroy() {
    for (Pair<Class, CtClass> pair : ctClasses.values()) {
      pair.second.detach();
    }
    ctClasses.clear();
    for (LoaderClassPath classPath : classPaths.values()) {
      classPool.removeClassPath(classPath);
    }
    classPaths.clear();
  }
  
  /**
   * Describes one field to read in deserialize, backed either by a live reflective field or by a
   * schema entry. After getFieldsData exactly one of the two is set, and every getter prefers the
   * live field. A schema-only entry is never transient, so its data is always read from the
   * stream.
   */
  private static class FieldData {
    Field field;
    SerialSchema.Field fieldSchema;
    
    FieldData(Field field) {
      this.field = field;
    }
    
    FieldData(SerialSchema.Field fieldSchema) {
      this.fieldSchema = fieldSchema;
    }
    
     
    String getName() {
      return field != null ? field.getName() : fieldSchema.name;
    }
    
    String getType() {
      return field != null ? field.getType().getName() : fieldSchema.type;
    }
    
    boolean isPublic() {
      return field != null ? Generator.isPublic(field) : fieldSchema.isPublic;
    }
    
    boolean isInner() {
      return field != null ? Generator.isInner(field) : fieldSchema.isInner;
    }

    boolean isTransient() {
      return field != null ? Generator.isTransient(field) : false;
    }
    
  }
  
  /**
   * Field accessors are added before serialize and deserialize because the generated bodies refer
   * to the name_field members. createInstance must come last, since loading the class with toClass
   * ends further changes to it.
   */
  SerialSupport generateSerialSupport(Class clazz, long serialVersion, ClassLoader classLoader, SerialSchema schema) throws JSerializerException {
    classLoader = prepareClassLoader(clazz, classLoader);
    
    Pair<AbstractSerialSupport, CtClass> result;
    if (clazz.isEnum()) {
      result = generateEnumSerialSupport(clazz, classLoader, serialVersion);
    } else if (clazz.isArray()) {
      result = generateArraySerialSupport(clazz, classLoader);
    } else {
      CtClass ctClass = createSerialSupportClass(clazz.getName());
      Pair<Class, Boolean> parentClass = generateParentClass(clazz, ctClass, classLoader);
      Field[] fields = getFields(clazz);
      generateFieldAccessors(clazz, fields, ctClass);
      generateSerialization(clazz, fields, parentClass.first, parentClass.second, ctClass);
      generateInstantiation(clazz, ctClass);
      generateDeserialization(clazz, fields, parentClass.first, parentClass.second, schema, ctClass);
      result = new Pair<>((AbstractSerialSupport)createInstance(ctClass, clazz.getName(), classLoader), ctClass);
    }
    // The key is the generated runtime class name, for example com.x.SySerial$Foo_3, which matches
    // the CtClass name.
    ctClasses.put(result.first.getClass().getName(), new Pair<>(clazz, result.second));
    result.first.setSerialVersionUID(serialVersion);
    result.first.objectClass = clazz;
    result.first.classLoader = classLoader;
    return result.first;
  }

  /**
   * Makes a new class that extends AbstractSerialSupport under a unique name; a NotFoundException
   * means the pool cannot see AbstractSerialSupport.
   */
  private CtClass createSerialSupportClass(String className) throws JSerializerException {
    try {
      return classPool.makeClass(getSerialSupportClassName(className), classPool.get(com.alvitra.omf.java.AbstractSerialSupport.class.getName()));
    } catch (NotFoundException exception) {
      throw new JSerializerException(3029, "Generating SerialSupport for class '" + className + "' failed.", exception);
    }
  }

  private static final LongNumberAllocatorSimple SERIAL_SUPPORT_NAME_ALLOCATOR = new LongNumberAllocatorSimple();
  /**
   * Example: "com.x.Foo" becomes "com.x.SySerial$Foo_7". With no dot, lastIndexOf gives -1, so the
   * simple name is the whole name and the package is empty, giving "SySerial$Foo_7". The static
   * allocator adds the number so repeated generation never reuses a name.
   */
  private static String getSerialSupportClassName(String className) {
    String simpleName = className.substring(className.lastIndexOf(".") + 1);
    String packageName = "";
    if (className.lastIndexOf(".") != -1) {
      packageName = className.substring(0, className.lastIndexOf("."));
      packageName = packageName + ".";
    }
    return packageName + SERIAL_SUPPORT_CLASS_PREFIX + simpleName + "_" + SERIAL_SUPPORT_NAME_ALLOCATOR.getNumber();
  }

  /**
   * Returns (null, false) when there is no superclass or it is Object. Returns (superclass, false)
   * when the factory knows a non-system semantic type for it, and the generated code then
   * delegates by class name through serializeParent and deserializeParent. Otherwise it extends
   * the parent's support and returns (superclass, true) so the generated code calls super.
   */
  private Pair<Class, Boolean> generateParentClass(Class clazz, CtClass ctClass, ClassLoader classLoader) throws JSerializerException {
    Class superclass = clazz.getSuperclass();
    if (superclass == null || superclass.equals(Object.class)) {
      return new Pair<>(null, false);
    } else {
      SemanticType type = factory.lookupSemanticClassFull(superclass);
      if (type != null && !type.isSystem()) {
        return new Pair<>(superclass, false);
      } else {
        setSuperclass(ctClass, superclass, classLoader);
        return new Pair<>(superclass, true);
      }
    }
  }

  /**
   * Makes the new CtClass extend the generated class of the parent's support, found in the pool by
   * name; if the factory returns no support, the superclass is left unchanged.
   */
  private void setSuperclass(CtClass cl, Class superClass, ClassLoader classLoader) throws JSerializerException {
    SerialSupport parent = factory.getSerialSupport(superClass, classLoader);
    if (parent != null) {
      try {
        cl.setSuperclass(classPool.get(parent.getClass().getName()));
      } catch (Exception exception) {
        throw new JSerializerException(3029, "Set of super class '" + superClass.getName() + "' for class '" + cl.getName() + "'. failed", exception);
      }
    }
  }

  /**
   * getDeclaredFields returns fields in no fixed order, so sorting by name gives writer and reader
   * one stable sequence. Static, transient and outer-reference fields are still included here and
   * are filtered later.
   */
  static Field[] getFields(Class clazz) {
    Field[] result = clazz.getDeclaredFields();
    Arrays.sort(result, (field1, field2) -> field1.getName().compareTo(field2.getName()));
    return result;
  }
  
  /**
   * With a schema, both the order and the set of entries come from schema.fields rather than from
   * the class. An entry whose type no longer matches, or whose field is missing or marked removed,
   * keeps only its schema data, so its bytes are still read and then dropped.
   */
  private static List<FieldData> getFieldsData(Class clazz, Field[] fields, SerialSchema schema) {
    List<FieldData> result = new ArrayList<>();
    if (schema != null) {
      for (SerialSchema.Field fieldSchema : schema.fields) {
        FieldData fieldData = new FieldData(fieldSchema);
        try {
          if (!fieldData.fieldSchema.isRemoved()) {
            fieldData.field = clazz.getDeclaredField(fieldSchema.name);
            // Example: a schema entry "b" of type int whose current field is long drops the live
            // field, so a stub read of four bytes is generated.
            if (!fieldData.field.getType().getName().equals(fieldSchema.type)) {
              fieldData.field = null;
            } else {
              fieldData.fieldSchema = null;
            }
          }
        } catch (NoSuchFieldException exception) {}
        result.add(fieldData);
      }
    } else {
      result = Arrays.stream(fields).map(FieldData::new).collect(Collectors.toList());
    }
    return result;
  }

  /**
   * Adds one initialized member per declared field, for example "private java.lang.reflect.Field
   * count_field = FieldResolver.getField(com.x.Foo.class, \"count\");". Javac.CtFieldWithInit
   * compiles the initializer source.
   */
  private void generateFieldAccessors(Class clazz, Field[] fields, CtClass resultClass) throws JSerializerException {
    for (Field field : fields) {
      String body =
          "private " + Field.class.getName() + " " + field.getName() + FIELD_SUFFIX + " = " +
              FieldResolver.class.getName() + ".getField(" + clazz.getName() + ".class, \"" + field.getName() + "\");";
      try {
        resultClass.addField(Javac.CtFieldWithInit.make(body, resultClass));
      } catch (CannotCompileException exception) {
        throw new JSerializerException(3029, "Generating accessor of private field '" + field.toString() + "' failed.", exception);
      }
    }
  }

  private void generateInstantiation(Class clazz, CtClass resultClass) throws JSerializerException {
    String body = generateInstantiateMethodHeader(clazz);
    body += generateInstantiateMethodBody(clazz);
    body += "}\n";
    addMethod(body, resultClass, clazz.getName());
  }

  /**
   * A non-static member class gets an extra outer parameter, so the caller must supply the
   * enclosing instance.
   */
  private String generateInstantiateMethodHeader(Class clazz) {
    return "public " + Object.class.getName() + " instantiate(" + INPUT_VAR_DECL + "," + FACTORY_VAR_DECL + (isInnerClass(clazz) ? ", " + Object.class.getName() + " outer" : "") + ") {\n";
  }

  /**
   * Throwables are built from a message read with Utils.deserialize, then a stack trace and a
   * cause are read in that order. That order is part of the stream format. Inner classes are built
   * reflectively with outer as the enclosing argument. Abstract classes yield null.
   */
  private String generateInstantiateMethodBody(Class clazz) {
    if (Throwable.class.isAssignableFrom(clazz)) {
      StringBuilder builder = new StringBuilder();
      builder.append(clazz.getName()).append(" result = new ").append(clazz.getName()).append("(com.alvitra.omf.java.Utils.deserialize(" + INPUT_VAR + "));\n");
      builder.append("result.setStackTrace((StackTraceElement[])deserialize(" + FACTORY_VAR + ", " + INPUT_VAR + "));\n");
      builder.append("result.initCause((Throwable)deserialize(" + FACTORY_VAR + ", " + INPUT_VAR + "));\n");
      builder.append("return result;\n");
      return builder.toString();
    } else if (isInnerClass(clazz)) {
      StringBuilder parameterTypes = new StringBuilder(clazz.getEnclosingClass().getName() + ".class");
      StringBuilder parameters = new StringBuilder("outer");
      // Example: Inner(int n) compiles to a constructor taking (Outer, int), so the generated call
      // is getDeclaredConstructor(new Class[] { Outer.class, int.class }) with the arguments {
      // outer, NULL_INTEGER }.
      Constructor constructor = clazz.getDeclaredConstructors()[0];
      for (Class parameterType : constructor.getParameterTypes()) {
        if (!parameterType.equals(clazz.getEnclosingClass())) {
          parameterTypes.append(", ").append(parameterType.getName()).append(".class");
          parameters.append(", ").append(parameterType.isPrimitive() ? getNullValue(parameterType) : "null");
        }
      }
      String result = "\tjava.lang.reflect.Constructor constructor = " + clazz.getName() + ".class.getDeclaredConstructor(new Class[] { " + parameterTypes.toString() + " });\n";
      result += ("\treturn constructor.newInstance(new Object[] { " + parameters.toString() + " });\n");
      return result;
    } else {
      if (Modifier.isAbstract(clazz.getModifiers())) {
        return "\treturn null;\n";
      } else {
        if (!hasEmptyConstructor(clazz)) {
          // When there is no public no-arg constructor, the instance is created through
          // ReflectionProvider instead of a new expression.
          return "\treturn com.alvitra.lib.reflection.ReflectionProvider.getInstance().newInstance(" + clazz.getName() + ".class);\n";
        } else {
          return "\treturn new " + clazz.getName() + "();\n";
        }
      }
    }
  }

  /**
   * Boxed defaults referenced by name from generated code; they must be objects because they are
   * placed into an Object[] argument array, and public so another class can read them.
   */
  public static final Boolean   NULL_BOOLEAN = Boolean.FALSE;
  public static final Byte      NULL_BYTE    = (byte)0x00;
  public static final Short     NULL_SHORT   = (short)0x00;
  public static final Integer   NULL_INTEGER = 0x00;
  public static final Long      NULL_LONG    = 0x00L;
  public static final Float     NULL_FLOAT   = 0.0F;
  public static final Double    NULL_DOUBLE  = 0.0;

  /**
   * Returns source text that names one of the constants above for a primitive type; any other type
   * gives the literal null.
   */
  private static String getNullValue(Class clazz) {
    if (clazz.equals(boolean.class)) {
      return "com.alvitra.omf.java.Generator.NULL_BOOLEAN";
    } else if (clazz.equals(byte.class)) {
      return "com.alvitra.omf.java.Generator.NULL_BYTE";
    } else if (clazz.equals(short.class)) {
      return "com.alvitra.omf.java.Generator.NULL_SHORT";
    } else if (clazz.equals(int.class)) {
      return "com.alvitra.omf.java.Generator.NULL_INTEGER";
    } else if (clazz.equals(long.class)) {
      return "com.alvitra.omf.java.Generator.NULL_LONG";
    } else if (clazz.equals(float.class)) {
      return "com.alvitra.omf.java.Generator.NULL_FLOAT";
    } else if (clazz.equals(double.class)) {
      return "com.alvitra.omf.java.Generator.NULL_DOUBLE";
    } else {
      return "null";
    }
  }

  /**
   * True only for a declared no-arg constructor that is public; a non-public one counts as missing
   * and sends instantiation through ReflectionProvider.
   */
  private static boolean hasEmptyConstructor(Class clazz) {
    try {
      Constructor constructor = clazz.getDeclaredConstructor();
      if (!Modifier.isPublic(constructor.getModifiers())) {
        return false;
      } else {
        return true;
      }
    } catch (NoSuchMethodException exception) {
      return false;
    }
  }

  /**
   * The parent's part is written before the class's own fields, and deserialize reads in the same
   * order.
   */
  private void generateSerialization(Class clazz, Field[] fields, Class parentClass, boolean isSystemParent, CtClass resultClass) throws JSerializerException {
    String body = generateSerializeMethodHeader();
    if (parentClass != null) {
      if (isSystemParent) {
        body += ("\tsuper.serialize(" + OBJECT_PARAM + ", " + OUTPUT_VAR + ", " + FACTORY_VAR + ");\n");
      } else {
        body += ("\tserializeParent(" + FACTORY_VAR + ", " + OBJECT_PARAM + ", " + OUTPUT_VAR + ", \"" + parentClass.getName() + "\");\n");
      }
    }
    body += generateObjectCast(clazz.getName());
    body += generateFieldSerialization(clazz, fields, false);
    body += "}\n";
    addMethod(body, resultClass, clazz.getName());
  }

  private String generateSerializeMethodHeader() {
    return "public void serialize(" + OBJECT_PARAM_DECL + ", " + OUTPUT_VAR_DECL + ", " + FACTORY_VAR_DECL + ") {\n";
  }

  /**
   * Skips outer-instance references and static or transient fields. Public fields are read
   * directly as object.name; the rest go through FieldResolver with the cached name_field. When
   * noPublic is true, every field is fetched through ReflectionProvider by name from obj's runtime
   * class.
   */
  private String generateFieldSerialization(Class clazz, Field[] fields, boolean noPublic) throws JSerializerException {
    String result = "";
    if (noPublic) {
      result += "\tcom.alvitra.lib.reflection.ReflectionProvider provider = com.alvitra.lib.reflection.ReflectionProvider.getInstance();\n";
    }
    for (Field field : fields) {
      if (!isOuterClassReference(clazz, field.getName())) {
        if (!isTransient(field)) {
          if ((isPublic(field)) && !noPublic) {
            result += generateElementSerialization(OBJECT_VAR + "." + field.getName(), field.getType(), "\t");
          } else {
            result += generatePrivateElementSerialization(field.getName(), field.getType(), "\t", noPublic);
          }
        }
      }
    }
    return result;
  }

  /**
   * Example: int field count gives "\toutput.writeInt(FieldResolver.getInt(count_field,
   * object));\n" with the full FieldResolver class name. A boolean is written as one byte, 1 or 0.
   * Reference types go through the inherited serialize(factory, value, output).
   */
  private String generatePrivateElementSerialization(String fieldName, Class type, String tabs, boolean useReflectionProvider) throws JSerializerException {
    String accessParam = useReflectionProvider ? "(provider.getField(obj.getClass(), \"" + fieldName + "\"), obj)" : "(" + fieldName + FIELD_SUFFIX + ", " + OBJECT_VAR + ")";
    if (boolean.class.equals(type)) {
      String access = FieldResolver.class.getName() + ".getBoolean" + accessParam;
      return tabs + OUTPUT_VAR + ".writeByte((" + access + ")?(byte)1:(byte)0);\n";
    } else if (byte.class.equals(type)) {
      String access = FieldResolver.class.getName() + ".getByte" + accessParam;
      return tabs + OUTPUT_VAR + ".writeByte(" + access + ");\n";
    } else if (short.class.equals(type)) {
      String access = FieldResolver.class.getName() + ".getShort" + accessParam;
      return tabs + OUTPUT_VAR + ".writeShort(" + access + ");\n";
    } else if (int.class.equals(type)) {
      String access = FieldResolver.class.getName() + ".getInt" + accessParam;
      return tabs + OUTPUT_VAR + ".writeInt(" + access + ");\n";
    } else if (long.class.equals(type)) {
      String access = FieldResolver.class.getName() + ".getLong" + accessParam;
      return tabs + OUTPUT_VAR + ".writeLong(" + access + ");\n";
    } else if (float.class.equals(type)) {
      String access = FieldResolver.class.getName() + ".getFloat" + accessParam;
      return tabs + OUTPUT_VAR + ".writeFloat(" + access + ");\n";
    } else if (double.class.equals(type)) {
      String access = FieldResolver.class.getName() + ".getDouble" + accessParam;
      return tabs + OUTPUT_VAR + ".writeDouble(" + access + ");\n";
    } else if (char.class.equals(type)) {
      String access = FieldResolver.class.getName() + ".getChar" + accessParam;
      return tabs + OUTPUT_VAR + ".writeChar(" + access + ");\n";
    } else {
      String access = FieldResolver.class.getName() + ".get" + accessParam;
      return tabs + "serialize(" + FACTORY_VAR + ", " + access + ", " + OUTPUT_VAR + ");\n";
    }
  }

  /**
   * Here name is a source expression such as object.count or object[i]. The byte widths follow
   * DataOutputStream: byte 1, short and char 2, int and float 4, long and double 8, boolean one
   * byte.
   */
  private String generateElementSerialization(String name, Class type, String tabs) throws JSerializerException {
    if (boolean.class.equals(type)) {
      return tabs + OUTPUT_VAR + ".writeByte((" + name + ")?(byte)1:(byte)0);\n";
    } else if (byte.class.equals(type)) {
      return tabs + OUTPUT_VAR + ".writeByte(" + name + ");\n";
    } else if (short.class.equals(type)) {
      return tabs + OUTPUT_VAR + ".writeShort(" + name + ");\n";
    } else if (int.class.equals(type)) {
      return tabs + OUTPUT_VAR + ".writeInt(" + name + ");\n";
    } else if (long.class.equals(type)) {
      return tabs + OUTPUT_VAR + ".writeLong(" + name + ");\n";
    } else if (float.class.equals(type)) {
      return tabs + OUTPUT_VAR + ".writeFloat(" + name + ");\n";
    } else if (double.class.equals(type)) {
      return tabs + OUTPUT_VAR + ".writeDouble(" + name + ");\n";
    } else if (char.class.equals(type)) {
      return tabs + OUTPUT_VAR + ".writeChar(" + name + ");\n";
    } else {
      return tabs + "serialize(" + FACTORY_VAR + ", " + name + ", " + OUTPUT_VAR + ");\n";
    }
  }

  /**
   * The fields are read in getFieldsData order, so with a schema the stream must hold the fields
   * in that schema's order. The parent's part is read first, as in serialize.
   */
  private void generateDeserialization(Class clazz, Field[] fields, Class parentClass, boolean isSystemParent, SerialSchema schema, CtClass result) throws JSerializerException {
    String body = generateDeserializeMethodHeader();
    if (parentClass != null) {
      if (isSystemParent) {
        body += ("\tsuper.deserialize(" + OBJECT_PARAM + ", " + INPUT_VAR + ", " + FACTORY_VAR + ");\n");
      } else {
        body += ("\tdeserializeParent(" + FACTORY_VAR + ", " + OBJECT_PARAM + ", " + INPUT_VAR + ", \"" + parentClass.getName() + "\");\n");
      }
    }
    body += generateObjectCast(clazz.getName());
    for (FieldData field : getFieldsData(clazz, fields, schema)) {
      if (!isOuterClassReference(clazz, field.getName())) {
        body += generateFieldDeserialization(field);
      }
    }
    body += "}\n";
    addMethod(body, result, clazz.getName());
  }

  private String generateDeserializeMethodHeader() {
    return "public void deserialize(" + OBJECT_PARAM_DECL + ", " + INPUT_VAR_DECL + "," + FACTORY_VAR_DECL + ") {\n";
  }

  /**
   * Transient fields read nothing, which mirrors serialize skipping them. Fields of inner-class
   * type pass object as the outer instance, and for schema-only entries the result is thrown away.
   * Public non-final fields are assigned directly; final, non-public and schema-only entries take
   * the private path.
   */
  private String generateFieldDeserialization(FieldData field) throws JSerializerException {
    if (field.isTransient()) {
      return "";
    } else if (field.isInner()) {
      return "\t" + (field.field != null ? OBJECT_VAR + "." + field.getName() + " = (" + getCastName(field.field.getType()) + ") " : "") + "deserialize(" + FACTORY_VAR + ", " + INPUT_VAR + ", " + OBJECT_VAR + ");\n";
    } else {
      // isFinal tolerates a null field, so a schema-only entry marked public reaches
      // generateElementDeserialization with a null type and becomes a stub read.
      return (field.isPublic() && !isFinal(field.field)) ?
          generateElementDeserialization(OBJECT_VAR + "." + field.getName(), field.getType(), field.field != null ? field.field.getType(): null, "\t") :
          generatePrivateElementDeserialization(field, "\t");
    }
  }

  /**
   * With a live field this emits, for example, "\tFieldResolver.setInt(count_field, object,
   * input.readInt());\n". Without one, prefix, method and accessParam are all empty, so it emits
   * "\tinput.readInt();\n", which only consumes the bytes.
   */
  private String generatePrivateElementDeserialization(FieldData fieldData, String tabs) throws JSerializerException {
    String type = fieldData.getType();
    String prefix = (fieldData.field != null ? FieldResolver.class.getName() + "." : "");
    String accessParam = (fieldData.field != null ? "(" + fieldData.getName() + FIELD_SUFFIX + ", " + Generator.OBJECT_VAR + ", " : "");
    String suffix = (fieldData.field != null ? ");\n" : ";\n");
    String value; String method;
    if (type.equals(boolean.class.getName())) {
      // The live-field case turns the written byte back into a boolean; the stub only needs to
      // consume the byte.
      value  = fieldData.field != null ? "(input.readByte() != 0)" : "input.readByte()";
      method = "setBoolean";
    } else if (type.equals(byte.class.getName())) {
      value = "input.readByte()";
      method = "setByte";
    } else if (type.equals(short.class.getName())) {
      value = "input.readShort()";
      method = "setShort";
    } else if (type.equals(int.class.getName())) {
      value = "input.readInt()";
      method = "setInt";
    } else if (type.equals(long.class.getName())) {
      value = "input.readLong()";
      method = "setLong";
    } else if (type.equals(float.class.getName())) {
      value = "input.readFloat()";
      method = "setFloat";
    } else if (type.equals(double.class.getName())) {
      value = "input.readDouble()";
      method = "setDouble";
    } else if (type.equals(char.class.getName())) {
      value = "input.readChar()";
      method = "setChar";
    } else {
      value = "deserialize(" + FACTORY_VAR + ", " + INPUT_VAR + ")";
      method = "set";
    }
    if (fieldData.field == null) {
      method = "";
    }
    return tabs + prefix + method + accessParam + value + suffix;
  }

  /**
   * typeName drives the choice and type only decides whether an assignment is emitted: a null type
   * makes a stub that reads and discards the value. Reference values are cast with getCastName so
   * array types use source syntax.
   */
  private String generateElementDeserialization(String name, String typeName, Class type, String tabs) throws JSerializerException {
    boolean isStub = (type == null);
    if (typeName.equals(boolean.class.getName())) {
      return tabs + (!isStub ? name + " = (" + INPUT_VAR + ".readByte() != 0);\n" : INPUT_VAR + ".readByte();\n");
    } else if (typeName.equals(byte.class.getName())) {
      return generateElementDeserialization(tabs, name, ".readByte();", isStub);
    } else if (typeName.equals(short.class.getName())) {
      return generateElementDeserialization(tabs, name, ".readShort();", isStub);
    } else if (typeName.equals(int.class.getName())) {
      return generateElementDeserialization(tabs, name, ".readInt();", isStub);
    } else if (typeName.equals(long.class.getName())) {
      return generateElementDeserialization(tabs, name, ".readLong();", isStub);
    } else if (typeName.equals(float.class.getName())) {
      return generateElementDeserialization(tabs, name, ".readFloat();", isStub);
    } else if (typeName.equals(double.class.getName())) {
      return generateElementDeserialization(tabs, name, ".readDouble();", isStub);
    } else if (typeName.equals(char.class.getName())) {
      return generateElementDeserialization(tabs, name, ".readChar();", isStub);
    } else {
      return tabs + (!isStub ? name + " = (" + getCastName(type) + ")" : "") + "deserialize(" + FACTORY_VAR + ", " + INPUT_VAR + ");\n";
    }
  }

  /**
   * body already ends in a semicolon, for example ".readInt();", giving "\tobject.x =
   * input.readInt();\n" or, for a stub, "\tinput.readInt();\n".
   */
  private String generateElementDeserialization(String tabs, String name, String body, boolean isStub) {
    return tabs + (!isStub ? name + " = " : "") + INPUT_VAR + body + "\n";
  }

  /**
   * Only instantiate is generated: it reads an int index into values(), so 2 yields the third
   * declared constant. serialize and deserialize come from the support that the factory gives for
   * the enum's superclass.
   */
  private Pair<AbstractSerialSupport, CtClass> generateEnumSerialSupport(Class clazz, ClassLoader classLoader, long serialVersionUID) throws JSerializerException {
    String className = clazz.getName();
    CtClass ctClass = createSerialSupportClass(className);
    setSuperclass(ctClass, clazz.getSuperclass(), classLoader);
    String body = generateInstantiateMethodHeader(clazz);
    body += "\t return " + className + ".values()[" + INPUT_VAR + ".readInt()];\n";
    body += "}\n";
    addMethod(body, ctClass, className);
    return new Pair<>((AbstractSerialSupport)createInstance(ctClass, className, classLoader), ctClass);
  }
  
  private Pair<AbstractSerialSupport, CtClass> generateArraySerialSupport(Class clazz, ClassLoader classLoader) throws JSerializerException {
    String className = getCastName(clazz);
    // Class names such as "[I" are made usable: "[Ljava.lang.String;" becomes
    // "_ARR$Ljava.lang.String_", which getSerialSupportClassName turns into
    // "_ARR$Ljava.lang.SySerial$String__7", while "[I" gives "SySerial$_ARR$I_7".
    CtClass ctClass = createSerialSupportClass(clazz.getName().replaceAll("\\[", "_ARR\\$").replaceAll(";", "_"));
    String body = generateSerializeMethodHeader();
    // Primitive arrays are cast to their own type, such as int[]; object arrays of any element
    // type are handled as Object[], with each element passed to serialize.
    if (clazz.getComponentType().isPrimitive()) {
      body += generateObjectCast(className);
    } else {
      body += "\tObject[] " + OBJECT_VAR + " = (Object[])" + OBJECT_PARAM + ";\n";
    }
    // The length is written first because instantiate reads it to allocate the array; byte[] then
    // goes out in a single write.
    body += ("\toutput.writeInt(" + OBJECT_VAR + ".length);\n");
    if (clazz.getName().equals(byte[].class.getName())) {
      body += "\toutput.write(" + OBJECT_VAR + ");\n";
    } else {
      body += "\tfor (int i = 0; i < " + OBJECT_VAR + ".length; ++i) {\n";
      body += generateElementSerialization(OBJECT_VAR + "[i]", clazz.getComponentType(), "\t\t");
      body += "\t}\n";
    }
    body += "}\n";
    addMethod(body, ctClass, className);
    // Builds the allocation for the outermost dimension only. Example: int[][] has component
    // int[], so depth is 1, className is "int[][]" and newOperation is "int[len][]". For String[],
    // depth is 0, giving "java.lang.String[len]".
    Class baseType = clazz.getComponentType();
    int depth = 0;
    while (baseType.isArray()) {
      baseType = baseType.getComponentType();
      depth++;
    }
    className = baseType.getName() + "[]";
    String newOperation = baseType.getName() + "[len]";
    for (int i = depth; i > 0; --i) {
      className += "[]";
      newOperation += "[]";
    }
    body = generateInstantiateMethodHeader(clazz);
    // instantiate consumes the length, so the generated deserialize does not read it again and
    // takes the size from object.length.
    body += ("\tint len = " + INPUT_VAR + ".readInt();\n");
    body += ("\treturn new " + newOperation + ";\n");
    body += ("}\n");
    addMethod(body, ctClass, className);
    body = generateDeserializeMethodHeader();
    body += generateObjectCast(className);
    // byte[] is filled with one readFully; other arrays assign each element in turn with the same
    // encodings used when writing.
    if (clazz.getName().equals(byte[].class.getName())) {
      body += "\t" + INPUT_VAR + ".readFully(" + OBJECT_VAR + ", 0, " + OBJECT_VAR + ".length);\n";
    } else {
      body += "\tfor (int i = 0; i < " + OBJECT_VAR + ".length; ++i) {\n";
      body += generateElementDeserialization(OBJECT_VAR + "[i]", clazz.getComponentType().getName(), clazz.getComponentType(), "\t\t");
      body += "\t}\n";
    }
    body += ("\treturn " + OBJECT_VAR + ";\n}\n");
    addMethod(body, ctClass, className);
    return new Pair<>((AbstractSerialSupport)createInstance(ctClass, className, classLoader), ctClass);
  }

  /**
   * CtNewMethod.make compiles the source against cl; any compile error is wrapped in a
   * JSerializerException that keeps the cause and names the class.
   */
  private void addMethod(String body, CtClass cl, String className) throws JSerializerException {
    try {
      cl.addMethod(CtNewMethod.make(body, cl));
    } catch (Exception exception) {
      throw new JSerializerException(3029, "Adding of method for class '" + className + "' failed.", exception);
    }
  }

  /**
   * toClass defines the generated class in the given loader with no protection domain and then
   * calls its no-arg constructor; after this, Javassist does not allow the CtClass to be changed.
   */
  private Object createInstance(CtClass cl, String className, ClassLoader classLoader) throws JSerializerException {
    try {
      return cl.toClass(classLoader, null).newInstance();
    } catch (Exception exception) {
      throw new JSerializerException(3029, "Creation of instance for class '" + className + "' failed.", exception);
    }
  }

  /**
   * Class.getName gives descriptors like "[[I" for arrays; this rebuilds source syntax. Example:
   * int[][] starts with component int[] at depth 1, reaches int at depth 2, and returns "int[][]".
   */
  private String getCastName(Class clazz) {
    if (!clazz.isArray()) {
      return clazz.getName();
    } else {
      Class baseType = clazz.getComponentType();
      int depth = 1;
      while (baseType.isArray()) {
        baseType = baseType.getComponentType();
        depth++;
      }
      String className = baseType.getName();
      for (int i = depth; i > 0; --i) {
        className += "[]";
      }
      return className;
    }
  }

  /**
   * Example: "com.x.Foo" yields "\tcom.x.Foo object = (com.x.Foo) obj;\n", giving the generated
   * bodies a typed local variable.
   */
  private String generateObjectCast(String className) {
    return "\t" + className + " " + OBJECT_VAR + " = (" + className + ") " + OBJECT_PARAM + ";\n";
  }
  
  

  // static and transient fields are not serialized
  private static final int bannedMods = Modifier.STATIC | Modifier.TRANSIENT;
  /**
   * Because static counts here, a static field is skipped both when writing and when reading.
   */
  static boolean isTransient(Field field) {
    return (field.getModifiers() & bannedMods) != 0; 
  }
  
  static boolean isPublic(Field field) {
    return Modifier.isPublic(field.getModifiers());
  }
  
  /**
   * Accepts null because schema-only FieldData entries have no live field.
   */
  static boolean isFinal(Field field) {
      return field != null && Modifier.isFinal(field.getModifiers());
  }
  
  static boolean isInner(Field field) {
    return isInnerClass(field.getType());
  }

  /**
   * A non-static member class, whose instances need an enclosing instance to be created.
   */
  private static boolean isInnerClass(Class clazz) {
    return clazz.isMemberClass() && !Modifier.isStatic(clazz.getModifiers());
  }

  /**
   * Matches the outer-instance fields javac adds to inner classes, named like this$0; they are
   * never written, since instantiate receives the outer object directly.
   */
  private static boolean isOuterClassReference(Class clazz, String fieldName) {
    return isInnerClass(clazz) && fieldName.contains("this$");
  }

}
