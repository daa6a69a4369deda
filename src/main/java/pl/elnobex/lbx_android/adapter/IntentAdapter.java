package pl.elnobex.lbx_android.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * List rows of ChoiceDialog: the text of each position with its icon on the left.
 */
public class IntentAdapter extends BaseAdapter {
    private final String[] data;
    private final Drawable[] icons;

    public IntentAdapter(String[] data, Drawable[] icons) {
        this.data = data;
        this.icons = icons;
    }

    @Override
    public int getCount() {
        return data.length;
    }

    @Override
    public Object getItem(int position) {
        return data[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(android.R.layout.select_dialog_item, parent, false));
        view.setText(data[position]);
        Drawable icon = icons[position];
        if (icon != null) {
            int size = (int) (32 * parent.getResources().getDisplayMetrics().density);
            icon.setBounds(0, 0, size, size);
        }
        view.setCompoundDrawables(icon, null, null, null);
        view.setCompoundDrawablePadding((int) (12 * parent.getResources().getDisplayMetrics().density));
        return view;
    }
}
