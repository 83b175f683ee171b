/*
 * A RelativeLayout that draws one vertical line for each Line it holds, using a paint whose colour
 * and width come from resources. setLines replaces the list and resetLines empties it; both
 * request a redraw. Line coordinates are read at draw time, so they follow the views' current
 * positions.
 */
package pl.evtario.lib.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import pl.gov.tornetix.R;

public class RelativeLayoutTutorial
		extends RelativeLayout {

	private List<Line> lines = new ArrayList<Line>();
	private Paint linePaint;

	public RelativeLayoutTutorial(Context context) {
		super(context);
		init(context);
	}

	public RelativeLayoutTutorial(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RelativeLayoutTutorial(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Each Line gives a vertical segment, so the same x is used at both ends.
		for (Line line : lines) {
			canvas.drawLine(line.getLineX(), line.getLineYStart(), line.getLineX(), line.getLineYEnd(), linePaint);
		}
		// Children are drawn after onDraw, so the lines appear beneath them.
		super.onDraw(canvas);
	}

	private void init(Context context) {
		linePaint = new Paint();
		linePaint.setColor(getResources().getColor(R.color.tutorial_line));
		linePaint.setAntiAlias(true);
		linePaint.setStyle(Paint.Style.FILL);
		linePaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.line_width));
		// ViewGroups skip onDraw by default; without this the lines are never drawn.
		setWillNotDraw(false);
	}

	public void setLines(List<Line> lines) {
		// The list is kept as given; later changes to it show only after the next redraw.
		this.lines = lines;
		invalidate();
	}

	public void resetLines() {
		this.lines = new ArrayList<>();
		invalidate();
	}
}
