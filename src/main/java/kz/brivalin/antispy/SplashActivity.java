/*
 * Splash screen that, one second after each start, opens the map screen and hands on the "items"
 * integer list from its own intent. A single static scheduler thread runs the launch, onStop
 * cancels a launch that has not started yet, and any result from the map screen finishes the
 * splash.
 */
package kz.brivalin.antispy;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SplashActivity extends AppCompatActivity {

    /**
     * Static, so every instance shares this one thread and it outlives each activity.
     */
    private static final ScheduledExecutorService worker =
            Executors.newSingleThreadScheduledExecutor(); // starts a single thread.

    private ScheduledFuture<?> launch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_splash);
    }

    @Override
    protected void onStart() {
        super.onStart();
        final SplashActivity self = this;
        // Runs on the scheduler thread, not the UI thread. Each onStart schedules another launch,
        // and onStop cancels one that has not run yet.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                ArrayList<Integer> itemList = getIntent().getIntegerArrayListExtra("items");
                Intent intent = new Intent(self, MapsActivity.class);
                intent.putIntegerArrayListExtra("items", itemList);
                startActivityForResult(intent, 0);
            }
        };
        launch = worker.schedule(task, 1, TimeUnit.SECONDS);
    }

    @Override
    protected void onStop() {
        // Passing false lets a launch that is already running finish instead of interrupting it.
        launch.cancel(false);
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Finishes for any request or result code, so going back from the map screen does not show
        // the splash again.
        finish();
    }
}
