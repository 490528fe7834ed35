/*
 * Display settings for drawing a replication data flow: grid and gradient switches, fill,
 * highlight, selection, pinned-icon and watcher colors, a link style and an integer line setting.
 * Every field starts with a default. Most getters also return a fallback when a setter has stored
 * null, and several fallbacks differ from the starting default. For example, highlight starts as
 * 0xFFFF66 but gives ORANGE after being set to null. getColor1, getColor2 and getStreightLine have
 * no fallback and can return null.
 */
package com.alvitra.sdo.utils;

import java.awt.Color;

/**
 * Configuration model for ReplicationDataFlow
 */
public class ReplicationDataFlowConfig {

    /**
     * Both switches start off.
     */
    private boolean gridEnabled = false;
    private boolean gradientEnabled = false;
    private Color color1 = new Color(0xf0f9ff);
    private Color color2 = new Color(0xf0f9ff);
    private Color defaultColor = new Color(0xD3D5F7);
    private Color highlightColor = new Color(0xFFFF66);
    private Color selectionColor = new Color(0xFFA500);
    private Color pinnedIconColor = Color.CYAN;
    private Color watchersBackground = Color.WHITE;
    private Color watchersForeground = Color.BLACK;
    private String style = "N/A";
    private String linkStyle = "WAVE";
    /**
     * Boxed Integer, so it may be set to null, and its getter passes null through.
     */
    private Integer streightLine = 9;


    public ReplicationDataFlowConfig () {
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

    public Color getDefaultColor() {
        // A null field yields a fresh Color equal to the starting default, 0xD3D5F7.
        return defaultColor == null ? new Color(0xD3D5F7) : defaultColor;
    }

    public void setDefaultColor(Color defaultColor) {
        this.defaultColor = defaultColor;
    }

    public Color getHighlightColor() {
        // The fallback ORANGE differs from the starting default 0xFFFF66.
        return highlightColor == null ? Color.ORANGE : highlightColor;
    }

    public void setHighlightColor(Color highlightColor) {
        this.highlightColor = highlightColor;
    }

    public Color getSelectionColor() {
        // The fallback ORANGE differs from the starting default 0xFFA500.
        return selectionColor == null ? Color.ORANGE : selectionColor;
    }

    public void setSelectionColor(Color selectionColor) {
        this.selectionColor = selectionColor;
    }

    public Color getPinnedIconColor() {
        return pinnedIconColor == null ? Color.CYAN : pinnedIconColor;
    }

    public void setPinnedIconColor(Color pinnedIconColor) {
        this.pinnedIconColor = pinnedIconColor;
    }

    public Color getWatchersBackground() {
        // The fallback 0x990000 differs from the starting default WHITE.
        return watchersBackground == null ? new Color(0x990000) : watchersBackground;
    }

    public void setWatchersBackground(Color watchersBackground) {
        this.watchersBackground = watchersBackground;
    }

    public Color getWatchersForeground() {
        // The fallback WHITE differs from the starting default BLACK.
        return watchersForeground == null ? Color.WHITE : watchersForeground;
    }

    public void setWatchersForeground(Color watchersForeground) {
        this.watchersForeground = watchersForeground;
    }

    public String getLinkStyle() {
        // The fallback matches the starting default "WAVE".
        return linkStyle == null ? "WAVE" : linkStyle;
    }

    public void setLinkStyle(String style) {
        linkStyle = style;
    }

    public Integer getStreightLine() {
        return streightLine;
    }

    public void setStreightLine(Integer streightLine) {
        this.streightLine = streightLine;
    }

    public String getImagesFolder() {
        // Constant relative path, not stored or settable.
        return "rflow/images";
    }

}
