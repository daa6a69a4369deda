/*
 * Removes the input panel from the layout once its hide animation ends.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import pl.elnobex.lbx_android.activities.MainActivity;

/**
 * End of the input panel's fade-out: the panel leaves the layout.
 */
public final class HideAnimationListener extends AnimatorListenerAdapter {
    public final MainActivity activity;

    public HideAnimationListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * GONE is set only at the end, so the panel stays visible while the animation runs.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        MainActivity.getInputView(activity).setVisibility(View.GONE);
    }
}
