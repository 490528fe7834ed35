/*
 * Location clause whose path completion uses LocalPathCompleter; the no-argument form makes it
 * required.
 */
package com.alvitra.runtime.mf.operation;

import com.alvitra.slex.lang.parameter.LocalPathCompleter;

public class LocalLocationModifier extends LocationModifier {
    public LocalLocationModifier() {
        this(true);
    }

    public LocalLocationModifier(boolean required) {
        super(required, new LocalPathCompleter());
    }
}
