/*
 * Completes dotted entity paths inside a semantic type's class for the ENTITY parameter of
 * "describe type". The class is resolved lazily from the type name; for a prefix such as
 * "address.str", the part before the last dot is resolved to a class via a "//address" path, and
 * the rest filters that class's non-static, non-synthetic field names. A field matched exactly or
 * as the single prefix match is completed further: a complex field gains a trailing dot, and an
 * array or collection gains "[0]." when its element type is complex. The typed path is then put
 * back in front of each candidate before building suggestions.
 */
package com.alvitra.runtime.mf.operation.type;

import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.PrefixCompleter;
import com.alvitra.slex.lang.completion.Suggestion;
import com.alvitra.slex.lang.completion.TokenSuggestion;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.stream.Collectors;

/**
 * typeClass is replaced by the class at each resolved path, so an instance tracks only the prefix
 * most recently completed.
 */
public class EntityCompleter implements PrefixCompleter {
    private RuntimeContext context;
    private String typeName;
    private Class<?> typeClass;

    public EntityCompleter(RuntimeContext context) {
        this.context = context;
    }

    @Override
    public DSLCompletion complete(String prefix) {
        DSLCompletion completion = new DSLCompletion();
        try {
            // Resolved once from the type name; if the type is not found, typeClass stays null
            // unless set through setTypeClass.
            if (typeClass == null) {
                SemanticType sdc = context.getSemanticTypeCache().lookupSemanticType(typeName);
                if (sdc != null) {
                    typeClass = ClassUtils.loadClass(sdc.getClassName(), context.getSystemClassLoaderChain());
                }
            }
            String filter = prefix;
            String path = "";
            boolean hasBracket = false;
            // Only the last dot splits, so "a.b.c" gives path "a.b", resolved via "//a/b", and
            // filter "c".
            int index = filter.lastIndexOf('.');
            if (index != -1) {
                path = filter.substring(0, index);
                filter = filter.substring(index + 1);
                String spath = "//" + path.replace('.', '/');
                typeClass = context.getSDRManagerFactory().createManager().getTypeAtPath(spath, typeClass);
            }
            // A bracket means the user is indexing, so the name before it is kept but no
            // field-name candidates are listed, for example "items[" gives filter "items".
            if (filter.indexOf('[') != -1) {
                filter = filter.substring(0, filter.indexOf('['));
                hasBracket = true;
            }
            List<String> entities = new ArrayList<>();
            List<Field> fields = getAllFields(typeClass);
            String finalFilter = filter;
            if (!hasBracket) {
                entities.addAll(
                        fields.stream().map(Field::getName).filter(n -> n.startsWith(finalFilter)).collect(Collectors.toList()));
            }
            // An exact name match wins; otherwise a single prefix match, such as "str" matching
            // only "street", is treated as that field and its full name replaces the filter.
            Field field = fields.stream().filter(f -> f.getName().equals(finalFilter)).findAny().orElse(null);
            if (field == null && entities.size() == 1) {
                field = fields.stream().filter(f -> f.getName().startsWith(finalFilter)).findAny().orElse(null);
                filter = entities.get(0);
            }

            if (field != null) {
                Class<?> fieldType = field.getType();
                // Primitive-like fields are complete as they are and get no extra candidate.
                if (!isPrimitive(fieldType)) {
                    // array or collection
                    if (fieldType.isArray() || Collection.class.isAssignableFrom(fieldType)) {
                        try {
                            // descend into the element type when it is not primitive
                            Class<?> firstElementType = context.getSDRManagerFactory().createManager()
                                    .getTypeAtPath("//" + filter + "[0]", typeClass);
                            // For "items" whose element type is complex, the candidate becomes
                            // "items[0]."; if the lookup fails or the element is primitive-like,
                            // it stays "items".
                            if (firstElementType != null && !isPrimitive(firstElementType)) {
                                filter = filter + "[0].";
                            }
                        } catch (Exception ignore) {
                        }
                        // Extended candidates go first in the list, ahead of the plain name
                        // matches.
                        entities.add(0, filter);
                    } else {
                        // complex object
                        entities.add(0, filter + ".");
                    }
                }
            }
            if (path.length() > 0) {
                String finalPath = path;
                entities = entities.stream().map(e -> finalPath + "." + e).collect(Collectors.toList());
            }
            // A null result means no completion can be built, and no suggestions are added.
            completion = DSLCompletion.buildPrefixAndCompletion(prefix, entities);
            if (completion != null) {
                for (String name : entities) {
                    Suggestion s = new TokenSuggestion(name).setOffset(prefix);
                    completion.addSuggestion(s);
                }
                completion.checkAndCompress();
                completion.moveSingleSuggestionToCompletion();
            }
        } catch (Exception e) {
            // Any failure is returned inside the completion rather than thrown.
            completion.setException(e);
        }

        return completion;
    }

    /**
     * Treats primitives, boxed types, numbers, String, Class, the date and time classes and Timer
     * as leaves that are not descended into.
     */
    public static boolean isPrimitive(Class<?> clazz) {
        return clazz.isPrimitive() || Number.class.isAssignableFrom(clazz) || clazz.equals(String.class)
                || clazz.equals(Class.class) || TypeFactory.unwrapBoxer(clazz).isPrimitive() || clazz == Date.class
                || clazz == Timer.class || clazz == java.sql.Date.class || clazz == Time.class
                || clazz == Timestamp.class;
    }

    /**
     * Static and synthetic fields are dropped, leaving only instance fields as entity candidates.
     */
    private static List<Field> getAllFields(Class<?> clazz) {
        return ClassUtils.getAllFields(clazz).stream()
                .filter(field -> !field.isSynthetic() && !Modifier.isStatic(field.getModifiers()))
                .collect(Collectors.toList());
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public void setTypeClass(Class<?> typeClass) {
        this.typeClass = typeClass;
    }
}
