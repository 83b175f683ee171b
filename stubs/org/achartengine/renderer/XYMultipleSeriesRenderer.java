/*
 * Stand-in for AChartEngine (no registry serves it here): keeps the axis range, the background
 * and the series renderers that the stand-in chart draws with; the other settings are accepted
 * and not drawn.
 */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only the axis range, background colour and series renderers; the setters with empty
 * bodies, such as setShowGrid or setMargins, drop their argument in this stub, unlike
 * AChartEngine, where each stores its setting for the chart to draw.
 */
public class XYMultipleSeriesRenderer {
    private final List<XYSeriesRenderer> seriesRenderers = new ArrayList<>();
    private double xMin;
    private double xMax;
    private double yMin;
    private double yMax;
    private int backgroundColor = Color.WHITE;

    public void setRange(double[] range) {
        xMin = range[0];
        xMax = range[1];
        yMin = range[2];
        yMax = range[3];
    }

    public void setXAxisMin(double v) {
        xMin = v;
    }

    public void setXAxisMax(double v) {
        xMax = v;
    }

    public void setYAxisMin(double v) {
        yMin = v;
    }

    public void setYAxisMax(double v) {
        yMax = v;
    }

    public double getXAxisMin() {
        return xMin;
    }

    public double getXAxisMax() {
        return xMax;
    }

    public double getYAxisMin() {
        return yMin;
    }

    public double getYAxisMax() {
        return yMax;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        seriesRenderers.add(renderer);
    }

    public List<XYSeriesRenderer> getSeriesRenderers() {
        return seriesRenderers;
    }

    public void setAntialiasing(boolean v) {}
    public void setLabelsTextSize(float v) {}
    public void setLabelsColor(int v) {}
    public void setApplyBackgroundColor(boolean v) {}
    public void setMarginsColor(int v) {}
    public void setFitLegend(boolean v) {}
    public void setAxesColor(int v) {}
    public void setShowGrid(boolean v) {}
    public void setYAxisAlign(Paint.Align align, int scale) {}
    public void setYLabelsAlign(Paint.Align align, int scale) {}
    public void setPanEnabled(boolean x, boolean y) {}
    public void setZoomEnabled(boolean x, boolean y) {}
    public void setMargins(int[] margins) {}
    public void addXTextLabel(double x, String text) {}
    public void addYTextLabel(double y, String text) {}
    public void setShowLegend(boolean v) {}
    public void setXLabels(int v) {}
    public void setYLabels(int v) {}
    public void setYLabelsPadding(float v) {}
    public void setShowGridX(boolean v) {}
    public void setShowGridY(boolean v) {}
    public void setGridColor(int v) {}
    public void setShowCustomTextGridX(boolean v) {}
}
