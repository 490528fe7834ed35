/*
 * Registers RuntimeTypeWrapper as the wrapped class under the name RUNTIME.
 */
package com.alvitra.ds.types;

public final class RuntimeType extends AbstractOtherTypeWrapper {

    public RuntimeType() {
        super(1118, "RUNTIME", RuntimeTypeWrapper.class);
    }
}
