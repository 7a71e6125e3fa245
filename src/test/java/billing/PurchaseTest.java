/*
 * Robolectric test of MainActivity's purchase button: with purchases made to succeed, each pick
 * should shrink the popup menu by one item and leave no ad banner, and after the last of four
 * purchases the button is hidden.
 */
package billing;

import android.app.Application;
import android.view.View;
import android.widget.PopupMenu;

import com.appodeal.ads.Appodeal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import kz.brivalin.antispy.MainActivity;
import kz.brivalin.antispy.R;
import start.PhoneHost;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    @Test
    public void menuOffersOnlyWhatIsNotBoughtAndAdsOffHidesTheBanner() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PhoneHost.newProcess();
        PhoneHost.switchOn();
        PhoneHost.grantPermissions(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View button = main.findViewById(R.id.BtnPurchase);
        // Set for the loop only; the finally block resets it so that other tests keep the default.
        Billing.paid = true;
        try {
            for (int left = 4; left > 0; left--) {
                button.performClick();
                PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
                assertEquals(left, menu.getMenu().size());
                // Each pass buys the first offered item, so the next menu must be one item
                // shorter.
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
                assertNull(Appodeal.getBanner(main));
            }
        } finally {
            Billing.paid = false;
        }
        assertEquals(View.GONE, button.getVisibility());
    }
}
