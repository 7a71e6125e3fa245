/*
 * Tests LogManager's stack of cell records and its statistic, using a second LogManager on the
 * same application to see what was stored. update() feeds one refresh with a cell ID, status and
 * level, and a network location at latitude lat unless lat is 0, and returns the newest record
 * from the top of the history. The Device is created and the GSM cell set before the LogManager,
 * so records carry the full phone data of that cell. ShadowSystemClock moves time forward to test
 * record lengths and clearing by period.
 */
package phone;

import android.app.Application;
import android.location.Location;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import start.PhoneHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class LogManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Device dev;
    private LogManager log;

    @Before
    public void phone() throws Exception {
        PhoneHost.newProcess();
        PhoneHost.switchOn();
        PhoneHost.grantPermissions(app);
        dev = Device.getInstance(app);
        PhoneHost.setGsmCell(app, "40101", "Beeline KZ", 1234, 5678, TelephonyManager.NETWORK_TYPE_EDGE, -73);
        log = new LogManager(app);
    }

    private LogManager.LogRecord update(String cid, int status, double level, double lat) {
        Location l = null;
        // A latitude of 0 gives no location at all, so the record gets null.
        if (lat != 0) {
            l = new Location("network");
            l.setLatitude(lat);
            l.setLongitude(77);
            l.setAccuracy(30);
        }
        log.update(true, "1", cid, status, level, l, dev);
        // peek returns the newest record, while get(0) returns the oldest.
        return log.history.peek();
    }

    @Test
    public void historySurvivesRestart() {
        LogManager.LogRecord first = update("10", 0, -80, 43.5);
        update("20", 3, -90, 0);
        LogManager again = new LogManager(app);
        // The reloaded history keeps both records in their order, with the first one at index 0.
        assertEquals(2, again.history.size());
        LogManager.LogRecord r = again.history.get(0);
        assertEquals(first.getPk(), r.getPk());
        assertEquals("10", r.getCid());
        assertEquals(-80, r.getLevel(), 0);
        assertEquals(43.5, r.getLocation().getLatitude(), 0);
        assertEquals(30, r.getLocation().getAccuracy(), 0);
        // Begin times are compared in RFC 2445 form, to whole seconds.
        assertEquals(first.getBegTime().format2445(), r.getBegTime().format2445());
        assertEquals("Beeline KZ", r.getFull().OperatorName);
        assertEquals(1234, r.getFull().LAC);
        r = again.history.peek();
        assertEquals(3, r.getStatus());
        // A record made without a location reports location as disabled.
        assertFalse(r.isLocationEnable());
    }

    @Test
    public void sameCellExtendsTheLastRecord() {
        LogManager.LogRecord r = update("10", 0, -90, 43.5);
        // The same cell five seconds later only moves the end time: still one record, and status
        // still 0.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        update("10", 2, -70, 44);
        assertEquals(1, log.history.size());
        assertEquals(0, r.getStatus());
        assertEquals(5, (r.getEndTime().toMillis(true) - r.getBegTime().toMillis(true)) / 1000);
        // After clearByPeriod(WEEK), the next same-cell update does take the new status 2 and
        // level -80.
        log.clearByPeriod(Options.LogDepth.WEEK);
        update("10", 2, -80, 0);
        assertEquals(2, r.getStatus());
        assertEquals(-80, r.getLevel(), 0);
        log.clearByPeriod(Options.LogDepth.WEEK);
        update("10", 2, -95, 0);
        // The weaker level -95 does not replace -80, and the latitude stays 43.5; the 44 from the
        // second update was not taken either.
        assertEquals(-80, r.getLevel(), 0);
        assertEquals(43.5, r.getLocation().getLatitude(), 0);
        update("20", 0, -95, 0);
        // Two identical refreshes with the network off add only one record after cell 20, which
        // makes three.
        log.update(false, "", "", 255, -1000, null, dev);
        log.update(false, "", "", 255, -1000, null, dev);
        assertEquals(3, log.history.size());
    }

    @Test
    public void trimsAtMaxHistoryDepth() {
        update("1", 0, -90, 0);
        // The update's record plus pushes for i = 2 to MAX_HISTORY_DEPTH - 1 fill the history to
        // MAX_HISTORY_DEPTH - 1 records; the next update reaches the limit and the oldest, cid 1,
        // is dropped.
        for (int i = 2; i < log.MAX_HISTORY_DEPTH; i++) log.history.push(log.new LogRecord(true, "1", "" + i, 0, -90, null));
        update("1000", 0, -90, 0);
        assertEquals(999, log.history.size());
        assertEquals("2", log.history.get(0).getCid());
        // The stored copy no longer holds cid 1 either.
        assertNull(new LogManager(app).getRecByCidLac("1", "1"));
    }

    @Test
    public void statisticCountsFakeTowersOnceAndKeepsThem() {
        update("10", 3, -90, 0);
        // Status 3 on the same cell, refreshed twice more after clearing, is still counted as one
        // fake station.
        for (int i = 0; i < 2; i++) {
            log.clearByPeriod(Options.LogDepth.WEEK);
            update("10", 3, -90, 0);
        }
        assertEquals(1, log.statistic.getFakeBsCount());
        // A reloaded statistic keeps the fake count, the start stamp and a total of one station.
        LogManager.Statistic stored = new LogManager(app).statistic;
        assertEquals(1, stored.getFakeBsCount());
        assertEquals(log.statistic.getAppStartStamp(), stored.getAppStartStamp());
        assertEquals(1, stored.getTotalBsCount());
        for (int cid : new int[]{5679, 5680}) { // two sound stations in a row
            // The Device cell moves to new CIDs while the logged cell stays 10; each step counts
            // one new station, two in all.
            PhoneHost.setGsmCell(app, "40101", "Beeline KZ", 1234, cid, TelephonyManager.NETWORK_TYPE_EDGE, -73);
            log.clearByPeriod(Options.LogDepth.WEEK);
            update("10", 0, -90, 0);
        }
        assertEquals(2, log.statistic.getNewBsCount());
    }

    @Test
    public void clearsByPeriod() {
        update("10", 0, -90, 0);
        // The first record is two days old when the second one is made.
        ShadowSystemClock.advanceBy(Duration.ofDays(2));
        update("20", 0, -90, 0);
        // Three days keeps both records; one day drops the old one in memory and in storage; ALL
        // empties both.
        log.clearByPeriod(Options.LogDepth.THREE_DAY);
        assertEquals(2, log.history.size());
        log.clearByPeriod(Options.LogDepth.DAY);
        assertEquals(1, log.history.size());
        assertEquals(1, new LogManager(app).history.size());
        log.clearByPeriod(Options.LogDepth.ALL);
        assertEquals(0, log.history.size() + new LogManager(app).history.size());
    }
}
