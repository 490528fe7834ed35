/*
 * Models a generated class: package, name, superclass, interfaces, fields, constructors, methods
 * and nested classes. It renders them as indented Java source. The lists returned by the getters
 * are the live ones that the compiler iterates. getCode writes the package line and the modifiers
 * from SdoCommon. It then writes the class header and, inside the braces, nested classes, fields,
 * constructors and methods, each indented three spaces. The pure form drops only the class's own
 * javadoc and annotations; members are always rendered with their full toString.
 */
package com.alvitra.runtime.mf.operation.edl.generator;

import com.alvitra.Trace;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class SdoClass extends SdoCommon {

    private String className;
    private String packageName;

    private String superclass;
    /**
     * A TreeSet keeps interfaces unique and sorted, so {"Serializable","Comparable"} renders as
     * "implements Comparable, Serializable".
     */
    private Set<String> interfaces;
    private List<SdoField> fields;
    private List<SdoConstructor> constructors;
    private List<SdoMethod> methods;
    private List<SdoNestedClass> nestedClasses;


    /**
     * An empty package makes getFullClassName return the bare class name.
     */
    public SdoClass(String className) {
        this("", className);
    }

    public SdoClass(String packageName, String className) {
        interfaces = new TreeSet<String>();
        fields = new ArrayList<SdoField>();
        constructors = new ArrayList<SdoConstructor>();
        methods = new ArrayList<SdoMethod>();
        nestedClasses = new ArrayList<SdoNestedClass>();

        this.className = className;
        this.packageName = packageName;
        // A null package is turned into "", so later length checks never see null.
        if (this.packageName==null) {
            this.packageName =  "";
        }
        // Classes default to public; callers may override this through setModifier.
        setModifier("public");
    }

    public String getClassName() {
        return className;
    }

    /**
     * "a.b" with "C" gives "a.b.C"; an empty package gives "C".
     */
    public String getFullClassName() {
        if(packageName.length() == 0)
            return className;
        return packageName + "." + className;
    }

    public String getPackageName() {
        return packageName;
    }


    public String getSuperclass() {
        return superclass;
    }

    public void setSuperclass(String superclass) {
        this.superclass = superclass;
    }

    public Set<String> getInterfaces() {
        return interfaces;
    }

    /**
     * Replaces all interfaces, whereas addInterfaces merges into the current set.
     */
    public void setInterfaces(String[] interfaces) {
        this.interfaces = new TreeSet<String>();
        Collections.addAll(this.interfaces, interfaces);
    }

    public void addInterfaces(String[] interfaces) {
        Collections.addAll(this.interfaces, interfaces);
    }

    public void addInterface(String interfaceName){
        this.interfaces.add(interfaceName);
    }

    public void addField(SdoField field){
        fields.add(field);
    }

    public List<SdoField> getFields() {
        return fields;
    }

    public void addMethod(SdoMethod method){
        methods.add(method);
    }

    public List<SdoMethod> getMethods() {
        return methods;
    }

    public void addConstructor(SdoConstructor method){
        constructors.add(method);
    }

    public List<SdoConstructor> getConstructors() {
        return constructors;
    }

    /**
     * An equal nested class is added only once, so repeat registration does not duplicate output
     * or compile work.
     */
    public void addNestedClass(SdoNestedClass sdoNestedClass){
        if(!nestedClasses.contains(sdoNestedClass))
            nestedClasses.add(sdoNestedClass);
    }

    public List<SdoNestedClass> getNestedClasses(){
        return nestedClasses;
    }

    @Override
    public String getPureCode() {
        return getCode(true, true);
    }

    /**
     * bPure is handed to SdoCommon only, where it hides the class's javadoc and annotations;
     * bPackage controls the package line.
     */
    protected String getCode(boolean bPure, boolean bPackage) {
        StringBuilder result = new StringBuilder();

        if (bPackage && packageName!=null && packageName.length()>0) {
            result.append("package ").append(packageName).append(";\n\n");
        }

        result.append(super.getCode(bPure));

        result.append("class ").append(className);

        if (superclass!=null && superclass.length()>0) {
            result.append(" extends ").append(superclass);
        }

        if (interfaces!=null && interfaces.size()>0) {
            result.append(" implements ");
            for(String interf : interfaces) {
                result.append(interf).append(", ");
            }
            // Cuts the trailing ", " left after the last interface.
            result.delete(result.length()-2, result.length());
        }


        result.append("\n{\n");

        // Nested classes come before fields; each section is re-indented line by line by allign.
        allign(result, "   ", toStringNestedClasses());
        allign(result, "   ", toStringFields());

        result.append("\n");
        allign(result, "   ", toStringConstructors());

        result.append("\n");
        allign(result, "   ", toStringMethods());

        result.append("}\n");
        return result.toString();
    }


    @Override
    public String toString() {
        return getCode(false, true);
    }

    public String toStringNestedClasses() {
        StringBuffer result = new StringBuffer();

        for(SdoNestedClass sdoNestedClass : nestedClasses) {
            result.append(sdoNestedClass.toString()).append("\n\n");
        }
        return result.toString();
    }

    public String toStringFields() {
        StringBuffer result = new StringBuffer();

        for(SdoField field : fields) {
            result.append(field.toString()).append("\n\n");
        }
        return result.toString();
    }

    public String toStringConstructors() {
        StringBuffer result = new StringBuffer();
        for(SdoConstructor contructor : constructors) {
            result.append(contructor.toString()).append("\n").append("\n");
        }
        return result.toString();
    }

    public String toStringMethods() {
        StringBuffer result = new StringBuffer();
        for(SdoMethod method : methods) {
            result.append(method.toString()).append("\n").append("\n");
        }
        return result.toString();
    }

    /**
     * Prefixes each non-empty line with the indent and ends every line with '\n'. "int a;\n\nint
     * b;" becomes "   int a;\n\n   int b;\n". A read failure is only logged, leaving the part
     * already appended.
     */
    public static void allign(StringBuilder result, String ident, String str) {

        BufferedReader reader = new BufferedReader(new StringReader(str));
        String temp;
        try {
            while ((temp = reader.readLine()) != null) {
                if (temp.length()>0) {
                    result.append(ident);
                }
                result.append(temp).append('\n');
            }
        } catch (Exception e) {
            Trace.logError(SdoClass.class, e.getMessage());
        }
    }
}
