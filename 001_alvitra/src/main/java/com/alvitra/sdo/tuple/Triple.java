/*
 * Holds three arbitrary objects, set only by the constructor, with value semantics. equals
 * compares each part with Utils.equalsNullSafe and hashCode combines them with Objects.hash in the
 * same order, so equal triples hash alike whenever their parts do. clone copies deeply only the
 * parts that are CloneableObject and shares the rest.
 */
package com.alvitra.sdo.tuple;

import com.alvitra.lib.utils.Utils;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.CloneableObject;

import java.util.Objects;

/**
 * Subject/predicate/object triple, a link of a graph; any part may be null and equality compares
 * all three parts null-safely.
 */
public class Triple extends CloneableDataObject {

    private Object subject;
    private Object predicate;
    private Object object;

    public Triple(){
        super();
    }

    public Triple(Object subject, Object predicate, Object object){
        super();
        this.subject = subject;
        this.predicate = predicate;
        this.object = object;
    }

    public Object getSubject() {
        return subject;
    }

    public Object getPredicate() {
        return predicate;
    }

    public Object getObject() {
        return object;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || (other instanceof Triple && Utils.equalsNullSafe(this.subject, ((Triple)other).subject)
                && Utils.equalsNullSafe(this.predicate, ((Triple)other).predicate)
                && Utils.equalsNullSafe(this.object, ((Triple)other).object));
    }

    @Override
    public int hashCode() {
        return Objects.hash(subject, predicate, object);
    }

    @Override
    public Triple clone() {
        // super.clone gives a field-by-field copy; each CloneableObject part is then swapped for
        // its own clone so edits to it do not reach the original.
        Triple t = (Triple)super.clone();
        if(subject instanceof CloneableObject)
            t.subject = ((CloneableObject)subject).clone();
        if(predicate instanceof CloneableObject)
            t.predicate = ((CloneableObject)predicate).clone();
        if(object instanceof CloneableObject)
            t.object = ((CloneableObject)object).clone();
        return t;
    }

    @Override
    public String toString() {
        // For parts "a", null and 3 this yields "<a, null, 3>".
        return "<" + subject + ", " + predicate + ", " + object + ">";
    }

}
