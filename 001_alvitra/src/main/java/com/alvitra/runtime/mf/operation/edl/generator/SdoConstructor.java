/*
 * Constructor model: it passes an empty string and the class's name to the method model, and keeps
 * no reference to the class itself.
 */
package com.alvitra.runtime.mf.operation.edl.generator;

import java.util.List;
import java.util.Map;

public class SdoConstructor extends SdoMethod {

    public SdoConstructor(SdoClass sdoClass) {
        super("", sdoClass.getClassName());
    }

    public SdoConstructor(SdoClass sdoClass, List<Map.Entry<String, String>> arguments) {
        super("", sdoClass.getClassName(), arguments);
    }


}
