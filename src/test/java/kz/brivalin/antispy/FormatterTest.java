/*
 * Direct checks of Formatter's static helpers for time texts, day plurals, version parsing,
 * coordinates, the status-to-text, colour and icon mappings, and telephony code names. No service
 * or activity is started; expected texts come from the app resources, and one test runs with the
 * "ru" qualifier so Russian plural forms are used.
 */
package kz.brivalin.antispy;

import android.app.Application;
import android.telephony.TelephonyManager;
import android.text.format.Time;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FormatterTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void timeTexts() {
        // getTime takes milliseconds and drops the remainder: 3725999 ms is 1 h 2 min 5.999 s,
        // shown as "05 sec"; under an hour the hour part is left out.
        assertEquals("01 h 02 min 05 sec", Formatter.getTime(3725999));
        assertEquals("59 min 59 sec", Formatter.getTime(3599999));
        // getDelay takes seconds: 90061 = 86400 + 3661, one day plus 01:01:01; the first flag
        // drops the day part and a negative delay is shown as zero.
        assertEquals("1 day 01:01:01", Formatter.getDelay(90061, app, false, false));
        assertEquals("01:01:01", Formatter.getDelay(90061, app, true, false));
        assertEquals("01:01", Formatter.getDelay(3661, app, true, true));
        assertEquals("00:00:00", Formatter.getDelay(-5, app, false, false));
        Time t = new Time();
        // Time.set takes second, minute, hour, day, month and year, with months counted from 0, so
        // this is 2 January, shown day first.
        t.set(5, 4, 3, 2, 0, 2020);
        assertEquals("02.01 03:04:05", Formatter.formatTime(t));
    }

    @Test
    @Config(qualifiers = "ru")
    public void russianDayForms() {
        // One, three and five days each take a different Russian word form.
        assertEquals("1 день 00:00:00|3 дня 00:00:00|5 дней 00:00:00", Formatter.getDelay(86400, app, false, false) + "|"
                + Formatter.getDelay(3 * 86400, app, false, false) + "|" + Formatter.getDelay(5 * 86400, app, false, false));
        assertEquals("43°15'24\"", Formatter.formalLocationCoordinate(43.256789));
    }

    @Test
    public void majorVersionAndCoordinates() {
        // Only "major.minor" yields the major number; text without a dot, or with a letter before
        // the number, gives 0.
        assertEquals(2, Formatter.parseMajorCode("2.14"));
        assertEquals(0, Formatter.parseMajorCode("2"));
        assertEquals(0, Formatter.parseMajorCode("v2.1"));
        // 0.256789° × 60 = 15.407′, and 0.407′ × 60 = 24.4″, cut to 24; a value out of range such
        // as 181 gives an empty string.
        assertEquals("43°15'24\"", Formatter.formalLocationCoordinate(43.256789));
        assertEquals("-76°57'0\"", Formatter.formalLocationCoordinate(-76.95));
        assertEquals("", Formatter.formalLocationCoordinate(181));
    }

    @Test
    public void statusMappings() {
        // Statuses 255 and 254 both map to the last entries, and status 7, which is not in the
        // table, gives an empty comment and the grey colour.
        int[] statuses = {0, 1, 2, 3, 255, 254};
        String[] full = app.getResources().getStringArray(R.array.check_status_comments);
        String[] brief = app.getResources().getStringArray(R.array.check_status_comments_short);
        int[] colors = {0xff0bd217, 0xfff6dd0a, 0xfff6dd0a, 0xfff60a0e, 0xff333333, 0xff333333};
        int[] icons = {R.drawable.ok, R.drawable.uncertainty, R.drawable.warning, R.drawable.alarm, R.drawable.unknown, R.drawable.unknown};
        int[] widget = {R.drawable.widget_ok, R.drawable.widget_uncertainty, R.drawable.widget_warning, R.drawable.widget_alarm,
                R.drawable.widget_unknown, R.drawable.widget_unknown};
        for (int i = 0, s; i < statuses.length; i++) {
            s = statuses[i];
            assertEquals(full[i], Formatter.getBSCheckStatusComment(s, app));
            assertEquals(brief[i], Formatter.getBSCheckStatusCommentShort(s, app));
            assertEquals(colors[i], Formatter.getBSCheckColor(s));
            assertEquals(icons[i], Formatter.getCheckStatusImg(s, false));
            assertEquals(widget[i], Formatter.getCheckStatusImg(s, true));
        }
        assertEquals("", Formatter.getBSCheckStatusComment(7, app));
        assertEquals(0xff333333, Formatter.getBSCheckColor(7));
    }

    @Test
    public void telephonyCodeNames() {
        // An unknown network type is named "NONE" and data state 9 is "?".
        assertEquals("LTE NONE ?", Formatter.NetworkType2Str(TelephonyManager.NETWORK_TYPE_LTE) + " "
                + Formatter.NetworkType2Str(TelephonyManager.NETWORK_TYPE_UNKNOWN) + " " + Formatter.DataState2Str(9));
    }
}
