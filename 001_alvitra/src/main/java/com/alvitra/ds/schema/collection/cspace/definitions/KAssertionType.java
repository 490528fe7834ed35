/*
 * Holds one allowed assertion shape of a graph type as plain names: a subject node type name, a
 * link type, an object node type name and an occurrence range.
 * KAssertionTypeSchemaObject.toKAssertionType builds it, and it has no setters.
 */
package com.alvitra.ds.schema.collection.cspace.definitions;

public class KAssertionType {
    private String subjectNodeType;
    private KLinkType kLink;
    private String objectNodeType;
    private KGraphTypeOccurrency occurrency;

    public KAssertionType(String subjectNodeType, KLinkType kLink, String objectNodeType, KGraphTypeOccurrency occurrency) {
        this.subjectNodeType = subjectNodeType;
        this.kLink = kLink;
        this.objectNodeType = objectNodeType;
        this.occurrency = occurrency;
    }

    public String getSubjectNodeType() {
        return subjectNodeType;
    }

    public KLinkType getKLink() {
        return kLink;
    }

    public String getObjectNodeType() {
        return objectNodeType;
    }

    public KGraphTypeOccurrency getOccurrency() {
        return occurrency;
    }
}
