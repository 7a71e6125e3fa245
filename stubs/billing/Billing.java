// Billing service stand-in that always answers unpaid.
package billing;

import android.app.Activity;

public class Billing {
    // Only code in package billing (a test) can mark purchases as paid.
    static boolean paid = false;

    public static boolean purchase(Activity activity, String productId) {
        return paid;
    }
}
