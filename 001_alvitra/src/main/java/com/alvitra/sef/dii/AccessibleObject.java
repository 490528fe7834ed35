package com.alvitra.sef.dii;

/**
 * This interface is to be implemented by any server-side object that will act as DII (Dynamic Invocation Interface) object.
 */
public interface AccessibleObject {

    /**
     * Returns the client-side proxy instance representing this object.
     * @return proxy instance
     */
    AccessibleObjectProxy getProxy();

}
