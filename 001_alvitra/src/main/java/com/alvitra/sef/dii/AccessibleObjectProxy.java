package com.alvitra.sef.dii;

/**
 * This interface represents the client-side representation of AccessibleObject.
 */
public interface AccessibleObjectProxy<T> {

    /** Top Accessor Object ID specification */
    long TOP_ACCESSOR_ID = 0;


    /**
     * Returns the id of the callable object.
     * @return object's id
     */
    long getId();


    /**
     * Sets id for this callable object.
     * @param id new id.
     */
    void setId(long id);


    /**
     * Sets the accessor for this callable object.
     * @param accessor accessor.
     */
    void setAccessor(T accessor);

}
