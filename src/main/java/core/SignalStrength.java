/*
 * Tracks a signal level in dBm with its running minimum and maximum, using -1000 as the unknown
 * marker. Readings arrive through update or updateFromASU, and the three values round-trip through
 * StringSerializer.
 */
package core;

public class SignalStrength {

    public static final int UNKNOWN_VALUE = -1000;

    private double current = UNKNOWN_VALUE;
    private double min = UNKNOWN_VALUE;
    private double max = UNKNOWN_VALUE;

    public double getCurrent() {
        return current;
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    public boolean isEnabled() {
        return current != UNKNOWN_VALUE;
    }

    public SignalStrength() {}

    public SignalStrength(String value) {
        deserializeFromString(value);
    }

    public String serializeToString() {
        StringSerializer sz = new StringSerializer();
        sz.beginSerialize();
        sz.set("current", current);
        sz.set("min", min);
        sz.set("max", max);
        return sz.endSerialize();
    }

    public void deserializeFromString(String value) {
        StringSerializer sz = new StringSerializer();
        sz.beginDeserialize(value);
        current = sz.getDouble("current");
        max = sz.getDouble("max");
        min = sz.getDouble("min");
        sz.endDeserialize();
    }

    public void update(double newValue) {
        current = newValue;
        // An unknown reading sets current to the marker but keeps min and max. max needs no
        // special case because any real dBm exceeds -1000, while min does.
        if (current != UNKNOWN_VALUE) {
            max = Math.max(current, max);
            min = min == UNKNOWN_VALUE ? current : Math.min(current, min);
        }
    }

    /**
     * ASU 99 maps to the unknown marker; otherwise, e.g., ASU 20 gives 20*2-113 = -73 dBm.
     */
    public void updateFromASU(int asu) {
        //ASU = (db + 113) / 2
        //db = (ASU * 2) - 113
        update(asu != 99 ? (asu * 2) - 113 : UNKNOWN_VALUE);
    }

    public void flushMinMaxToCurrent() {
        min = current;
        max = current;
    }

}
