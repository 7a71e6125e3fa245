package kz.brivalin.antispy;

import android.app.Application;
import android.telephony.TelephonyManager;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.PhoneHost;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PhoneHost host = new PhoneHost();

    @Before
    public void phone() throws Exception {
        PhoneHost.newProcess();
        PhoneHost.syncClock();
    }

    @Test
    public void startsWithThreeTabsAndRatesTheCell() {
        PhoneHost.grantPermissions(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.deliverServiceIntents(app);
        PhoneHost.setGsmCell(app, "40101", "Beeline KZ", 1234, 5678, TelephonyManager.NETWORK_TYPE_EDGE, -73);
        host.wait5s(app);
        assertEquals(3, ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getTabCount());
        assertEquals(app.getString(R.string.indicator_ok), ((TextView) main.findViewById(R.id.LblCheckstatus)).getText().toString());
    }
}
