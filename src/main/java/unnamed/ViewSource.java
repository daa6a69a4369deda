/*
 * Abstract source of views that reports whether it is empty and returns a view by index.
 */
package unnamed;

import android.view.View;

public abstract class ViewSource {
    public abstract boolean isEmpty();

    public abstract View getViewAt(int index);
}
