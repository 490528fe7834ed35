package com.alvitra.ds.types;

/**
 * The DATASPACE OTHER type, type code 1114, whose values are wrapped in DataspaceTypeWrapper.
 */
public class DataspaceType extends AbstractOtherTypeWrapper {

    public DataspaceType() {
        super(1114, "DATASPACE", DataspaceTypeWrapper.class);
    }
}
