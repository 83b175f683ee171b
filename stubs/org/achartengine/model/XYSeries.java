/*
 * Stand-in for AChartEngine (no registry serves it here): a named series of x, y points.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
    private final String title;
    private final List<double[]> points = new ArrayList<>();

    public XYSeries(String title) {
        this.title = title;
    }

    public void add(double x, double y) {
        points.add(new double[] {x, y});
    }

    public List<double[]> getPoints() {
        return points;
    }
}
