/*
 * Checks the rules beneath the screens: BSChecker statuses for GSM cells and MCC/MNC pairs,
 * Options turn-off timing, persistence, defaults, alarm speeds and purchases,
 * LocationShiftStorage, LocationChecker.isBetterLocation, and FullPhoneData serialisation and
 * merging. The helpers return a value followed by a space, so a sequence of checks joins into one
 * string compared at once, and the order of each sequence matters. JUnit makes a new instance for
 * each test, so each test has its own BSChecker, shared by the calls inside it. restart() reads
 * Options again after PhoneHost.newProcess to show what was saved.
 */
package phone;

import android.app.*;
import android.content.Context;
import android.location.Location;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import start.PhoneHost;

import static android.telephony.TelephonyManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static phone.Options.PURCHASE_STATE.*;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow used to set the network type, SIM operator and roaming that the checker reads.
     */
    private final ShadowTelephonyManager tm = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
    private final BSChecker checker = new BSChecker(app);

    @Before
    public void phone() throws Exception {
        PhoneHost.newProcess();
        PhoneHost.switchOn();
    }

    private String gsm(int networkType, int lac, int cid) {
        // The type is set before each check because the rules compare it with the type on earlier
        // calls.
        tm.setNetworkType(networkType);
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(lac, cid);
        checker.checkGSM(cell, null);
        // status is not reset here, so whatever checkGSM leaves carries into the next call.
        return checker.status + " ";
    }

    private String mccMnc(int mcc, int mnc) {
        // Reset first, so each result comes from this check alone.
        checker.status = 0;
        checker.checkMCC_MNC(mcc, mnc, null);
        return checker.status + " ";
    }

    private static Location fix(String provider, long time, float accuracy) {
        Location l = new Location(provider);
        l.setTime(time);
        l.setAccuracy(accuracy);
        return l;
    }

    private static String better(String provider, long time, float accuracy) {
        // The reference is a network fix at time 0 with accuracy 20, so time and accuracy act as
        // offsets from it.
        return LocationChecker.isBetterLocation(fix(provider, time, accuracy), fix("network", 0, 20)) + " ";
    }

    private static String state(Options o) {
        // Field order matches the expected strings in
        // optionsPersistAndDefaultsKeepCountersPurchasesServer.
        return o.visualAlarm + " " + o.alarmSpeed + " " + o.mainActivityStartedNum + " " + o.adsOff + " "
                + o.getIsFreeVersion() + " " + o.isTurnedOff();
    }

    private static Options restart() throws Exception {
        PhoneHost.newProcess();
        return Options.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void bsCheckerStatuses() {
        // 3G -> 2G on a new cell (held on that cell), 4G -> 2G on the same cell, known CID under another LAC (held), a new cell
        assertEquals("0 2 2 0 0 1 1 0 ", gsm(NETWORK_TYPE_UMTS, 100, 1000) + gsm(NETWORK_TYPE_EDGE, 100, 2000) + gsm(NETWORK_TYPE_EDGE, 100, 2000)
                + gsm(NETWORK_TYPE_LTE, 100, 2000) + gsm(NETWORK_TYPE_EDGE, 100, 2000) + gsm(NETWORK_TYPE_EDGE, 200, 1000)
                + gsm(NETWORK_TYPE_EDGE, 200, 1000) + gsm(NETWORK_TYPE_EDGE, 200, 4000));
        // invalid LAC/CID; unknown values after 4G are not judged
        assertEquals("3 3 3 0 0 ", gsm(NETWORK_TYPE_EDGE, 0, 3000) + gsm(NETWORK_TYPE_EDGE, 0xFFFF, 3000) + gsm(NETWORK_TYPE_EDGE, 100, 0)
                + gsm(NETWORK_TYPE_LTE, 300, 3000) + gsm(NETWORK_TYPE_EDGE, -1, -1));
    }

    @Test
    public void mccMncCheck() {
        // With SIM 310260 the matching network 310/260 gives 0.
        tm.setSimOperator("310260");
        assertEquals("0 ", mccMnc(310, 260));
        tm.setSimOperator("40101");
        // With SIM 40101: MCC 199, MCC 800 and MNC -1 give 3; 401/1 gives 0; another MNC, 401/2,
        // and another MCC, 250/1, give 1.
        assertEquals("3 3 3 0 1 1 ", mccMnc(199, 1) + mccMnc(800, 1) + mccMnc(401, -1) + mccMnc(401, 1) + mccMnc(401, 2) + mccMnc(250, 1));
        tm.setIsNetworkRoaming(true);
        // While roaming, 250/1 gives 0.
        assertEquals("0 ", mccMnc(250, 1));
    }

    @Test
    public void turnOffTimesAndUntilReboot() throws Exception {
        Options o = Options.getInstance(app);
        // turnOff(2) sets the turn-on time two hours ahead; 1500 ms allows for the clock moving.
        o.turnOff(2);
        assertEquals(System.currentTimeMillis() + 2 * 3600000L, o.turnOnTime.toMillis(true), 1500);
        assertTrue(o.isTurnedOff());
        o.turnOn();
        assertFalse(o.isTurnedOff());

        // A 10000-hour turn-off saved with turnOffUntilReboot survives a restart.
        o.turnOff(10000);
        o.turnOffUntilReboot = true;
        o.save();
        o = restart();
        assertTrue(o.isTurnedOff() && o.turnOffUntilReboot);
        ShadowPausedSystemClock.reset(); // the phone boots again
        // After the clock reset, the restart reads neither the turn-off nor the flag, although the
        // hours had not run out.
        o = restart();
        assertFalse(o.isTurnedOff() || o.turnOffUntilReboot);
        // A one-hour turn-off without the flag is still on after a clock reset and restart.
        o.turnOff(1);
        PhoneHost.switchOn();
        o.save();
        ShadowPausedSystemClock.reset();
        assertTrue(restart().isTurnedOff());
    }

    @Test
    public void optionsPersistAndDefaultsKeepCountersPurchasesServer() throws Exception {
        Options o = Options.getInstance(app);
        // Defaults: visual alarm on, JUST_MOMENT, no starts counted, ads not bought, free version,
        // not turned off.
        assertEquals("true JUST_MOMENT 0 PURCHASE_STATE_OFF true false", state(o));
        assertEquals("https://api.brivalin.kz/antispy/telemetry", o.buildApiURL(Options.API_SERVICE_TYPE.TELEMETRY));
        o.visualAlarm = false;
        o.alarmSpeed = Options.AlarmSpeed.SEC_15;
        o.mainActivityStartedNum = 7;
        o.adsOff = PURCHASE_STATE_ON;
        o.setNonFree(30);
        o.turnOff(1);
        o.setApiServerAddress("http://127.0.0.1:8080/");
        o = restart();
        // Every change survives a restart; setNonFree makes the version non-free and turnOff(1)
        // leaves it turned off.
        assertEquals("false SEC_15 7 PURCHASE_STATE_ON false true", state(o));
        o.setToDefaults();
        // setToDefaults resets the alarm settings and the turn-off but keeps the start counter,
        // the purchase and the non-free state.
        assertEquals("true JUST_MOMENT 7 PURCHASE_STATE_ON false false", state(o));
        // With a custom server address, the service path is appended to it.
        assertEquals("http://127.0.0.1:8080/check_area_bts", o.buildApiURL(Options.API_SERVICE_TYPE.CHECK_AREA_BTS));
        o.setApiServerAddress(null);
        // Clearing the address brings back the default server after a restart.
        assertEquals("https://api.brivalin.kz/antispy/updates", restart().buildApiURL(Options.API_SERVICE_TYPE.UPDATES_QUERY));
    }

    @Test
    public void alarmSpeedsAndPurchases() {
        Options o = Options.getInstance(app);
        // Milliseconds by ordinal, from 0 for JUST_MOMENT to 60000 for the last speed.
        long[] ms = {0, 3000, 5000, 15000, 30000, 60000};
        for (Options.AlarmSpeed speed : Options.AlarmSpeed.values()) {
            o.alarmSpeed = speed;
            assertEquals(ms[speed.ordinal()], o.alarmSpeed2MSec());
        }
        int[] changed = {0};
        o.addListener(x -> changed[0]++);
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // Buying or donating from a bare Activity changes no purchase and notifies no listener.
        o.buyAdsOff(activity);
        o.donate5USD(activity);
        o.donate10USD(activity);
        o.donate50USD(activity);
        assertEquals(0, changed[0]);
        assertSame(PURCHASE_STATE_OFF, o.adsOff);
        o.adsOff = o.donate5 = o.donate10 = PURCHASE_STATE_ON;
        // With donate50 still off isPurchasesEmpty returns false; once all four are on it returns
        // true.
        assertFalse(o.isPurchasesEmpty());
        o.donate50 = PURCHASE_STATE_ON;
        assertTrue(o.isPurchasesEmpty());
    }

    @Test
    public void locationStorageShiftsAndStampsChanges() throws Exception {
        // Holds two entries; after entries 1 and 2, stamp t is set, and 2 exists with a null
        // location.
        LocationShiftStorage s = new LocationShiftStorage(2);
        Location a = new Location("network");
        s.update("1", a);
        s.update("2", null);
        long t = s.getLastUpdateTimeMillis();
        assertTrue(t > 0 && s.exists("2") && s.get("2") == null);
        // The 5 ms pauses make any new stamp differ from the old one.
        Thread.sleep(5);
        // Writing the same values again leaves the stamp at t, and 1 becomes the newest entry.
        s.update("2", null);
        s.update("1", a); // the newest again, unchanged
        assertEquals(t, s.getLastUpdateTimeMillis());
        // Adding 3 drops the oldest entry, 2, and moves the stamp; changing 3's location to a
        // moves it again.
        s.update("3", null);
        assertTrue(s.getLastUpdateTimeMillis() > t);
        assertFalse(s.exists("2"));
        t = s.getLastUpdateTimeMillis();
        Thread.sleep(5);
        s.update("3", a);
        assertTrue(s.getLastUpdateTimeMillis() > t);
        // clear empties the storage and resets the stamp to 0.
        s.clear();
        assertFalse(s.exists("3"));
        assertEquals(0, s.getLastUpdateTimeMillis());
    }

    @Test
    public void betterLocation() {
        Location cur = fix("network", 0, 20);
        // A null new fix is never better, and any fix beats a missing current one.
        assertFalse(LocationChecker.isBetterLocation(null, cur) || LocationChecker.isBetterLocation(null, null));
        assertTrue(LocationChecker.isBetterLocation(cur, null));
        // outside the 2-minute window time decides; inside it accuracy, then newness and provider
        assertEquals("true false false true true false true false false false ", better("network", 120001, 5000) + better("network", -120001, 1)
                + better("network", 120000, 500) + better("network", -120000, 19) + better("gps", 1, 20) + better("network", 0, 20)
                + better("network", 1, 220) + better("gps", 1, 220) + better("network", 1, 220.5f) + better("network", -1, 30));
    }

    private static FullPhoneData data(int lac, int cid, String mccMnc, double level, double lat) {
        FullPhoneData d = new FullPhoneData();
        d.Type = Device.PHONE_TYPE.GSM;
        d.NetworkEnable = true;
        d.LAC = lac;
        d.CID = cid;
        d.MCC_MNC = mccMnc;
        // The semicolon in the name comes out as a comma in SerializeToParams.
        d.OperatorName = "Beeline; KZ";
        d.Level = level;
        d.LatFlt = lat;
        d.LonFlt = -76.945612;
        return d;
    }

    @Test
    public void fullPhoneDataRoundTripAndMerging() {
        FullPhoneData d = data(1234, 5678, "40101", -73, 43.256789), c = new FullPhoneData();
        // Data activity and state are set to check that they survive the round trip, although
        // SerializeToParams leaves them out.
        d.DataActivity = DATA_ACTIVITY_INOUT;
        d.DataState = DATA_CONNECTED;
        c.Deserialize(d.Serialize());
        // net_type is 0 because it was never set, and status comes out as 255.
        assertEquals("type:GSM|net:1|net_type:0|lac:1234|cid:5678|mcc_mnc:40101|operator:Beeline, KZ|status:255|level:-73.0|lat:43.256789|lng:-76.945612",
                c.SerializeToParams());
        assertEquals(d.DataActivity + " " + d.DataState, c.DataActivity + " " + c.DataState);
        // An empty string leaves the fields as they were, so LAC stays 1234.
        c.Deserialize("");
        assertEquals(1234, c.LAC);

        c.Type = Device.PHONE_TYPE.UMTS;
        // A different level and latitude still count as the same station; a different CID, LAC,
        // MCC_MNC or phone type does not.
        assertEquals("true false false false false", d.isSameStation(data(1234, 5678, "40101", -90, 1)) + " " + d.isSameStation(data(1234, 5679, "40101", -73, 0))
                + " " + d.isSameStation(data(1235, 5678, "40101", -73, 0)) + " " + d.isSameStation(data(1234, 5678, "40102", -73, 0)) + " " + d.isSameStation(c));
        // Only a stronger level is taken, with its latitude: -60 with 1 replaces -73, while -80
        // and the invalid level are ignored.
        d.updateBestParams(data(1234, 5678, "40101", -60, 1));
        d.updateBestParams(data(1234, 5678, "40101", -80, 3));
        d.updateBestParams(data(1234, 5678, "40101", Device.INVALID_LEVEL_DBM, 5));
        assertEquals("-60.0 1.0", d.Level + " " + d.LatFlt);
    }
}
