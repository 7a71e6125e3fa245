/*
 * Converts phone, network, location, time and base-station check values into display strings,
 * colors and drawable ids for the UI. Every method is static and stateless. Some take a Context
 * only to read localized strings or string arrays from resources. The check-status codes 0 to 3,
 * plus the special codes 254 and 255, are read by formatCheckStatus, both comment lookups,
 * getBSCheckColor and getCheckStatusImg, so a new code has to be added to each of them.
 */
package kz.brivalin.antispy;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.text.format.Time;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import phone.Device;

public class Formatter {
    /**
     * Each listed Device phone type gets a label, and any other constant falls out of the switch
     * to "NONE". A null argument throws NullPointerException at the switch, because switching on
     * an enum reads its ordinal.
     */
    public static String phoneType2Str(Device.PHONE_TYPE phonetype) {
        switch (phonetype) {
            case GSM:
                return "GSM";
            case CDMA:
                return "CDMA";
            case SIP:
                return "SIP";
            case LTE:
                return "LTE 4G";
            case UMTS:
                return "UMTS 3G";
        }
        return "NONE";
    }

    /**
     * Statuses 1 and 3 both map to indicator_alarm, and 2 maps to indicator_warn. A code other
     * than 0 to 3, 254 or 255 matches no case, so s stays null and the caller gets null rather
     * than an empty string.
     */
    public static String formatCheckStatus(int status, Context context) {
        Resources res = context.getResources();
        String s = null;
        switch (status) {
            case 0:
                s = res.getString(R.string.indicator_ok);
                break;
            case 1:
                s = res.getString(R.string.indicator_alarm);
                break;
            case 2:
                s = res.getString(R.string.indicator_warn);
                break;
            case 3:
                s = res.getString(R.string.indicator_alarm);
                break;
            default:
                // The special codes 255 and 254 lie outside the 0 to 3 range and are handled only
                // after that range fails to match.
                switch (status) {
                    case 255:
                        s = res.getString(R.string.signal_not_detectable);
                        break;
                    case 254:
                        s = res.getString(R.string.soft_deactivated);
                        break;
                }
        }
        return s;
    }

    /**
     * Only NOT_GSM_CAPABILITY has text. Every other warning returns the empty string.
     */
    public static String formatWarning(Device.WARNINGS warnings, Context context) {
        Resources res = context.getResources();
        String s = "";
        switch (warnings) {
            case NOT_GSM_CAPABILITY:
                s = res.getString(R.string.warn_not_gsm_capability);
                break;
        }
        return s;
    }

    /**
     * Looks for a comma first and falls back to a dot, so strings from Location.convert are split
     * with either separator. Returns -1 when neither character occurs.
     */
    private static int lastIndexOfCoordSep(String formatedString) {
        int lastSep = formatedString.lastIndexOf(",");
        if (lastSep == -1) {
            lastSep = formatedString.lastIndexOf(".");
        }
        return lastSep;
    }

    /*
     * Форматируем координату для вывода пользователю
     * */
    public static String formalLocationCoordinate(double cor) {
        // Builds a degrees-minutes-seconds string from three Location.convert calls. Each call
        // contributes only its last field, with the fractional part cut off. Any exception, such
        // as Location.convert rejecting a value outside -180 to 180, leaves the empty string as
        // the result.
        String latitude = "";
        try {
            int lastSep = 0;

            String lt0 = Location.convert(cor, Location.FORMAT_DEGREES);
            lastSep = lastIndexOfCoordSep(lt0);
            // When there is no separator, or it sits at index 0, the whole degrees text is kept. A
            // minus sign on a negative coordinate therefore stays in this part.
            if (lastSep > 0) {
                lt0 = lt0.substring(0, lastSep);
            }

            String lt1 = Location.convert(cor, Location.FORMAT_MINUTES);
            lastSep = lastIndexOfCoordSep(lt1);
            // With no fractional part, the field runs to the end of the string.
            if (lastSep < 0) lastSep = lt1.length();
            // Takes the text after the last colon. For example, "43:15.5" has its separator at 5,
            // so substring(3, 5) gives the minutes "15".
            lt1 = lt1.substring(lt1.lastIndexOf(":") + 1, lastSep);

            String lt2 = Location.convert(cor, Location.FORMAT_SECONDS);
            lastSep = lastIndexOfCoordSep(lt2);
            if (lastSep < 0) lastSep = lt2.length();
            lt2 = lt2.substring(lt2.lastIndexOf(":") + 1, lastSep);
            // The three parts are joined as degrees, minutes and seconds, with the degree sign,
            // apostrophe and double quote as markers.
            latitude = String.format("%s°%s\'%s\"", lt0, lt1, lt2);
        } catch (Exception ex) {
            // Ошибка при форматировании координат.
        }
        return latitude;
    }

    /**
     * Only the three standard LocationManager provider names are recognised, and any other name
     * gives "". A null argument throws NullPointerException because equals is called on it.
     */
    public static String formatLocationProvider(String location_provider_str) {
        if (location_provider_str.equals(LocationManager.GPS_PROVIDER)) {
            return "GPS";
        }
        if (location_provider_str.equals(LocationManager.NETWORK_PROVIDER)) {
            return "NETWORK";
        }
        if (location_provider_str.equals(LocationManager.PASSIVE_PROVIDER)) {
            return "PASSIVE";
        }
        return "";
    }

    /**
     * Statuses 0 to 3 read array indexes 0 to 3, 255 reads index 4 and 254 reads index 5. Any
     * other status gives "". The resource array needs at least six entries, or
     * ArrayIndexOutOfBoundsException is thrown.
     */
    public static String getBSCheckStatusComment(int bsCheckStatus, Context context) {
        String[] comments = context.getResources().getStringArray(R.array.check_status_comments);
        if (bsCheckStatus == 0) {
            return comments[0];
        } else if (bsCheckStatus == 1) {
            return comments[1];
        } else if (bsCheckStatus == 2) {
            return comments[2];
        } else if (bsCheckStatus == 3) {
            return comments[3];
        } else if (bsCheckStatus == 255) {
            return comments[4];
        } else if (bsCheckStatus == 254) {
            return comments[5];
        } else {
            return "";
        }
    }

    /**
     * Uses the same index layout as getBSCheckStatusComment, read from the short-text array, which
     * also needs six entries.
     */
    public static String getBSCheckStatusCommentShort(int bsCheckStatus, Context context) {
        String[] comments = context.getResources().getStringArray(R.array.check_status_comments_short);
        if (bsCheckStatus == 0) {
            return comments[0];
        } else if (bsCheckStatus == 1) {
            return comments[1];
        } else if (bsCheckStatus == 2) {
            return comments[2];
        } else if (bsCheckStatus == 3) {
            return comments[3];
        } else if (bsCheckStatus == 255) {
            return comments[4];
        } else if (bsCheckStatus == 254) {
            return comments[5];
        } else {
            return "";
        }
    }


    /**
     * Code 0, and any code not listed, keeps the checker_code_empty text. Codes 1 to 4 each
     * replace it with the text for their own reason.
     */
    public static String getBSCheckCode(int bsCheckCode, Context context) {
        Resources resources = context.getResources();
        String bsCheckCodeComment = resources.getString(R.string.checker_code_empty);
        switch (bsCheckCode) {
            case 2:
                bsCheckCodeComment = resources.getString(R.string.checker_code_lac_outside);
                break;
            case 3:
                bsCheckCodeComment = resources.getString(R.string.checker_code_3g2g_downgrade);
                break;
            case 4:
                bsCheckCodeComment = resources.getString(R.string.checker_code_bs_no_in_dbs);
                break;
            case 1:
                bsCheckCodeComment = resources.getString(R.string.checker_code_invalid_bs_params);
                break;
        }
        return bsCheckCodeComment;
    }

    /**
     * Statuses 1 and 2 share one color. Everything outside 0 to 3, including 254 and 255, gets the
     * fallback color.
     */
    public static int getBSCheckColor(int bsCheckStatus) {
        switch (bsCheckStatus) {
            case 0:
                return Color.parseColor("#0bd217");
            case 1:
                return Color.parseColor("#f6dd0a");
            case 2:
                return Color.parseColor("#f6dd0a");
            case 3:
                return Color.parseColor("#f60a0e");
        }
        return Color.parseColor("#333333");
    }

    /**
     * Each division is integer division, so every field is floored before the next remainder is
     * taken. For example, 3725000 ms gives h = 1 with 125000 left, then m = 2 with 5000 left, then
     * s = 5, producing "01 h 02 min 05 sec". Under one hour the hours field is left out.
     */
    public static String getTime(long milis) {
        int h = Math.round(milis / (60 * 60 * 1000));
        milis -= h * 60 * 60 * 1000;
        int m = Math.round(milis / (60 * 1000));
        milis -= m * 60 * 1000;
        int s = Math.round(milis / 1000);
        if (h > 0) {
            return String.format("%02d h %02d min %02d sec", h, m, s);
        } else {
            return String.format("%02d min %02d sec", m, s);
        }

    }


    /**
     * curIndex is a count of seconds, and a negative value is clamped to 0. Days, hours, minutes
     * and seconds are peeled off by integer division. For example, 90061 gives d = 1 with 3661
     * left, then h = 1, m = 1 and s = 1, so the result is "1 " plus the day word plus " 01:01:01".
     */
    public static String getDelay(int curIndex, Context context, boolean hmOnly, boolean mOnly) {
        if (curIndex <= 0) {
            curIndex = 0;
        }
        int secDay = 60 * 60 * 24;
        int d = Math.round(curIndex / secDay);
        curIndex = curIndex - d * secDay;

        int secH = 60 * 60;
        int h = Math.round(curIndex / secH);
        curIndex = curIndex - h * 60 * 60;

        int secM = 60;
        int m = Math.round(curIndex / (secM));
        curIndex = curIndex - m * 60;

        int sec = 1;
        int s = Math.round(curIndex / (sec));

        String sD = "";
        Resources res = context.getResources();
        // The day word is picked by count: 1 uses day, 2 to 4 use days_2_3_4, and 5 or more use
        // days. The prefix is left empty when d is 0.
        if (d > 0) {
            if (d == 1) {
                sD = String.valueOf(d) + " " + res.getString(R.string.day);
            } else if (d > 1 && d < 5) {
                sD = String.valueOf(d) + " " + res.getString(R.string.days_2_3_4);
            } else {
                sD = String.valueOf(d) + " " + res.getString(R.string.days);
            }
            sD += " ";
        }

        String delay = "";
        // mOnly drops the hours field completely rather than folding it into minutes. With mOnly,
        // 3661 seconds shows as "01:01".
        if (mOnly) {
            delay = String.format("%02d:%02d", m, s);
        } else {
            delay = String.format("%02d:%02d:%02d", h, m, s);
        }
        // hmOnly leaves out the day prefix, even when d is greater than 0.
        if (hmOnly) {
            return delay;
        } else {
            return sD + delay;
        }
    }



    /**
     * Gives day.month hour:minute:second with no year. One is added to the month because
     * Time.month counts from 0.
     */
    public static String formatTime(Time time) {
        return (String.format("%02d.%02d %02d:%02d:%02d", time.monthDay, time.month + 1, time.hour, time.minute, time.second));
    }

    /**
     * Parses the text before the first dot, so "2.5.1" gives 2. It returns 0 when there is no dot,
     * when the dot is at index 0, or when the prefix is not a number; in the last case the
     * exception is printed. A null version throws NullPointerException.
     */
    public static int parseMajorCode(String version) {
        int intVersion = 0;
        String versionStr = null;

        int index = version.indexOf(".");
        if (index > 0) {
            versionStr = version.substring(0, index);
        }

        if (versionStr != null) {
            try {
                intVersion = Integer.parseInt(versionStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return intVersion;
    }


    /**
     * format must be a DateFormat style constant, and the default locale sets the wording. Any
     * exception, such as one from an invalid style, is printed and the result is "".
     */
    public static String getStringFromDateLocale(Date mDate, int format) {
        String strDate = "";
        try {
            DateFormat df = DateFormat.getDateInstance(format, Locale.getDefault());
            strDate = df.format(mDate);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return strDate;
    }


    /**
     * Labels the TelephonyManager data-activity constants. Any other value gives "?".
     */
    public static String DataActivity2Str(int DataActivity) {
        switch (DataActivity) {
            case TelephonyManager.DATA_ACTIVITY_NONE:
                return "NONE";
            case TelephonyManager.DATA_ACTIVITY_IN:
                return "IN";
            case TelephonyManager.DATA_ACTIVITY_OUT:
                return "OUT";
            case TelephonyManager.DATA_ACTIVITY_INOUT:
                return "IN/OUT";
            case TelephonyManager.DATA_ACTIVITY_DORMANT:
                return "DORMANT";
        }
        return "?";
    }

    /*Data State*/
    public static String DataState2Str(int DataState) {
        // Labels the four TelephonyManager data-connection states. Any other value gives "?".
        switch (DataState) {
            case TelephonyManager.DATA_DISCONNECTED:
                return "disconnected";
            case TelephonyManager.DATA_CONNECTING:
                return "connecting";
            case TelephonyManager.DATA_CONNECTED:
                return "connected";
            case TelephonyManager.DATA_SUSPENDED:
                return "suspended";
        }
        return "?";
    }
    /*Data State END*/

    /*Network Type*/
    public static String NetworkType2Str(int networkType) {
        // Labels the listed TelephonyManager network types. Unlisted values, including
        // NETWORK_TYPE_UNKNOWN, give "NONE".
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return "1xRTT";
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return "CDMA";
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return "EDGE";
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return "EVDO 0";
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return "EVDO A";
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return "GPRS";
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return "HSDPA";
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return "HSPA";
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return "HSUPA";
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return "UMTS";
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "EHRPD";
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return "EVDO B";
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "HSPAP";
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "IDEN";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "LTE";
        }
        return "NONE";
    }
    /*Network Type END*/

    public static int getCheckStatusImg(int bsChkStatus, boolean widget) {
        // The widget flag chooses between the widget drawable set and the in-app set. Statuses 0
        // to 3 map one to one, and every other code, including 254 and 255, gets the unknown
        // image.
        if (widget) {
            switch (bsChkStatus) {
                case 0:
                    return R.drawable.widget_ok;
                case 1:
                    return R.drawable.widget_uncertainty;
                case 2:
                    return R.drawable.widget_warning;
                case 3:
                    return R.drawable.widget_alarm;
                default:
                    return R.drawable.widget_unknown;
            }
        } else {
            switch (bsChkStatus) {
                case 0:
                    return R.drawable.ok;
                case 1:
                    return R.drawable.uncertainty;
                case 2:
                    return R.drawable.warning;
                case 3:
                    return R.drawable.alarm;
                default:
                    return R.drawable.unknown;
            }
        }

    }


}
