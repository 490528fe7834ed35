/*
 * Parameter processor built from a FileParam annotation, whose value names the parameter in
 * messages from getName.
 */
package com.alvitra.sef.network.http.server.jaxrs.params;

import com.alvitra.sef.network.http.server.jaxrs.injection.InjectionContext;
import com.alvitra.sef.network.http.server.jaxrs.swagger.FileParam;

public class FileParamProcessor extends ParamProcessor {
    public FileParamProcessor(final FileParam fileParm) {
        super(fileParm);
    }

    @Override
    public Object process(final InjectionContext context) {
        return null;
    }

    @Override
    public String getName() {
        // The cast holds because the constructor accepts only a FileParam.
        return "file parameter " + ((FileParam) this.getAnnotation()).value();
    }
}
