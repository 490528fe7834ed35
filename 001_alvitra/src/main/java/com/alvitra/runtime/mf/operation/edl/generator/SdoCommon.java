/*
 * Base for generated classes and members: it holds the modifier keyword, the
 * static/final/synchronized/abstract flags, annotations and javadoc. getCode builds the
 * declaration prefix that subclasses put before their own text. The full form puts the javadoc and
 * each annotation on its own line; the pure form omits both.
 */
package com.alvitra.runtime.mf.operation.edl.generator;

import com.alvitra.runtime.mf.operation.edl.javadoc.JavaDoc;

import java.util.ArrayList;
import java.util.List;

public class SdoCommon {
    private String modifier;
    private boolean isStatic;
    private boolean isSynchronized;
    private boolean isAbstract;
    private boolean isFinal;

    /**
     * Stays null until the first addAnnotation, so getAnnotations returns null, not an empty list,
     * for an unannotated element.
     */
    private List<SdoAnnotation> annotations;
    private JavaDoc javaDoc;


    public String getModifier() {
        return modifier;
    }

    public void setModifier(String modifier) {
        this.modifier = modifier;
    }

    public boolean isStatic() {
        return isStatic;
    }

    public void setStatic(boolean aStatic) {
        isStatic = aStatic;
    }

    public boolean isFinal() {
        return isFinal;
    }

    public void setFinal(boolean aFinal) {
        isFinal = aFinal;
    }

    public boolean isSynchronized() {
        return isSynchronized;
    }

    public void setSynchronized(boolean aSynchronized) {
        isSynchronized = aSynchronized;
    }

    public boolean isAbstract() {
        return isAbstract;
    }

    public void setAbstract(boolean anAbstract) {
        isAbstract = anAbstract;
    }

    public List<SdoAnnotation> getAnnotations() {
        return annotations;
    }

    public void addAnnotation(final SdoAnnotation annotation) {
        if (annotations==null) {
            annotations = new ArrayList<SdoAnnotation>();
        }
        annotations.add(annotation);
    }

    /**
     * Returns the first annotation whose type equals the name exactly, or null when none match or
     * none were added.
     */
    public SdoAnnotation getAnnotation(final String name) {
        if (annotations==null) {
            return null;
        }
        for(SdoAnnotation annotation:annotations) {
            if(annotation.getType().equals(name)) {
                return annotation;
            }
        }
        return null;
    }

    public boolean containsAnnotation(final String name) {
        return getAnnotation(name)!=null;
    }

    public JavaDoc getJavaDoc() {
        return javaDoc;
    }

    public void setJavaDoc(JavaDoc javaDoc) {
        this.javaDoc = javaDoc;
    }

    public String getPureCode() {
        return getCode(true);
    }

    /**
     * The keywords always appear in the order static, final, synchronized, abstract, each followed
     * by a space. Modifier "public" with static and final set gives "public static final ".
     */
    protected String getCode(boolean pure) {
        StringBuffer result = new StringBuffer();
        if (!pure) {
            if (javaDoc!=null) {
                result.append(javaDoc.toString()).append("\n");
            }
            if (annotations!=null && annotations.size()>0) {
                for(SdoAnnotation annotation:annotations) {
                    result.append(annotation.toString()).append("\n");
                }
            }
        }

        if (modifier!=null && modifier.length()>0) {
            result.append(modifier).append(" ");
        }
        if (isStatic) {
            result.append("static ");
        }
        if (isFinal) {
            result.append("final ");
        }
        if (isSynchronized) {
            result.append("synchronized ");
        }
        if (isAbstract) {
            result.append("abstract ");
        }
        return result.toString();
    }

    public String toString() {
        return getCode(false);
    }
}
