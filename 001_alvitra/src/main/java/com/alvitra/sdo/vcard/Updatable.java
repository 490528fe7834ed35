/*
 * Lets an object merge another object of type T into itself.
 */
package com.alvitra.sdo.vcard;

public interface Updatable<T> {
    public void update(T source);
}
