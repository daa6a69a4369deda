/*
 * Draws two bars that fill the view from the bottom. The primary bar fills over periodMillis after
 * startTime, and the secondary bar then fills over a second period of the same length. An
 * UpdateThread recomputes both fractions about once a second and requests a redraw. onDraw paints
 * the background, then the primary bar, then the secondary bar, so the secondary bar covers the
 * primary one. The thread and the UI share running, startTime, periodMillis and the progress
 * fields.
 */
package pl.elnobex.lbx_android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import pl.elnobex.lbx_android.R;

public class ClockView extends View {
    public Thread animator;
    public Paint backgroundPaint = new Paint();
    public Paint primaryPaint = new Paint();
    public Paint secondaryPaint = new Paint();
    public float primaryProgress = 0;
    public float secondaryProgress = 0;
    public long startTime;
    public boolean running = false;
    public int periodMillis = 0;
    /**
     * Sizes read during construction come before layout, so onDraw resets all three rectangles to
     * the current size on every draw.
     */
    public RectF bounds = new RectF(0, 0, getWidth(), getHeight());
    public RectF primaryRect = new RectF(0, 0, getWidth(), getHeight());
    public RectF secondaryRect = new RectF(0, 0, getWidth(), getHeight());
    public long elapsedMillis = 0;
    public long overflowMillis = 0;

    // Updates the progress roughly once per second until the overflow period is also used up
    public class UpdateThread extends Thread {
        @Override
        public void run() {
            long lastTime = System.currentTimeMillis();
            while (running) {
                long currentTime = System.currentTimeMillis();
                long msDif = currentTime-lastTime;

                // msDif counts only this pass's work, since lastTime is reset after the sleep, so
                // each pass waits about one second minus that work.
                long sleepTime = 1000 - msDif;

                elapsedMillis = currentTime - startTime;
                if (elapsedMillis > periodMillis) {
                    elapsedMillis = periodMillis;
                }

                // Example: with periodMillis 60000 and 90000 ms since startTime, primary is 1 and
                // secondary is 30000/60000 = 0.5. From 120000 ms on, the overflow is clamped to
                // 60000, secondary becomes 1 and running turns false, which ends the loop after
                // this pass.
                if(elapsedMillis == periodMillis) {
                    overflowMillis = currentTime - startTime - periodMillis;
                    if (overflowMillis > periodMillis) {
                        overflowMillis = periodMillis;
                        running = false;
                        animator = null;
                    }
                    primaryProgress = 1;
                    secondaryProgress = ((float)overflowMillis)/((float)periodMillis);
                } else {
                    primaryProgress = ((float)elapsedMillis)/((float)periodMillis);
                    secondaryProgress = 0;
                }

                // postInvalidate is used because this runs off the UI thread; it schedules onDraw
                // on the UI thread.
                postInvalidate();

                if (sleepTime > 0) {
                    try {
                        Thread.sleep(sleepTime > 1000 ? 1000 : sleepTime);
                    } catch (Exception e) {
                    }
                }

                lastTime = System.currentTimeMillis();
            }
        }
    }

    public final void initPaints() {
        backgroundPaint.setColor(getResources().getColor(R.color.clockBackground));
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStrokeWidth(1f);

        primaryPaint.setColor(getResources().getColor(R.color.clockForeground));
        primaryPaint.setAntiAlias(true);

        secondaryPaint.setColor(getResources().getColor(R.color.clockForegroundSecondary));
        secondaryPaint.setAntiAlias(true);
    }

    public ClockView(Context context) {
        super(context);
        initPaints();
    }

    public ClockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public ClockView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        bounds.set(0, 0, getWidth(), getHeight());
        canvas.drawRect(bounds, backgroundPaint);

        // The top edge sits at height times one minus progress, so a height of 200 and progress of
        // 0.25 put it at 150.
        primaryRect.set(0, getHeight()-getHeight()*primaryProgress, getWidth(), getHeight());
        canvas.drawRect(primaryRect, primaryPaint);

        secondaryRect.set(0, getHeight()-getHeight()*secondaryProgress, getWidth(), getHeight());
        canvas.drawRect(secondaryRect, secondaryPaint);
    }
}
