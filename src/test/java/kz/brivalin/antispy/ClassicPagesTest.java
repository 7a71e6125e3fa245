/*
 * Tests of the classic InfoFragment and SettingsFragment, each hosted alone in a plain
 * FragmentActivity. host() passes page id 0 and a title, commits the fragment synchronously and
 * returns its root view. The info test boots the service after the page exists and feeds the UMTS
 * cell from PagesTest. The settings test works the spinner, the sound and vibration switch, the
 * hidden debug server and the turn-off dialog, and checks that each writes straight into the
 * shared Options instance.
 */
package kz.brivalin.antispy;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import phone.Options;
import start.PhoneHost;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ClassicPagesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void phone() throws Exception {
        PhoneHost.newProcess();
        PhoneHost.switchOn();
        PhoneHost.grantPermissions(app);
    }

    private View host(Class<? extends PageFragment> page) {
        Bundle args = new Bundle();
        args.putInt(PageFragment.ARGUMENT_PAGE_ID, 0);
        args.putString(PageFragment.ARGUMENT_PAGE_TITLE, "Page");
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment fragment = Fragment.instantiate(activity, page.getName(), args);
        // commitNow plus an idle loop means the view exists and posted work has run before
        // getView() is called.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ShadowLooper.idleMainLooper();
        return fragment.getView();
    }

    @Test
    public void classicInfoShowsTheUmtsCell() {
        View v = host(InfoFragment.class);
        PhoneHost host = new PhoneHost();
        // The service is started after the page is created, so the cell values reach an already
        // displayed page.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        host.deliverServiceIntents(app);
        PagesTest.umtsCell(app, host);
        // Expected texts are given in the same order as the ids.
        PagesTest.shows(v, new int[]{R.id.PhoneTypeValue, R.id.NTypeValue, R.id.LACValue, R.id.CIDLabel, R.id.CIDValue,
                        R.id.MCCValue, R.id.MNCValue, R.id.ProviderValue, R.id.LvlValue},
                "UMTS 3G", "UMTS", "1234", "SAC", "1223629 (CID: 43981 RNC: 18)", "401", "01", "Beeline KZ", "-73.00 ");
    }

    @Test
    public void classicSettingsWriteOptionsAndRevealTheDebugServerAfter21Taps() {
        Options options = Options.getInstance(app);
        options.alarmSpeed = Options.AlarmSpeed.SEC_30;
        View v = host(SettingsFragment.class);
        // Creating the page leaves the stored SEC_30 as it was.
        assertEquals(Options.AlarmSpeed.SEC_30, options.alarmSpeed);
        ((Spinner) v.findViewById(R.id.OptionsAlarmSpeed)).setSelection(2);
        ShadowLooper.idleMainLooper();
        // Spinner position 2 maps to SEC_5.
        assertEquals(Options.AlarmSpeed.SEC_5, options.alarmSpeed);
        v.findViewById(R.id.switchSoundVibro).performClick();
        assertFalse(options.vibro_enable);

        View debug = v.findViewById(R.id.switchDebug);
        // Twenty taps on the container leave the debug switch hidden; the twenty-first reveals it
        // along with the server field.
        for (int i = 0; i < 20; i++) v.findViewById(R.id.optionsContainer).performClick();
        assertEquals(View.INVISIBLE, debug.getVisibility());
        v.findViewById(R.id.optionsContainer).performClick();
        assertEquals(View.VISIBLE, v.findViewById(R.id.editDebugServer).getVisibility());
        ((EditText) v.findViewById(R.id.editDebugServer)).setText("http://127.0.0.1:8080/api/");
        // The first click sends API URLs to the typed server with the service path appended; the
        // second click restores the default URL and hides the switch again.
        debug.performClick();
        assertEquals("http://127.0.0.1:8080/api/telemetry", options.buildApiURL(Options.API_SERVICE_TYPE.TELEMETRY));
        debug.performClick();
        assertEquals("https://api.brivalin.kz/antispy/telemetry", options.buildApiURL(Options.API_SERVICE_TYPE.TELEMETRY));
        assertEquals(View.INVISIBLE, debug.getVisibility());

        v.findViewById(R.id.BtnTurnOff).performClick();
        Dialog period = ShadowDialog.getLatestDialog();
        TextView label = period.findViewById(R.id.turnoff_period_label);
        ((SeekBar) period.findViewById(R.id.seekBar)).setProgress(9000000);
        // A progress of 9000000 is shown as 2 h 31 min, that is 9060000 ms, and ticking the reboot
        // box twice leaves the label unchanged.
        assertEquals("02 h 31 min 00 sec", label.getText().toString());
        period.findViewById(R.id.cbReboot).performClick();
        period.findViewById(R.id.cbReboot).performClick();
        assertEquals("02 h 31 min 00 sec", label.getText().toString());
        period.findViewById(R.id.turnoff_period_ok).performClick();
        // turnOnTime is now plus 9060000 ms, allowing 1.5 s for the time between the click and
        // this assert.
        assertEquals(System.currentTimeMillis() + 9060000, options.turnOnTime.toMillis(true), 1500);
    }
}
