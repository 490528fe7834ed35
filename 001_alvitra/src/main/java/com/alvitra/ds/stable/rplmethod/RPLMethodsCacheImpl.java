/*
 * Builds, by reflection, a map from each registered class to the RPLMethod-annotated methods found
 * on it, its superclasses below Object and its interfaces, then answers lookups from that map.
 * addMethodsForClass must run before a class is visible; results are new lists, never null. All
 * methods hold the instance lock.
 */
package com.alvitra.ds.stable.rplmethod;

import com.alvitra.lib.utils.ClassUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class RPLMethodsCacheImpl implements RPLMethodsCache {
    /**
     * Each value is that class's complete list, inherited entries included, so one method can sit
     * under many keys.
     */
    private Map<Class<?>, List<RPLMethodInfo>> methods = new HashMap<Class<?>, List<RPLMethodInfo>>();

    public RPLMethodsCacheImpl() {

    }

    /**
     * Registering again replaces the old entry, but an empty result stores nothing and leaves any
     * previous entry in place.
     */
    public synchronized void addMethodsForClass(Class<?> clazz) {
        List<RPLMethodInfo> list = new ArrayList<RPLMethodInfo>();
        doAddMethodsForClass(clazz, list);
        if(list.size() > 0) methods.put(clazz, list);
    }

    public synchronized void doAddMethodsForClass(Class<?> clazz, List<RPLMethodInfo> list) {
        for(Method method : clazz.getDeclaredMethods()) {
            RPLMethod rplMethod = ClassUtils.getAnnotationOnMethod(method, RPLMethod.class);
            // The walk reaches a class before its ancestors, so an ancestor's method with the same
            // name, parameters and identical return type replaces the descendant's entry; a
            // descendant with a narrower return type is kept and the ancestor's is added beside
            // it.
            if(rplMethod != null) {
                // Replace earlier entries with the same name, parameters and a compatible return type
                List<RPLMethodInfo> toRemove = list.stream()
                        .filter(info -> info.method().getName().equals(method.getName())
                                && Arrays.equals(info.method().getParameterTypes(), method.getParameterTypes())
                                && info.method().getReturnType().isAssignableFrom(method.getReturnType()))
                        .collect(Collectors.toList());
                list.removeAll(toRemove);
                list.add(new RPLMethodInfo(method, rplMethod));
            }
        }
        if(clazz.getSuperclass() != null && clazz.getSuperclass() != Object.class) doAddMethodsForClass(clazz.getSuperclass(), list);
        // An interface reached along several paths is scanned again, but its methods then replace
        // their own earlier entries, so each appears once.
        for(Class<?> i : clazz.getInterfaces()) doAddMethodsForClass(i, list);
    }

    @Override
    public synchronized List<RPLMethodInfo> lookupMethod(Class<?> parent, String name) {
        List<RPLMethodInfo> result = new ArrayList<RPLMethodInfo>();
        List<RPLMethodInfo> parentMethods = methods.get(parent);
        if(parentMethods != null) {
            for (RPLMethodInfo methodInfo : parentMethods) {
                if (methodInfo.name().equals(name)) {
                    result.add(methodInfo);
                }
            }
        }
        return result;
    }

    /**
     * Scans every registered class that is parent or a subtype, so parent need not be registered;
     * a method stored under several matching keys comes back once per key, in HashMap order.
     */
    @Override
    public synchronized List<RPLMethodInfo> lookupMethodWithInherited(Class<?> parent, String name) {
        List<RPLMethodInfo> result = new ArrayList<RPLMethodInfo>();
        for(Map.Entry<Class<?>, List<RPLMethodInfo>> entry : methods.entrySet()) {
            if(!parent.isAssignableFrom(entry.getKey())) continue;
            for(RPLMethodInfo methodInfo : entry.getValue()) {
                if(methodInfo.name().equals(name)) {
                    result.add(methodInfo);
                }
            }
        }
        return result;
    }

    @Override
    public synchronized List<RPLMethodInfo> listMethods(Class<?> parent) {
        List<RPLMethodInfo> result = new ArrayList<RPLMethodInfo>();
        List<RPLMethodInfo> parentMethods = methods.get(parent);
        if(parentMethods != null) result.addAll(parentMethods);
        return result;
    }

    @Override
    public synchronized List<RPLMethodInfo> listMethodsWithInherited(Class<?> parent) {
        List<RPLMethodInfo> result = new ArrayList<RPLMethodInfo>();
        for(Map.Entry<Class<?>, List<RPLMethodInfo>> entry : methods.entrySet()) {
            if(!parent.isAssignableFrom(entry.getKey())) continue;
            result.addAll(entry.getValue());
        }
        return result;
    }

    /**
     * Uses no cache: wraps one method directly, or returns null when it has no RPLMethod
     * annotation.
     */
    public static RPLMethodInfo getRPLMethodInfo(Method method) {
        RPLMethod rplMethod = ClassUtils.getAnnotationOnMethod(method, RPLMethod.class);
        return rplMethod != null ? new RPLMethodInfo(method, rplMethod) : null;
    }
}
