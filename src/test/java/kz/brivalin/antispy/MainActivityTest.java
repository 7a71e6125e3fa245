/*
 * Drives MainActivity under Robolectric against the phone simulated by PhoneHost and checks what
 * the user sees: tabs, the status label and indicator colour, dialogs, the started service and
 * started intents. Most tests go through start(), which grants permissions, builds the activity,
 * delivers the service intents and sets a valid GSM cell. Later changes to the simulated phone are
 * followed by host.wait5s before the screen or Device is read. The permission and power-save tests
 * build the activity themselves because they check the dialogs shown at launch.
 */
package kz.brivalin.antispy;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.location.LocationManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.appodeal.ads.Appodeal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import core.App;
import phone.Device;
import phone.Options;
import start.PhoneHost;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The Robolectric application is the context for preferences and system services, and its
     * shadow records the services and activities that were started.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Used for its instance steps wait5s and deliverServiceIntents, while the static PhoneHost
     * calls set the shared phone state.
     */
    private final PhoneHost host = new PhoneHost();

    /**
     * Calls newProcess and then switchOn before each test, the same start that every test class in
     * this document uses.
     */
    @Before
    public void phone() throws Exception {
        PhoneHost.newProcess();
        PhoneHost.switchOn();
    }

    @Test
    public void startsWithThreeTabsAndRatesTheCell() {
        // start() leaves a valid cell with LAC 1234 and CID 5678 on EDGE at -73 dBm, so the OK
        // rating and the colour for status 0 are expected.
        MainActivity main = start();
        assertEquals(3, ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getTabCount());
        assertEquals(app.getString(R.string.indicator_ok), label(main));
        assertEquals(Formatter.getBSCheckColor(0), colour(main));
        // A checked BtnTurnOff means protection is on, which the turn-off test flips.
        assertTrue(((CheckBox) main.findViewById(R.id.BtnTurnOff)).isChecked());
        assertEquals(View.VISIBLE, main.findViewById(R.id.BtnShare).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.BtnPurchase).getVisibility());
    }

    @Test
    public void appliesTheSavedLanguage() {
        // commit writes synchronously, and app.onCreate runs again afterwards, so the application
        // reads the saved language before the activity is built.
        app.getSharedPreferences(App.LANG_PREF, 0).edit().putString(App.LANG_APP, App.LANG_RU).commit();
        app.onCreate();
        // The label is then expected in Russian, not the default text the other tests check.
        assertEquals("Всё в порядке", label(start()));
    }

    @Test
    public void permissionChainListsMissingOnesAndStopsOnCancel() {
        // Only the location permissions are granted, so the phone-state permission is the one the
        // launch dialog must list.
        shadowOf(app).grantPermissions(MainActivity.permStrLocation);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog asked = (AlertDialog) ShadowDialog.getLatestDialog();
        // Each missing permission description is expected after a newline and three spaces; here
        // exactly one is listed.
        assertEquals("\n   " + app.getString(R.string.permission_descr_phone_state), message(asked));
        // Refusing leads to a second dialog with permissions_error, and no service may have
        // started yet.
        click(asked, DialogInterface.BUTTON_NEGATIVE);
        AlertDialog stop = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.permissions_error), message(stop));
        assertNull(shadowOf(app).getNextStartedService());
        // Backing out of that dialog and running the posted work finishes the activity.
        stop.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(main.isFinishing());
        // A second launch is refused again, then the permissions are granted while it is open;
        // pause and resume repeat the check, which now starts TrayService, creates the Device
        // singleton and keeps the activity running.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        PhoneHost.grantPermissions(app);
        c.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(TrayService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNotNull(Device.getInstance(app));
        assertFalse(c.get().isFinishing());
    }

    @Test
    public void readsTheCellWarnsAndAlarmsOnAnInvalidCell() {
        MainActivity main = start();
        // The Device fields are filled from the cell that start() set.
        Device d = Device.getInstance(app);
        assertEquals("40101", d.MCC_MNC);
        assertEquals("40101", d.SimOperator);
        assertEquals("Beeline KZ", d.OperatorName);
        assertEquals(TelephonyManager.NETWORK_TYPE_EDGE, d.NetworkType);
        assertEquals(Device.PHONE_TYPE.GSM, d.PhoneType);
        assertEquals(Device.WARNINGS.EMPTY, d.warning);
        LocationManager lm = app.getSystemService(LocationManager.class);
        // Both location providers are switched off, which is what LOCATION_MNG_OFF reports below.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // LAC 0 is rated status 3 in RulesTest; the level also changes, to -85, so the new update
        // can be seen in LevelDBm.
        PhoneHost.setGsmCell(app, "40101", "Beeline KZ", 0, 5678, TelephonyManager.NETWORK_TYPE_EDGE, -85);
        host.wait5s(app);
        assertEquals(-85, d.LevelDBm, 0);
        assertEquals(Device.WARNINGS.LOCATION_MNG_OFF, d.warning);
        assertEquals(app.getString(R.string.indicator_alarm), label(main));
        // Status 3 gives the alarm label and the colour for index 3, against index 0 for a valid
        // cell.
        assertEquals(Formatter.getBSCheckColor(3), colour(main));
    }

    @Test
    public void turnsOffForAPeriodOrUntilRebootAndBackOn() {
        MainActivity main = start();
        CheckBox on = main.findViewById(R.id.BtnTurnOff);
        // Clicking the checked box opens the turn-off dialog instead of switching off at once.
        on.performClick();
        Dialog period = ShadowDialog.getLatestDialog();
        ((SeekBar) period.findViewById(R.id.seekBar)).setProgress(3600000);
        assertEquals("01 h 01 min 00 sec", ((TextView) period.findViewById(R.id.turnoff_period_label)).getText().toString());
        period.findViewById(R.id.turnoff_period_ok).performClick();
        assertEquals(System.currentTimeMillis() + 3660000, Options.getInstance(app).turnOnTime.toMillis(true), 1500);
        host.wait5s(app);
        // After a refresh the label reads soft_deactivated and the box is unchecked.
        assertEquals(app.getString(R.string.soft_deactivated), label(main));
        assertFalse(on.isChecked());
        // Clicking the unchecked box switches protection back on with no dialog.
        on.performClick();
        host.wait5s(app);
        assertEquals(app.getString(R.string.indicator_ok), label(main));
        on.performClick();
        ShadowDialog.getLatestDialog().cancel(); // protection stays on, and the checkbox says so again
        host.wait5s(app);
        assertTrue(on.isChecked());
        on.performClick();
        Dialog reboot = ShadowDialog.getLatestDialog();
        // With the reboot box ticked, OK sets turnOffUntilReboot rather than only a period.
        reboot.findViewById(R.id.cbReboot).performClick();
        reboot.findViewById(R.id.turnoff_period_ok).performClick();
        host.wait5s(app);
        assertEquals(app.getString(R.string.soft_deactivated), label(main));
        assertTrue(Options.getInstance(app).turnOffUntilReboot);
    }

    @Test
    public void freeVersionShowsBannerAndUnpaidPurchaseChangesNothing() {
        MainActivity main = start();
        // The free version is expected to have an ad banner attached to the activity.
        assertNotNull(Appodeal.getBanner(main));
        main.findViewById(R.id.BtnPurchase).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The purchase menu holds four items; only the ads-off item is clicked.
        assertEquals(4, menu.getMenu().size());
        // The item's listener is called directly; no purchase completes, so adsOff stays OFF and
        // the banner is still there.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.slot_adsoff));
        assertEquals(Options.PURCHASE_STATE.PURCHASE_STATE_OFF, Options.getInstance(app).adsOff);
        assertNotNull(Appodeal.getBanner(main));
    }

    @Test
    public void sharesTheStoreLinkThroughTheChooser() {
        MainActivity main = start();
        main.findViewById(R.id.BtnShare).performClick();
        // Sharing starts a chooser whose wrapped send intent carries text ending in the store
        // details path for this package.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=kz.brivalin.antispy"));
    }

    @Test
    public void powerSaveAlertLeadsToSettingsUnlessExempt() throws Exception {
        PhoneHost.grantPermissions(app);
        PowerManager pm = app.getSystemService(PowerManager.class);
        // With power-save mode on and permissions granted, the launch shows the power-save alert.
        shadowOf(pm).setIsPowerSaveMode(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.powersave_alert_mode1_message), message(alert));
        // The positive button opens the system battery saver settings.
        click(alert, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_BATTERY_SAVER_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        // Once the app is exempt from battery optimisation, a new launch shows no dialog, so the
        // latest dialog is still the old alert.
        shadowOf(pm).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(alert, ShadowDialog.getLatestDialog());
        // Without the exemption the alert comes back; its neutral choice is then tested across a
        // new process.
        shadowOf(pm).setIgnoringBatteryOptimizations(app.getPackageName(), false);
        Robolectric.buildActivity(MainActivity.class).setup();
        alert = (AlertDialog) ShadowDialog.getLatestDialog();
        click(alert, DialogInterface.BUTTON_NEUTRAL); // never ask again, kept across restarts
        PhoneHost.newProcess();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(alert, ShadowDialog.getLatestDialog());
    }

    /**
     * Permissions are granted first so the launch skips the permission dialogs.
     */
    private MainActivity start() {
        PhoneHost.grantPermissions(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.deliverServiceIntents(app);
        PhoneHost.setGsmCell(app, "40101", "Beeline KZ", 1234, 5678, TelephonyManager.NETWORK_TYPE_EDGE, -73);
        host.wait5s(app);
        return main;
    }

    private static String label(MainActivity main) {
        return ((TextView) main.findViewById(R.id.LblCheckstatus)).getText().toString();
    }

    private static int colour(MainActivity main) {
        // The indicator background is a layer list; its indicator_bk layer is a GradientDrawable
        // whose default colour is the status colour.
        LayerDrawable indicator = (LayerDrawable) main.findViewById(R.id.BSCheckIndicator).getBackground();
        return ((GradientDrawable) indicator.findDrawableByLayerId(R.id.indicator_bk)).getColor().getDefaultColor();
    }

    /**
     * Idling the main looper runs the work the click posted, such as dismissing this dialog and
     * showing the next one.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Reads the platform message view of the dialog.
     */
    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
