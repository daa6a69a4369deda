package unnamed;

import android.view.View;

public final class PickerClickListener implements View.OnClickListener {
    public final StatusFragment picker;
    
    public PickerClickListener(StatusFragment picker) {
        this.picker = picker;
    }

    @Override
    public final void onClick(View view) {
        StatusFragment current = this.picker;
        // Hides only when the time picker flag is set and the picker is visible. Any other state
        // shows it.
        if (this.picker.timePickerShown && this.picker.isPickerShown()) {
            current.hidePicker(false);
        } else {
            this.picker.showPicker();
        }

        StatusFragment.OnTimeSetListener temp;
        // The listener must be a DisconnectCallback, or the cast throws.
        if((temp = this.picker.timeSetListener) != null) {
            ((DisconnectCallback)temp).onTimeSet(this.picker, this.picker.timePicker.getHours(), this.picker.timePicker.getMinutes(), this.picker.timePicker.getSeconds());
        }
        this.picker.updateDisplay(false,false);
    }
}
