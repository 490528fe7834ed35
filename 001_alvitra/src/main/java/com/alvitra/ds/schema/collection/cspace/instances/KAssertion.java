/*
 * Represents one directed edge between two nodes identified by composite keys, with a KLink
 * holding the edge type and facets. Setters return this so calls can be chained.
 */
package com.alvitra.ds.schema.collection.cspace.instances;

import com.alvitra.ds.stable.rplmethod.RPLMethod;

public class KAssertion
{
    private String subjectCompositeKey;
    private KLink link;
    private String objectCompositeKey;

    @RPLMethod(description = "Create new assertion.")
    public static KAssertion create(String subjectCompositeKey, KLink kLink, String objectCompositeKey) {
        return new KAssertion(subjectCompositeKey, kLink, objectCompositeKey);
    }

    public KAssertion(String subjectCompositeKey, KLink link, String objectCompositeKey) {
        this.subjectCompositeKey = subjectCompositeKey;
        this.link = link;
        this.objectCompositeKey = objectCompositeKey;
    }

    public KAssertion() {
    }

    /**
     * Copies the two keys but shares the same KLink object, so facet changes made through the copy
     * also show in the source assertion.
     */
    public KAssertion(KAssertion triple)
    {
        this.subjectCompositeKey = triple.getSubjectCompositeKey();
        this.link = triple.getLink();
        this.objectCompositeKey = triple.getObjectCompositeKey();
    }


    public String getSubjectCompositeKey() {
        return subjectCompositeKey;
    }

    public KLink getLink() {
        return link;
    }

    public String getObjectCompositeKey() {
        return objectCompositeKey;
    }

    public KAssertion setSubjectCompositeKey(String subjectCompositeKey)
    {
        this.subjectCompositeKey = subjectCompositeKey;
        return this;
    }

    public KAssertion setLink(KLink link) {
        this.link = link;
        return this;
    }

    public KAssertion setObjectCompositeKey(String objectCompositeKey) {
        this.objectCompositeKey = objectCompositeKey;
        return this;
    }

    /**
     * Formats as subject->linkType->object and needs link to be set, which the no-argument
     * constructor leaves null.
     */
    @Override public String toString()
    {
        return subjectCompositeKey + "->" + link.getTypeName() + "->" + objectCompositeKey;
    }

    /**
     * Writes into the shared KLink's facets, so it also needs a non-null link.
     */
    public KAssertion setFacet(String name, String value) {
        this.link.setFacet(name, value);
        return this;
    }
}
