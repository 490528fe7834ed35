package com.alvitra.ds.parser.expression;

import java.io.Serializable;

/**
 * The value of the SYS.URL type that toUrl() makes: a link into the dataspace service and the
 * name shown for it.
 */
public class URL implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String link;
    private final String name;

    public URL(String link, String name) {
        this.link = link;
        this.name = name;
    }

    public String getLink() {
        return link;
    }

    /**
     * The name shown for the link; null when none was given.
     */
    public String getName() {
        return name;
    }

    public boolean equals(Object other) {

        if (!(other instanceof URL)) {
            return false;
        }

        URL o = (URL) other;

        return java.util.Objects.equals(link, o.link)
               && java.util.Objects.equals(name, o.name);
    }

    public int hashCode() {
        return java.util.Objects.hash(link, name);
    }

    public String toString() {
        return link;
    }
}
