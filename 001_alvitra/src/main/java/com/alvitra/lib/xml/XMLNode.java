package com.alvitra.lib.xml;

/**
 * XML node fragment collector. Writes XDocument into StringBuilder.
 */
public class XMLNode {

    /**
     * XML node qualified name.
     */
    private String qName;

    /**
     * Collecting data flag. Controller responsible for toggling this for all listeners.
     */
    private boolean collecting;

    /**
     * Xml string. Collected xml fragment.
     */
    private StringBuilder xDoc;


    public XMLNode(String qName) {
        this.qName = qName;
        collecting = false;
        xDoc = new StringBuilder();
    }

    /**
     * Get XML node qualified name.
     *
     * @return Node's qualified name.
     */
    public String getQName() {
        return qName;
    }

    /**
     * Get xml document fragment string.
     *
     * @return Xml string.
     */
    public String getXDoc() {
        return xDoc.toString();
    }

    /**
     * Enable data collection.
     */
    public void enable() {
        collecting = true;
    }

    /**
     * Disable data collection.
     */
    public void disable() {
        collecting = false;
    }

    /**
     * Check whether data is being collected.
     *
     * @return true - data is being collected, false - otherwise.
     */
    public boolean isEnabled() {
        return collecting;
    }


    /**
     * Clear xml string content.
     */
    public void clear() {
        xDoc = new StringBuilder();
    }

    /**
     * Add xml data to xml string.
     *
     * @param xData XML data.
     */
    public void add(String xData) {
        if (isEnabled())
            xDoc.append(xData);
    }

    /**
     * Return xml document fragment string.
     *
     * @return XML document fragment.
     */
    @Override
    public String toString() {
        return xDoc.toString();
    }
}
