/*
 * A RelativeLayout that exposes public references to its title, date, time, clock, settings button
 * and icon views. Its constructors only call the superclass, so they leave all of those references
 * null.
 */
package pl.elnobex.lbx_android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class DigitalClock extends RelativeLayout {
    public TextView titleView, yearView, monthView, dayView, secondsView;
    public AutoResizeTextView minutesView, hoursView;
    public ClockView clockView;
    public Button settingsButton;
    public ImageView iconView;

    public DigitalClock(Context context) {
        super(context);
    }

    public DigitalClock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DigitalClock(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
