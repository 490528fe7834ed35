/*
 * One operation: generate a client from a URL, language and properties, returning a Path.
 */
package com.alvitra.sef.network.http.server.swagger.clientgen;

import java.nio.file.Path;

public interface SwaggerClientGenGeneratorService {
    public Path generate(final String url, final String language, final String properties, final Path outputPath);
}
