/*
 * Compiles SdoClass models to class-file bytes using one Javassist ClassPool. The pool searches
 * the system path and the given loader. Both pool-using methods are synchronized because they
 * share that pool. compile reuses a CtClass already in the pool, or makes one, and then sets the
 * class version, superclass and interfaces. It then adds fields, constructors, methods and
 * annotations before taking the bytes. removeClass resets a top-level class so that a later
 * compile starts from an empty class.
 */
package com.alvitra.runtime.mf.operation.edl.generator;

import com.alvitra.lib.utils.Pair;

import java.io.IOException;
import java.util.List;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.CtNewMethod;
import javassist.LoaderClassPath;
import javassist.Modifier;
import javassist.NotFoundException;
import javassist.bytecode.AnnotationsAttribute;
import javassist.bytecode.ClassFile;
import javassist.bytecode.ConstPool;
import javassist.bytecode.annotation.Annotation;
import javassist.bytecode.annotation.ArrayMemberValue;
import javassist.bytecode.annotation.IntegerMemberValue;
import javassist.bytecode.annotation.StringMemberValue;

public class JavassistSdoCompiler implements SdoCompiler {

    private ClassPool classPool;
    private ClassLoader classLoader;

    public JavassistSdoCompiler(final ClassLoader classLoader){
        this.classLoader = classLoader;
        // ClassPool(true) includes the system class path; the loader's path is appended after it
        // for classes only that loader can see.
        classPool = new ClassPool(true);
        classPool.appendClassPath(new LoaderClassPath(classLoader));
    }

    @Override
    public ClassLoader getClassLoader(){
        return classLoader;
    }

    @Override
    public synchronized void removeClass(final SdoClass sdoClass) {
        if(!(sdoClass instanceof SdoNestedClass)){
            CtClass clazz = classPool.getOrNull(sdoClass.getFullClassName());
            if(clazz != null) {
                clazz.defrost();
                clazz.detach();
                clazz =  classPool.makeClass(sdoClass.getFullClassName());
            }
        }
    }

    @Override
    public synchronized byte[] compile(final SdoClass sdoClass) throws CompilerException {
        try {
            ConstPool constPool = null;
            CtClass clazz;

            if(sdoClass instanceof SdoNestedClass){
                clazz = classPool.getOrNull(((SdoNestedClass)sdoClass).getParentClass().getFullClassName());
                if(clazz == null) {
                    clazz =  classPool.makeClass(((SdoNestedClass)sdoClass).getParentClass().getFullClassName());
                }
                // Javassist makes a static nested class inside the parent; its binary name becomes
                // the parent's name plus "$" and this name.
                clazz = clazz.makeNestedClass(sdoClass.getClassName(), true);

            } else {
                clazz = classPool.getOrNull(sdoClass.getFullClassName());
                if(clazz == null) {
                    clazz =  classPool.makeClass(sdoClass.getFullClassName());
                }
            }
            // Every compiled class is set plain public; the model's own modifier fields are not
            // read here.
            clazz.setModifiers(Modifier.PUBLIC);

            ClassFile classFile = clazz.getClassFile();
            classFile.setVersionToJava5();
            constPool = classFile.getConstPool();

            // The superclass and each interface must resolve in the pool; otherwise
            // NotFoundException becomes a CompilerException saying the file was not found.
            if (sdoClass.getSuperclass()!=null && sdoClass.getSuperclass().length()>0) {
                clazz.setSuperclass(classPool.getCtClass(sdoClass.getSuperclass()));
            }
            if (sdoClass.getInterfaces()!=null && sdoClass.getInterfaces().size()>0) {
                CtClass[] ctInterfaces = new CtClass[sdoClass.getInterfaces().size()];
                int i = 0;
                for(String interf : sdoClass.getInterfaces()) {
                    ctInterfaces[i++] = classPool.getCtClass(interf);
                }
                clazz.setInterfaces(ctInterfaces);
            }

            for(SdoField field : sdoClass.getFields()) {
                // Compiles the field declaration from its source text; annotations are attached
                // afterwards as bytecode, not parsed from the text.
                CtField ctField = CtField.make(field.getPureCode(), clazz);
                clazz.addField(ctField);
                if (field.getAnnotations()!=null && field.getAnnotations().size()>0) {
                    ctField.getFieldInfo().addAttribute(makeAnnotations(constPool, field.getAnnotations()));
                }

            }

            for(SdoConstructor constructor : sdoClass.getConstructors()) {
                // Each constructor model becomes a constructor with no parameters, holding only
                // the model's body.
                CtConstructor ctconstructor = new CtConstructor(new CtClass[0], clazz) ;
                ctconstructor.setBody(constructor.getBody());
                clazz.addConstructor(ctconstructor);
            }

            for(SdoMethod method : sdoClass.getMethods()) {
                clazz.addMethod(CtNewMethod.make(method.getPureCode(), clazz));
            }


            if (sdoClass.getAnnotations()!=null && sdoClass.getAnnotations().size()>0) {
                clazz.getClassFile().addAttribute(makeAnnotations(constPool, sdoClass.getAnnotations()));
            }
            // Javassist freezes the class after toBytecode; removeClass defrosts it before it is
            // changed again.
            byte[] bytes = clazz.toBytecode();

            return bytes;

        } catch (NotFoundException e) {
            throw new  CompilerException("Compilation error, file not found: " + e.getMessage());
        } catch (CannotCompileException e) {
            throw new CompilerException("Compilation error, cannot compile: " + e.getMessage());
        } catch (IOException e) {
            throw new CompilerException("Compilation error, io exception: " + e.getMessage());
        }
    }


    /**
     * Packs all the given annotations into one runtime-visible attribute. Each pair is turned into
     * a member by value type: a String becomes a string member, an Integer an int member, and a
     * List an array of strings. Values of other types add no member. Example: ("name","x") and
     * ("ids",["a","b"]) give name="x" and ids={"a","b"}.
     */
    protected AnnotationsAttribute makeAnnotations(ConstPool constPool, List<SdoAnnotation> sdoAnnotations) {

        AnnotationsAttribute attribute  =  new AnnotationsAttribute(constPool, AnnotationsAttribute.visibleTag);

        for (SdoAnnotation sdoAnnotation : sdoAnnotations) {
            Annotation annotation = new Annotation(sdoAnnotation.getType(), constPool);

            for (Pair entry : sdoAnnotation.getValues()) {
                if (entry.second instanceof String) {
                    annotation.addMemberValue((String)entry.first, new StringMemberValue((String)entry.second, constPool));
                } else if (entry.second instanceof Integer){
                    annotation.addMemberValue((String)entry.first, new IntegerMemberValue(constPool, (Integer)entry.second));
                } if (entry.second instanceof List){
                    ArrayMemberValue arrayMemberValue = new ArrayMemberValue(constPool);
                    StringMemberValue values[] = new StringMemberValue[((List)entry.second).size()];

                    int i = 0;
                    // Elements are cast to String, so a list holding anything else throws
                    // ClassCastException.
                    for(String value : (List<String>)entry.second) {
                        values[i++] = new StringMemberValue(value, constPool);
                    }

                    arrayMemberValue.setValue(values);
                    annotation.addMemberValue((String)entry.first, arrayMemberValue);
                }
            }
            attribute.addAnnotation(annotation);
        }
        return attribute;
    }
}
