/*
 * Shows a chart for the one track passed in the intent extra "track". onCreate binds the chart and
 * layout views, then starts a GraphDataLoadTask that receives this activity. The fields are
 * private, so the task and ReportButtonClickListener read the track, chart, layout and entry list
 * through the static getters. Without a track no load is started.
 */
package pl.elnobex.lbx_android.activities;

import android.os.Bundle;
import android.os.Handler;
import androidx.appcompat.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ImageButton;

import java.util.ArrayList;

import pl.label.trans_logger.R;
import pl.elnobex.lbx_android.model.LBTrack;
import pl.elnobex.lbx_android.view.LineChartView;
import pl.elnobex.lbx_android.view.PredicateLayout;

import unnamed.GraphDataLoadTask;
import unnamed.ReportButtonClickListener;

public class GraphActivity extends AppCompatActivity {

    private LineChartView chartView;
    /**
     * A raw list shared through getEntries. It is created with the activity, so it is empty but
     * never null when read.
     */
    private ArrayList entries = new ArrayList<>();
    private PredicateLayout predicateLayout;
    private LBTrack track;
    private Handler handler = new Handler();

    /**
     * These static accessors take the instance, which is how the classes handed this activity
     * reach its private fields.
     */
    public static LBTrack getTrack(GraphActivity context) {
        return context.track;
    }

    public static PredicateLayout getPredicateLayout(GraphActivity context) {
        return context.predicateLayout;
    }

    public static ArrayList getEntries(GraphActivity context) {
        return context.entries;
    }

    public static LineChartView getChartView(GraphActivity context) {
        return context.chartView;
    }

    @Override protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_graph);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // This is null when the starting intent has no "track" extra, and loadData checks for
        // that.
        track = getIntent().getParcelableExtra("track");

        chartView = (LineChartView) findViewById(R.id.graphView);
        predicateLayout = (PredicateLayout) findViewById(R.id.predicateLayout);

        ImageButton buttonReport = (ImageButton) findViewById(R.id.buttonReport);
        buttonReport.setOnClickListener(new ReportButtonClickListener(this));

        // Called after every field is set, so anything reading them through the getters sees the
        // bound views and the track.
        loadData();
    }

    @Override protected void onDestroy(){
        super.onDestroy();
    }

    @Override public void finish(){
        super.finish();

        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()){
            case android.R.id.home:
                finish();

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void loadData(){
        if(track != null){
            // Each call starts a new task. onCreate calls this once per activity instance.
            new GraphDataLoadTask(this).execute();
        }

    }

}
