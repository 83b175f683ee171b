/*
 * Stand-in for AChartEngine (no registry serves it here): how one series is drawn.
 */
package org.achartengine.renderer;

public class XYSeriesRenderer {
    private int color;
    private float lineWidth = 1;

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public float getLineWidth() {
        return lineWidth;
    }
}
