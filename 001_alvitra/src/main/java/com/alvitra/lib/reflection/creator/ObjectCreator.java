/*
 * Builds a sample object graph for a Java type or a semantic type name, giving each reachable
 * field a default value. Scalar-like types come from the static primitiveDefaults table, and
 * collections, enums and arrays get their own creators. Any other class is instantiated through
 * the ReflectionProvider, and its null fields are filled recursively. @Default annotations on a
 * field can replace the zero-like defaults, and the @SemanticType family can name element types
 * when generics don't. The per-call parentsStack stops recursion into a class that is already
 * being built.
 */
package com.alvitra.lib.reflection.creator;

import com.alvitra.lib.reflection.ObjectAccessException;
import com.alvitra.lib.reflection.ReflectionProvider;
import com.alvitra.lib.reflection.SunReflectionProvider;
import com.alvitra.lib.utils.SemanticTypeResolver;
import com.alvitra.omf.json.utils.MemoryRefStack;
import com.alvitra.omf.json.utils.TypeUtils;
import com.alvitra.runtime.mf.operation.edl.annotations.Default;
import com.alvitra.runtime.mf.operation.edl.annotations.SemanticType;
import com.alvitra.runtime.mf.operation.edl.annotations.SemanticType1;
import com.alvitra.runtime.mf.operation.edl.annotations.SemanticType2;
import com.alvitra.sef.evtrigger.function.types.EnumType;
import com.alvitra.slex.lang.parameter.BinaryParameter;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class for creating default object hierarchy of variable(s).
 */

public class ObjectCreator {
	/**
	 * Strategy for one scalar type: create() yields the fallback value and onCreate(String) parses
	 * annotation text.
	 */
	abstract static class DefaultPrimitiveCreator {
		abstract Object create();

		abstract Object onCreate(String defValue);

		/**
		 * Falls back to create() when defValue is null or when onCreate throws; for Integer, "abc"
		 * throws NumberFormatException and yields 0. Parse errors therefore never reach callers.
		 */
		Object create(String defValue) {
			try {
				if (defValue != null)
					return onCreate(defValue);
			} catch (Exception ex) {
			}
			return create();
		}
	};

	/**
	 * Primitive and wrapper classes are registered separately with the same behaviour, because
	 * lookups use the raw class as given. String, BigDecimal, BigInteger and the date/time types
	 * are also keys, so isPrimitive treats them as scalars.
	 */
	protected static Map<Class<?>, DefaultPrimitiveCreator> primitiveDefaults = new ConcurrentHashMap<Class<?>, DefaultPrimitiveCreator>();
	static {
		primitiveDefaults.put(boolean.class, new DefaultPrimitiveCreator() {
			public Object create() {
				return new Boolean(false);
			}

			public Object onCreate(String defValue) {
				return Boolean.valueOf(defValue);
			}
		});
		primitiveDefaults.put(byte.class, new DefaultPrimitiveCreator() {
			public Object create() {
				return new Byte((byte) 0);
			}

			public Object onCreate(String defValue) {
				return Byte.valueOf(defValue);
			}
		});
		primitiveDefaults.put(char.class, new DefaultPrimitiveCreator() {
			public Object create() {
				return new Character((char) 0);
			}

			public Object onCreate(String defValue) {
				// An empty string has no first character, so it yields the '\0' default instead of
				// throwing.
				if (defValue.length() > 0)
					return defValue.charAt(0);
				return create();
			}
		});
		primitiveDefaults.put(int.class, new DefaultPrimitiveCreator() {
			public Object create() {
				return new Integer(0);
			}

			public Object onCreate(String defValue) {
				return Integer.valueOf(defValue);
			}
		});
		primitiveDefaults.put(short.class, new DefaultPrimitiveCreator() {
			public Object create() {
				return new Short((short) 0);
			}

			public Object onCreate(String defValue) {
				return Short.valueOf(defValue);
			}
		});
		primitiveDefaults.put(long.class, new DefaultPrimitiveCreator() {
			public Object create() {
				return new Long(0);
			}

			public Object onCreate(String defValue) {
				// Strips one trailing type suffix before parsing, so "10L" becomes 10 while "10"
				// parses unchanged; the double and float creators do the same with d/D and f/F.
				if (defValue.endsWith("l") || defValue.endsWith("L"))
					defValue = defValue.substring(0, defValue.length() - 1);
				return Long.valueOf(defValue);
			}
		});
		primitiveDefaults.put(double.class, new DefaultPrimitiveCreator() {
			public Object create() {
				return new Double(0);
			}

			public Object onCreate(String defValue) {
				if (defValue.endsWith("d") || defValue.endsWith("D"))
					defValue = defValue.substring(0, defValue.length() - 1);
				return Double.valueOf(defValue);
			}
		});
		primitiveDefaults.put(float.class, new DefaultPrimitiveCreator() {
			public Object create() {
				return new Float(0);
			}

			public Object onCreate(String defValue) {
				if (defValue.endsWith("f") || defValue.endsWith("F"))
					defValue = defValue.substring(0, defValue.length() - 1);
				return Float.valueOf(defValue);
			}
		});

		primitiveDefaults.put(Boolean.class, new DefaultPrimitiveCreator() {
			public Object create() {
				return new Boolean(false);
			}

			public Object onCreate(String defValue) {
				return Boolean.valueOf(defValue);
			}
		});
		primitiveDefaults.put(Byte.class, new DefaultPrimitiveCreator() {
			public Object create() {
				return new Byte((byte) 0);
			}

			public Object onCreate(String defValue) {
				return Byte.valueOf(defValue);
			}
		});
		primitiveDefaults.put(Character.class, new DefaultPrimitiveCreator() {
			public Object create() {
				return new Character((char) 0);
			}

			public Object onCreate(String defValue) {
				if (defValue.length() > 0)
					return defValue.charAt(0);
				return create();
			}
		});
		primitiveDefaults.put(Integer.class, new DefaultPrimitiveCreator() {
			public Object create() {
				return new Integer(0);
			}

			public Object onCreate(String defValue) {
				return Integer.valueOf(defValue);
			}
		});
		primitiveDefaults.put(Short.class, new DefaultPrimitiveCreator() {
			public Object create() {
				return new Short((short) 0);
			}

			public Object onCreate(String defValue) {
				return Short.valueOf(defValue);
			}
		});
		primitiveDefaults.put(Long.class, new DefaultPrimitiveCreator() {
			public Object create() {
				return new Long(0);
			}

			public Object onCreate(String defValue) {
				if (defValue.endsWith("l") || defValue.endsWith("L"))
					defValue = defValue.substring(0, defValue.length() - 1);
				return Long.valueOf(defValue);
			}
		});
		primitiveDefaults.put(Double.class, new DefaultPrimitiveCreator() {
			public Object create() {
				return new Double(0);
			}

			public Object onCreate(String defValue) {
				if (defValue.endsWith("d") || defValue.endsWith("D"))
					defValue = defValue.substring(0, defValue.length() - 1);
				return Double.valueOf(defValue);
			}
		});
		primitiveDefaults.put(Float.class, new DefaultPrimitiveCreator() {
			public Object create() {
				return new Float(0);
			}

			public Object onCreate(String defValue) {
				if (defValue.endsWith("f") || defValue.endsWith("F"))
					defValue = defValue.substring(0, defValue.length() - 1);
				return Float.valueOf(defValue);
			}
		});
		primitiveDefaults.put(BigDecimal.class, new DefaultPrimitiveCreator() {
			public Object create() {
				return new BigDecimal(0);
			}

			public Object onCreate(String defValue) {
				// Parses the text as a long, so "1.5" throws and create(String) returns zero
				// instead.
				return BigDecimal.valueOf(Long.valueOf(defValue));
			}
		});
		primitiveDefaults.put(BigInteger.class, new DefaultPrimitiveCreator() {
			public Object create() {
				return BigInteger.valueOf(0);
			}

			public Object onCreate(String defValue) {
				return BigInteger.valueOf(Long.valueOf(defValue));
			}
		});
		primitiveDefaults.put(String.class, new DefaultPrimitiveCreator() {
			public Object create() {
				return new String("");
			}

			public Object onCreate(String defValue) {
				return defValue;
			}
		});
		primitiveDefaults.put(Date.class, new DefaultPrimitiveCreator() {
			public Object create() {
				return new Date(0);
			}

			public Object onCreate(String defValue) {
				try {
					// A new formatter is built on each call; text that doesn't match this pattern
					// returns the epoch Date(0) here rather than through create(String).
					final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date ret = formatter.parse(defValue);
					return ret;
				} catch (Exception ex) {
					return create();
				}
			}
		});
		primitiveDefaults.put(java.sql.Date.class, new DefaultPrimitiveCreator() {
			public Object create() {
				return new java.sql.Date(0);
			}

			public Object onCreate(String defValue) {
				// java.sql.Date, Timestamp and Time use their own valueOf formats; malformed text
				// throws and create(String) falls back to the epoch value.
				return java.sql.Date.valueOf(defValue);
			}
		});
		primitiveDefaults.put(Timestamp.class, new DefaultPrimitiveCreator() {
			public Object create() {
				return new Timestamp(0);
			}

			public Object onCreate(String defValue) {
				return Timestamp.valueOf(defValue);
			}
		});
		primitiveDefaults.put(Time.class, new DefaultPrimitiveCreator() {
			public Object create() {
				return new Time(0);
			}

			public Object onCreate(String defValue) {
				return Time.valueOf(defValue);
			}
		});
	}

	/**
	 * Holds the classes on the current construction path. It is replaced at the start of each
	 * createDefaultObject(Type) call and shared by the whole recursion, which is why the public
	 * entry points are synchronized.
	 */
	private MemoryRefStack<Class<?>> parentsStack;

	protected SemanticTypeResolver semanticTypeResolver;
	protected ReflectionProvider reflectionProvider;

	protected ObjectCreator(SemanticTypeResolver semanticTypeResolver) {
		// Defaults to SunReflectionProvider for instantiating non-basic classes.
		this(semanticTypeResolver, new SunReflectionProvider());
	}

	protected ObjectCreator(SemanticTypeResolver semanticTypeResolver, ReflectionProvider reflectionProvider) {
		this.semanticTypeResolver = semanticTypeResolver;
		this.reflectionProvider = reflectionProvider;
	}

	/**
	 * Resolves the name first, including any "[]" suffixes, then builds as for a Type.
	 */
	public synchronized Object createDefaultObject(final String semanticType) throws ObjectCreatorException {
		return createDefaultObject(resolveSemanticType(semanticType));
	}

	/**
	 * A fresh stack is required so that classes left from an earlier call cannot cut this graph
	 * short.
	 */
	public synchronized Object createDefaultObject(final Type type) throws ObjectCreatorException {
		parentsStack = new MemoryRefStack<Class<?>>();
		Object obj = createObject(type);
		return obj;
	}

	private Object createObject(Type type) throws ObjectCreatorException {
		return createObject(type, null);
	}

	private Object createObject(Type type, Field field) throws ObjectCreatorException {
		try {
			Class<?> clazz = TypeUtils.toRawClass(type);
			// Returns null for a class already on the path, so a self-referencing field such as
			// Node.next is left null instead of recursing forever.
			if (parentsStack.contains(clazz))
				return null;

			Object object = createBasicObject(type, field);
			if (object != null)
				return object;

			// isAssignableFrom(Object.class) holds only for Object itself; Object, interfaces and
			// abstract classes cannot be instantiated here, so those fields stay null.
			if (clazz.isAssignableFrom(Object.class) || clazz.isInterface())
				return null;

			if (Modifier.isAbstract(clazz.getModifiers()))
				return null;

			object = createInstance(clazz);
			if (object == null)
				return null;

			// The push happens only after instantiation succeeds, and the finally block pops it,
			// so the stack always matches the current path even when a field throws.
			parentsStack.push(clazz);
			try {
				for (Field clField : getClassFields(clazz)) {
					// Static fields are shared across instances, and transient fields are skipped
					// as well.
					if (Modifier.isStatic(clField.getModifiers()) || Modifier.isTransient(clField.getModifiers()))
						continue;

					Object parentObject = object;
					Object setModel = parentObject;
					// Required so private fields can be read and set.
					clField.setAccessible(true);

					Type param = clField.getGenericType();

					// Reading first keeps values the constructor or an initializer already
					// assigned; only null fields are generated.
					Object childModel = clField.get(parentObject);
					if (childModel == null) {
						// Passes clField so the child can use the field's @Default and
						// @SemanticType annotations.
						childModel = createObject(param, clField);
						if (childModel != null && setModel != null)
							clField.set(setModel, childModel);
					} else {
						// These checks test the enclosing type, not the field's type.
						if (isCollection(type)) {
							fillCollection(childModel, param, clField, 0);
							if (setModel != null)
								clField.set(setModel, childModel);
						}
						if (isArray(type)) {
							fillArray(childModel, type, field);
							if (setModel != null)
								clField.set(setModel, childModel);
						}
					}
				}
			} catch (NoClassDefFoundError e) {
				throw new ObjectCreatorException(type, "Class not found: " + e.getMessage());
			} catch (IllegalArgumentException e) {
				throw new ObjectCreatorException(type, "Illegal argument exception: " + e.getMessage());
			} catch (IllegalAccessException e) {
				throw new ObjectCreatorException(type, "Illegal access exception: " + e.getMessage());
			} finally {
				// Popping in finally allows a sibling field of the same class to be built after
				// this subtree.
				parentsStack.pop();
			}
			return object;
		} catch (IllegalArgumentException e) {
			throw new ObjectCreatorException(type, "Illegal argument exception: " + e.getMessage());
		} catch (IllegalAccessException e) {
			throw new ObjectCreatorException(type, "Illegal access exception: " + e.getMessage());
		} catch (InstantiationException e) {
			throw new ObjectCreatorException(type, "Instantiation exception: " + e.getMessage());
		} catch (ObjectAccessException e) {
			throw new ObjectCreatorException(type, "Object access exception: " + e.getMessage());
		}
	}

	/**
	 * True for everything createBasicObject can handle without reflective instantiation.
	 */
	public static boolean isBasic(final Type type) {
		return isPrimitive(type) || isCollection(type) || TypeUtils.toRawClass(type).isEnum() || isArray(type);
	}

	private Object createBasicObject(final Type type, final Field field)
			throws InstantiationException, IllegalAccessException, ObjectCreatorException {
		// For a class carrying the Enum annotation, the value is a String: the name of its first
		// static declared field, in getDeclaredFields order, or "" when it has none.
		if ((type instanceof Class<?>)
				&& ((Class<?>) type).getAnnotation(com.alvitra.runtime.mf.operation.edl.annotations.Enum.class) != null) {
			for (Field dfield : ((Class<?>) type).getDeclaredFields()) {
				if (Modifier.isStatic(dfield.getModifiers()))
					return dfield.getName();
			}
			return "";
		}
		// Tried in this order, and the first non-null result wins; a null from all four means the
		// caller must instantiate the class reflectively.
		Object object = createPrimitive(type, field);
		if (object == null)
			object = createCollection(type, field);
		if (object == null)
			object = createEnum(type, field);
		if (object == null)
			object = createArray(type, field);
		return object;
	}

	/**
	 * Returns if the given <code>type</code> is primitive.
	 *
	 * @param type Type to be tested.
	 * @return If passed <code>type</code> is primitive.
	 */
	public static boolean isPrimitive(final Type type) {
		// "Primitive" here means any key of primitiveDefaults, including String, BigDecimal and
		// the date types.
		return primitiveDefaults.containsKey(TypeUtils.toRawClass(type));
	}

	private static Object createPrimitive(final Type type, final Field field) {
		DefaultPrimitiveCreator primCreator = primitiveDefaults.get(TypeUtils.toRawClass(type));
		if (primCreator != null)
			return primCreator.create(ObjectCreator.getDefaultValueAnnotation(field));
		return null;
	}

	private static Object createEnum(final Type type, final Field field) {
		Class<?> clazz = TypeUtils.toRawClass(type);
		if (clazz.isEnum()) {
			String defaultValue = ObjectCreator.getDefaultValueAnnotation(field);
			if (defaultValue != null) {
				try {
					// The raw cast lets Enum.valueOf accept a runtime class. An unknown or
					// differently cased name throws, is ignored, and falls through to the first
					// constant.
					return Enum.valueOf((Class) clazz, defaultValue);
				} catch (Exception e) {
				}
			}
			return clazz.getEnumConstants()[0];
		}
		return null;
	}

	private static String getDefaultValueAnnotation(final Field field) {
		if (field == null)
			return null;
		Annotation annotation = field.getAnnotation(Default.class);
		if (annotation != null)
			return ((Default) annotation).value();
		return null;
	}

	/**
	 * The multi-value form, used for list and array contents.
	 */
	private static String[] getDefaultValuesAnnotation(final Field field) {
		if (field == null)
			return null;
		Annotation annotation = field.getAnnotation(Default.class);
		if (annotation != null)
			return ((Default) annotation).values();
		return null;
	}

	/**
	 * Returns if the given <code>type</code> is collection.
	 *
	 * @param type Type to be tested.
	 * @return If passed <code>type</code> is collection.
	 */
	public static boolean isCollection(final Type type) {
		Class<?> clazz = TypeUtils.toRawClass(type);
		// Maps count as collections here even though Map is not a Collection.
		return Collection.class.isAssignableFrom(clazz) || Map.class.isAssignableFrom(clazz);
	}

	private Object createCollection(final Type type, final Field field)
			throws InstantiationException, IllegalAccessException, ObjectCreatorException {
		Class<?> clazz = TypeUtils.toRawClass(type);
		if (Collection.class.isAssignableFrom(clazz) || Map.class.isAssignableFrom(clazz)) {
			Object ret = null;
			// Concrete classes are created with their no-arg constructor. Interfaces map to
			// HashMap, ArrayList, LinkedList or HashSet in that order of checks. An unmatched
			// interface leaves ret null, so the caller gets null.
			if (!clazz.isInterface())
				ret = clazz.newInstance();
			else if (Map.class.isAssignableFrom(clazz))
				ret = new HashMap<Object, Object>();
			else if (List.class.isAssignableFrom(clazz))
				ret = new ArrayList<Object>();
			else if (Queue.class.isAssignableFrom(clazz))
				ret = new LinkedList<Object>();
			else if (Set.class.isAssignableFrom(clazz))
				ret = new HashSet<Object>();
			// Each new collection receives one sample element, or one entry for a map.
			if (ret != null)
				fillCollection(ret, type, field, 0);
			return ret;
		}
		return null;
	}

	private void fillCollection(Object ret, final Type type, final Field field, final int index) throws ObjectCreatorException {
		Class<?> clazz = TypeUtils.toRawClass(type);
		if (Collection.class.isAssignableFrom(clazz) || Map.class.isAssignableFrom(clazz)) {
			Type[] args = null;
			if (type instanceof ParameterizedType)
				args = ((ParameterizedType) type).getActualTypeArguments();
			if (field != null) {
				String type0 = null;
				String type1 = null;
				// Annotation types override the generic arguments. type holds the element or key
				// type, and type1 holds the map value type.
				if (index == 0) {
					Annotation annotation = field.getAnnotation(SemanticType.class);
					if (annotation != null) {
						type0 = ((SemanticType) annotation).type();
						type1 = ((SemanticType) annotation).type1();
					}
				} else if (index == 1) {
					Annotation annotation = field.getAnnotation(SemanticType1.class);
					if (annotation != null) {
						type0 = ((SemanticType1) annotation).type();
						type1 = ((SemanticType1) annotation).type1();
					}
				} else if (index == 2) {
					Annotation annotation = field.getAnnotation(SemanticType2.class);
					if (annotation != null) {
						type0 = ((SemanticType2) annotation).type();
						type1 = ((SemanticType2) annotation).type1();
					}
				}
				// With only type set, args has length 1, which is enough for lists, queues and
				// sets.
				if (type0 != null && type0.length() > 0) {
					if (type1 != null && type1.length() > 0) {
						args = new Type[2];
						args[1] = resolveSemanticType(type1);
					} else
						args = new Type[1];
					args[0] = resolveSemanticType(type0);
				}
			}
			// Without annotation or parameterized type information, the arguments come from a
			// superclass or interface of the same family. For a class extending ArrayList<Foo>,
			// args becomes [Foo].
			if (args == null) {
				Type genericParent = null;
				if (isGenericSuperclassIsTheSameAsMainClass(clazz, clazz.getGenericSuperclass()))
					genericParent = clazz.getGenericSuperclass();
				if (genericParent == null) {
					for (Type t : clazz.getGenericInterfaces()) {
						if (isGenericSuperclassIsTheSameAsMainClass(clazz, t)) {
							genericParent = t;
							break;
						}
					}
				}
				if (genericParent instanceof ParameterizedType)
					args = ((ParameterizedType) genericParent).getActualTypeArguments();
			}
			if (args == null)
				return;
			// Elements typed as Object are left out, and the collection stays empty.
			if (TypeUtils.toRawClass(args[0]).isAssignableFrom(Object.class))
				return;
			if (Map.class.isAssignableFrom(clazz)) {
				// Key and value are built without the field, so @Default does not apply to them; a
				// map branch expects args to hold two entries.
				Object keyObj = createObject(args[0]);
				Object valueObj = createObject(args[1]);
				// String keys and values are replaced by these fixed placeholder texts instead of
				// "".
				if (keyObj instanceof String)
					keyObj = "key";
				if (valueObj instanceof String)
					valueObj = "value";
				((Map) ret).put(keyObj, valueObj);
				if (valueObj != null)
					fillCollection(valueObj, valueObj.getClass(), field, index + 1);
			} else
			if (List.class.isAssignableFrom(clazz)) {
				// With @Default values and a scalar or byte-array element type, the list gets one
				// element per string. For List<Integer> with values {"1","x"}, that is [1, 0],
				// since "x" falls back to the default.
				String[] defaultValues = getDefaultValuesAnnotation(field);
				if (defaultValues != null &&
						defaultValues.length > 0 &&
						(isPrimitive(args[0]) || (args[0]) == byte[].class || (args[0]) == Byte[].class))
				{
					for (String defValue : defaultValues) {
						if ((args[0]) == byte[].class || (args[0]) == Byte[].class) {
							((List) ret).add(createByteArrayWithDefaults(defValue));
						}
						else {
							DefaultPrimitiveCreator primCreator = primitiveDefaults.get(TypeUtils.toRawClass(args[0]));
							if (primCreator != null)
								((List) ret).add(primCreator.create(defValue));
						}
					}
				} else {
					// Otherwise a single generated element is added, and an element that is itself
					// a collection is filled one level deeper.
					Object valueObj = createObject(args[0]);
					((List) ret).add(valueObj);
					if (valueObj != null)
						fillCollection(valueObj, valueObj.getClass(), field, index + 1);
				}
			} else if (Queue.class.isAssignableFrom(clazz)) {
				((Queue) ret).add(createObject(args[0]));
			} else if (Set.class.isAssignableFrom(clazz)) {
				((Set) ret).add(createObject(args[0]));
			}
		}
	}

	/**
	 * True when type is parameterized and both clazz and type's raw class are collections, or both
	 * are maps. Only then can its type arguments describe clazz's elements.
	 */
	boolean isGenericSuperclassIsTheSameAsMainClass(Class<?> clazz, final Type type) {
		return type != null && type instanceof ParameterizedType
				&&
				(
					(
						Collection.class.isAssignableFrom(clazz)
							&&
								Collection.class.isAssignableFrom(TypeUtils.toRawClass(type))
					)
				||
					(
						Map.class.isAssignableFrom(clazz)
							&&
								Map.class.isAssignableFrom(TypeUtils.toRawClass(type))
					)
				);
	}

	public static boolean isArray(final Type type) {
		return TypeUtils.isArray(type);
	}

	private Object createArray(final Type type, final Field field) throws ObjectCreatorException {
		Object ret = null;
		Class<?> clazz = TypeUtils.toRawClass(type);
		if (clazz.isArray()) {
				// A byte[] field reads its single @Default value through BinaryParameter's string
				// conversion.
				if (clazz.getComponentType() == byte.class) {
					String defValue = ObjectCreator.getDefaultValueAnnotation(field);
					if (defValue != null && defValue.length() > 0) {
						ret = createByteArrayWithDefaults(defValue);
					}
				} else {
					String[] defValues = ObjectCreator.getDefaultValuesAnnotation(field);
					if (defValues != null && defValues.length > 0) {
						// The array length equals the number of default strings. An entry that
						// matches no branch, or whose enum name fails, stays at the component's
						// zero value or null.
						ret = Array.newInstance(clazz.getComponentType(), defValues.length);
						DefaultPrimitiveCreator primCreator = primitiveDefaults.get(TypeUtils.toRawClass(clazz
								.getComponentType()));
						for (int i = 0; i < defValues.length; i++) {
							if (clazz.getComponentType() == byte[].class) {
								Array.set(ret, i, createByteArrayWithDefaults(defValues[i]));
							} else if (primCreator != null) {
								Array.set(ret, i, primCreator.create(defValues[i]));
							} else if (clazz.getComponentType().isEnum() && defValues[i] != null) {
								try {
									// The text is passed through EnumType.getEnumWithoutType
									// before the constant lookup.
									defValues[i] = EnumType.getEnumWithoutType(defValues[i]);
									Object enumValObj = Enum.valueOf((Class) clazz.getComponentType(), defValues[i]);
									Array.set(ret, i, enumValObj);
								} catch (Exception ex) {
								}
							}
						}
					}
				}
				// This is the fallback when there are no usable defaults, including a conversion
				// that returned null. For int[] it yields a one-element array holding 0.
				if (ret == null) {
					ret = Array.newInstance(clazz.getComponentType(), 1);
					fillArray(ret, type, field);
				}
		}
		return ret;
	}

	/**
	 * Copies the converted bytes into a fresh byte[]. It returns null for null or empty input, or
	 * when conversion yields nothing.
	 */
	private Object createByteArrayWithDefaults(String defValue) {
		Object ret = null;
		if (defValue != null && defValue.length() > 0) {
			byte[] expValue = BinaryParameter.convertStringToByteArray(defValue);
			if (expValue != null && expValue.length > 0) {
				ret = Array.newInstance(byte.class, expValue.length);
				for (int i = 0; i < expValue.length; i++) {
					Array.set(ret, i, expValue[i]);
				}
			}
		}
		return ret;
	}

	private void fillArray(Object object, final Type type, final Field field) throws ObjectCreatorException {
		Class<?> clazz = TypeUtils.toRawClass(type);
		Class<?> paramClazz = clazz.getComponentType();
		Object value = createObject(paramClazz);
		Array.set(object, 0, value);
	}

	private List<Field> getClassFields(Class<?> cl) {
		List<Field> list = new ArrayList<Field>();
		return getClassFields(cl, list);
	}

	/**
	 * Handles array suffixes recursively: "Foo[][]" resolves "Foo[]", which resolves "Foo" through
	 * semanticTypeResolver. Each level wraps the result in a one-element array only to obtain its
	 * array Class.
	 */
	private Class<?> resolveSemanticType(final String semanticType) throws ObjectCreatorException {
		try {
			if (semanticType.endsWith("[]")) {
				Object arrayObj = Array.newInstance(
						resolveSemanticType(semanticType.substring(0, semanticType.length() - 2)), 1);
				return arrayObj.getClass();
			}
			return semanticTypeResolver.resolveSemanticType(semanticType);
		} catch (ClassNotFoundException e) {
			throw new ObjectCreatorException(semanticType, "Class not found: " + e.getMessage());
		}
	}

	/**
	 * Collects declared fields of every class up the superclass chain, including private ones,
	 * with subclass fields before superclass fields.
	 */
	private List<Field> getClassFields(Class<?> cl, List<Field> list) {

		Field fields[];
		fields = cl.getDeclaredFields();

		Collections.addAll(list, fields);
		if (cl.getSuperclass() != null) {
			list = getClassFields(cl.getSuperclass(), list);
		}
		return list;
	}

	/**
	 * Delegates to the provider, whose instantiation strategy decides whether constructors run.
	 */
	private Object createInstance(Class<?> clazz) throws ObjectAccessException {
		return reflectionProvider.newInstance(clazz);
	}

}
