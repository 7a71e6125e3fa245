/*
 * Opens pages of MainActivity's pager on a simulated UMTS cell and checks what the info page shows
 * and what the settings page writes, plays and launches. page() builds the activity, keeps the
 * TrayService returned by deliverServiceIntents, feeds the cell, moves the pager and hands back
 * the view of the PageFragment with that pageID. A MediaPlayer create listener keeps the shadow of
 * the newest player in sound, and the audio choice and the emulated alarm are checked through it.
 * Settings are read back through Options after PhoneHost.newProcess, and the language switch needs
 * a watcher thread that interrupts a sleep.
 */
package kz.brivalin.antispy;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.util.Arrays;
import java.util.Map;

import phone.Device;
import phone.Options;
import start.PhoneHost;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PhoneHost host = new PhoneHost();
    /**
     * Replaced each time a MediaPlayer is created, so it tracks only the newest player.
     */
    private ShadowMediaPlayer sound;
    /**
     * Set by page(); the emulated alarm test reads its safe status.
     */
    private TrayService tray;

    @Before
    public void phone() throws Exception {
        PhoneHost.newProcess();
        PhoneHost.switchOn();
        PhoneHost.grantPermissions(app);
        // Registered before any activity is built, so the first player created is caught too.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sound = shadow);
    }

    private View page(int i) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tray = host.deliverServiceIntents(app);
        umtsCell(app, host);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(i, false);
        ShadowLooper.idleMainLooper();
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof PageFragment && ((PageFragment) f).pageID == i) return f.getView();
        // Reached when no PageFragment has this pageID, and the caller then fails on its first
        // lookup.
        return null;
    }

    /** Two refreshes on a UMTS cell (RNC 18, CID 43981): the signal counts once the phone type is known. */
    static void umtsCell(Application app, PhoneHost host) {
        // The cell identity packs RNC into the high 16 bits: 18 << 16 | 43981 = 1179648 + 43981 =
        // 1223629, the LCID the info page shows, with CID 43981 and RNC 18 split back out.
        PhoneHost.setGsmCell(app, "40101", "Beeline KZ", 1234, 18 << 16 | 43981, TelephonyManager.NETWORK_TYPE_UMTS, -73);
        host.wait5s(app);
        host.wait5s(app);
    }

    static void shows(View v, int[] ids, String... texts) {
        // Pairs ids and texts by position; texts must have at least as many entries as ids, and
        // extra texts are ignored.
        for (int k = 0; k < ids.length; k++) assertEquals(texts[k], ((TextView) v.findViewById(ids[k])).getText().toString());
    }

    private static void ok(AlertDialog dialog) {
        // Idling runs the dismissal and any work the click posted.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private String viewStarted() {
        // Takes the next activity started through the application, so each call consumes one
        // intent.
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        return i.getDataString();
    }

    /** Clicks the language switch and interrupts the 2 s sleep before its System.exit, which must
     * wait on a thread of its own while the UI goes on and shows the toast. */
    private static void switchLanguage(View box) throws InterruptedException {
        // The watcher scans every thread's stack for up to 10 s for a timed-waiting thread with
        // SettingsFragment on its stack, interrupts it and stores it in the one-element array,
        // which lets the lambda hand it back.
        Thread ui = Thread.currentThread();
        Thread[] sleeper = new Thread[1];
        Thread watcher = new Thread(() -> {
            // Yields between scans; the loop ends once a sleeper is stored or the 10 s are over.
            for (long end = System.currentTimeMillis() + 10000; sleeper[0] == null && System.currentTimeMillis() < end; Thread.yield())
                for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
                    if (t.getKey().getState() == Thread.State.TIMED_WAITING && Arrays.toString(t.getValue()).contains("SettingsFragment")) {
                        (sleeper[0] = t.getKey()).interrupt();
                        // Leaves only the scan of the current snapshot; the outer loop then stops
                        // because sleeper[0] is set.
                        break;
                    }
        });
        // As a daemon the watcher cannot keep the JVM running if its search never ends.
        watcher.setDaemon(true);
        watcher.start();
        // The click runs on this thread; join then waits for the watcher to finish its search.
        box.performClick();
        watcher.join();
        // The interrupted sleeper must be a thread other than the test's own.
        assertNotSame(ui, sleeper[0]);
        assertEquals(box.getContext().getString(R.string.toast_change_lang), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void infoTabShowsTheCellStatisticsSimAndPolicy() throws Exception {
        View v = page(0);
        // Expected values for the UMTS cell: "40101" splits into MCC 401 and MNC 01, and the level
        // -73 is printed with two decimals.
        shows(v, new int[]{R.id.PhoneTypeValue, R.id.NTypeValue, R.id.LACValue, R.id.LCIDValue, R.id.CIDValue, R.id.RNCValue,
                        R.id.MCCValue, R.id.MNCValue, R.id.ProviderValue, R.id.DataActValue, R.id.DataStatusValue, R.id.DbmLabel,
                        R.id.AppWorkTime, R.id.WarnOpenBtsCount, R.id.NewBsCount}, // the statistics start after 60 s on a cell
                "UMTS 3G", "UMTS", "LAC 1234", "LCID 1223629", "CID 43981", "RNC 18", "MCC 401", "MNC 01",
                "Beeline KZ", "IN/OUT", "connected", "-73.00 dBm", "-", "0 / 0 database checks", "0");
        // The SIM dialog shows the SIM country, the SIM operator code and the phone type.
        v.findViewById(R.id.btn_showMoreInfoAboutSim).performClick();
        Dialog sim = ShadowDialog.getLatestDialog();
        shows(sim.findViewById(R.id.SimCountry).getRootView(), new int[]{R.id.SimCountry, R.id.SimOperator, R.id.PhoneType}, "KZ", "40101", "UMTS 3G");
        v.findViewById(R.id.PrivacyPolicyLink).performClick();
        assertEquals(app.getString(R.string.privacy_policy_url), viewStarted());
        // the statistic starts (as after 60 s on the cell); 2 s later a fake station is counted
        Device phone = Device.getInstance(app);
        // clearByPeriod(WEEK) comes before the refresh here, as it does before the counted updates
        // in LogManagerTest.
        phone.log.clearByPeriod(Options.LogDepth.WEEK);
        host.wait5s(app);
        Thread.sleep(2000);
        // LAC 0 is rated status 3 in RulesTest, so this station is counted as fake.
        PhoneHost.setGsmCell(app, "40101", "Beeline KZ", 0, 43981, TelephonyManager.NETWORK_TYPE_UMTS, -73);
        host.wait5s(app);
        phone.log.clearByPeriod(Options.LogDepth.WEEK);
        host.wait5s(app);
        String ago = ((TextView) v.findViewById(R.id.FakeBsTimeAgo)).getText().toString();
        assertEquals("1", ((TextView) v.findViewById(R.id.FakeBsCount)).getText().toString());
        assertTrue(ago, ago.equals("00:00:00 ago") || ago.equals("00:00:01 ago")); // the second may turn
    }

    @Test
    public void settingsWriteTheOptionsThatANewProcessReadsBack() throws Exception {
        View v = page(2);
        // Each click flips a switch from its default; after the restart the first three read false
        // and the other four true.
        for (int id : new int[]{R.id.switchTrayIndication, R.id.switchSoundVibro, R.id.switchVisualAlarm,
                R.id.switchIgnoreNullLocation, R.id.switchIgnoreLogManager, R.id.switchGPSDisable, R.id.switchAppOff})
            v.findViewById(id).performClick();
        ((Spinner) v.findViewById(R.id.OptionsAlarmSpeed)).setSelection(2);
        ShadowLooper.idleMainLooper();
        // Picking an item plays its preview; item 2 is the internal beep resource.
        v.findViewById(R.id.switchSelectAudio).performClick();
        AlertDialog audio = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Beep (internal)", shadowOf(audio).getItems()[2]);
        shadowOf(audio).clickOnItem(2);
        assertEquals(R.raw.beep, sound.getSourceResId());
        assertEquals(State.STARTED, sound.getState());
        // OK keeps the choice and ends the preview player.
        ok(audio);
        assertEquals(State.END, sound.getState());
        v.findViewById(R.id.switchSelectAudio).performClick();
        // Item 1 is picked and the dialog is then cancelled, so the label still names item 2 and
        // index 2 survives the restart.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().cancel(); // back: the preview stops too
        ShadowLooper.idleMainLooper();
        assertEquals(State.END, sound.getState());
        shows(v, new int[]{R.id.switchSelectAudio}, "Alarm sound: Beep (internal)");
        // Options is then read in a new process, so the values checked are the ones the settings
        // page saved.
        PhoneHost.newProcess();
        Options o = Options.getInstance(app);
        assertFalse(o.tray_notification || o.vibro_enable || o.visualAlarm);
        assertTrue(o.ignoreNullLocations && o.turnOffLogManager && o.disableGPS && o.appOff);
        assertEquals(Options.AlarmSpeed.SEC_5, o.alarmSpeed);
        assertEquals(2, o.selectedRingtoneIndex);
    }

    @Test
    public void settingsButtonsClearTheLogResetHelpAndSwitchLanguage() throws Exception {
        View v = page(2);
        Device phone = Device.getInstance(app);
        v.findViewById(R.id.BtnClearLog).performClick(); // "all" picked, then cancelled
        // Item 0 is the "all" choice, as the loop below confirms when it empties the log.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // nothing picked: the record stays; older than a day: the new record stays; then all
        for (int depth : new int[]{-1, 1, 0}) {
            v.findViewById(R.id.BtnClearLog).performClick();
            if (depth >= 0) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(depth);
            ok(ShadowAlertDialog.getLatestAlertDialog());
            // page() left one record from its cell, so only depth 0 empties the history.
            assertEquals(depth == 0 ? 0 : 1, phone.log.history.size());
        }
        CheckBox vibro = v.findViewById(R.id.switchSoundVibro);
        vibro.performClick();
        // Restoring defaults turns vibration back on in both Options and the checkbox.
        v.findViewById(R.id.BtnSetOptsToDefault).performClick();
        assertTrue(Options.getInstance(app).vibro_enable && vibro.isChecked());
        v.findViewById(R.id.BtnHelp).performClick();
        assertEquals(Options.getHelpUrl(), viewStarted());
        // Each click flips the saved language, first to en and then back to ru.
        for (String lang : new String[]{"en", "ru"}) {
            switchLanguage(v.findViewById(R.id.switchLanguage));
            assertEquals(lang, app.getSharedPreferences("lang_pref", 0).getString("lang_app", null));
        }
    }

    @Test
    public void emulateAlarmRaisesStatus3ForFiveSeconds() throws Exception {
        Button emulate = page(2).findViewById(R.id.BtnEmulateAlarm);
        Options options = Options.getInstance(app);
        // The click turns the button text red; after a refresh the tray reports status 3 and the
        // alarm sound plays.
        emulate.performClick();
        assertEquals(Color.RED, emulate.getCurrentTextColor());
        host.wait5s(app);
        assertEquals(3, tray.getSafeStatus());
        assertEquals(State.STARTED, sound.getState());
        // Polls every 50 ms for up to 10 s, idling the looper, until emulateAlarm is cleared,
        // which the test name puts at five seconds.
        for (long end = System.currentTimeMillis() + 10000; options.emulateAlarm && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // The button turns white again, and after another refresh the status is back to 0 and the
        // sound has ended.
        assertEquals(Color.WHITE, emulate.getCurrentTextColor());
        host.wait5s(app);
        assertEquals(0, tray.getSafeStatus());
        assertEquals(State.END, sound.getState());
    }
}
