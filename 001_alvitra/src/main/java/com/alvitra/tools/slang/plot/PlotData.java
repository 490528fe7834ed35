/*
 * Groups three plot payloads in one holder: a dendrogram and two scatter plots, kept apart as
 * predefined and generated. Every field starts null.
 */
package com.alvitra.tools.slang.plot;

public class PlotData {
    
    private DendrogramPlotData dendrogramPlot;
    private ScatterPlotData scatterPlotPredefined;
    private ScatterPlotData scatterPlotGenerated;

    public DendrogramPlotData getDendrogramPlot() {
        return dendrogramPlot;
    }

    /**
     * Setters return this so calls can be chained, for example new
     * PlotData().setDendrogramPlot(d).setScatterPlotGenerated(s).
     */
    public PlotData setDendrogramPlot(DendrogramPlotData dendrogramPlot) {
        this.dendrogramPlot = dendrogramPlot;
        return this;
    }

    public ScatterPlotData getScatterPlotPredefined() {
        return scatterPlotPredefined;
    }

    public PlotData setScatterPlotPredefined(ScatterPlotData scatterPlotPredefined) {
        this.scatterPlotPredefined = scatterPlotPredefined;
        return this;
    }

    public ScatterPlotData getScatterPlotGenerated() {
        return scatterPlotGenerated;
    }

    public PlotData setScatterPlotGenerated(ScatterPlotData scatterPlotGenerated) {
        this.scatterPlotGenerated = scatterPlotGenerated;
        return this;
    }
    
}
