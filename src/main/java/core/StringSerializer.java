/*
 * Flattens key-value pairs into a "key:value;key:value" string and reads them back. Writers call
 * beginSerialize, any number of set calls, then endSerialize. Readers call beginDeserialize, the
 * typed getters, then endDeserialize. Mode flags ignore setters outside serialization and make
 * getters return defaults outside deserialization. Starting one mode while the other is active is
 * ignored.
 */
package core;

import android.text.TextUtils;

import java.util.HashMap;

public class StringSerializer {
    private HashMap<String, String> map = new HashMap<String, String>();
    private String from;
    private boolean serializeMode = false;
    private boolean deserializeMode = false;
    public void beginSerialize() {
        if (deserializeMode) return;
        map.clear();
        serializeMode = true;
    }

    public String endSerialize() {
        // Entry order follows HashMap iteration, not the order of the set calls, so readers must
        // look up by key; an empty map yields "".
        if (!serializeMode) return "";
        String vals[] = new String[map.keySet().size()];
        int i = 0;
        for (String key : map.keySet()) {
            vals[i] = String.format("%s:%s", key, map.get(key));
            i++;
        }
        serializeMode = false;
        return TextUtils.join(";", vals);
    }

    public void set(String key, String value) {
        if (serializeMode)
            map.put(key, value);
    }

    public void set(String key, double value) {
        if (serializeMode) {
            // Rounds to a whole number, e.g. -85.6 is stored as -86, so fractions do not survive a
            // round trip.
            map.put(key, String.format("%.0f", value));
        }
    }

    public void set(String key, int value) {
        if (serializeMode) {
            map.put(key, String.format("%d", value));
        }
    }

    public void set(String key, boolean value) {
        if (serializeMode) {
            map.put(key, value ? "on" : "off");
        }
    }

    public void beginDeserialize(String value) {
        if (serializeMode) return;
        deserializeMode = true;
        map.clear();
        from = value;
        String vals[] = from.split(";");
        for (int i =0; i< vals.length; i++) {
            // limit keeps an empty value after the separator
            String[] x = vals[i].split(":", 2);
            // A repeated key keeps its last value.
            map.put(x[0], x[1]);
        }
    }

    public void endDeserialize() {
        deserializeMode = false;
    }

    public String getString(String key) {
        if (deserializeMode)
            return map.containsKey(key) ?
                    map.get(key) :  "";
        return "";
    }

    public int getInt(String key) {
        // A missing key returns 0 rather than throwing.
        if (deserializeMode)
            return map.containsKey(key) ?
                    Integer.valueOf(map.get(key)) :  0;
        return 0;
    }

    public double getDouble(String key) {
        if (deserializeMode)
            return map.containsKey(key) ?
                    Double.valueOf(map.get(key)) :  0;
        return 0d;
    }

    public boolean getBoolean(String key) {
        if (deserializeMode)
            return map.containsKey(key) ?
                    map.get(key).equals("on") :  false;
        return false;
    }
}
