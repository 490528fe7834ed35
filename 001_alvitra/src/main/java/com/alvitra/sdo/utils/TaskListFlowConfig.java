/*
 * Holds display settings for a task-list flow view: colours, widths, icon mode and size, font, and
 * link style, each starting from a field default. Most getters replace a null field with a
 * fallback value, and several numeric getters also replace zero or negative values. Setters can
 * therefore store such values without readers seeing them. Some fallbacks differ from the field
 * defaults, so a value read back after setting null may not match the initial one.
 */
package com.alvitra.sdo.utils;

import com.alvitra.sdo.CloneableDataObject;

import java.awt.Color;

public class TaskListFlowConfig extends CloneableDataObject {

    public enum FlowViewType {
	SMALL_ICONS, MEDIUM_ICONS, BIG_ICONS
    }

    public enum LinkStyle {
	WAVE, STRAIGHT, FRACTURES
    }

    /**
     * Once highlightColor or selectionColor is set to null, its getter returns Color.ORANGE, not
     * these initial colours.
     */
    private Color highlightColor = new Color(255, 255, 102);
    private Color selectionColor = new Color(255, 165, 0);
    private FlowViewType flowViewType = FlowViewType.SMALL_ICONS;
    private Integer lineBreakPoint = 50;
    private Integer lineWidth = 5;
    /**
     * The field defaults here (small 3, big 1) are the reverse of the getter fallbacks (small 1,
     * big 3). The fallbacks apply only after a null or nonpositive value is stored.
     */
    private Integer smallIconWidth = 3;
    private Integer bigIconWidth = 1;
    private boolean gradientEnabled = false;
    /**
     * color1 and color2 start as white but fall back to new Color(0xf0f9ff) when set to null.
     */
    private Color color1 = Color.WHITE;
    private Color color2 = Color.WHITE;
    private Integer borderWidth = 2;
    private boolean showStepNumber = false;
    private boolean showShortNamesOnly = false;
    private Integer selectionBorderWidth = 2;
    private Color selectionBorderColor = new Color(255, 200, 0);
    /**
     * The initial 48 is returned as stored. The view-type-based sizing in getIconSize applies only
     * after this is set to null or 0.
     */
    private Integer iconSize = 48;
    private Color pinnedColor = Color.CYAN;
    private String fontName = "Tahoma";
    private Integer fontSize = 11;
    private Integer iconMargin = 0;
    private Color iconBorderColor = Color.BLACK;
    private Integer maxDescriptionWidth = 275;
    private LinkStyle style = LinkStyle.FRACTURES;
    /**
     * streightLine, taskLinkColor and exceptionLinkColor have getters with no fallback, so a null
     * stored here reaches callers unchanged.
     */
    private Integer streightLine = 9;
    private Color taskLinkColor = new Color(44, 160, 44);
    private Color exceptionLinkColor = Color.RED;

    public Color getHighlightColor() {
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

    public FlowViewType getFlowViewType() {
	// The null fallback to SMALL_ICONS means getIconSize's switch always receives a non-null
	// constant.
	return flowViewType != null ? flowViewType : FlowViewType.SMALL_ICONS;
    }

    public void setFlowViewType(FlowViewType flowViewType) {
	this.flowViewType = flowViewType;
    }

    public int getLineBreakPoint() {
	// For example, after setLineBreakPoint(-3) this returns 50. The setter takes a primitive int,
	// so it cannot store null.
	return lineBreakPoint != null && lineBreakPoint > 0 ? lineBreakPoint
		: 50;
    }

    public void setLineBreakPoint(int lineBreakPoint) {
	this.lineBreakPoint = lineBreakPoint;
    }

    public Integer getLineWidth() {
	return lineWidth != null && lineWidth > 0 ? lineWidth : 5;
    }

    public void setLineWidth(Integer lineWidth) {
	this.lineWidth = lineWidth;
    }

    public Integer getSmallIconWidth() {
	// For example, setSmallIconWidth(0) makes this return 1, not the initial 3.
	return smallIconWidth != null && smallIconWidth > 0 ? smallIconWidth
		: 1;
    }

    public void setSmallIconWidth(Integer smallIconWidth) {
	this.smallIconWidth = smallIconWidth;
    }

    public Integer getBigIconWidth() {
	return bigIconWidth != null && bigIconWidth > 0 ? bigIconWidth : 3;
    }

    public void setBigIconWidth(Integer bigIconWidth) {
	this.bigIconWidth = bigIconWidth;
    }

    public boolean isGradientEnabled() {
	return gradientEnabled;
    }

    public void setGradientEnabled(boolean gradientEnabled) {
	this.gradientEnabled = gradientEnabled;
    }

    public Color getColor1() {
	return color1 != null ? color1 : new Color(0xf0f9ff);
    }

    public void setColor1(Color color1) {
	this.color1 = color1;
    }

    public Color getColor2() {
	return color2 != null ? color2 : new Color(0xf0f9ff);
    }

    public void setColor2(Color color2) {
	this.color2 = color2;
    }

    public Integer getBorderWidth() {
	return borderWidth != null && borderWidth > 0 ? borderWidth : 2;
    }

    public void setBorderWidth(Integer borderWidth) {
	this.borderWidth = borderWidth;
    }

    public boolean isShowStepNumber() {
	return showStepNumber;
    }

    public void setShowStepNumber(boolean showStepNumber) {
	this.showStepNumber = showStepNumber;
    }

    public boolean isShowShortNamesOnly() {
	return showShortNamesOnly;
    }

    public void setShowShortNamesOnly(boolean showShortNamesOnly) {
	this.showShortNamesOnly = showShortNamesOnly;
    }

    public Integer getSelectionBorderWidth() {
	// For example, setSelectionBorderWidth(0) makes this return 2.
	return selectionBorderWidth != null && selectionBorderWidth > 0 ? selectionBorderWidth
		: 2;
    }

    public void setSelectionBorderWidth(Integer selectionBorderWidth) {
	this.selectionBorderWidth = selectionBorderWidth;
    }

    public Color getSelectionBorderColor() {
	return selectionBorderColor != null ? selectionBorderColor
		: new Color(255, 200, 0);
    }

    public void setSelectionBorderColor(Color selectionBorderColor) {
	this.selectionBorderColor = selectionBorderColor;
    }

    public Color getPinnedColor() {
	return pinnedColor != null ? pinnedColor : Color.CYAN;
    }

    public void setPinnedColor(Color pinnedColor) {
	this.pinnedColor = pinnedColor;
    }

    public Integer getIconSize() {
	// A null or zero size is replaced by a size chosen from the view type: 48 for BIG_ICONS, 32
	// for MEDIUM_ICONS and 16 for SMALL_ICONS. A negative size is returned unchanged. For example,
	// setIconSize(0) with MEDIUM_ICONS returns 32.
	if (iconSize == null || iconSize == 0) {
	    switch (getFlowViewType()) {
	    case BIG_ICONS:
		return 48;
	    case MEDIUM_ICONS:
		return 32;
	    case SMALL_ICONS:
		return 16;
	    default:
		return 16;
	    }
	}
	return iconSize;
    }

    public void setIconSize(Integer iconSize) {
	this.iconSize = iconSize;
    }

    public Integer getFontSize() {
	return fontSize != null && fontSize > 0 ? fontSize : 11;
    }

    public void setFontSize(Integer fontSize) {
	this.fontSize = fontSize;
    }

    public String getFontName() {
	// An empty name is treated like null and falls back to "Tahoma".
	return fontName != null && !fontName.isEmpty() ? fontName : "Tahoma";
    }

    public void setFontName(String fontName) {
	this.fontName = fontName;
    }

    public Integer getIconMargin() {
	// Only null is replaced here; zero and negative margins pass through unchanged.
	return iconMargin != null ? iconMargin : 0;
    }

    public void setIconMargin(Integer iconMargin) {
	this.iconMargin = iconMargin;
    }

    public Color getIconBorderColor() {
	return iconBorderColor != null ? iconBorderColor : Color.BLACK;
    }

    public void setIconBorderColor(Color iconBorderColor) {
	this.iconBorderColor = iconBorderColor;
    }

    public Integer getMaxDescriptionWidth() {
	return maxDescriptionWidth != null && maxDescriptionWidth > 0 ? maxDescriptionWidth
		: 275;
    }

    public void setMaxDescriptionWidth(Integer maxDescriptionWidth) {
	this.maxDescriptionWidth = maxDescriptionWidth;
    }

    public LinkStyle getStyle() {
	// A null style falls back to FRACTURES, the same as the field default.
	return style != null ? style : LinkStyle.FRACTURES;
    }

    public void setStyle(LinkStyle style) {
	this.style = style;
    }

    public Integer getStreightLine() {
	return streightLine;
    }

    public void setStreightLine(Integer streightLine) {
	this.streightLine = streightLine;
    }

    public Color getTaskLinkColor() {
	return taskLinkColor;
    }

    public void setTaskLinkColor(Color taskLinkColor) {
	this.taskLinkColor = taskLinkColor;
    }

    public Color getExceptionLinkColor() {
	return exceptionLinkColor;
    }

    public void setExceptionLinkColor(Color exceptionLinkColor) {
	this.exceptionLinkColor = exceptionLinkColor;
    }

    public String getImagesFolder() {
	// A fixed relative path returned on every call; no field or setter affects it.
	return "tlflow/images";
    }

}
