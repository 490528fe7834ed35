/*
 * Describes a package artifact by resolving the package at construction and keeping its JAR list
 * and related semantic type names; construction throws if the package does not exist.
 */
package com.alvitra.ds.utils.schemaserialization.artifact;

import com.alvitra.ds.utils.schemaserialization.ObjectType;

import java.util.List;

public class PackageArtifact extends BaseArtifact {

    private List<String> jars;
    private List<String> sdos;

    public PackageArtifact(String name, boolean ignore) throws Exception {
        super(ObjectType.PACKAGE, name, ignore);
        this.jars = AbstractArtifact.getPackageJars(name);
        this.sdos = AbstractArtifact.getPackageTypes(name);
    }

    @Override
    public String toString() {
        // Appends the JAR list only when it is non-empty, so the base text is followed by [a.jar,
        // b.jar].
        String res = super.toString();
        if (jars != null && !jars.isEmpty()) {
            res = res + jars;
        }
        return res;
    }

    public List<String> getSDOs() {
        return sdos;
    }

    public List<String> getJARs() {
        return jars;
    }
}
