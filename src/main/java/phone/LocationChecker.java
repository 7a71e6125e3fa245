package phone;

import android.location.Location;
import android.text.TextUtils;

public class LocationChecker {
    private static final long TWO_MINUTES = 2 * 60 * 1000;
    private static final float SIGNIFICANT_ACCURACY_LOSS = 200; // metres

    /**
     * A fix newer by more than two minutes wins and one older by more than two minutes loses.
     * Otherwise accuracy decides: more accurate wins, newer and not less accurate wins,
     * newer from the same provider and at most 200 m less accurate wins. A null candidate never
     * wins, and any candidate beats a null current.
     */
    public static boolean isBetterLocation(Location candidate, Location current) {
        if (candidate == null) return false;
        if (current == null) return true;

        long timeDelta = candidate.getTime() - current.getTime();
        if (timeDelta > TWO_MINUTES) return true;
        if (timeDelta < -TWO_MINUTES) return false;

        float accuracyDelta = candidate.getAccuracy() - current.getAccuracy();
        if (accuracyDelta < 0) return true;
        if (timeDelta > 0 && accuracyDelta <= 0) return true;
        return timeDelta > 0 && accuracyDelta <= SIGNIFICANT_ACCURACY_LOSS
                && TextUtils.equals(candidate.getProvider(), current.getProvider());
    }
}
