/*
 * Stand-in for AChartEngine (no registry serves it here): a plain line chart of its series, on
 * the renderer's background, within the renderer's axis range.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.List;

/**
 * Only straight segments between successive points are drawn, with no axes, labels, grid or
 * legend.
 */
public class GraphicalView extends android.view.View {
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
    }

    public XYMultipleSeriesDataset getDataset() {
        return dataset;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(renderer.getBackgroundColor());
        double xSpan = renderer.getXAxisMax() - renderer.getXAxisMin();
        double ySpan = renderer.getYAxisMax() - renderer.getYAxisMin();
        // An unset axis range (all zero) leaves only the background, where AChartEngine would fit
        // the range to the data.
        if (xSpan <= 0 || ySpan <= 0) {
            return;
        }
        List<XYSeries> series = dataset.getSeries();
        for (int s = 0; s < series.size() && s < renderer.getSeriesRenderers().size(); s++) {
            XYSeriesRenderer sr = renderer.getSeriesRenderers().get(s);
            paint.setColor(sr.getColor());
            paint.setStrokeWidth(sr.getLineWidth());
            float[] last = null;
            for (double[] p : series.get(s).getPoints()) {
                float x = (float) ((p[0] - renderer.getXAxisMin()) / xSpan * getWidth());
                float y = (float) (getHeight() - (p[1] - renderer.getYAxisMin()) / ySpan * getHeight());
                if (last != null) {
                    canvas.drawLine(last[0], last[1], x, y, paint);
                }
                last = new float[] {x, y};
            }
        }
    }
}
