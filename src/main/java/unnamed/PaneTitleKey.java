/*
 * Property read from a view's accessibility pane title; tag key, type, change type and SDK level
 * go to the base.
 */
package unnamed;

import android.view.View;

public class PaneTitleKey extends ViewAccessibility.Property {
    public PaneTitleKey(int tagKey, Class type, int changeType, int sdkLevel) {
        super(tagKey, type, changeType, sdkLevel);
    }

    @Override // ViewAccessibility.Property
    public Object getValue(View view) {
        return view.getAccessibilityPaneTitle();
    }
}
