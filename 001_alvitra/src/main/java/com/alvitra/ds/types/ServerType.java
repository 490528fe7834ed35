/*
 * Registers ServerTypeWrapper as the wrapped class under the name SERVER.
 */
package com.alvitra.ds.types;

public class ServerType extends AbstractOtherTypeWrapper {

    public ServerType() {
        super(1120, "SERVER", ServerTypeWrapper.class);
    }
}
