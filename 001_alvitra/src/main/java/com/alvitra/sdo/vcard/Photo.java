/*
 * Holds a vCard photo as an image type string and an image data string, both null until set.
 * update merges each of them from another Photo through vCard.update, and clear sets both back to
 * null.
 */
package com.alvitra.sdo.vcard;

/**
 * The Photo class corresponds to the vCard "PHOTO" property.
 * Holds the image type and the image data as a string.
 */
public class Photo implements Updatable<Photo> {
    private String TYPE = null;
    private String BINVAL = null;

    public Photo() {

    }

    public Photo(String type, String data) {
        TYPE = type;
        BINVAL = data;
    }

    @Override
    public void update(Photo photo) {
        if (photo != null) {
            TYPE = vCard.update(TYPE, photo.TYPE);
            BINVAL = vCard.update(BINVAL, photo.BINVAL);
        }
    }

    public void setType(String type) {
        TYPE = type;
    }

    public String getType() {
        return TYPE;
    }

    public void setData(String data) {
        BINVAL = data;
    }

    public String getData() {
        return BINVAL;
    }

    public int getSize() {
        // Counts the characters of the data string, or 0 when no data is set.
        return (BINVAL != null) ? BINVAL.length() : 0;
    }

    public boolean hasPhoto() {
        // Both null and empty data count as having no photo.
        return (BINVAL != null && BINVAL.length() != 0);
    }

    public void clear() {
        setType(null);
        setData(null);
    }
}
