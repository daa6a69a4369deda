/*
 * Draws a horizontally scrollable chart of temperature readings over time. It shades the bands
 * outside the alarm limits, draws a ten-step value grid and hourly date lines, and shades spans
 * where a reading's door value is above zero. setMultivalues stores the series, builds those door
 * spans, fits the value axis through updateRange, sets startTime, totalWidth and scrollOffset,
 * then posts a redraw. draw maps readings to pixels from startTime, hourWidth, minValue and
 * valueRange, calling drawMarkers and drawSeries on a canvas translated by scrollOffset.
 * onTouchEvent changes scrollOffset and the next draw clamps it.
 */
package pl.elnobex.lbx_android.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import pl.elnobex.lbx_android.R;
import pl.elnobex.lbx_android.model.LBDevice;
import pl.elnobex.lbx_android.model.LBSimpleData;

public class LineChartView extends View {

    public int viewWidth = 0;
    public int viewHeight = 0;
    public Paint backgroundPaint;
    public Paint bandPaint;
    public Paint labelPaint;
    public Paint dateLabelPaint;
    public Paint linePaint;
    public Paint highlightPaint;
    public Paint gridLinePaint;
    public Paint fillPaint;

    /**
     * Integer.MAX_VALUE in minValue means no range has been fitted yet; updateRange and draw both
     * test minValue for it.
     */
    public int maxValue = Integer.MAX_VALUE;
    public int minValue = Integer.MAX_VALUE;
    /**
     * Span of the value axis, kept a multiple of 10 by updateRange so the ten grid steps come out
     * even.
     */
    public float valueRange;
	/**
	 * Low and high alarm limits taken from the last point passed to updateRange; draw shades
	 * outside them when series is null.
	 */
	public int rangeStart = -20;
	public int rangeEnd = 20;
    public ArrayList<ArrayList<LBSimpleData>> multiSeries = new ArrayList<ArrayList<LBSimpleData>>();
    public ArrayList<LBSimpleData> singleSeries = new ArrayList<LBSimpleData>();
    /**
     * Points where the door state changes, grouped per list as built by setMultivalues; null when
     * there are none.
     */
    public ArrayList<ArrayList<LBSimpleData>> markerSegments = new ArrayList<ArrayList<LBSimpleData>>();
	/**
	 * Date label text keyed by the hour in seconds, so each hour's label is formatted only once.
	 */
	public SparseArray<String> labelCache = new SparseArray<String>();
    /**
     * Line colors: multiSeries list i uses entry i and singleSeries uses entry 3.
     */
    public int[] seriesColors = getResources().getIntArray(R.array.freq_src_colors);
    public ArrayList<LBDevice> series;

    public int graphWidth = 0;
    public int graphHeight = 0;
    public int leftPadding = (int)getResources().getDimension(R.dimen.chart_left_padding);
    public int bottomPadding = (int)(leftPadding * 0.75f);
    public int topPadding = (int)dpToPx(16f);
    /**
     * Pixels per hour on the time axis; draw and setMultivalues overwrite it from the width of a
     * sample date label.
     */
    public int hourWidth = (int)dpToPx(60f);
    public int gridDivisions = 10;
    /**
     * Largest scrollOffset allowed, so the chart can be dragged right at most this far past its
     * start.
     */
    public int scrollMargin = (int)dpToPx(30f);
    /**
     * Horizontal shift of the chart in pixels; negative values reveal later hours. It starts at
     * 10dp because gridDivisions is passed as a dp count.
     */
    public int scrollOffset = (int)dpToPx(gridDivisions);
    public float lastTouchX = -1f;
    /**
     * Pixel offset of the latest reading, rounded up to whole hours; draw never lets scrollOffset
     * go below its negative.
     */
    public float totalWidth;
    /**
     * Set by setMultivalues so that the next draw scrolls the latest data to the middle of the
     * view.
     */
    public boolean pendingCenter = false;
    /**
     * false leaves out the hourly date labels under the axis.
     */
    public boolean showXAxis = true;
	/**
	 * Time in milliseconds that maps to leftPadding; every x position is the hours after it
	 * multiplied by hourWidth.
	 */
	public long startTime;

    /**
     * Scratch rectangle reused for the background and band fills.
     */
    public Rect bounds = new Rect();

    public SimpleDateFormat timeFormat = new SimpleDateFormat("yy/MM/dd HH:mm", Locale.getDefault());


    public final float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public LineChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public LineChartView(Context context) {
        super(context);
        initPaints();
    }

    @SuppressWarnings("deprecation")
	public final void initPaints() {
        backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(getResources().getColor(R.color.chart_background));

        bandPaint = new Paint();
        bandPaint.setStyle(Paint.Style.FILL);
        bandPaint.setColor(getResources().getColor(R.color.chart_area));

        labelPaint = new Paint();
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setColor(getResources().getColor(R.color.chart_labels));
        labelPaint.setAntiAlias(true);
        labelPaint.setTextSize(getResources().getDimension(R.dimen.chart_label_size));

        dateLabelPaint = new Paint();
		dateLabelPaint.setStyle(Paint.Style.FILL);
		dateLabelPaint.setColor(getResources().getColor(R.color.chart_labels));
        dateLabelPaint.setAntiAlias(true);
        dateLabelPaint.setTextSize(getResources().getDimension(R.dimen.chart_date_label_size));

        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setColor(Color.GREEN);
        linePaint.setAntiAlias(true);
        linePaint.setTextSize(getResources().getDimension(R.dimen.chart_label_size));
        linePaint.setStrokeWidth(dpToPx(2));

        highlightPaint = new Paint();
        highlightPaint.setStyle(Paint.Style.FILL);
        highlightPaint.setColor(getResources().getColor(R.color.chart_lines));
        highlightPaint.setAntiAlias(true);

        gridLinePaint = new Paint();
        gridLinePaint.setStyle(Paint.Style.FILL);
        gridLinePaint.setColor(getResources().getColor(R.color.chart_grid));
        gridLinePaint.setAntiAlias(true);
        gridLinePaint.setStrokeWidth(1f);

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(getResources().getColor(R.color.chart_fill));

        // Landscape uses 70 percent of the label size; onConfigurationChanged repeats this choice
        // on rotation.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            labelPaint.setTextSize(getResources().getDimension(R.dimen.chart_label_size));
        } else {
            labelPaint.setTextSize(getResources().getDimension(R.dimen.chart_label_size) * 0.7f);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // draw resets bounds from the canvas size before it uses them.
        bounds.set(0, 0, width, height);
    }

    /**
     * Fits minValue and maxValue around data's temperatures with one degree of margin, copies the
     * last point's alarm limits into rangeStart and rangeEnd, then widens the span to a multiple
     * of ten. It is called once per series, so the bounds only grow across calls.
     */
    public final void updateRange(ArrayList<LBSimpleData> data) {
        // Only when the range is unfitted does the last point seed the bounds at its temperature
        // plus and minus one.
        if(minValue == Integer.MAX_VALUE && data.size() > 0) {
            
            LBSimpleData lastPoint = data.get(data.size() - 1);

            minValue = (int)lastPoint.temperature - 1;
            maxValue = (int) lastPoint.temperature + 1;

            rangeStart = (int)lastPoint.alarmTempLow;
            rangeEnd = (int)lastPoint.alarmTempHigh;
        }
        for(LBSimpleData point : data) {
            rangeStart = (int)point.alarmTempLow;
            rangeEnd = (int)point.alarmTempHigh;

            // A new maximum is stored one above the truncated reading, e.g. 23.6 gives 24.
            if(maxValue < point.temperature) {
                maxValue = (int)point.temperature + 1;
            }

            if(minValue > point.temperature) {
                minValue = (int)point.temperature - 1;
            }
        }

        // Keeps valueRange above zero, since y positions divide by it.
        if(maxValue == minValue) {
            maxValue++;
        }

        // Widen the range alternately up and down until it divides into 10 grid steps
        int iterations = 0;
        // Example: 18 to 25 spans 7; minValue goes to 17, maxValue to 26, then minValue to 16, and
        // 16 to 26 spans 10. The first pass only computes valueRange.
        while(iterations == 0
                || valueRange % 10 != 0) {

            if(iterations > 0) {
                if(iterations % 2 == 0) {
                    maxValue++;
                } else {
                    minValue--;
                }
            }

            valueRange = Math.abs(maxValue - minValue);
            iterations++;
        }

        // startTime only moves earlier; 0 counts as unset. An empty list sets an unset one to now.
        if(data.size() > 0){
        	// Takes the list's first point as its earliest, so lists are expected in time order.
        	long dataStart = data.get(0).timestamp;
        	if(dataStart < startTime || startTime == 0) {
    		    startTime = dataStart;
    	    }   	
        }else if (startTime == 0) {
        	startTime = System.currentTimeMillis();
        }
    }

	/**
	 * Shades each span in markerSegments across the full graph height. A span runs from a point
	 * whose door value is above zero to the next point where it is zero, or to the list's last
	 * point while still open. x is 0 on entry, so start becomes startTime at the first point;
	 * after that x only counts points.
	 */
	public final void drawMarkers(Canvas canvas, int x, long start) {
        if (markerSegments == null) {
            return; 
        }
        for (ArrayList<LBSimpleData> markers : markerSegments) {
            int size = markers.size();
            LBSimpleData prev = null;
            for (int i = 0; i < size; i++) {
                if (x == 0) {
                	start = startTime;
                }
                x++;
                LBSimpleData cur = markers.get(i);
                if (prev != null) {
                    boolean prevMarker = prev.door > 0;
                    boolean curMarker = cur.door > 0;
                    // prev stays on the span's opening point until a closing point is found, so
                    // the points in between do not split the span.
                    if ((prevMarker && !curMarker) || (prevMarker && i == size - 1)) {
                        // Example: a span from 30 to 120 minutes after startTime with hourWidth
                        // 200 fills from leftPadding plus 100 to leftPadding plus 400.
                        canvas.drawRect(
                                leftPadding + ((float) (prev.timestamp - start)) / 1000 / 60 / 60 * hourWidth, 0,
								leftPadding + ((float) (cur.timestamp - start)) / 1000 / 60 / 60 * hourWidth, canvas.getHeight() - bottomPadding, fillPaint);
                        prev = cur;
                    }
                    if (!prevMarker && curMarker) {
                        prev = cur;
                    }
                } else {
                    prev = cur;
                }
            }
        }
    }
	
	/**
	 * Draws data as line segments between consecutive points, skipping pairs too far apart in
	 * time, and puts a dot on its first and last points. As in drawMarkers, an x of 0 makes start
	 * become startTime, and x then counts points, so x equals i plus 1.
	 */
	public final void drawSeries(Canvas canvas, ArrayList<LBSimpleData> data, int x, long start)
	{
	    int dataSize = data.size();
	    int maxGapMin = 0;
	    for (int i = 0; i < dataSize; i++)
	    {
	        // Finds the largest step field among the points, which is treated as minutes between
	        // readings.
	        if (maxGapMin < data.get(i).step)
	        {
	            maxGapMin = data.get(i).step;
	        }
	    }
	    double maxGap = 3;

	    if (data.size() > 1)
	    {
	        // Converts the step to pixels: step 10 with hourWidth 200 gives about 33 px, so points
	        // up to 20 minutes apart (twice maxGap) are joined. With fewer than two points the 3
	        // px default holds.
	        maxGap = (((data.get(0).timestamp + maxGapMin * 60.0 * 1000.0) - data.get(0).timestamp) / 1000d / 60 / 60) * hourWidth;
	    }

	    // Four floats per segment, so up to 2000 segments per call.
	    float[] lines = new float[8000];
	    int linesIdx = -1;
	    int i = 0;
    	for (; i < dataSize; i++)
	    {
	        LBSimpleData cur = data.get(i);
	        LBSimpleData next = null;
	        if (i < dataSize - 1)
	        {
	            next = data.get(i + 1);
	        }

	        if (x == 0)
	        {
	        	start = startTime;
	        }

	        x++;

	        double curX = leftPadding + ((double) ((cur.timestamp - start) / 1000f) / 60 / 60) * hourWidth;
	        // Skips points outside the visible window, which runs from -scrollOffset to
	        // -scrollOffset plus viewWidth in the translated canvas.
	        if (!(curX < -scrollOffset + viewWidth / 2 - viewWidth / 2
					|| curX > -scrollOffset + viewWidth / 2 + viewWidth / 2))
	        {
	            // Example: minValue 10, valueRange 20, graphHeight 400 and a reading of 15 degrees
	            // put the point 100 px above the bottom padding.
	            double curY = viewHeight - (bottomPadding + (cur.temperature - minValue) * graphHeight / valueRange);

	            if (next != null)
	            {
	                double nextX = leftPadding + ((double) ((next.timestamp - start) / 1000f) / 60 / 60) * hourWidth;
	                double nextY = viewHeight - (bottomPadding + (next.temperature - minValue) * graphHeight / valueRange);

	                if (nextX - curX <= maxGap * 2)
	                {
	                    linesIdx++;
	                    lines[linesIdx] = (int)curX;
	                    linesIdx++;
	                    lines[linesIdx] = (int)curY;
	                    linesIdx++;
	                    lines[linesIdx] = (int)nextX;
	                    linesIdx++;
	                    lines[linesIdx] = (int)nextY;
	                }

	                // x equals dataSize minus 1 when next is the last point, so this dots the
	                // final reading.
	                if (x == dataSize - 1)
	                    canvas.drawCircle((int)nextX, (int)nextY, dpToPx(3), linePaint);
	            }

	            // x equals 1 only for the first point.
	            if (x == 1)
	                canvas.drawCircle((int)curX, (int)curY, (float)Math.floor(dpToPx(3)), linePaint);
	        }
	    }
		canvas.drawLines(lines, 0, linesIdx+1, linePaint);
	}

    /**
     * Draws one frame. It clamps scrollOffset, recomputes the layout sizes and draws the fixed
     * bands, grid and value labels. It then clips off the label column and translates by
     * scrollOffset for the hourly lines, door spans and series. When pendingCenter is set it
     * changes scrollOffset and asks for a second pass.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Limits dragging to between -totalWidth and scrollMargin (already in pixels).
        if(scrollOffset > scrollMargin) {
            scrollOffset = scrollMargin;
        }
        if(scrollOffset < -totalWidth) {
            scrollOffset = (int)-totalWidth;
        }

        // Recalculate hour width
        hourWidth = (int)(dateLabelPaint.measureText("2015-09-00 00:00") * 1.3f);

        bounds.set(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.drawRect(bounds, backgroundPaint);

        viewWidth = canvas.getWidth();
        viewHeight = canvas.getHeight();

        graphWidth = viewWidth - leftPadding;
        graphHeight = viewHeight - bottomPadding - topPadding;

        // Falls back to a -20 to 20 axis before any data has been fitted.
        int minY = (minValue != Integer.MAX_VALUE) ? minValue : -20;
        int maxY = (minValue != Integer.MAX_VALUE) ? maxValue   : 20;
        valueRange = Math.abs(maxY - minY);
        float divisionHeight = valueRange / 10;

        // With devices set, the regions above each device's alarm high and below its alarm low are
        // shaded; otherwise rangeStart and rangeEnd are used. Either way the unshaded band is the
        // allowed range.
        if(series != null) {
            for(int i = 0, cCount = series.size(); i < cCount; i++) {
	            LBDevice channel = series.get(i);

	
	            bounds.set(0, 0, canvas.getWidth(), canvas.getHeight());
	            bounds.left = leftPadding;
	            // The top rectangle runs from the top edge down to the high limit's y.
	            bounds.bottom = (int) (viewHeight - (bottomPadding + (channel.alarm.high - minY) * graphHeight / valueRange));
	            canvas.drawRect(bounds, bandPaint);
	
	            // The bottom rectangle runs from the low limit's y down to the axis.
	            bounds.top = (int) (viewHeight - (bottomPadding + (channel.alarm.low - minY) * graphHeight / valueRange));
	            bounds.bottom = getHeight() - bottomPadding;
	            canvas.drawRect(bounds, bandPaint);
        	}
        } else {
        // Draw inner range
        bounds.left = leftPadding;
        bounds.bottom = (int) (viewHeight - (bottomPadding + (rangeEnd - minY) * graphHeight / valueRange));
        canvas.drawRect(bounds, bandPaint);

        bounds.top = (int) (viewHeight - (bottomPadding + (rangeStart - minY) * graphHeight / valueRange));
        bounds.bottom = getHeight() - bottomPadding;
        canvas.drawRect(bounds, bandPaint);
        }
        // Draw horizontal lines and labels
        float[] lines = new float[44];
        int linesIdx = -1;
        // Eleven lines, 0 to 10, bound ten steps of divisionHeight each, and the 44 floats hold
        // four per line.
        for(int i = 0; i < 11; i++) {
            linesIdx++;
            lines[linesIdx] = leftPadding;
            linesIdx++;
            lines[linesIdx] = viewHeight - (bottomPadding + graphHeight / 10f * i);
            linesIdx++;
            lines[linesIdx] = leftPadding + graphWidth;
            linesIdx++;
            lines[linesIdx] = viewHeight - (bottomPadding + graphHeight / 10f * i);

            String text;
			// One decimal is shown when abs(maxY) minus abs(minY) is under 10, e.g. for -5 to 5
			// the difference is 0.
			if(Math.abs(maxY) - Math.abs(minY) < 10) {
				text = String.format(Locale.getDefault(), "%.1f", minY + i * divisionHeight);
			} else {
				text = String.valueOf((int)(minY + i * divisionHeight));
			}
            float textWidth = labelPaint.measureText(text);
            // Right-aligns each label 4dp left of the axis and lowers it by 0.3 of the text size
            // so it sits near its line.
            canvas.drawText(text, leftPadding - textWidth - dpToPx(4f), viewHeight - ((bottomPadding + graphHeight / 10 * i) - labelPaint.getTextSize() * 0.3f), labelPaint);
        }
        canvas.drawLines(lines, gridLinePaint);

	    // Draw vertical lines and date labels
        canvas.clipRect(leftPadding, 0, viewWidth, viewHeight);
        // Everything drawn after this is in scrolled coordinates and clipped so it cannot cover
        // the value labels.
        canvas.translate(scrollOffset, 0);
        long start = startTime;
        int x = 0;
        long time;
        int datesIdx = -1;
        float[] dates = new float[100 * 4];
        // Steps one hour at a time until the accumulated width passes the visible right edge,
        // viewWidth minus scrollOffset.
        for(int i = 0; x < viewWidth - scrollOffset; i++) {
	        time = (start / 1000 / 60 / 60) * 1000 * 60 * 60 + i * 60L * 60 * 1000;
            float timeX = leftPadding + ((time - startTime) / 1000f / 60f / 60f) * hourWidth;
            if (!(timeX < -scrollOffset + viewWidth / 2 - viewWidth / 2
                    || timeX > -scrollOffset + viewWidth / 2 + viewWidth/ 2)) {
                String text;
            	// The cache key is the hour in seconds since the epoch.
            	int hourIndex = (int) (time / 1000);
            	if (labelCache.indexOfKey(hourIndex) >= 0) {
            		text = labelCache.get(hourIndex);
            	} else {
            		text = timeFormat.format(new Date(time));
            		labelCache.put(hourIndex, text);
            	}

                datesIdx++;
                // Four floats per vertical line, running from the top to the axis; 400 floats hold
                // 100 lines.
                dates[datesIdx] = (int)timeX;  
                datesIdx++;
                dates[datesIdx] = 0;
                datesIdx++;
                dates[datesIdx] = (int)timeX;
                datesIdx++;
                dates[datesIdx] = viewHeight - bottomPadding;

                // Labels sit under the axis, offset by 1.15 times linePaint's text size.
                if (showXAxis)
                    canvas.drawText(text, timeX, (dates[datesIdx] + linePaint.getTextSize() * 1.15f), dateLabelPaint);
            }

            x += hourWidth;
        }
        // Turns the last index into the float count that drawLines needs.
        datesIdx++;
        canvas.drawLines(dates, 0, datesIdx, gridLinePaint);
        
		// Draw graph lines
	    if (multiSeries.size() > 0) {
		    // Door spans are drawn before the lines so the lines stay on top.
		    drawMarkers(canvas, 0, 0);
	    	for (int i = 0; i < multiSeries.size(); i++) {
	    		ArrayList<LBSimpleData> data = multiSeries.get(i);
	    		linePaint.setColor(seriesColors[i]);
                drawSeries(canvas, data, 0, 0);
            }
	    }
	    if (singleSeries.size() > 0) {
	    	// singleSeries is colored with entry 3 of seriesColors.
	    	linePaint.setColor(seriesColors[3]);
	    	drawMarkers(canvas, 0, 0);
	    	drawSeries(canvas, singleSeries, 0, 0);
	    }

        // Puts totalWidth at the middle of the view: a content point P shows at P plus
        // scrollOffset, so P equal to totalWidth lands at half the width. invalidate redraws with
        // the new offset.
        if(pendingCenter) {
            scrollOffset = -((int)(totalWidth - canvas.getWidth() / 2));
            pendingCenter = false;
            invalidate();
        }
    }

    /**
     * Applies the same portrait or landscape label size as initPaints.
     */
    @Override
    public void onConfigurationChanged (Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            labelPaint.setTextSize(getResources().getDimension(R.dimen.chart_label_size));
        } else {
            labelPaint.setTextSize(getResources().getDimension(R.dimen.chart_label_size) * 0.7f );
        }
    }

	/**
	 * Replaces the chart content: channels give the alarm bands, data holds one reading list per
	 * line, and markerPoints (data when null) supplies the door spans. It resets the range and
	 * startTime, fits the axis, computes totalWidth and scrolls to the right end, then posts a
	 * redraw.
	 */
	public void setMultivalues(ArrayList<LBDevice> channels, ArrayList<ArrayList<LBSimpleData>> data, ArrayList<ArrayList<LBSimpleData>> markerPoints) {
		series = channels;
		pendingCenter = true;
		startTime = 0;
        markerSegments = null;
        if (markerPoints == null) {
            markerPoints = data;
        }
		ArrayList<ArrayList<LBSimpleData>> newSegments = new ArrayList<ArrayList<LBSimpleData>>();
		// For each list, keeps only points with deviceType 2 or 5. Of those it keeps the points
		// where the door state differs from the previous kept one, the list's last point while the
		// door value is above zero, and a first point with it above zero.
		for (ArrayList<LBSimpleData> segment : markerPoints) {
			ArrayList<LBSimpleData> segments = new ArrayList<LBSimpleData>();
            LBSimpleData prev = null;
			for (LBSimpleData point : segment) {
                if (point.deviceType == 2 || point.deviceType == 5) {
                    boolean prevMarker = (prev != null && prev.door > 0);
                    boolean curMarker = (point.door > 0);
                    // The last-point test compares identity, so it only matches when the list's
                    // final element itself has deviceType 2 or 5.
                    if ((prevMarker != curMarker)
                            || (prevMarker && point == segment.get(segment.size() - 1))
                            || (curMarker && segments.size() == 0)) {
                        segments.add(point);
                    }
                    prev = point;
                }
			}
			if (segments.size() > 0) {
				newSegments.add(segments);
			}
		}
		markerSegments = newSegments.size() > 0 ? newSegments : null;
        // Starting minValue above maxValue lets the first readings set both bounds; e.g. a 30
        // degree reading moves maxValue to 31 while minValue stays 20. It also skips updateRange's
        // seeding branch.
        rangeStart = 20;
        rangeEnd = -20;
        minValue = 20;
        maxValue = -20;

		// Starting from now means updateRange moves startTime back to the earliest first timestamp
		// among the lists.
		startTime = System.currentTimeMillis();
		for (ArrayList<LBSimpleData> chartdata : data) updateRange(chartdata);
	    multiSeries = data;
		if (multiSeries.size() > 0) {
			for(int j = 0; j < multiSeries.size(); j++) {
				ArrayList<LBSimpleData> curr = multiSeries.get(j);
				if(curr.size() > 0) {
	                // hourWidth is measured here too because totalWidth is needed before the first
	                // draw.
	                hourWidth = (int)(dateLabelPaint.measureText("2015-09-00 00:00") * 1.3f);
	                int clen = curr.size();
	                for(int i = 0; i < clen; i++) {
	                    double leftX = (curr.get(i).timestamp - startTime) / 1000f / 60f / 60f;
	                    // Hours are rounded up and 0 counts as 1, e.g. 2.3 hours with hourWidth
	                    // 200 gives 600 px.
	                    leftX = Math.ceil(leftX);
	                    if (leftX == 0) {
	                        leftX = 1;
	                    }
	                    leftX *= hourWidth;
	                    // totalWidth only rises, and each rise scrolls the chart to that point.
	                    if(leftX > totalWidth) {
	                        totalWidth = (float)leftX;
	                        scrollOffset = (int) -totalWidth;
	                    }
	                }
	            }
			}
		}
        postInvalidate();
	}
    /**
     * Dragging shifts the chart by the finger's horizontal movement; DOWN and UP record the
     * position so the next MOVE measures from there. Every event is consumed and triggers a
     * redraw, where draw clamps the offset.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - lastTouchX;
                // The float delta is truncated into the int offset.
                scrollOffset += dx;
                lastTouchX = event.getX();
                break;
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                lastTouchX = event.getX();
                break;
        }
        invalidate();
        return true;
    }
}
