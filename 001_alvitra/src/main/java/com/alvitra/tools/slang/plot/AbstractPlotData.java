/*
 * Holds a window title and a plot title as plain mutable fields for plot data types to extend;
 * both stay null until set.
 */
package com.alvitra.tools.slang.plot;

public abstract class AbstractPlotData {
    
    private String windowTitle;
    private String plotTitle;
    
    public String getWindowTitle() {
        return windowTitle;
    }
    
    public void setWindowTitle(String windowTitle) {
        this.windowTitle = windowTitle;
    }
    
    public String getPlotTitle() {
        return plotTitle;
    }
    
    public void setPlotTitle(String plotTitle) {
        this.plotTitle = plotTitle;
    }
    
}
