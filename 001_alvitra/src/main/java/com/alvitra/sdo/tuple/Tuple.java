/*
 * A mutable key-value pair that compares both fields with a null-safe equality; cloning also
 * clones a key or value that is itself a CloneableObject.
 */
package com.alvitra.sdo.tuple;

import com.alvitra.lib.utils.Utils;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.CloneableObject;

public class Tuple extends CloneableDataObject {

    private Object key;
    private Object value;

    public Tuple(){
        super();
    }

    public Tuple(Object key, Object value){
        super();
        this.key = key;
        this.value = value;
    }

    public Object getKey() {
        return key;
    }

    public void setKey(Object key) {
        this.key = key;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || (other instanceof Tuple && Utils.equalsNullSafe(this.key, ((Tuple)other).key) && Utils.equalsNullSafe(this.value, ((Tuple)other).value));
    }

    public boolean equalsByKey(Object key){
        return Utils.equalsNullSafe(this.key,key);
    }

    public boolean equalsByValue(Object value){
        return Utils.equalsNullSafe(this.value,value);
    }

    @Override
    public Tuple clone() {
        // Keys or values that are not CloneableObject stay as super.clone left them.
        Tuple t = (Tuple)super.clone();
        if(key instanceof CloneableObject)
            t.key = ((CloneableObject)key).clone();
        if(value instanceof CloneableObject)
            t.value = ((CloneableObject)value).clone();
        return t;
    }

    @Override
    public String toString() {
        // Example: key 1 and value null print as <1, null>.
        return "<" + key + ", " + value + ">";
    }

}
