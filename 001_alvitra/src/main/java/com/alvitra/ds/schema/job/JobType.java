package com.alvitra.ds.schema.job;

/**
 * The kinds of job a dataspace can submit.
 */
public enum JobType {

    /** A job submitted to a Hadoop cluster. */
    HADOOP("Hadoop");

    private final String typeName;

    JobType(String typeName) {
        this.typeName = typeName;
    }

    /**
     * Returns the name under which the kind of job is shown.
     */
    public String getTypeName() {
        return typeName;
    }
}
