package kz.brivalin.antispy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import phone.Options;
import phone.SoundAlarm;

/**
 * Visual alarm started by TrayService with the "status" extra. While MainActivity is on screen the
 * alarm is handed to MainActivity's own alarm window and this activity closes.
 */
public class AlarmActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Options.getInstance(getApplicationContext()).getMainActivityStarted()) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(MainActivity.ACTION_SHOW_ALARM));
            finish();
            return;
        }
        setContentView(R.layout.fragment_alarm);
        ((TextView) findViewById(R.id.alarm_text)).setText(
                Formatter.getBSCheckStatusComment(getIntent().getIntExtra("status", 255), this));
        findViewById(R.id.alarm_disable_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundAlarm.getInstance(getApplicationContext()).stopAlarms();
                finish();
            }
        });
    }
}
