/*
 * Stand-in for AChartEngine (no registry serves it here).
 */
package org.achartengine.model;

public class TimeSeries extends XYSeries {
    public TimeSeries(String title) {
        super(title);
    }
}
