/*
 * Contract for turning a parsed older-format Swagger JSON tree, plus a tunnel path, into a
 * converted object.
 */
package com.alvitra.sef.network.http.server.swagger.clientgen;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

public interface SwaggerOldVersionConverter {
    Object convert(String tunnelPath, JsonNode root) throws IOException;
}
