/*
 * Builds one SdoClass model step by step and caches the bytecode compiled from it. Every added
 * field, method or nested class clears the cache, so the next compile or getByteCode call rebuilds
 * it. Observers are told about the class when they register, and about each later constructor,
 * field and method. compile asks the SdoCompiler to drop its earlier version of the class,
 * compiles the nested classes and then the outer class, and stores each result under its
 * class-file path in a jar. getByteCodeWithClassNames returns the same bytes keyed by full class
 * name.
 */
package com.alvitra.runtime.mf.operation.edl.generator;

import com.alvitra.runtime.mf.operation.edl.DataField;
import com.alvitra.runtime.mf.operation.edl.EDLException;
import com.alvitra.runtime.mf.operation.edl.SdoUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AbstractSdoGenerator {

    /**
     * Callbacks for watching the class as it is built. The mutating methods call them
     * synchronously, in the order the observers registered.
     */
    public interface GeneratorObserver {
        public void onCreateClass(SdoClass clazz);
        public void onCreateConstructor(SdoConstructor constructor);
        public void onAddField(SdoField sdoField, DataField dataField);
        public void onAddMethod(SdoMethod method);
    }


    private SdoClass sdoClass;
    private SdoConstructor sdoConstructor;
    protected SdoCompiler sdoCompiler;

    /**
     * Compiled bytes keyed by class-file path in a jar. Null means stale: each add method resets
     * it, so the next read recompiles.
     */
    private Map<String, byte[]> compiledClasses;
    private List<GeneratorObserver> observers = null;


    public AbstractSdoGenerator(SdoCompiler sdoCompiler, String packageName, String className) {
        this.sdoCompiler = sdoCompiler;
        sdoClass = new SdoClass(packageName, className);
    }

    /**
     * The list is created on the first registration. The new observer is told of the class at
     * once, so it gets onCreateClass even when it joins late.
     */
    public void addObserver(GeneratorObserver observer) {
        if (observers==null) {
            observers = new ArrayList<GeneratorObserver>();
        }
        observers.add(observer);
        observer.onCreateClass(sdoClass);
    }

    /**
     * Creates at most one constructor, lazily, and registers it on the class; later calls return
     * the same instance. Observers that register after it exists are not told of it.
     */
    public SdoConstructor getSdoConstructor() {
        if (sdoConstructor==null) {
            sdoConstructor = new SdoConstructor(sdoClass);
            sdoClass.addConstructor(sdoConstructor);
            if (observers!=null) {
                for(GeneratorObserver observer: observers) {
                    observer.onCreateConstructor(sdoConstructor);
                }
            }
        }
        return sdoConstructor;
    }

    /**
     * Same as the two-argument form with no data field, so observers receive null for it.
     */
    protected void addField(SdoField sdoField) {
        addField(sdoField, null);
    }

    protected void addField(SdoField sdoField, DataField dataField) {
        compiledClasses = null;
        sdoClass.addField(sdoField);
        if (observers!=null) {
            for(GeneratorObserver observer: observers) {
                observer.onAddField(sdoField, dataField);
            }
        }
    }

    protected void addMethod(SdoMethod method) {
        compiledClasses = null;
        sdoClass.addMethod(method);
        if (observers!=null) {
            for(GeneratorObserver observer: observers) {
                observer.onAddMethod(method);
            }
        }
    }

    /**
     * Only resets the bytecode cache; no observer callback covers nested classes.
     */
    protected void addNestedClass(SdoNestedClass sdoNestedClass){
        compiledClasses = null;
        sdoClass.addNestedClass(sdoNestedClass);
    }


    public static String getSetterForField(String fieldName){
        return "set" + methodSuffixForField(fieldName);
    }

    public static String getGetterForField(String fieldName){
        return "get" + methodSuffixForField(fieldName);
    }

    /**
     * Upper-cases only the first character: "name" gives "Name", so the getter is "getName" and
     * the setter "setName". An empty name fails in charAt(0).
     */
    public static String methodSuffixForField(String fieldName){
        return Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
    }

    public SdoClass getSdoClass() {
        return sdoClass;
    }

    public String getSourceCode() {
        return sdoClass.toString();
    }

    public void compile()
                    throws EDLException {
        try{
            // Nothing happens while the cache is filled, so repeated calls cost nothing until the
            // model changes.
            if (compiledClasses==null) {

                // Drops the compiler's earlier copy of this class first, so members from a
                // previous compile are not compiled in a second time.
                sdoCompiler.removeClass(sdoClass);

                compiledClasses = new HashMap();
                // Nested classes are compiled first. In the Javassist compiler, each one creates
                // the outer class in the pool if it is absent, and the outer compile below then
                // reuses it.
                for(SdoNestedClass nestedClass : sdoClass.getNestedClasses()){
                    compiledClasses.put(
                                    SdoUtils.getNestedClassPathInJar(nestedClass.getParentClass().getFullClassName(), nestedClass.getClassName()),
                                    sdoCompiler.compile(nestedClass)
                                  );
                }
                compiledClasses.put(SdoUtils.getClassPathInJar(sdoClass.getFullClassName()), sdoCompiler.compile(sdoClass));
            }
        } catch (CompilerException e){
            // Only the message is carried over; the original exception is not attached.
            throw new  EDLException(e.getMessage());
        }

    }

    /**
     * Returns the cached map itself, compiling first if needed. A later addition replaces the
     * field with a new map rather than changing the one returned here.
     */
    public Map<String, byte[]> getByteCode()
           throws EDLException {
       if (compiledClasses==null) {
           compile();
       }
       return compiledClasses;
    }

    /**
     * Builds a new map whose keys are the jar paths turned into full class names; the cache keeps
     * its path keys.
     */
    public Map<String, byte[]> getByteCodeWithClassNames()
            throws EDLException {
        if (compiledClasses==null) {
            compile();
        }
        Map<String, byte[]> result = new HashMap<String, byte[]>();
        for(Map.Entry<String, byte[]> entry : compiledClasses.entrySet()) {
            result.put(SdoUtils.convertClassPathInJarToFullClassName(entry.getKey()), entry.getValue());
        }
        return result;
     }

    public String getSourceCodePathInJar() {
        return SdoUtils.getSrcPathInJar(
                SdoUtils.makeFullClassName(sdoClass.getPackageName(), sdoClass.getClassName())
        );
    }

}
