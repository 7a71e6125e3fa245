/*
 * Holds the app's settings and persistent flags in a single process-wide instance returned by
 * getInstance. The constructor fills in defaults, overlays whatever save() last wrote, then ends a
 * reboot-limited turn-off if the phone has booted again since. Most setters only change fields in
 * memory; callers call save() to persist and raiseUpdateEvent() to notify listeners, and the
 * purchase methods do both. Turn-off is a turnOnTime in the future compared with the clock, and
 * API URLs are the server address plus a per-service path.
 */
package phone;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.List;

import billing.Billing;

/**
 * App settings, one instance per process. save() writes them to the "options" preferences, and
 * the instance reads them back when it is created.
 */
public class Options {
    public static final boolean DISABLE_APPODEAL = false;
    private static final String DEFAULT_API_SERVER = "https://api.brivalin.kz/antispy";
    private static final String DEFAULT_UPDATE_URL = "https://play.google.com/store/apps/details?id=kz.brivalin.antispy";
    /**
     * The L suffix makes the product long, so setNonFree multiplies in long arithmetic.
     */
    private static final long DAY_MS = 24 * 60 * 60 * 1000L;
    // A boot moment later than the saved one by more than this means the phone was rebooted.
    private static final long REBOOT_TOLERANCE_MS = 10000;
    // Indexed by AlarmSpeed.ordinal().
    private static final long[] ALARM_SPEED_MS = {0, 3000, 5000, 15000, 30000, 60000};

    /**
     * LogDepth, AlarmSpeed and PURCHASE_STATE are saved by name and load() parses them with
     * valueOf, so renaming a constant makes a saved value fail to load.
     */
    public enum LogDepth {ALL, DAY, THREE_DAY, WEEK, GPS, NOGPS, FAKE, WARNING}

    /**
     * The order must match ALARM_SPEED_MS: SEC_15 has ordinal 3, which maps to 15000 ms.
     */
    public enum AlarmSpeed {JUST_MOMENT, SEC_3, SEC_5, SEC_15, SEC_30, MIN}

    public enum PURCHASE_STATE {PURCHASE_STATE_OFF, PURCHASE_STATE_ON}

    /**
     * Each path starts with "/" and buildApiURL appends it to the server address.
     */
    public enum API_SERVICE_TYPE {
        TELEMETRY("/telemetry"), CHECK_OPENBTS("/check_openbts"), CHECK_AREA_BTS("/check_area_bts"),
        UPDATES_QUERY("/updates"), IS_VOTE("/is_vote"), DO_VOTE("/do_vote");
        private final String path;

        API_SERVICE_TYPE(String path) {
            this.path = path;
        }
    }

    public interface OptionsListener {
        void onChanged(Options options);
    }

    // user options, see setToDefaults()
    public boolean emulateAlarm, appOff, ignoreNullLocations, turnOffLogManager, visualAlarm, vibro_enable;
    public boolean tray_notification, disableGPS, alarm_soft, alarm_strong, disableAlarmSound;
    public int selectedRingtoneIndex;
    public LogDepth logDepth;
    public AlarmSpeed alarmSpeed;
    /**
     * The app counts as on once this moment is not in the future; turnOn sets it to now.
     */
    public Time turnOnTime = new Time();
    /**
     * The constructor clears this once it detects a reboot.
     */
    public boolean turnOffUntilReboot = false;

    // prompts and counters
    public long needVoteTime = 0;
    public long needUpdateTime = 0;
    /**
     * A saved counter that setToDefaults leaves untouched.
     */
    public int mainActivityStartedNum = 0;
    public boolean userDontLikeSoft = false;
    public boolean powerSaveNeverAskAgain = false;

    // purchases
    public PURCHASE_STATE adsOff = PURCHASE_STATE.PURCHASE_STATE_OFF;
    public PURCHASE_STATE donate5 = PURCHASE_STATE.PURCHASE_STATE_OFF;
    public PURCHASE_STATE donate10 = PURCHASE_STATE.PURCHASE_STATE_OFF;
    public PURCHASE_STATE donate50 = PURCHASE_STATE.PURCHASE_STATE_OFF;

    // Written from timer threads.
    private volatile boolean needUpdateSoft = false;
    private volatile String updateURL = DEFAULT_UPDATE_URL;
    private volatile boolean needVote = false;
    private volatile String userEmail = "";
    // Whether MainActivity is on screen; not saved, it is false in a new process.
    private volatile boolean mainActivityStarted = false;

    /**
     * setApiServerAddress keeps this without a trailing slash, since every service path begins
     * with one.
     */
    private String apiServer = DEFAULT_API_SERVER;
    /**
     * 0 means the free version from the start; see getIsFreeVersion.
     */
    private long nonFreeUntil = 0;
    /**
     * The boot moment recorded by the last save, which the constructor compares with the current
     * one.
     */
    private long bootMoment = 0;
    private final SharedPreferences prefs;
    private final List<OptionsListener> listeners = new ArrayList<OptionsListener>();
    private static Options mInstance;

    /**
     * Synchronized so that concurrent first calls build only one instance; the instance holds the
     * application context, not the caller's.
     */
    public static synchronized Options getInstance(Context context) {
        if (mInstance == null)
            mInstance = new Options(context.getApplicationContext());
        return mInstance;
    }

    private Options(Context context) {
        prefs = context.getSharedPreferences("options", Context.MODE_PRIVATE);
        // Defaults go in first because load() uses each field's current value as the fallback for
        // a missing key.
        setToDefaults();
        load();
        // "Until reboot" ends once the phone has booted again since the last save.
        if (turnOffUntilReboot && currentBootMoment() - bootMoment > REBOOT_TOLERANCE_MS) {
            // Example: the saved bootMoment is T and the phone rebooted an hour later, so the
            // current boot moment is about T + 3,600,000 ms, far over the 10,000 ms tolerance, and
            // the turn-off ends. The tolerance absorbs the small drift from reading two clocks at
            // different instants.
            turnOn();
            turnOffUntilReboot = false;
        }
    }

    /**
     * Resets the options shown on the settings pages. Counters, purchases, prompts and the server
     * address are kept.
     */
    public void setToDefaults() {
        emulateAlarm = false;
        appOff = false;
        ignoreNullLocations = false;
        turnOffLogManager = false;
        visualAlarm = true;
        vibro_enable = true;
        tray_notification = true;
        disableGPS = false;
        alarm_soft = true;
        alarm_strong = true;
        disableAlarmSound = false;
        selectedRingtoneIndex = 1; // internal alarm sound
        logDepth = LogDepth.ALL;
        alarmSpeed = AlarmSpeed.JUST_MOMENT;
        // Clears any turn-off by making turnOnTime the present.
        turnOn();
        turnOffUntilReboot = false;
    }

    /**
     * A fresh install has no keys, so every field keeps the default set just before.
     */
    private void load() {
        SharedPreferences p = prefs;
        emulateAlarm = p.getBoolean("emulateAlarm", emulateAlarm);
        appOff = p.getBoolean("appOff", appOff);
        ignoreNullLocations = p.getBoolean("ignoreNullLocations", ignoreNullLocations);
        turnOffLogManager = p.getBoolean("turnOffLogManager", turnOffLogManager);
        visualAlarm = p.getBoolean("visualAlarm", visualAlarm);
        vibro_enable = p.getBoolean("vibro_enable", vibro_enable);
        tray_notification = p.getBoolean("tray_notification", tray_notification);
        disableGPS = p.getBoolean("disableGPS", disableGPS);
        alarm_soft = p.getBoolean("alarm_soft", alarm_soft);
        alarm_strong = p.getBoolean("alarm_strong", alarm_strong);
        disableAlarmSound = p.getBoolean("disableAlarmSound", disableAlarmSound);
        selectedRingtoneIndex = p.getInt("selectedRingtoneIndex", selectedRingtoneIndex);
        logDepth = LogDepth.valueOf(p.getString("logDepth", logDepth.name()));
        alarmSpeed = AlarmSpeed.valueOf(p.getString("alarmSpeed", alarmSpeed.name()));
        // Stored as milliseconds via toMillis(true), the same form that save writes.
        turnOnTime.set(p.getLong("turnOnTime", turnOnTime.toMillis(true)));
        turnOffUntilReboot = p.getBoolean("turnOffUntilReboot", turnOffUntilReboot);
        bootMoment = p.getLong("bootMoment", bootMoment);
        needVoteTime = p.getLong("needVoteTime", needVoteTime);
        needUpdateTime = p.getLong("needUpdateTime", needUpdateTime);
        mainActivityStartedNum = p.getInt("mainActivityStartedNum", mainActivityStartedNum);
        userDontLikeSoft = p.getBoolean("userDontLikeSoft", userDontLikeSoft);
        powerSaveNeverAskAgain = p.getBoolean("powerSaveNeverAskAgain", powerSaveNeverAskAgain);
        needUpdateSoft = p.getBoolean("needUpdateSoft", needUpdateSoft);
        updateURL = p.getString("updateURL", updateURL);
        needVote = p.getBoolean("needVote", needVote);
        userEmail = p.getString("userEmail", userEmail);
        apiServer = p.getString("apiServer", apiServer);
        nonFreeUntil = p.getLong("nonFreeUntil", nonFreeUntil);
        adsOff = PURCHASE_STATE.valueOf(p.getString("adsOff", adsOff.name()));
        donate5 = PURCHASE_STATE.valueOf(p.getString("donate5", donate5.name()));
        donate10 = PURCHASE_STATE.valueOf(p.getString("donate10", donate10.name()));
        donate50 = PURCHASE_STATE.valueOf(p.getString("donate50", donate50.name()));
    }

    /**
     * Refreshing bootMoment on each save is what lets the next process detect a reboot.
     */
    public synchronized void save() {
        bootMoment = currentBootMoment();
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so save() does not block.
        prefs.edit()
                .putBoolean("emulateAlarm", emulateAlarm)
                .putBoolean("appOff", appOff)
                .putBoolean("ignoreNullLocations", ignoreNullLocations)
                .putBoolean("turnOffLogManager", turnOffLogManager)
                .putBoolean("visualAlarm", visualAlarm)
                .putBoolean("vibro_enable", vibro_enable)
                .putBoolean("tray_notification", tray_notification)
                .putBoolean("disableGPS", disableGPS)
                .putBoolean("alarm_soft", alarm_soft)
                .putBoolean("alarm_strong", alarm_strong)
                .putBoolean("disableAlarmSound", disableAlarmSound)
                .putInt("selectedRingtoneIndex", selectedRingtoneIndex)
                .putString("logDepth", logDepth.name())
                .putString("alarmSpeed", alarmSpeed.name())
                .putLong("turnOnTime", turnOnTime.toMillis(true))
                .putBoolean("turnOffUntilReboot", turnOffUntilReboot)
                .putLong("bootMoment", bootMoment)
                .putLong("needVoteTime", needVoteTime)
                .putLong("needUpdateTime", needUpdateTime)
                .putInt("mainActivityStartedNum", mainActivityStartedNum)
                .putBoolean("userDontLikeSoft", userDontLikeSoft)
                .putBoolean("powerSaveNeverAskAgain", powerSaveNeverAskAgain)
                .putBoolean("needUpdateSoft", needUpdateSoft)
                .putString("updateURL", updateURL)
                .putBoolean("needVote", needVote)
                .putString("userEmail", userEmail)
                .putString("apiServer", apiServer)
                .putLong("nonFreeUntil", nonFreeUntil)
                .putString("adsOff", adsOff.name())
                .putString("donate5", donate5.name())
                .putString("donate10", donate10.name())
                .putString("donate50", donate50.name())
                .apply();
    }

    /**
     * Listeners are kept once each.
     */
    public void addListener(OptionsListener listener) {
        // contains uses equals, so adding the same listener twice keeps one entry.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(OptionsListener listener) {
        listeners.remove(listener);
    }

    public void raiseUpdateEvent() {
        // Listeners run on the calling thread in the order they were added.
        for (int i = 0; i < listeners.size(); i++)
            listeners.get(i).onChanged(this);
    }

    // Turning off

    public void turnOff(int hours) {
        // Example: turnOff(2) puts turnOnTime at now + 7,200,000 ms; the long literal keeps the
        // product out of int range.
        turnOffByMs(hours * 60 * 60 * 1000L);
    }

    public void turnOffByMs(long ms) {
        turnOnTime.set(System.currentTimeMillis() + ms);
    }

    public void turnOn() {
        turnOnTime.set(System.currentTimeMillis());
    }

    public boolean isTurnedOff() {
        // This is true while turnOnTime lies ahead of the clock and turns false by itself once
        // that moment passes, with nothing scheduled.
        return turnOnTime.toMillis(true) > System.currentTimeMillis();
    }

    // Wall-clock time of the phone's last boot.
    private static long currentBootMoment() {
        // Current time minus uptime since boot; e.g. now 1,000,000 ms with 400,000 ms of uptime
        // gives 600,000.
        return System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    public long alarmSpeed2MSec() {
        // E.g. SEC_5, ordinal 2, gives 5000 ms, and JUST_MOMENT gives 0.
        return ALARM_SPEED_MS[alarmSpeed.ordinal()];
    }

    // Server

    public String buildApiURL(API_SERVICE_TYPE type) {
        // E.g. CHECK_OPENBTS yields the server address followed by "/check_openbts".
        return apiServer + type.path;
    }

    /**
     * null or "" restores the default address. A trailing "/" is dropped.
     */
    public void setApiServerAddress(String address) {
        if (address == null || address.isEmpty())
            address = DEFAULT_API_SERVER;
        // Only one trailing "/" is removed.
        if (address.endsWith("/"))
            address = address.substring(0, address.length() - 1);
        apiServer = address;
        // The address is saved at once, unlike the other setters, which leave saving to the
        // caller.
        save();
    }

    public static String getHelpUrl() {
        return "https://brivalin.kz/antispy/help";
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String email) {
        userEmail = email;
    }

    // Prompts

    public boolean getNeedUpdateSoft() {
        return needUpdateSoft;
    }

    public void setNeedUpdateSoft(boolean value) {
        needUpdateSoft = value;
    }

    public String getUpdateURL() {
        return updateURL;
    }

    public void setNeedUpdateURL(String url) {
        updateURL = url;
    }

    public boolean getNeedVote() {
        return needVote;
    }

    public void setNeedVote(boolean value) {
        needVote = value;
    }

    public boolean getMainActivityStarted() {
        return mainActivityStarted;
    }

    public void setMainActivityStarted(boolean value) {
        mainActivityStarted = value;
    }

    // Money

    /**
     * True when every purchase is already active, so nothing is left to offer.
     */
    public boolean isPurchasesEmpty() {
        return adsOff == PURCHASE_STATE.PURCHASE_STATE_ON && donate5 == PURCHASE_STATE.PURCHASE_STATE_ON
                && donate10 == PURCHASE_STATE.PURCHASE_STATE_ON && donate50 == PURCHASE_STATE.PURCHASE_STATE_ON;
    }

    public void buyAdsOff(Activity activity) {
        // When Billing.purchase returns false, the state stays as it was and nothing is saved or
        // announced.
        if (!Billing.purchase(activity, "ads_off")) return;
        adsOff = PURCHASE_STATE.PURCHASE_STATE_ON;
        purchased();
    }

    public void donate5USD(Activity activity) {
        if (!Billing.purchase(activity, "donate_5")) return;
        donate5 = PURCHASE_STATE.PURCHASE_STATE_ON;
        purchased();
    }

    public void donate10USD(Activity activity) {
        if (!Billing.purchase(activity, "donate_10")) return;
        donate10 = PURCHASE_STATE.PURCHASE_STATE_ON;
        purchased();
    }

    public void donate50USD(Activity activity) {
        if (!Billing.purchase(activity, "donate_50")) return;
        donate50 = PURCHASE_STATE.PURCHASE_STATE_ON;
        purchased();
    }

    private void purchased() {
        // The change is saved before listeners run, so it is already persisted when they react.
        save();
        raiseUpdateEvent();
    }

    /**
     * The app is ad-free for the given number of days from now.
     */
    public void setNonFree(int days) {
        // E.g. setNonFree(30) sets nonFreeUntil to now + 2,592,000,000 ms; zero or negative days
        // leave the app free at once.
        nonFreeUntil = System.currentTimeMillis() + days * DAY_MS;
    }

    public boolean getIsFreeVersion() {
        // Because of >=, the app is free again exactly at nonFreeUntil; with the default 0 it
        // stays free until setNonFree is called.
        return System.currentTimeMillis() >= nonFreeUntil;
    }
}
