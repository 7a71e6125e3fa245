/*
 * Robolectric tests for the core package: string round trips of the device's tower, SIM and
 * network readings, the shared storage behind Tower's per-standard views, StringSerializer
 * defaults, SignalStrength ranges, main-thread delivery by Future, and Environment and
 * MultiSlotTelephonyManager queries. Each test starts from a fresh simulated process with the app
 * switched on.
 */
package core;

import android.Manifest;
import android.accounts.*;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;

import kz.brivalin.antispy.MainActivity;
import phone.Device;
import start.PhoneHost;

import static android.telephony.TelephonyManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the app's TelephonyManager, used to set the SIM operator, serial, number and SIM
     * states.
     */
    private final ShadowTelephonyManager stm = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));

    @Before
    public void phone() throws Exception {
        PhoneHost.newProcess();
        PhoneHost.switchOn();
    }

    @Test // job 18: the device's tower, SIM and network readings survive their string form
    public void deviceReadingsRoundTrip() {
        // The MCC 401 and MNC 1 expected below are the first three digits of "40101" and the rest.
        stm.setSimOperator("40101");
        stm.setSimOperatorName("Beeline KZ");
        stm.setSimSerialNumber("8977");
        stm.setLine1Number("+77010000001");
        stm.setSubscriberId("401011234");
        PhoneHost.grantPermissions(app);
        Robolectric.buildActivity(MainActivity.class).setup();
        PhoneHost host = new PhoneHost();
        host.deliverServiceIntents(app);
        PhoneHost.setGsmCell(app, "40101", "Beeline KZ", 1234, 5678, NETWORK_TYPE_EDGE, -73);
        host.wait5s(app);
        Device d = Device.getInstance(app);
        // Each reading is rebuilt from its serialized string, so the asserts check what survives
        // the round trip rather than the live objects.
        Tower t = new Tower(d.tower.serializeToString());
        assertEquals("GSM-5678-1234 401/1", t.getId() + " " + t.AsGSM().getMCC() + "/" + t.AsGSM().getMNC());
        SIMCard s = new SIMCard(d.sim.serializeToString());
        assertEquals("0 Beeline KZ 40101 8977 +77010000001 401011234", s.getSlot() + " " + s.getOperatorName() + " "
                + s.getOperator() + " " + s.getSerial() + " " + s.getNumber() + " " + s.getIMSI());
        NetworkInfo n = new NetworkInfo(d.net.serializeToString());
        assertEquals("EDGE kz false IN/OUT connected", n.getNetworkType() + " " + n.getCountryISO() + " "
                + n.getRoaming() + " " + n.getDataActivity() + " " + n.getDataState());
    }

    @Test
    public void towerViewsShareTheFields() {
        Tower t = new Tower();
        Tower.UMTS u = t.AsUMTS();
        // 12 << 16 = 786,432, plus 3456 gives an LCID of 789,888: the low 16 bits are the CID and
        // the high bits the RNC.
        int lcid = (12 << 16) | 3456;
        u.setMCC(250);
        u.setMNC(99);
        u.setLAC(77);
        u.setLCID(lcid);
        u.setPSC(300);
        t.standard = Tower.STANDARD.UMTS;
        // The LTE view reads the PSC written through the UMTS view as its PCI, showing that both
        // views use the same fields.
        assertEquals("3456 12 UMTS-" + lcid + "-77 300", u.getCID() + " " + u.getRNC() + " " + t.getId() + " " + t.AsLTE().getPCI());
        Tower copy = new Tower(t.serializeToString());
        assertEquals(300, copy.AsUMTS().getPSC());
        Tower.CDMA c = t.AsCDMA();
        // Taking the CDMA view leaves the UMTS PSC at EMPTY_VALUE, while MCC, MNC, LAC and LCID
        // reappear as MCC, SID, NID and BID.
        assertEquals(Tower.EMPTY_VALUE, t.AsUMTS().getPSC());
        assertEquals("99 77 " + lcid + " 250", c.getSID() + " " + c.getNID() + " " + c.getBID() + " " + c.getMCC());
        c.setBID(5);
        // A BID set through the CDMA view is read back as the LTE CID.
        assertEquals(5, t.AsLTE().getCID());
    }

    @Test
    public void serializerEdgesAndSignalRange() {
        StringSerializer sz = new StringSerializer();
        sz.beginSerialize();
        sz.set("url", "http://a:1");
        sz.set("empty", "");
        sz.set("n", -7);
        sz.set("on", true);
        // Starting a deserialization midway does not disturb the pairs being written: endSerialize
        // still returns all four, and "url" is absent from "x:1", so it reads as "".
        sz.beginDeserialize("x:1");
        String s = sz.endSerialize();
        assertEquals("", sz.getString("url"));
        sz.beginDeserialize(s);
        // The ':' inside the URL and the empty value both survive, and missing keys read as false
        // and 0.
        assertEquals("http://a:1||-7|true|false|0", sz.getString("url") + "|" + sz.getString("empty") + "|" + sz.getInt("n")
                + "|" + sz.getBoolean("on") + "|" + sz.getBoolean("x") + "|" + sz.getInt("x"));

        SignalStrength sig = new SignalStrength();
        sig.update(-73.6);
        // ASU 10 is -113 + 2 × 10 = -93 dBm, which becomes the minimum; -73.6 is kept as -74.0,
        // the maximum.
        sig.updateFromASU(10);
        // ASU 99 is the standard "unknown" value, and it disables the reading.
        sig.updateFromASU(99);
        assertFalse(sig.isEnabled());
        sig.update(-80);
        SignalStrength copy = new SignalStrength(sig.serializeToString());
        assertEquals("-80.0 -93.0 -74.0", copy.getCurrent() + " " + copy.getMin() + " " + copy.getMax());
    }

    @Test
    public void futureDeliversOnTheMainThread() throws Exception {
        List<String> got = new ArrayList<>();
        List<Float> progress = new ArrayList<>();
        // This fails the test if a value arrives on any thread other than the main looper's.
        Future.OnAwait<String> listener = v -> {
            assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
            got.add(v);
        };
        Future<String> f = new Future<>();
        f.On(listener, progress::add);
        // Registering the same listener again does not make it receive a result twice.
        f.On(listener);
        // -1 is out of range and dropped, and the repeated 0.5 is reported only once.
        f.getPromise().setProgress(-1);
        f.getPromise().setProgress(0.5f);
        f.getPromise().setProgress(0.5f);
        Thread worker = new Thread(() -> f.getPromise().setResult("a"));
        worker.start();
        worker.join();
        // The worker has finished, yet nothing is delivered until the main looper runs the posted
        // callback.
        assertTrue(got.isEmpty());
        ShadowLooper.idleMainLooper();
        f.Off(listener);
        // Nothing set after Off reaches the listener.
        f.getPromise().setResult("c");
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("a"), got);
        assertEquals(Arrays.asList(0.5f), progress);
        // a producer may create the promise first and hand out its future
        Future<String>.Promise p = new Future<String>().new Promise();
        p.getFuture().On(listener);
        p.setResult("d");
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("a", "d"), got);
    }

    @Test
    public void environmentAccountsNetworkAndDualSim() {
        assertEquals("", Environment.getUserEmail());
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        ShadowAccountManager am = shadowOf(AccountManager.get(app));
        am.addAccount(new Account("user", "com.other"));
        // Without a com.google account the result is "none"; without the GET_ACCOUNTS permission
        // it is "".
        assertEquals("none", Environment.getUserEmail());
        am.addAccount(new Account("me@mail.kz", "com.google"));
        assertEquals("me@mail.kz", Environment.getUserEmail());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(Environment.isOnline());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_MOBILE, 0, true, android.net.NetworkInfo.State.CONNECTING));
        // A network that is still connecting already counts as online.
        assertTrue(Environment.isOnline());
        assertEquals("kz.brivalin.antispy", Environment.getPackageInfo().packageName);

        stm.setSimState(0, SIM_STATE_READY);
        stm.setSimState(1, SIM_STATE_ABSENT);
        // Dual SIM needs both slots to be ready.
        assertFalse(new MultiSlotTelephonyManager().isDualSIM());
        stm.setSimState(1, SIM_STATE_READY);
        assertTrue(new MultiSlotTelephonyManager().isDualSIM());
    }
}
