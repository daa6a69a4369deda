/*
 * Image button that acts as a checkbox: each click flips checked, and setChecked swaps between the
 * checked and unchecked images and reports the state to the listener. The constructors set it
 * unchecked before any listener exists, so that first call notifies no one.
 */
package pl.elnobex.lbx_android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import pl.elnobex.lbx_android.R;

public class MMCheckBox extends ImageButton {
    public boolean checked = false;
    public OnCheckedChangeListener listener;

    public MMCheckBox(Context context) {
        super(context);
        setupListeners();
    }

    public MMCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupListeners();
    }

    public MMCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupListeners();
    }

    public final void setupListeners() {
        setChecked(false);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                checked = !checked;
                setChecked(checked);
            }
        });
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        if(checked) {
            setImageResource(R.drawable.cb_checked);
        } else {
            setImageResource(R.drawable.cb_unchecked);
        }

        // Reports on every call, even when the state is unchanged.
        if(listener != null) {
            listener.onCheckedChanged(this, this.checked);
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Callback that receives the button and its new checked state.
     */
    public static interface OnCheckedChangeListener {
        public void onCheckedChanged(ImageButton compoundButton, boolean checked);
    }
}
