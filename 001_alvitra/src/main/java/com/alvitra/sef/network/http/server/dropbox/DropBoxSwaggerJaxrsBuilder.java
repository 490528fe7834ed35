/*
 * Gives the base builder the DropBox definition's settings: only DropBoxResource is scanned, and
 * the base path is /dropbox, the prefix that DropBox URLs share, e.g.
 * /dropbox/download/mybox/a.txt.
 */
package com.alvitra.sef.network.http.server.dropbox;

import com.alvitra.sef.network.http.server.jaxrs.swagger.AbstractSwaggerJaxrsBuilder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class DropBoxSwaggerJaxrsBuilder extends AbstractSwaggerJaxrsBuilder {
    @Override
    protected Set<Class<?>> getClasses() {
        return new HashSet<>(Arrays.asList(DropBoxResource.class));
    }

    @Override
    protected String getTitle() {
        return "AlviTra DropBox";
    }

    @Override
    protected String getDescription() {
        return "AlviTra DropBox: lists, downloads and uploads DropBox files.";
    }

    @Override
    protected String getBasePath() {
        return "/dropbox";
    }
}
