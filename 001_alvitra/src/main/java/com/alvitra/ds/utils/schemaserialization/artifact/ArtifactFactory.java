/*
 * Builds the artifact descriptor for an object type. Packages get a PackageArtifact, which
 * resolves its JARs and types at construction, and every other type gets a BaseArtifact; any
 * failure is rethrown unchecked.
 */
package com.alvitra.ds.utils.schemaserialization.artifact;

import com.alvitra.ds.utils.schemaserialization.ObjectType;

public class ArtifactFactory {

    public static BaseArtifact get(ObjectType type, String name, boolean ignore) {
        try {
            switch (type) {
                case PACKAGE:
                    return new PackageArtifact(name, ignore);
                default:
                    return new BaseArtifact(type, name, ignore);
            }
        } catch (Exception e) {
            throw new RuntimeException("Artifact '" + name + "' does not exist", e);
        }
    }
}
