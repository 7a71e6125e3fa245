/*
 * Holds a snapshot of SIM identity: operator name and code, serial number, line number and
 * subscriber ID, tagged with a slot number. The no-argument and slot constructors read
 * TelephonyManager at once. The string constructor restores a snapshot made by serializeToString.
 * The three identity fields are read only when MainActivity reports all permissions granted;
 * otherwise they stay null.
 */
package core;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.crashlytics.android.Crashlytics;

import kz.brivalin.antispy.MainActivity;

public class SIMCard {

    private final int DEFAULT_SLOT = 0;

    private int slot = DEFAULT_SLOT;
    private String operatorName;
    private String operator;
    private String serial;
    private String imsi;
    private String number;

    public int getSlot() {
        return slot;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public String getOperator() {
        return operator;
    }

    public String getSerial() {
        return serial;
    }

    public String getIMSI() {
        return imsi;
    }

    public String getNumber() {
        return number;
    }

    public String serializeToString() {
        StringSerializer sz = new StringSerializer();
        sz.beginSerialize();
        sz.set("slot", slot);
        sz.set("operator_name", operatorName);
        sz.set("operator", operator);
        sz.set("serial", serial);
        sz.set("imsi", imsi);
        sz.set("number", number);
        return sz.endSerialize();
    }

    public void deserializeFromString(String value) {
        StringSerializer sz = new StringSerializer();
        sz.beginDeserialize(value);
        // Missing keys give slot 0 and empty strings, unlike a live read, where an identity field
        // that was not read stays null.
        slot = sz.getInt("slot");
        operatorName = sz.getString("operator_name");
        operator = sz.getString("operator");
        serial = sz.getString("serial");
        imsi = sz.getString("imsi");
        number = sz.getString("number");
        sz.endDeserialize();
    }

    public SIMCard() {
        slot = DEFAULT_SLOT;
        init(DEFAULT_SLOT);
    }

    public SIMCard(String value) {
        slot = DEFAULT_SLOT;
        deserializeFromString(value);
    }

    public SIMCard(int slot) {
        this.slot = slot;
        init(this.slot);
    }

    private void init(int simSlot) {
        TelephonyManager tm = (TelephonyManager)AntiSpyApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        operatorName = tm.getSimOperatorName();
        operator = tm.getSimOperator();
        // Only the three identity fields wait on this check; the operator name and code above are
        // read unconditionally.
        if (MainActivity.isAllPermissionGranted(AntiSpyApplication.getContext())) {
            try {
                serial = tm.getSimSerialNumber();
                number = tm.getLine1Number();
                imsi = tm.getSubscriberId();
            } catch (SecurityException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
    }
}
