/*
 * Schema-level form of an assertion rule, joining a subject and an object node type schema object
 * through a link type schema object, with an occurrence range. The setters return this, so calls
 * can be chained. toKAssertionType turns the rule into the name-based KAssertionType that
 * KGraphType carries.
 */
package com.alvitra.ds.schema.collection.cspace.definitions;

public class KAssertionTypeSchemaObject {
    private KNodeTypeSchemaObject subjectType;
    private KLinkTypeSchemaObject linkType;
    private KNodeTypeSchemaObject objectType;
    private KGraphTypeOccurrency occurrency;

    public KAssertionTypeSchemaObject(KNodeTypeSchemaObject subjectType, KLinkTypeSchemaObject linkType, KNodeTypeSchemaObject objectType, KGraphTypeOccurrency occurrency) {
        this.subjectType = subjectType;
        this.linkType = linkType;
        this.objectType = objectType;
        this.occurrency = occurrency;
    }

    public KNodeTypeSchemaObject getSubjectType() {
        return subjectType;
    }

    public KAssertionTypeSchemaObject setSubjectType(KNodeTypeSchemaObject subjectType) {
        this.subjectType = subjectType;
        return this;
    }

    public KLinkTypeSchemaObject getLinkType() {
        return linkType;
    }

    public KAssertionTypeSchemaObject setLinkType(KLinkTypeSchemaObject linkType) {
        this.linkType = linkType;
        return this;
    }

    public KNodeTypeSchemaObject getObjectType() {
        return objectType;
    }

    public KAssertionTypeSchemaObject setObjectType(KNodeTypeSchemaObject objectType) {
        this.objectType = objectType;
        return this;
    }

    public KGraphTypeOccurrency getOccurrency() {
        return occurrency;
    }

    public KAssertionTypeSchemaObject setOccurrency(KGraphTypeOccurrency occurrency) {
        this.occurrency = occurrency;
        return this;
    }

    /**
     * All four fields must be set, since each one is dereferenced here. The node types are reduced
     * to their bare name, not the schema-qualified one. The occurrence range is copied into a new
     * object, so the result holds its own instance.
     */
    public KAssertionType toKAssertionType() {
        return new KAssertionType(this.subjectType.getObjectName().name, this.linkType.toKLinkType(), this.objectType.getObjectName().name, new KGraphTypeOccurrency(this.occurrency.getMinOccurs(), this.occurrency.getMaxOccurs()));
    }
}
