/*
 * Feeds the reports list one row per track and keeps the set of checked tracks. Each row shows the
 * ids, the start and end times or "in progress", and an icon for error, sent or unsent. Every
 * check change updates selectedItems and passes the whole list to the listener, and rows rebuilt
 * while scrolling take their checkbox state from that list.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import pl.elnobex.lbx_android.R;
import pl.elnobex.lbx_android.model.LBTrack;
import pl.elnobex.lbx_android.view.MMCheckBox;

/**
 * One row per stored track: car id / track id, start and end (or "in progress"), a status icon
 * and a selection box. Each change of the selection is reported with the whole selected list.
 */
public class ReportsAdapter extends BaseAdapter {

    public ArrayList<LBTrack> tracks;
    /**
     * Membership is tested with contains and remove, so it follows LBTrack's equals.
     */
    public ArrayList<LBTrack> selectedItems = new ArrayList<>();
    public Context context;
    public ReportSelectionListener listener;
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    public ReportsAdapter(ArrayList<LBTrack> tracks, Context context, ReportSelectionListener listener) {
        this.tracks = tracks;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return tracks.size();
    }

    @Override
    public Object getItem(int position) {
        return tracks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when tracks change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, so every field below must be set again.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_report, parent, false);
        }
        final LBTrack track = tracks.get(position);

        ((TextView) convertView.findViewById(R.id.reportTitle)).setText(track.userCarId + " / " + track.userTrackId);
        // startTime == stopTime marks a track that is still recording.
        String end = track.stopTime == track.startTime ? context.getString(R.string.text_in_progress) : dateFormat.format(new Date(track.stopTime));
        ((TextView) convertView.findViewById(R.id.reportDates)).setText(dateFormat.format(new Date(track.startTime)) + " - " + end);

        // error holds the track's error flag and sent its sent flag.
        int icon = track.error != 0 ? R.drawable.ic_report_error : (track.sent != 0 ? R.drawable.ic_report_sent : R.drawable.ic_report_unsent);
        ((ImageView) convertView.findViewById(R.id.reportStatus)).setImageResource(icon);

        MMCheckBox checkBox = (MMCheckBox) convertView.findViewById(R.id.reportCheckBox);
        // Removing the old listener first stops setChecked from reporting a change for the track
        // the recycled row showed before.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(selectedItems.contains(track));
        checkBox.setOnCheckedChangeListener(new MMCheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(ImageButton compoundButton, boolean checked) {
                // Removing before adding keeps a track in the list at most once; unchecking just
                // removes it.
                selectedItems.remove(track);
                if (checked) {
                    selectedItems.add(track);
                }
                // The listener gets the adapter's own list, which later checks keep changing.
                listener.onSelectedReportChanged(selectedItems);
            }
        });

        return convertView;
    }

    public interface ReportSelectionListener {
        void onSelectedReportChanged(ArrayList<LBTrack> selectedItems);
    }
}
