/*
 * Robolectric tests of the work done away from the main screen: the boot broadcast, TrayService's
 * foreground and warning notifications, the home widget, screen and phone-state broadcasts, and
 * the periodic poll job that MainActivity schedules. boot() sends BOOT_COMPLETED, delivers the
 * started service, sets a sound cell and waits one refresh before returning the service.
 * broadcast() idles the main looper before and after delivering service intents, so both receiver
 * work and work the service posts have run. As in the alarm tests, status 3 comes from a GSM cell
 * with LAC 0.
 */
package kz.brivalin.antispy;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.Arrays;
import java.util.List;

import phone.Device;
import phone.Options;
import start.PhoneHost;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PhoneHost host = new PhoneHost();

    @Before
    public void phone() throws Exception {
        PhoneHost.newProcess();
        PhoneHost.switchOn();
        PhoneHost.grantPermissions(app);
    }

    @Test
    public void bootStartsTheServiceWhoseNotificationAndWidgetShowTheStatus() {
        TrayService tray = boot();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(AntispyWidget.class, R.layout.antispy_widget);
        // A widget created after boot on a sound cell reads "OK".
        assertEquals("OK", widgetText(widgets, id));
        // Setting LAC 0 and waiting a refresh switches the foreground notification to the alarm
        // icon and comment 3 of check_status_comments.
        cell(0);
        host.wait5s(app);
        Notification n = shadowOf(tray).getLastForegroundNotification();
        assertEquals(R.drawable.alarm, n.getSmallIcon().getResId());
        assertEquals(app.getResources().getStringArray(R.array.check_status_comments)[3], n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The widget redraws only on an explicit update broadcast naming its id; without it the
        // text would still read "OK".
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setClass(app, AntispyWidget.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        ShadowLooper.idleMainLooper();
        assertEquals("Alarm!", widgetText(widgets, id));
        ShadowTelephonyManager tm = shadowOf(app.getSystemService(TelephonyManager.class));
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        // The warning uses WARNING_NOTIFICATION_ID, separate from the foreground notification, and
        // a GSM phone type removes it again at the next refresh.
        tm.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA); // a warning has a notification of its own
        host.wait5s(app);
        n = notifications.getNotification(TrayService.WARNING_NOTIFICATION_ID);
        assertEquals(app.getString(R.string.warn_not_gsm_capability), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        tm.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        host.wait5s(app);
        assertNull(notifications.getNotification(TrayService.WARNING_NOTIFICATION_ID));
    }

    @Test
    public void screenOffPausesPollingWithAppOffAndCallsRefreshTheCell() {
        boot();
        // appOff is set before the screen goes off; with it, screen off leaves no scheduled alarm
        // and screen on schedules exactly one.
        Options.getInstance(app).appOff = true;
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        broadcast(Intent.ACTION_SCREEN_ON);
        assertEquals(1, alarms.getScheduledAlarms().size());
        cell(0);
        // Setting the cell alone does not change the checker's status, because no refresh has run
        // yet.
        assertEquals(0, Device.getInstance(app).getChecker().status);
        // The phone-state broadcast refreshes the cell at once, without the 5 s wait, so the
        // status becomes 3.
        broadcast(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        assertEquals(3, Device.getInstance(app).getChecker().status);
    }

    @Test
    public void mainSchedulesThePersistedPollJobWhichRefreshesTheCellAndSubscribesTopics() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // MainActivity's setup subscribes these three messaging topics.
        assertTrue(FirebaseMessaging.getInstance().getTopics().containsAll(Arrays.asList("message", "wakeup", "stat")));
        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        JobInfo job = jobs.get(0);
        assertEquals(TelephonyPollJobService.class.getName(), job.getService().getClassName());
        // Exactly one job is pending, and it must be both periodic and persisted so that it
        // survives reboots.
        assertTrue(job.isPeriodic() && job.isPersisted());
        host.deliverServiceIntents(app);
        cell(0);
        TelephonyPollJobService poll = Robolectric.buildService(TelephonyPollJobService.class).create().get();
        // The job is started directly with its own id and extras; true means the job's work
        // continues after onStartJob returns.
        assertTrue(poll.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                false, false, false, null, null, null)));
        // Polls for up to 300 ms (30 × 10 ms) for the job to report it has finished, then idles so
        // work it posted to the main thread runs.
        for (int i = 0; i < 30 && !shadowOf(poll).getIsJobFinished(); i++) Thread.sleep(10);
        ShadowLooper.idleMainLooper();
        assertEquals(3, Device.getInstance(app).getChecker().status);
    }

    private TrayService boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        TrayService tray = host.deliverServiceIntents(app);
        // The cell is set only after the service exists, and a refresh follows, so tests begin
        // from status 0.
        cell(1234);
        host.wait5s(app);
        return tray;
    }

    /**
     * Unlike AlarmTest's cell(), this neither waits nor returns a status; each caller chooses how
     * the refresh happens.
     */
    private void cell(int lac) {
        PhoneHost.setGsmCell(app, "40101", "Beeline KZ", lac, 5678, TelephonyManager.NETWORK_TYPE_EDGE, -73);
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        ShadowLooper.idleMainLooper();
        host.deliverServiceIntents(app);
        ShadowLooper.idleMainLooper();
    }

    private static String widgetText(ShadowAppWidgetManager widgets, int id) {
        return ((TextView) widgets.getViewFor(id).findViewById(R.id.appwidget_icon_text)).getText().toString();
    }
}
