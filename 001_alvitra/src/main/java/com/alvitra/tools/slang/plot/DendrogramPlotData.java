package com.alvitra.tools.slang.plot;

/**
 * Payload of a dendrogram plot, passed to the external plotter inside PlotData.
 */
public class DendrogramPlotData extends AbstractPlotData {
}
