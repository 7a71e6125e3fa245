/*
 * Drives the app under Robolectric against a local in-memory API server, which each test points
 * Options at and which is stopped after the test. Some tests feed GSM cells and network fixes
 * through PhoneHost, each followed by wait5s so the app's due alarms fire, then call sendTelemetry
 * and read back what the server recorded. Other tests call server endpoints directly through
 * Api.queryRaw with form maps. PhoneHost.newProcess must run before any getInstance call, so that
 * Device and Options are built fresh for this test's application.
 */
package phone;

import android.app.Application;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import apiserver.ApiServer;
import core.Api;
import kz.brivalin.antispy.MainActivity;
import kz.brivalin.antispy.R;
import start.PhoneHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ServerExchangeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PhoneHost host = new PhoneHost();
    private ApiServer server;
    private Options options;

    @Before
    public void phone() throws Exception {
        // Clears the Device, Options and SoundAlarm singletons left by earlier tests in this JVM,
        // so that the getInstance calls below and in the tests build new ones.
        PhoneHost.newProcess();
        PhoneHost.switchOn();
        PhoneHost.grantPermissions(app);
        // Port 0 lets the system pick a free port, which address() then reports; "2.0" is the
        // version that the updates endpoint answers with.
        server = ApiServer.start(0, "2.0");
        options = Options.getInstance(app);
        options.setApiServerAddress(server.address());
    }

    @After
    public void stop() {
        server.stop();
    }

    private void cell(int cid, int dBm) {
        PhoneHost.setGsmCell(app, "40101", "Beeline KZ", 1234, cid, TelephonyManager.NETWORK_TYPE_EDGE, dBm);
        host.wait5s(app);
    }

    private void fix(double lat) {
        PhoneHost.fix(app, lat, 76.9, 30);
        host.wait5s(app);
    }

    /**
     * params alternate key and value, so ("lat", "43.21", "lng", "76.9") gives {lat=43.21,
     * lng=76.9}; an odd count throws on the last key.
     */
    private String query(Options.API_SERVICE_TYPE type, String... params) {
        HashMap<String, String> form = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) form.put(params[i], params[i + 1]);
        return Api.queryRaw(options.buildApiURL(type), form);
    }

    @Test
    public void telemetryIsDecimatedPostedAndKeptOnFailure() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        host.deliverServiceIntents(app);
        Device dev = Device.getInstance(app);
        dev.stopNetworkTimer();
        cell(5678, -95);
        fix(43.2);
        cell(5678, -73);
        cell(9999, -73);
        fix(43.3);
        dev.sendTelemetry();
        List<Map<String, String>> sent = server.records();
        // Five updates give two records: the first is cell 5678 with its later level of -73.0 and
        // the first fix's latitude in six decimals, and the second is cell 9999.
        assertEquals(2, sent.size());
        assertEquals("5678", sent.get(0).get("cid"));
        assertEquals("-73.0", sent.get(0).get("level"));
        assertEquals("43.200000", sent.get(0).get("lat"));
        assertEquals("40101", sent.get(1).get("mcc_mnc"));
        assertEquals("9999", sent.get(1).get("cid"));
        // With the server stopped, the send at the next step cannot be delivered; the assert on
        // the new server expects the 7777 record to arrive first, on the later call.
        server.stop();
        cell(7777, -73);
        fix(43.4);
        dev.sendTelemetry();
        // A new server starts with an empty record list and on a new port, so Options must be
        // given its address again.
        server = ApiServer.start(0, "2.0");
        options.setApiServerAddress(server.address());
        dev.sendTelemetry();
        assertEquals("7777", server.records().get(0).get("cid"));
    }

    @Test
    public void offlineFixesAreSentEachInItsOrder() {
        Robolectric.buildActivity(MainActivity.class).setup();
        host.deliverServiceIntents(app);
        Device dev = Device.getInstance(app);
        dev.stopNetworkTimer();
        host.wait5s(app); // no cell: the location service starts
        fix(43.5);
        fix(43.6);
        dev.sendTelemetry();
        List<Map<String, String>> sent = server.records();
        assertEquals(2, sent.size());
        // The record made without a cell carries net "0", and both fixes arrive as separate
        // records in the order they were made.
        assertEquals("0 43.500000 43.600000", sent.get(0).get("net") + " " + sent.get(0).get("lat") + " " + sent.get(1).get("lat"));
    }

    @Test
    public void openBtsAndAreaQueries() {
        FullPhoneData fake = new FullPhoneData();
        fake.LAC = 1234;
        fake.CID = 5678;
        fake.MCC_MNC = "40101";
        fake.CheckStatus = 3;
        fake.LatFlt = 43.2;
        fake.LonFlt = 76.9;
        assertEquals("OK", query(Options.API_SERVICE_TYPE.TELEMETRY, "0", fake.SerializeToParams()));
        // Only the first tower is returned because it matches the record just posted on cid, lac
        // and mcc_mnc; cid 5679 was never reported.
        assertEquals("[\"cid:5678|lac:1234|mcc_mnc:40101|rnc:0\"]", query(Options.API_SERVICE_TYPE.CHECK_OPENBTS,
                "0", "cid:5678|lac:1234|mcc_mnc:40101|rnc:0", "1", "cid:5679|lac:1234|mcc_mnc:40101|rnc:0"));
        // 43.21 is 0.01° of latitude, about 1.1 km, from the stored 43.2 at the same longitude,
        // which is inside the 5 km area radius, so one station is counted.
        assertEquals("{\"count\": 1}", query(Options.API_SERVICE_TYPE.CHECK_AREA_BTS, "lat", "43.21", "lng", "76.9"));
        // An unknown path gets a 404 and queryRaw gives null, the same as it does after the server
        // is stopped.
        assertNull(Api.queryRaw(server.address() + "/none", new HashMap<String, String>()));
        server.stop();
        assertNull(query(Options.API_SERVICE_TYPE.CHECK_AREA_BTS, "lat", "43.21", "lng", "76.9"));
    }

    @Test
    public void voteIsSentAndGivesAdFreeDays() throws Exception {
        // The answer is the version and the store link joined by ";", which makes two parts.
        assertEquals(2, query(Options.API_SERVICE_TYPE.UPDATES_QUERY).split(";").length);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        options.setUserEmail("user@mail.kz");
        String url = options.buildApiURL(Options.API_SERVICE_TYPE.IS_VOTE) + "?user=user@mail.kz";
        assertEquals("FALSE", Api.queryRaw(url, new HashMap<String, String>()));
        main.findViewById(R.id.buttonVote).performClick();
        assertFalse(options.getIsFreeVersion());
        // Polls up to 250 times at 20 ms each, about 5 s in all, because the vote may reach the
        // server after performClick returns.
        for (int i = 0; i < 250 && !"TRUE".equals(Api.queryRaw(url, new HashMap<String, String>())); i++) Thread.sleep(20);
        assertEquals("TRUE", Api.queryRaw(url, new HashMap<String, String>()));
    }
}
