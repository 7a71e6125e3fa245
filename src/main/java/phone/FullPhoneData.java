/*
 * Copies the phone state out of Device with set(), then writes it either as key:value pairs with
 * Serialize, which Deserialize reads back, or as a pipe-separated telemetry line with
 * SerializeToParams. isSameStation and updateBestParams let a caller merge several readings of one
 * station, keeping the strongest level and the place where it was measured. Unset fields keep -1
 * for LAC and CID, 255 for status and empty strings, so a record stays readable.
 */
package phone;

import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.util.Locale;

import core.StringSerializer;

/**
 * Snapshot of the phone state for telemetry and log records.
 */
public class FullPhoneData {
    public Device.PHONE_TYPE Type = Device.PHONE_TYPE.NONE;
    public boolean NetworkEnable = false;
    public int NetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
    public int LAC = -1;
    public int CID = -1;
    public String MCC_MNC = "";
    public String OperatorName = "";
    public int DataActivity = TelephonyManager.DATA_ACTIVITY_NONE;
    public int DataState = TelephonyManager.DATA_DISCONNECTED;
    public int CheckStatus = 255;
    public double Level = Device.INVALID_LEVEL_DBM;
    public double LatFlt = 0;
    public double LonFlt = 0;

    public FullPhoneData() {
    }

    public FullPhoneData(Device device) {
        set(device);
    }

    public void set(Device device) {
        Type = device.PhoneType;
        NetworkEnable = device.NetworkEnable;
        NetworkType = device.NetworkType;
        // These are reset first so that a non-GSM cell location leaves -1 rather than the previous
        // cell's values.
        LAC = -1;
        CID = -1;
        if (device.CellInfo instanceof GsmCellLocation) {
            GsmCellLocation cell = (GsmCellLocation) device.CellInfo;
            LAC = cell.getLac();
            CID = cell.getCid();
        }
        // Readers expect non-null strings.
        MCC_MNC = device.MCC_MNC == null ? "" : device.MCC_MNC;
        OperatorName = device.OperatorName == null ? "" : device.OperatorName;
        DataActivity = device.DataActivity;
        DataState = device.DataState;
        CheckStatus = device.getChecker().status;
        Level = device.LevelDBm;
        // With no location, both coordinates are 0.
        LatFlt = device.location == null ? 0 : device.location.getLatitude();
        LonFlt = device.location == null ? 0 : device.location.getLongitude();
    }

    /**
     * Coordinates are written in full (String.valueOf), since StringSerializer rounds doubles.
     */
    public String Serialize() {
        StringSerializer sz = new StringSerializer();
        sz.beginSerialize();
        sz.set("type", Type.name());
        sz.set("net", NetworkEnable);
        sz.set("net_type", NetworkType);
        sz.set("lac", LAC);
        sz.set("cid", CID);
        sz.set("mcc_mnc", MCC_MNC);
        // ';' separates the pairs
        sz.set("operator", OperatorName.replace(';', ','));
        sz.set("data_act", DataActivity);
        sz.set("data_state", DataState);
        sz.set("status", CheckStatus);
        sz.set("level", String.valueOf(Level));
        sz.set("lat", String.valueOf(LatFlt));
        sz.set("lng", String.valueOf(LonFlt));
        return sz.endSerialize();
    }

    /**
     * null or "" leaves the defaults.
     */
    public void Deserialize(String value) {
        if (value == null || value.isEmpty())
            return;
        StringSerializer sz = new StringSerializer();
        sz.beginDeserialize(value);
        // Enum.valueOf throws if the stored type name is not a PHONE_TYPE constant, so no later
        // field is read.
        Type = Device.PHONE_TYPE.valueOf(sz.getString("type"));
        NetworkEnable = sz.getBoolean("net");
        NetworkType = sz.getInt("net_type");
        LAC = sz.getInt("lac");
        CID = sz.getInt("cid");
        MCC_MNC = sz.getString("mcc_mnc");
        OperatorName = sz.getString("operator");
        DataActivity = sz.getInt("data_act");
        DataState = sz.getInt("data_state");
        CheckStatus = sz.getInt("status");
        Level = sz.getDouble("level");
        LatFlt = sz.getDouble("lat");
        LonFlt = sz.getDouble("lng");
        sz.endDeserialize();
    }

    /**
     * One telemetry record, e.g. "type:GSM|net:1|net_type:2|lac:12|cid:345|...".
     */
    public String SerializeToParams() {
        // Locale.US keeps '.' as the decimal mark; the level gets one decimal and the coordinates
        // six, e.g. -73.64 dBm becomes "level:-73.6".
        return String.format(Locale.US,
                "type:%s|net:%d|net_type:%d|lac:%d|cid:%d|mcc_mnc:%s|operator:%s|status:%d|level:%.1f|lat:%.6f|lng:%.6f",
                Type, NetworkEnable ? 1 : 0, NetworkType, LAC, CID, MCC_MNC, OperatorName, CheckStatus,
                Level, LatFlt, LonFlt);
    }

    public boolean isSameStation(FullPhoneData other) {
        // Level and location are not compared; set() and the defaults keep MCC_MNC non-null for
        // equals.
        return Type == other.Type && LAC == other.LAC && CID == other.CID && MCC_MNC.equals(other.MCC_MNC);
    }

    /**
     * Keeps the higher level and the location of that reading.
     */
    public void updateBestParams(FullPhoneData next) {
        // The test is strictly greater, so on equal levels the earlier reading's location stays;
        // e.g. -80 then -75 takes -75 and its coordinates.
        if (next.Level > Level) {
            Level = next.Level;
            LatFlt = next.LatFlt;
            LonFlt = next.LonFlt;
        }
    }
}
