package com.alvitra.ds.utils.schemaserialization.artifact;

import com.alvitra.ds.utils.schemaserialization.ObjectType;

import java.util.Objects;

/**
 * An artifact that dumped objects depend on, by its type and name. An ignored artifact is listed
 * in the manifest but its bytes are not written, as it comes with another one (an SDO of a
 * package).
 */
public class BaseArtifact {

    private final ObjectType type;
    private final String name;
    private final boolean ignore;

    public BaseArtifact(ObjectType type, String name, boolean ignore) {
        this.type = type;
        this.name = name;
        this.ignore = ignore;
    }

    public String getName() {
        return name;
    }

    public boolean isIgnore() {
        return ignore;
    }

    /**
     * Artifacts are kept in sets: one of a type and name is collected once.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BaseArtifact)) {
            return false;
        }
        BaseArtifact other = (BaseArtifact) o;
        return type == other.type && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, name);
    }

    @Override
    public String toString() {
        return name;
    }
}
