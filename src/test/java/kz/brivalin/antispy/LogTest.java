/*
 * Tests of MainActivity's log tab and of the map it opens through SplashActivity. phone() starts
 * main and its service, sets a sound cell with CID 5678 and waits one refresh so the history
 * already holds that record, fixes a location, stops the device's network timer and turns the
 * pager to page 1, where logView lives. log() adds a record directly through the device's log and
 * returns the newest entry; shown() raises an options update so the list redraws, then joins the
 * first word ("CID:n") of each row. The map tests then count the circles MapsActivity draws for
 * the pks passed in "items", and check their colours, radii, centres and camera target.
 */
package kz.brivalin.antispy;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import phone.Device;
import phone.LogManager;
import phone.Options;
import start.PhoneHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PhoneHost host = new PhoneHost();
    private MainActivity main;
    private Device dev;
    private ListView list;

    @Before
    public void phone() throws Exception {
        PhoneHost.newProcess();
        PhoneHost.switchOn();
        PhoneHost.grantPermissions(app);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.deliverServiceIntents(app);
        PhoneHost.setGsmCell(app, "40101", "Beeline KZ", 1234, 5678, TelephonyManager.NETWORK_TYPE_EDGE, -73);
        host.wait5s(app);
        PhoneHost.fix(app, 43.2389, 76.8897, 30);
        dev = Device.getInstance(app);
        dev.stopNetworkTimer();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        list = main.findViewById(R.id.logView);
    }

    // a record as Device logs it; accuracy 0 gives no location
    private LogManager.LogRecord log(int cid, int status, float accuracy) {
        Location l = new Location("network");
        // Latitude is 43 + CID/100, so CID 11 lies at 43.11, the value the camera and circle
        // checks expect.
        l.setLatitude(43 + cid / 100.0);
        l.setLongitude(77);
        l.setAccuracy(accuracy);
        // Accuracy 0 passes a null location; such records get no circle on the map.
        dev.log.update(true, "1234", "" + cid, status, -80, accuracy == 0 ? null : l, dev);
        // The head of the history is the record just added, as the newest-first order in the list
        // confirms.
        return dev.log.history.peek();
    }

    private String shown() {
        Options.getInstance(app).raiseUpdateEvent();
        ShadowLooper.idleMainLooper();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++)
            s.append(info(i).getText().toString().split(" ")[0]).append(' ');
        return s.toString().trim();
    }

    private TextView info(int row) {
        return list.getAdapter().getView(row, null, list).findViewById(R.id.log_info);
    }

    private static GoogleMap map(MapsActivity maps) {
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        ShadowLooper.idleMainLooper();
        return map[0];
    }

    @Test
    public void logTabShowsCellsNewestFirstWithDetails() {
        PhoneHost.setGsmCell(app, "40101", "Beeline KZ", 1234, 9999, TelephonyManager.NETWORK_TYPE_EDGE, -73);
        host.wait5s(app);
        // Rows are newest first: the second cell, then the one from phone().
        assertEquals("CID:9999 CID:5678", shown());
        // Row 1 is the older record with CID 5678, and the dialog shows its cell details.
        list.getChildAt(1).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("5678", ((TextView) d.findViewById(R.id.CIDValue)).getText().toString());
        assertEquals("LAC 1234", ((TextView) d.findViewById(R.id.LACValue)).getText().toString());
        assertEquals("MNC 01", ((TextView) d.findViewById(R.id.MNCValue)).getText().toString());
        assertEquals("Beeline KZ", ((TextView) d.findViewById(R.id.ProviderValue)).getText().toString());
    }

    @Test
    public void rowColoursAndDepthFilter() {
        log(11, 3, 30);
        log(12, 2, 0);
        log(13, 1, 30);
        // The clock jumps 30 h before CID 14 is logged, so the first four records are more than a
        // day older than the last.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 30 * 3600 * 1000L);
        log(14, 0, 30);
        assertEquals("CID:14 CID:13 CID:12 CID:11 CID:5678", shown());
        // Colours follow status in newest-first order: 14 (0) white, 13 (1) and 12 (2) yellow, 11
        // (3) red, 5678 (0) white.
        int[] colours = {Color.WHITE, Color.YELLOW, Color.YELLOW, Color.RED, Color.WHITE};
        for (int i = 0; i < colours.length; i++)
            assertEquals(colours[i], info(i).getCurrentTextColor());
        Spinner depth = main.findViewById(R.id.OptionsLogDepth);
        String[] expected = {"CID:14 CID:13 CID:12 CID:11 CID:5678", "CID:14", "CID:14 CID:13 CID:12 CID:11 CID:5678",
                "CID:14 CID:13 CID:11", "CID:12 CID:5678", "CID:11", "CID:12"};
        // Going from the last position down to 0 makes every selection differ from the one before,
        // because a Spinner reports no change when the same position is selected again.
        for (int i = expected.length - 1; i >= 0; i--) {
            depth.setSelection(i);
            ShadowLooper.idleMainLooper();
            assertEquals(expected[i], shown());
        }
    }

    @Test
    public void rowMapButtonShowsTheRecordOnTheMap() throws Exception {
        LogManager.LogRecord rec = log(11, 3, 42.6f);
        shown();
        list.getChildAt(0).findViewById(R.id.BtnBSToMap).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The row's map button passes only that record's pk in "items".
        assertEquals(Arrays.asList((int) rec.getPk()), intent.getIntegerArrayListExtra("items"));
        // back within the first second: that splash opens no map
        Object last = shadowOf(main).peekNextStartedActivityForResult();
        Robolectric.buildActivity(SplashActivity.class, intent).setup().pause().stop();
        Thread.sleep(1200);
        // The started-for-result activity is unchanged 1.2 s later, so no map was opened.
        assertSame(last, shadowOf(main).peekNextStartedActivityForResult());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        // Waits up to 3 s (300 × 10 ms) for the splash to start the map.
        for (int i = 0; i < 300 && shadowOf(splash).peekNextStartedActivityForResult() == null; i++) Thread.sleep(10);
        intent = shadowOf(splash).getNextStartedActivityForResult().intent;
        GoogleMap map = map(Robolectric.buildActivity(MapsActivity.class, intent).setup().get());
        assertEquals(1, map.getCircles().size());
        assertEquals(Color.RED, map.getCircles().get(0).getFillColor());
        // Accuracy 42.6 is drawn with radius 100, and status 3 gives a red fill.
        assertEquals(100, map.getCircles().get(0).getRadius(), 0);
        assertEquals(43.11, map.getCameraTarget().latitude, 1e-9);
        main.findViewById(R.id.mapViewButton).performClick();
        List<Integer> all = new ArrayList<>();
        for (LogManager.LogRecord r : dev.log.history) all.add((int) r.getPk());
        // The main map button passes the pks of every record in history order.
        assertEquals(all, shadowOf(main).getNextStartedActivity().getIntegerArrayListExtra("items"));
    }

    @Test
    public void mapOfSeveralRecordsAfterRestart() throws Exception {
        ArrayList<Integer> items = new ArrayList<>();
        // Each row is {CID, status, accuracy}; CID 14 has accuracy 0 and so no location, which
        // leaves three circles.
        int[][] recs = {{11, 0, 30}, {12, 255, 320}, {13, 3, 900}, {14, 2, 0}};
        for (int[] r : recs) items.add((int) log(r[0], r[1], r[2]).getPk());
        // The map is opened after PhoneHost.newProcess(), and the records' circles are still
        // drawn.
        PhoneHost.newProcess();
        GoogleMap map = map(Robolectric.buildActivity(MapsActivity.class,
                new Intent(app, MapsActivity.class).putIntegerArrayListExtra("items", items)).setup().get());
        List<CircleOptions> c = map.getCircles();
        assertEquals(3, c.size());
        assertEquals(Color.argb(100, 0, 255, 0), c.get(0).getFillColor());
        assertEquals(Color.argb(200, 100, 100, 100), c.get(1).getFillColor());
        assertEquals(Color.RED, c.get(2).getFillColor());
        // Only the sum of the radii is checked: 100 + 320 + 500 for accuracies 30, 320 and 900.
        assertEquals(100 + 320 + 500, c.get(0).getRadius() + c.get(1).getRadius() + c.get(2).getRadius(), 0);
        assertEquals(43.12, c.get(1).getCenter().latitude, 1e-9);
        // The camera goes to 43.2389, the fix from phone(), rather than to a record's latitude.
        assertEquals(43.2389, map.getCameraTarget().latitude, 1e-9);
        // one key with no record: no circle, and the camera stays
        map = map(Robolectric.buildActivity(MapsActivity.class, new Intent(app, MapsActivity.class)
                .putIntegerArrayListExtra("items", new ArrayList<>(Arrays.asList(-1)))).setup().get());
        assertEquals(0, map.getCircles().size());
        assertNull(map.getCameraTarget());
    }
}
