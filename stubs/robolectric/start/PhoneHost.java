// Device stand-in for Robolectric (not the app's code): plays the phone's part with Robolectric's
// shadows (granted permissions, a GSM cell, a location fix) and the host's part of handing the
// intents that the app starts to its TrayService.
package start;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import kz.brivalin.antispy.MainActivity;
import kz.brivalin.antispy.TrayService;

import static org.robolectric.Shadows.shadowOf;

public class PhoneHost {
    private static SignalStrength signal;
    private ServiceController<TrayService> tray;

    /**
     * The phone starts the app in a new process: the app's process-wide singletons are gone (a
     * test JVM keeps them from one test to the next) and no service of the last one runs.
     */
    public static void newProcess() throws Exception {
        signal = null;
        for (Class<?> c : new Class<?>[]{phone.Device.class, phone.Options.class, phone.SoundAlarm.class}) {
            java.lang.reflect.Field instance = c.getDeclaredField("mInstance");
            instance.setAccessible(true);
            Object old = instance.get(null);
            if (old instanceof phone.Device) ((phone.Device) old).stopNetworkTimer();
            instance.set(null, null);
        }
    }

    /**
     * The phone is on: its clock shows the same wall time as the app's own System.currentTimeMillis
     * calls, its network location is on, as with a phone's location services, and it plays the
     * app's sounds (a minute long each).
     */
    public static void switchOn() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    public static void grantPermissions(Application app) {
        shadowOf(app).grantPermissions(MainActivity.permStr);
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    }

    /** Serves a GSM cell: mccMnc such as "40101", a network type of TelephonyManager, dBm of the signal. */
    public static void setGsmCell(Context context, String mccMnc, String operator, int lac, int cid, int networkType, int dBm) {
        ShadowTelephonyManager tm = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        tm.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        tm.setNetworkOperator(mccMnc);
        tm.setNetworkOperatorName(operator);
        tm.setSimOperator(mccMnc);
        tm.setSimOperatorName(operator);
        tm.setNetworkCountryIso("kz");
        tm.setSimCountryIso("kz");
        tm.setNetworkType(networkType);
        tm.setDataState(TelephonyManager.DATA_CONNECTED);
        tm.setDataActivity(TelephonyManager.DATA_ACTIVITY_INOUT);
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(lac, cid);
        tm.setCellLocation(cell);
        // dBm = 2 * asu - 113, and the GSM rssi is given in dBm
        signal = SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(
                CellSignalStrengthGsmBuilder.newBuilder().setRssi(dBm).setBer(0).build())).build();
        tm.setSignalStrength(signal);
    }

    /** A network fix, delivered to the listeners and kept as the last known location. */
    public static Location fix(Context context, double lat, double lng, float accuracy) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        shadowOf(lm).simulateLocation(location);
        return location;
    }

    /** Hands every intent started for TrayService to the one service instance, creating it first. */
    public TrayService deliverServiceIntents(Application app) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!TrayService.class.getName().equals(intent.getComponent().getClassName())) continue;
            if (tray == null) tray = Robolectric.buildService(TrayService.class, intent).create();
            tray.withIntent(intent).startCommand(0, 1);
        }
        return tray == null ? null : tray.get();
    }

    /** Lets the 5 s of the service's wake-up alarm pass: fires the due alarms and hands their intents on. */
    public void wait5s(Application app) {
        ShadowLooper.idleMainLooper(TrayService.PHONE_UPDATE_TIMEOUT, TimeUnit.MILLISECONDS);
        // a phone reports the signal again and again, not once
        if (signal != null) shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSignalStrength(signal);
        ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // the app sets its alarms on the wall clock, which the looper's clock does not move
        for (ShadowAlarmManager.ScheduledAlarm alarm : am.getScheduledAlarms())
            if (alarm.getTriggerAtMs() <= System.currentTimeMillis() + TrayService.PHONE_UPDATE_TIMEOUT) am.fireAlarm(alarm);
        deliverServiceIntents(app);
        ShadowLooper.idleMainLooper();
    }
}
