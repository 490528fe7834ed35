/*
 * Display settings for an event data flow view: grid and gradient switches, two gradient colors,
 * highlight and selection colors, a link style and a line setting. The getters for highlight
 * color, selection color and link style never return null, because they fall back to defaults.
 */
package com.alvitra.sdo.utils;

import java.awt.Color;

public class EventDataFlowConfig {

    private boolean gridEnabled = false;
    private boolean gradientEnabled = false;
    /**
     * Color(int) reads the value as packed 0xRRGGBB with full opacity; both gradient colors start
     * equal.
     */
    private Color color1 = new Color(0xf0f9ff);
    private Color color2 = new Color(0xf0f9ff);
    private Color highlightColor = new Color(255,255,102);
    private Color selectionColor = new Color(255,165,0);
    private String style = "N/A";
    private String linkStyle = "WAVE";
    private Integer streightLine = 9;

    public EventDataFlowConfig() {
    }

    public boolean isGridEnabled() {
        return gridEnabled;
    }

    public void setGridEnabled(boolean gridEnabled) {
        this.gridEnabled = gridEnabled;
    }

    public boolean isGradientEnabled() {
        return gradientEnabled;
    }

    public void setGradientEnabled(boolean gradientEnabled) {
        this.gradientEnabled = gradientEnabled;
    }

    public Color getColor1() {
        return color1;
    }

    public void setColor1(Color color1) {
        this.color1 = color1;
    }

    public Color getColor2() {
        return color2;
    }

    public void setColor2(Color color2) {
        this.color2 = color2;
    }

    public Color getHighlightColor() {
        // If null is set through the setter, this returns Color.ORANGE, not the field's initial
        // value.
        return highlightColor != null ? highlightColor : Color.ORANGE;
    }

    public void setHighlightColor(Color highlightColor) {
        this.highlightColor = highlightColor;
    }

    public Color getSelectionColor() {
        return selectionColor != null ? selectionColor : Color.ORANGE;
    }

    public void setSelectionColor(Color selectionColor) {
        this.selectionColor = selectionColor;
    }

    public String getLinkStyle() {
        // A null link style reads back as WAVE, the same as the field's initial value.
        return linkStyle != null ? linkStyle : "WAVE";
    }

    public void setLinkStyle(String style) {
        this.linkStyle = style;
    }

    public Integer getStreightLine() {
        return streightLine;
    }

    public void setStreightLine(Integer streightLine) {
        this.streightLine = streightLine;
    }

    public String getImagesFolder(){
        // A fixed relative path that is not stored in the object.
        return "eflow/images";
    }

}
