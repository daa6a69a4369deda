/*
 * Shows a recorded track on a Google map and works out, for each GPS location, whether any active
 * device's data sample near that time broke its alarm range. Once the map is ready, a MapLoadTask
 * loads the track's locations from TrackDatabase on a background thread and drops points that
 * barely move. It then matches each remaining location to every device's nearest sample through
 * findNearestSample. The results for each location go to the main thread as SampleUpdater
 * runnables, and onPostExecute then draws the polyline and moves the camera. The locations list,
 * sample cache and polyline list are activity fields shared by the task, those runnables and the
 * helper methods.
 */
package pl.elnobex.lbx_android.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.snackbar.Snackbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import pl.elnobex.lbx_android.R;
import pl.elnobex.lbx_android.model.Alarm;
import pl.elnobex.lbx_android.model.GPSMarker;
import pl.elnobex.lbx_android.model.LBDevice;
import pl.elnobex.lbx_android.model.LBSimpleData;
import pl.elnobex.lbx_android.model.LBTrack;

import unnamed.RouteSegment;
import unnamed.TrackDatabase;
import unnamed.SampleUpdater;
import unnamed.MapListener;
import unnamed.DelayedMapTask;

public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback {

    public GoogleMap map;
    /**
     * Lines currently on the map. doInBackground removes them from the map and clears this list
     * before each load, and onPostExecute adds the new line.
     */
    public ArrayList<Polyline> polylines = new ArrayList<>();
    public Handler handler = new Handler(Looper.getMainLooper());
    public LBTrack track;
    /**
     * Data samples keyed by device id. A device's list is loaded from the database the first time
     * that device is seen and is reused by later loads. findNearestSample reorders these lists in
     * place.
     */
    public SparseArray<ArrayList<LBSimpleData>> sampleCache = new SparseArray<>();
    public SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy, HH:mm");
    /**
     * Cleared, together with markerOptions and trackPoints, at the start of every load in
     * doInBackground.
     */
    public ArrayList<RouteSegment> segments = new ArrayList<>();

    public ArrayList<MarkerOptions> markerOptions = new ArrayList<>();

    public ArrayList<GPSMarker> trackPoints = new ArrayList<>();

    public View rootView;

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back_out);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // super.onBackPressed runs first. A running load is then cancelled with interruption and
        // dropped, so onCancelled runs instead of onPostExecute and dismisses the dialog.
        if(loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.maps_activity);

        rootView = findViewById(R.id.map_coordinator_layout);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        Intent myIntent = getIntent();
        // The track must be present: doInBackground reads its start, stop and number fields
        // without a null check.
        track = myIntent.getParcelableExtra("track");

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        assert mapFragment != null;

        // request the map; queue this listener if the fragment's map is not created yet
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        this.map = googleMap;
        googleMap.getUiSettings().setMapToolbarEnabled(false);

        this.map.setOnMapClickListener(new MapListener(this));

        // The task is only created here, not executed. The runnable posted 200 ms later on the
        // main thread receives this activity, and loadTask is already set when that runnable runs.
        loadTask = new MapLoadTask();
        try {
            handler.postDelayed(new DelayedMapTask(this), 200);
        } catch (Exception e) {
        }
    }

    /**
     * Returns the sample closest in time to ts only if it falls inside the time window of
     * location i, otherwise null. Windows reach toward the neighbouring locations. Empty points or
     * no locations give null.
     */
    public final LBSimpleData findNearestSample(ArrayList<LBSimpleData> points, int i, long ts) {

        if (points.size() == 0) {
            return null;
        }

        if (locations.size() == 0) {
            return null;
        }

        // Sorting reorders the caller's list in place, so a cached device list changes order on
        // every call. Afterwards element 0 is the sample whose timestamp is closest to ts.
        Collections.sort(points, new TimeDistanceComparator(ts));
        LBSimpleData nearest = points.get(0);

        // span is the chosen sample's own timestamp. It is tested against windows built from
        // location times truncated to whole minutes; for example, 125,000 ms becomes 120,000 ms.
        long span = nearest.timestamp;

        // With exactly one location, this test and the next two all fail, so the last branch
        // returns the nearest sample without checking any window.
        if (i == 0 && locations.size() > 1) {
            // first point: compare with the next one
            Location l1 = locations.get(i);
            Location l2 = locations.get(i + 1);

            long t1 = l1.getTime()/1000L/60L*1000L*60L;
            long t2 = l2.getTime()/1000L/60L*1000L*60L;

            // Window runs from t1 up to half way to the next location, both ends included.
            if (span >= t1 && t1 + (t2 - t1) / 2 >= span) {
                return points.get(0);
            } else {
                return null;
            }

        } else if (i > 0 && locations.size() - 1 == i) {
            // last point: compare with the previous one

            Location l1 = locations.get(i);
            Location l0 = locations.get(i - 1);

            long t1 = l1.getTime()/1000L/60L*1000L*60L;
            long t0 = l0.getTime()/1000L/60L*1000L*60L;

            // The window runs from half way back to the previous location up to t1, both ends
            // included. For example, t0 = 0 and t1 = 120,000 give a window of 60,000 to 120,000.
            if (span >= t1 - (t1 - t0) / 2 && span <= t1) {
                return points.get(0);
            } else {
                return null;
            }

        } else if (locations.size() > 1) {
            //get t-1, t and t+1
            Location l1 = locations.get(i);
            Location l0 = locations.get(i - 1);
            Location l2 = locations.get(i + 1);

            long t1 = l1.getTime()/1000L/60L*1000L*60L;
            long t0 = l0.getTime()/1000L/60L*1000L*60L;
            long t2 = l2.getTime()/1000L/60L*1000L*60L;

            // Example: t0 = 0, t1 = 120,000 and t2 = 360,000 give d1 = 60,000 and d2 = 120,000, so
            // samples from 60,000 to 240,000 match. Neighbouring windows can share a boundary
            // value.
            long d1 = (t1 - t0) / 2;
            long d2 = (t2 - t1) / 2;

            if (span >= t1 - d1 && span <= t1 + d2) {
                return points.get(0);
            } else {
                return null;
            }

        } else {
            return nearest;
        }
    }

    // scans ahead for a location at least the given seconds later; past the end of the track the last location is returned
    public final Location findLocationAfter(int i, int index, int seconds) {
        // locations must be non-empty and i must be a valid index; otherwise this line throws
        // outside the try.
        Location l1 = locations.get(i);

        try {
            // The search starts index places after i and moves forward one location at a time
            // until it finds one at least seconds later. For example, i = 0, index 5 and seconds
            // 300 start at location 5 and stop at the first location 300,000 ms or more after
            // location 0. Running off the end throws, and the catch below handles it.
            int position = i + index;
            Location result = locations.get(position);
            while (result.getTime() - l1.getTime() < seconds * 1000) {
                position++;
                result = locations.get(position);
            }
            return result;
        } catch (Exception e) {
        }

        return locations.get(locations.size() - 1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();

                return true;
            }

            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

	/**
	 * Orders samples by absolute time distance from ts. Raw Comparator: elements that are not
	 * LBSimpleData fail with ClassCastException.
	 */
	public class TimeDistanceComparator implements Comparator {

        public final long ts;

        public TimeDistanceComparator(long ts) {
            this.ts = ts;
        }

        @Override
        public int compare(Object p1, Object p2) {

            LBSimpleData first = (LBSimpleData) p1;
            LBSimpleData second = (LBSimpleData) p2;

            // Compares the absolute distances with Long.compareTo. For example, ts = 100 with
            // timestamps 90 and 115 gives distances 10 and 15, so 90 sorts first. Equal distances
            // keep their input order because Collections.sort is stable.
            return (Long.valueOf(Math.abs(first.timestamp - ts)).compareTo(Math.abs(second.timestamp - ts)));
        }
    }

    /**
     * The running load, or null when none is running. onPostExecute and onCancelled clear it, and
     * a back press cancels it.
     */
    public MapLoadTask loadTask;

    /**
     * Runs one load. onPreExecute shows a blocking progress dialog on the main thread,
     * doInBackground reads the database and builds the per-location data on a worker thread, and
     * onPostExecute or onCancelled finishes on the main thread.
     */
    public class MapLoadTask extends AsyncTask {

        public ProgressDialog progressDialog;
        /**
         * Rebuilt on each load with width 3 and a dark grey colour; onPostExecute adds it to the
         * map as a single line.
         */
        public PolylineOptions polyline;
        public LatLng lastPoint;
        public LatLngBounds.Builder boundsBuilder;
        /**
         * The activity the SampleUpdater runnables work on.
         */
        public final MapsActivity activity = MapsActivity.this;

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            try {
                progressDialog = new ProgressDialog(MapsActivity.this);
                // The dialog is not cancelable, so it stays until onPostExecute or onCancelled
                // dismisses it. Any failure while creating it is ignored, and both dismiss calls
                // are wrapped in a try to match.
                progressDialog.setCancelable(false);

                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();
            } catch (Exception e) {
            }
        }

        @Override
        public Object doInBackground(Object[] params) {
            // Clears the lists from any earlier load so that reloading does not duplicate entries.
            segments.clear();
            markerOptions.clear();
            trackPoints.clear();

            TrackDatabase db = new TrackDatabase(getApplicationContext());
            // Query window in seconds since epoch, passed as int. When stopTime equals
            // startTime, the window ends at the current time.
            long start = (int) (track.startTime / 1000L);
            long end = (track.stopTime == track.startTime ? System.currentTimeMillis() / 1000L : track.stopTime / 1000L);
            locations = db.loadGpsTrack((int) start, (int) end);

            int numPoints = locations.size();
            // Thinning only runs with more than two points; with two or fewer, all locations are
            // kept.
            if (numPoints > 2) {
                // Points are only collected during the scan and removed after it, so the index i
                // and the lookahead positions stay valid while scanning.
                ArrayList<Location> removable = new ArrayList<>();
                // drop points that lie close to the location found after them
                for (int i = 0; i < numPoints; i++) {
                    Location l = locations.get(i);
                    boolean remove = false;
                    if (l != null) {
                        Location after = findLocationAfter(i, 5, 300);
                        if (after != null) {
                            Location next = null;
                            try {
                                next = locations.get(i + 1);
                            } catch (Exception e) {
                            }
                            // A point is dropped when two checks pass. First, the location at
                            // least 300 s later (searching from 5 ahead) must not be the very next
                            // object and must lie within MAX_DIST. Second, the location at least
                            // 600 s later (searching from 10 ahead) must also lie within MAX_DIST.
                            // Distance is the sum of the absolute latitude and longitude
                            // differences in degrees; for example, offsets of 0.003 and 0.004 give
                            // 0.007, which is within 0.008.
                            if (after != next && !(Math.abs(after.getLatitude() - l.getLatitude())
                                    + Math.abs(after.getLongitude() - l.getLongitude()) > MAX_DIST)) {
                                Location farAfter = findLocationAfter(i, 10, 600);
                                remove = farAfter != null && !(Math.abs(farAfter.getLatitude() - l.getLatitude())
                                        + Math.abs(farAfter.getLongitude() - l.getLongitude()) > MAX_DIST);
                            }
                        }
                    }
                    if (remove) {
                        removable.add(l);
                    }
                }

                locations.removeAll(removable);
            }

            ArrayList<LBDevice> activeDevices = db.loadActiveDevices(track);

            boundsBuilder = new LatLngBounds.Builder();
            int polysSize = polylines.size();
            for (int i = 0; i < polysSize; i++) {
                polylines.get(i).remove();
            }

            polylines.clear();
            polyline = new PolylineOptions();
            polyline.width(3);
            polyline.color(Color.DKGRAY);
            int locationsSize = locations.size();

            lastPoint=null;

            for (int i = 0; i < locationsSize; i++) {
                Location l = locations.get(i);

                // When the loop ends, lastPoint holds the last location's position, which
                // onPostExecute uses for short tracks.
                lastPoint = new LatLng(l.getLatitude(), l.getLongitude());
                // Each location becomes a GPSMarker holding its minute-truncated time and its
                // index in the filtered list. Three flags are combined over all devices: hasSample
                // if any device has a matching sample, failure if any such sample's temperature
                // lies outside that device's range, and error if any sample's error is above zero.
                GPSMarker trackPoint = new GPSMarker();

                trackPoint.timestamp = l.getTime() / 1000L / 60L * 1000L * 60L;
                trackPoint.position = i;

                boolean hasSample = false;
                boolean failure = false;
                boolean error = false;

                // attach each device's range to its nearest data sample
                int deviceCount = activeDevices.size();

                for (int j = 0; j < deviceCount; j++) {

                    LBDevice device = activeDevices.get(j);
                    // A device's samples are read from the database only when the cache has no
                    // entry for its id.
                    ArrayList<LBSimpleData> entries = sampleCache.get(device.deviceId);
                    if (entries == null) {
                        entries = db.loadDataPoints(track.trackNumber, device.deviceId);
                        sampleCache.put(device.deviceId, entries);
                    }

                    // look up the matching sample
                    if (entries.size() > 0) {
                        LBSimpleData nearest = findNearestSample(entries, i, l.getTime()/1000L/60L*1000L*60L);

                        if (nearest != null) {
                            // Copies the device's alarm limits onto the sample object itself.
                            // Because the lists are cached, later loads see these values as well.
                            nearest.alarmTempLow = device.alarm.low;
                            nearest.alarmTempHigh = device.alarm.high;
                            nearest.alarmDoorTime = device.alarm.door;

                            Alarm activeRange = device.alarm;
                            // The bounds are inclusive. For example, with low 2 and high 8, a
                            // reading of 9 sets failure but a reading of 8 does not.
                            if (nearest.temperature < activeRange.low || nearest.temperature > activeRange.high) {
                                failure = true;
                            }

                            if (nearest.error > 0) {
                                error = true;
                            }

                            hasSample = true;
                        }
                    }
                }

                SampleUpdater updater = new SampleUpdater(this, hasSample, failure, error, lastPoint, trackPoint);
                // Posted to the main thread in location order. These posts are queued before the
                // task finishes, so they run ahead of onPostExecute, which reads polyline,
                // boundsBuilder and lastPoint.
                handler.post(updater);
            }

            db.close();

            return null;
        }

        @Override
        public void onPostExecute(Object o) {
            super.onPostExecute(o);

            // The line is added to the map even when there are no locations.
            Polyline line = map.addPolyline(polyline);
            polylines.add(line);

            if (locations.size() > 0) {
                int locationsSize = locations.size();
                try {
                    // With more than four locations, the camera fits the built bounds with 40 dp
                    // padding, for example 80 px at density 2.0. With four or fewer, it centres on
                    // the last point at zoom 14. Exceptions from building the bounds or moving the
                    // camera are swallowed, leaving the camera where it was.
                    if (locationsSize > 4) {
                        LatLngBounds mapBounds = boundsBuilder.build();

                        int padding = (int) (40 * (MapsActivity.this.getApplicationContext().getResources().getDisplayMetrics().density));
                        CameraUpdate cu;
                        cu = CameraUpdateFactory.newLatLngBounds(mapBounds, padding);
                        map.moveCamera(cu);
                    } else {
                        CameraUpdate cu;
                        cu = CameraUpdateFactory.newLatLngZoom(lastPoint, 14.0F);
                        map.moveCamera(cu);
                    }
                } catch (Exception e) {

                }
            }

            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }

            if (locations.size() == 0) {
                MapsActivity activity = MapsActivity.this;
                View view = activity.rootView;
                String message = activity.getString(R.string.noPointsOnChart);

                // find the nearest CoordinatorLayout, falling back to the content frame
                ViewGroup group = null;
                // Walks up from rootView. A CoordinatorLayout ends the search at once. Each
                // FrameLayout passed on the way is remembered, and the search stops at the
                // window's content frame. If neither is found before the top, the last FrameLayout
                // seen is used, or null, which throws below.
                while (true) {
                    if (view instanceof CoordinatorLayout) {
                        group = (ViewGroup) view;
                        break;
                    }
                    if (view instanceof FrameLayout) {
                        group = (ViewGroup) view;
                        if (view.getId() == android.R.id.content) {
                            break;
                        }
                    }
                    if (view != null) {
                        ViewParent parent = view.getParent();
                        if (parent instanceof View) {
                            view = (View) parent;
                        } else {
                            view = null;
                        }
                    }
                    if (view == null) {
                        break;
                    }
                }
                if (group == null) {
                    throw new IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.");
                }
                Snackbar snackbar = Snackbar.make(group, message, Snackbar.LENGTH_LONG);
                ((TextView) snackbar.getView().findViewById(2131362317)).setTextColor(Color.WHITE);

                // queue the snackbar for display
                snackbar.show();
            }

            // Cleared so that onBackPressed no longer cancels a task that has finished.
            loadTask = null;
        }

        @Override
        public void onCancelled() {
            super.onCancelled();

            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }

            loadTask = null;
        }
    }


    /**
     * Set by each load's doInBackground and null until the first load, so findNearestSample and
     * findLocationAfter depend on a load having run.
     */
    public ArrayList<Location> locations;
    /**
     * Measured in degrees and compared with the sum of the absolute latitude and longitude
     * differences.
     */
    final static double MAX_DIST = 0.008;

}
