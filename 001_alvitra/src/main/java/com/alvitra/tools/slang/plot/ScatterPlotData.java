package com.alvitra.tools.slang.plot;

/**
 * Payload of a scatter plot, passed to the external plotter inside PlotData.
 */
public class ScatterPlotData extends AbstractPlotData {
}
