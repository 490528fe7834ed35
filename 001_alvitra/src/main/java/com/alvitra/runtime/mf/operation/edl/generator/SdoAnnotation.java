/*
 * Holds an annotation type with its members as ordered name/value pairs of String, Integer or
 * string-list values. toString renders it as source, and the Javassist compiler turns the same
 * pairs into bytecode members.
 */
package com.alvitra.runtime.mf.operation.edl.generator;

import com.alvitra.lib.utils.Pair;

import java.util.ArrayList;
import java.util.List;

public class SdoAnnotation {

    private String type;
    private List<Pair> values;


    /**
     * The type is used verbatim, both as the bytecode annotation type and for exact-match lookup
     * in getAnnotation.
     */
    public SdoAnnotation(final String type) {
        values = new ArrayList<Pair>();
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void addValue(final String name, final String value) {
        values.add( new Pair(name, value) );
    }

    public void addValue(final String name, final Integer value) {
        values.add( new Pair(name, value) );
    }

    /**
     * The list is stored as given, so later changes to it show up in the output.
     */
    public void addValue(final String name, final List<String> values) {
        this.values.add( new Pair(name, values) );
    }

    public List<Pair> getValues(){
        return values;
    }

    public String toString(){
        StringBuffer result = new StringBuffer();
        result.append("@").append(type);
        if(values.size() >0) {
            result.append("(");
            for (Pair entry : values) {
                if (entry.second instanceof String) {
                    result.append(entry.first).append(" = ").append("\"").append(entry.second).append("\"").append(", ");
                } else if (entry.second instanceof Integer) {
                    result.append(entry.first).append(" = ").append(entry.second).append(", ");
                } else if (entry.second instanceof List) {
                    result.append(entry.first).append(" = ").append("{");
                    for (String value : (List<String>) entry.second) {
                        result.append("\"").append(value).append("\"").append(", ");
                    }
                    result.delete(result.length() - 2, result.length());
                    result.append("}").append(", ");
                }
            }
            result.delete(result.length() - 2, result.length());
            result.append(")");
        }
        return result.toString();
    }

}
