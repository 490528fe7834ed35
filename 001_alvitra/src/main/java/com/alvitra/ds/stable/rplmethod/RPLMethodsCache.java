/*
 * Declares four queries that return RPLMethodInfo records for a class, by name or in full, each
 * with a WithInherited variant. RPLMethodInfo pairs a reflected Method with its RPLMethod
 * annotation and reads its metadata from that annotation.
 */
package com.alvitra.ds.stable.rplmethod;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public interface RPLMethodsCache {
    List<RPLMethodInfo> lookupMethod(Class<?> parent, String name);
    List<RPLMethodInfo> lookupMethodWithInherited(Class<?> parent, String name);
    List<RPLMethodInfo> listMethods(Class<?> parent);
    List<RPLMethodInfo> listMethodsWithInherited(Class<?> parent);

    /**
     * Holds the method together with the annotation read from it; both are set once in the
     * constructor.
     */
    public static class RPLMethodInfo {
        private Method method;
        private RPLMethod rplMethod;

        public RPLMethodInfo(Method method, RPLMethod rplMethod) {
            this.method = method;
            this.rplMethod = rplMethod;
        }

        public Method method() { return method; }
        public String name() { return method.getName(); }
        public String syntax() { return rplMethod.syntax(); }
        public String description() { return rplMethod.description(); }
        public String returnType() { return rplMethod.returnType(); }
        /**
         * A missing or empty array, or a single null or empty string, gives null, so callers must
         * handle null rather than an empty list; otherwise a new mutable copy is returned.
         */
        public List<String> samples() {
            String[] ret = rplMethod.samples();
            if(ret == null || ret.length == 0 || (ret.length == 1 && (ret[0] == null || ret[0].length() == 0))) return null;
            else return new ArrayList<String>(Arrays.asList(ret));
        }

        /**
         * Equality uses only the wrapped Method, so two infos holding different annotations for
         * the same method count as equal, which removeAll in the cache relies on.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof RPLMethodInfo)) return false;

            RPLMethodInfo that = (RPLMethodInfo) o;

            return Objects.equals(method, that.method);
        }

        @Override
        public int hashCode() {
            return Objects.hash(method);
        }
    }

}
