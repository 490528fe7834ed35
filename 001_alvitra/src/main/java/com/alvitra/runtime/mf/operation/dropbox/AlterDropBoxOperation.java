/*
 * Concrete alter-dropbox command on the runtime context, built with its base-class flag set to
 * false.
 */
package com.alvitra.runtime.mf.operation.dropbox;

import com.alvitra.runtime.RuntimeContext;

public class AlterDropBoxOperation extends AbstractAlterDropBoxOperation<RuntimeContext> {

    public AlterDropBoxOperation() {
        super(false);
    }

}
