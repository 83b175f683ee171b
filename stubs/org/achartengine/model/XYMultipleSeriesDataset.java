/*
 * Stand-in for AChartEngine (no registry serves it here): the series of one chart.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {
    private final List<XYSeries> series = new ArrayList<>();

    public void addSeries(XYSeries s) {
        series.add(s);
    }

    public List<XYSeries> getSeries() {
        return series;
    }
}
