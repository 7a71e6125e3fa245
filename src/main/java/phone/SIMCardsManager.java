/*
 * Stores a TelephonyManager given to its package-private constructor.
 */
package phone;

import android.telephony.TelephonyManager;

public class SIMCardsManager {

    private TelephonyManager manager = null;

    SIMCardsManager(TelephonyManager _manager) {
        manager = _manager;
    }
}
