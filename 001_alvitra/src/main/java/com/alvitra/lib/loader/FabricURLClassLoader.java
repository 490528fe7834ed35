package com.alvitra.lib.loader;

import java.net.URL;

/**
 * A class loader whose class path can be read and extended after it has been created.
 */
public interface FabricURLClassLoader {

    /**
     * Appends a jar or directory URL to the class path searched for classes and resources.
     */
    void addURL(URL url);

    URL[] getURLs();
}
