/*
 * Robolectric tests of the alarm path: a GSM cell with LAC 0 makes the tray service report status
 * 3, which starts AlarmActivity with a "status" extra, plays R.raw.alarm and vibrates, and a valid
 * cell again ends both. phone() resets the simulated phone and records every MediaPlayer shadow as
 * it is created. start() launches MainActivity and keeps the TrayService the host delivers. cell()
 * must run after start(): it changes the cell, waits the 5 s refresh and reads the status from
 * that service. The last test queues AsyncTask work so that delayed checks run only when the test
 * calls them.
 */
package kz.brivalin.antispy;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.util.*;

import phone.Options;
import start.PhoneHost;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PhoneHost host = new PhoneHost();
    /**
     * Filled by the create listener in creation order, which sound() relies on to find the most
     * recent player.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ShadowVibrator vibrator;
    /**
     * Set by start(); cell() dereferences it, so every test calls start() first.
     */
    private TrayService tray;

    @Before
    public void phone() throws Exception {
        PhoneHost.newProcess();
        PhoneHost.switchOn();
        PhoneHost.grantPermissions(app);
        // Registered before start() so that no player made during the test is missed.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
    }

    /** MainActivity started (and left unless onScreen) on a sound cell. */
    private void start(boolean onScreen) {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the service intents queued by MainActivity's setup and returns the resulting
        // TrayService.
        tray = host.deliverServiceIntents(app);
        // Leaving main paused and stopped makes the alarm appear as AlarmActivity itself; with
        // main on screen it shows a dialog instead (see whileMainIsOnScreenItShowsTheAlarmWindow).
        if (!onScreen) main.pause().stop();
        // Every test starts from LAC 1234, a sound cell with status 0.
        assertEquals(0, cell(1234));
    }

    /** The cell with this LAC (0 is invalid: status 3) after the 5 s refresh. */
    private int cell(int lac) {
        PhoneHost.setGsmCell(app, "40101", "Beeline KZ", lac, 5678, TelephonyManager.NETWORK_TYPE_EDGE, -73);
        // The status changes only after the refresh, so reading it before the wait would return
        // the old value.
        host.wait5s(app);
        return tray.getSafeStatus();
    }

    private Intent alarmStarted() {
        // Drains the started-activity queue and skips other activities; consumed intents are gone,
        // so a later call sees only newer starts, or null.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            if (i.getComponent().getClassName().equals(AlarmActivity.class.getName())) return i;
        return null;
    }

    /** The internal sound played last (ringtones make players too, without a resource). */
    private ShadowMediaPlayer sound() {
        ShadowMediaPlayer sound = null;
        // Ringtone players report resource id 0, so keeping the last nonzero one yields the
        // internal sound, or null if none was played.
        for (ShadowMediaPlayer p : players) if (p.getSourceResId() != 0) sound = p;
        return sound;
    }

    @Test
    public void fakeCellAlarmsAtOnceUntilTheCellIsSoundAgain() {
        start(false);
        // With the default alarm speed, LAC 0 raises the alarm within the same refresh.
        assertEquals(3, cell(0));
        assertEquals(3, alarmStarted().getIntExtra("status", 0));
        assertEquals(R.raw.alarm, sound().getSourceResId());
        assertEquals(State.STARTED, sound().getState());
        assertTrue(vibrator.isVibrating());
        // Returning to a sound cell ends the player and the vibration without any user action.
        assertEquals(0, cell(1234));
        assertEquals(State.END, sound().getState());
        assertFalse(vibrator.isVibrating());
    }

    @Test
    public void alarmWindowShowsTheStatusAndItsButtonStopsTheSound() {
        start(false);
        cell(0);
        // setup() runs the full lifecycle with the started intent, so the window reads its
        // "status" extra.
        AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class, alarmStarted()).setup().get();
        PagesTest.shows(alarm.getWindow().getDecorView(), new int[]{R.id.alarm_text}, Formatter.getBSCheckStatusComment(3, app));
        alarm.findViewById(R.id.alarm_disable_button).performClick();
        assertTrue(alarm.isFinishing());
        assertEquals(State.END, sound().getState());
        assertFalse(vibrator.isVibrating());
    }

    @Test
    public void whileMainIsOnScreenItShowsTheAlarmWindow() {
        start(true);
        cell(0);
        // Only create() and an idle loop: when main is on screen, the activity finishes itself and
        // hands over to a dialog.
        AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class, alarmStarted()).create().get();
        ShadowLooper.idleMainLooper();
        assertTrue(alarm.isFinishing());
        Dialog window = ShadowDialog.getLatestDialog();
        assertTrue(window.isShowing());
        assertNotNull(window.findViewById(R.id.alarm_disable_button));
    }

    @Test
    public void delayedAlarmRaisesOnlyIfTheStatusHolds() {
        List<Runnable> delays = new ArrayList<>();
        // Delayed checks are queued rather than run, in submission order, so delays.get(0) is the
        // check queued by the first cell(0).
        ShadowPausedAsyncTask.overrideExecutor(delays::add);
        Options options = Options.getInstance(app);
        // With SEC_3, nothing starts or sounds straight after cell(0), as the two asserts that
        // follow check.
        options.alarmSpeed = Options.AlarmSpeed.SEC_3;
        start(false);
        cell(0);
        assertNull(alarmStarted());
        assertNull(sound());
        // The cell is sound again before the first delayed check runs, so that check raises
        // nothing.
        cell(1234);
        delays.get(0).run();
        ShadowLooper.idleMainLooper();
        assertNull(alarmStarted());
        cell(0);
        options.alarmSpeed = Options.AlarmSpeed.JUST_MOMENT; // the delay has passed
        // The second check is run only after the cell is bad again, so the status has held and the
        // alarm starts.
        delays.get(1).run();
        ShadowLooper.idleMainLooper();
        assertNotNull(alarmStarted());
        assertEquals(State.STARTED, sound().getState());
    }
}
