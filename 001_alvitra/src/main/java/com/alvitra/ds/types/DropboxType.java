package com.alvitra.ds.types;

/**
 * The DROPBOX OTHER type, type code 1124, whose values are wrapped in DropboxTypeWrapper.
 */
public class DropboxType extends AbstractOtherTypeWrapper {

    public DropboxType() {
        super(1124, "DROPBOX", DropboxTypeWrapper.class);
    }
}
