package phone;

import android.location.Location;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The locations of the last maxSize keys. Updating a key makes it the newest; adding a key beyond
 * maxSize shifts out the oldest one. null locations are stored too. The update time stamps a
 * change only: a new key, or another location under a known key.
 */
public class LocationShiftStorage {
    private final LinkedHashMap<String, Location> locations;
    private long lastUpdateTimeMillis = 0;

    public LocationShiftStorage(final int maxSize) {
        locations = new LinkedHashMap<String, Location>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Location> eldest) {
                return size() > maxSize;
            }
        };
    }

    public void update(String key, Location location) {
        boolean same = locations.containsKey(key) && locations.get(key) == location;
        locations.remove(key);
        locations.put(key, location);
        if (!same) lastUpdateTimeMillis = System.currentTimeMillis();
    }

    public boolean exists(String key) {
        return locations.containsKey(key);
    }

    public Location get(String key) {
        return locations.get(key);
    }

    public void clear() {
        locations.clear();
        lastUpdateTimeMillis = 0;
    }

    public long getLastUpdateTimeMillis() {
        return lastUpdateTimeMillis;
    }
}
