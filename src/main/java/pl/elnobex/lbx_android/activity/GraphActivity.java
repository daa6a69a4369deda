/*
 * Shows a chart of the sensor readings recorded for one track passed in the "track" intent extra.
 * onCreate finds the chart and tag views and starts LoadTrackTask. That task reads devices and
 * their data points from TrackDatabase off the main thread and posts runnables back to the UI
 * thread that add each series and then publish the whole chart. Door-sensor devices are loaded as
 * a separate list. The "show on map" menu item opens MapsActivity only when GPS points exist for
 * the track's time span.
 */
package pl.elnobex.lbx_android.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import pl.elnobex.lbx_android.R;
import pl.elnobex.lbx_android.model.LBDevice;
import pl.elnobex.lbx_android.model.LBTrack;
import pl.elnobex.lbx_android.view.LineChartView;
import pl.elnobex.lbx_android.view.PredicateLayout;

import unnamed.AddSeriesRunnable;
import unnamed.BackButtonListener;
import unnamed.PublishChartRunnable;
import unnamed.ShowProgressRunnable;
import unnamed.TrackDatabase;

public class GraphActivity extends AppCompatActivity
{

	public PredicateLayout tagLayout;
	public LineChartView chartView;
	public LBTrack track;
	/**
	 * Shared with the runnables the task posts, which work on this activity.
	 */
	public ArrayList<View> views = new ArrayList<>();

	public class LoadTrackTask extends AsyncTask
	{

		/**
		 * The dialog is built when the task is constructed, on the main thread, before
		 * onPreExecute shows it.
		 */
		public ProgressDialog progress = new ProgressDialog(GraphActivity.this);
		/**
		 * The activity the runnables posted by this task work on.
		 */
		public final GraphActivity activity = GraphActivity.this;

		@SuppressLint("DefaultLocale")
		@Override
		public String doInBackground(Object[] params)
		{
			// doInBackground runs off the main thread, so all view work is handed to the UI thread
			// through runOnUiThread.
			runOnUiThread(new ShowProgressRunnable(this));
			TrackDatabase database = new TrackDatabase(GraphActivity.this);

			ArrayList<LBDevice> seriesList = database.loadActiveDevices(track);
			ArrayList<LBDevice> doorSeries = new ArrayList<>();
			for (int i = 0; i < seriesList.size(); i++)
			{
				LBDevice series = seriesList.get(i);
				// kind 5: door sensor, drawn separately
				if (series.deviceType == 5) doorSeries.add(series);
			}
			// Door devices are removed after the loop so the index used for the remaining series
			// counts only the non-door devices.
			seriesList.removeAll(doorSeries);
			ArrayList dataList = new ArrayList();
			for (int i = 0; i < seriesList.size(); i++)
			{
				LBDevice series = seriesList.get(i);
				int deviceId = series.deviceId;
				// dataList keeps the same order as seriesList, which lets PublishChartRunnable
				// pair each series with its points by position.
				dataList.add(database.loadDataPoints(track.trackNumber, deviceId));
				// Kinds below 3 use index plus 1. Kind 3 and up use the millions digit of deviceId
				// plus 1, reduced once by 4. For example, 3000120 gives 4, and 5000001 gives 6,
				// then 2.
				int color = i+1;
				if (series.deviceType>=3)
				{
					color = deviceId/1000000+1;
					if (color>4) color=color-4;
				}
				// Each series is sent to the UI as soon as its data is loaded, together with its
				// position and color.
				runOnUiThread(new AddSeriesRunnable(this, i, color, series));
			}
			// doorList stays null when there are no door devices, rather than being an empty list.
			ArrayList doorList = null;
			if (doorSeries.size() > 0)
			{
				doorList = new ArrayList();
				for (int i = 0; i < doorSeries.size(); i++)
				{
					LBDevice series = doorSeries.get(i);
					int deviceId = series.deviceId;
					doorList.add(database.loadDataPoints(track.trackNumber, deviceId));
				}
			}
			runOnUiThread(new PublishChartRunnable(this, seriesList, dataList, doorList));
			// The database is closed after all loading; the posted runnables receive data already
			// read into lists.
			database.close();
			return null;
		}

		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
			progress.setMessage(getString(R.string.loading_dots));
			// The dialog cannot be dismissed by the user while loading runs.
			progress.setCancelable(false);
			progress.show();
		}

		@Override
		public void onPostExecute(Object result)
		{
			super.onPostExecute(result);
			try
			{
				// Dismissal can throw if the activity's window is already gone; that is ignored.
				progress.dismiss();
			}
			catch (Exception ignored)
			{
			}
		}
	}
	@Override
	public void finish()
	{
		super.finish();
		overridePendingTransition(R.anim.tracker_activity_out1, R.anim.tracker_activity_out2);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_graph);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		track = getIntent().getParcelableExtra("track");
		chartView = (LineChartView)findViewById(R.id.tempChartView);
		tagLayout = (PredicateLayout)findViewById(R.id.graphTagLayout);
		findViewById(R.id.back_button).setOnClickListener(new BackButtonListener(this));
		// Without a track extra no loading starts, and the chart stays empty.
		if (track!=null)
			new LoadTrackTask().execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_map_track, menu);
		return true;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.show_on_map:
				// The GPS query here only checks that points exist; MapsActivity receives just the
				// track, not these locations.
				TrackDatabase db = new TrackDatabase(this);
				// Both bounds are in seconds. When stopTime equals startTime, the range ends
				// at the current time.
				ArrayList<Location> locations = db.loadGpsTrack((int)(track.startTime/1000L), (int)(track.stopTime==track.startTime ? System.currentTimeMillis()/1000L : track.stopTime/1000L));
				db.close();
				if (locations.size()==0)
				{
					Toast.makeText(this, getString(R.string.no_location_data), Toast.LENGTH_SHORT).show();
				}
				else
				{
					Intent intent = new Intent(this, MapsActivity.class);
					intent.putExtra("track", track);
					startActivity(intent);
					overridePendingTransition(R.anim.tracker_activity_in1, R.anim.tracker_activity_in0);
				}
				break;

           case android.R.id.home:
				finish();
				return true;

			default:
				return super.onOptionsItemSelected(item);

		}

		// Reached after the map case's break, so that case also returns the superclass result.
		return super.onOptionsItemSelected(item);
	}


}
