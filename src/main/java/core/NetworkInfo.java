/*
 * Holds a snapshot of the current mobile network state from TelephonyManager, with Formatter
 * turning the numeric network type, data activity and data state into text. The no-argument
 * constructor reads the device immediately. The string constructor restores a snapshot written by
 * serializeToString without touching the device. update refreshes an existing instance in place.
 */
package core;

import android.content.Context;
import android.telephony.TelephonyManager;

import kz.brivalin.antispy.Formatter;

public class NetworkInfo {
    private String network_type = "";
    private String country_iso = "";
    private boolean roaming = false;
    private String data_activity = "";
    private String data_state = "";

    public void update() {
        // Fetches the telephony service from the application context on every call rather than
        // caching it.
        TelephonyManager tm = (TelephonyManager)
                AntiSpyApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        network_type = Formatter.NetworkType2Str(tm.getNetworkType());
        country_iso = tm.getNetworkCountryIso();
        roaming = tm.isNetworkRoaming();
        data_activity = Formatter.DataActivity2Str(tm.getDataActivity());
        data_state = Formatter.DataState2Str(tm.getDataState());
    }

    public NetworkInfo() {
        update();
    }

    public NetworkInfo(String serialized) {
        deserializeFromString(serialized);
    }

    public String serializeToString() {
        StringSerializer sz = new StringSerializer();
        sz.beginSerialize();
        sz.set("network_type", network_type);
        sz.set("country_iso", country_iso);
        // Stored as "on" or "off" by StringSerializer and read back by getBoolean.
        sz.set("roaming", roaming);
        sz.set("data_activity", data_activity);
        sz.set("data_state", data_state);
        return sz.endSerialize();
    }

    public void deserializeFromString(String value) {
        StringSerializer sz = new StringSerializer();
        sz.beginDeserialize(value);
        // Keys missing from the string read as an empty string, and roaming as false, so a partial
        // string still yields an object.
        network_type = sz.getString("network_type");
        country_iso = sz.getString("country_iso");
        roaming = sz.getBoolean("roaming");
        data_activity = sz.getString("data_activity");
        data_state = sz.getString("data_state");
        sz.endDeserialize();
    }

    public String getNetworkType() {
        return network_type;
    }

    public String getCountryISO() {
        return country_iso;
    }

    public boolean getRoaming() {
        return roaming;
    }

    public String getDataActivity() {
        return data_activity;
    }

    public String getDataState() {
        return data_state;
    }
}
