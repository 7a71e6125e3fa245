// Start program, not a test (run: mvn -B test -Dtest=Start): starts the stand-in API server on
// 127.0.0.1, lets PhoneHost play the phone (a sound GSM cell and a location fix), launches the app
// as Android does (Application, MainActivity, TrayService), lets the 5 s refresh run a few times and
// prints what a person would see on the main screen; writes target/main-screen.png where
// Robolectric's native graphics work.
package start;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import apiserver.ApiServer;
import kz.brivalin.antispy.InfoFragmentTest;
import kz.brivalin.antispy.LogFragment;
import kz.brivalin.antispy.MainActivity;
import kz.brivalin.antispy.R;
import phone.Options;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        ApiServer server = ApiServer.start(0, "1.0");
        Application app = RuntimeEnvironment.getApplication();
        PhoneHost host = new PhoneHost();
        PhoneHost.switchOn();
        PhoneHost.grantPermissions(app);
        PhoneHost.setGsmCell(app, "40101", "Beeline KZ", 1234, 5678, TelephonyManager.NETWORK_TYPE_EDGE, -73);
        Options options = Options.getInstance(app);
        options.setApiServerAddress(server.address());
        options.save();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.deliverServiceIntents(app);
        host.wait5s(app);
        PhoneHost.fix(app, 43.2389, 76.8897, 30);
        for (int i = 0; i < 3; i++) host.wait5s(app);

        TabHost tabs = main.findViewById(android.R.id.tabhost);
        StringBuilder out = new StringBuilder("\n=== AntiSpy main screen ===\nTabs:");
        for (int i = 0; i < tabs.getTabWidget().getTabCount(); i++)
            out.append(" [").append(text(tabs.getTabWidget().getChildTabViewAt(i))).append(']');
        LayerDrawable indicator = (LayerDrawable) main.findViewById(R.id.BSCheckIndicator).getBackground();
        int colour = ((GradientDrawable) indicator.findDrawableByLayerId(R.id.indicator_bk)).getColor().getDefaultColor();
        out.append(String.format("\nStatus: %s (indicator #%06X)\n",
                ((TextView) main.findViewById(R.id.LblCheckstatus)).getText(), colour & 0xFFFFFF));
        ViewPager pager = main.findViewById(R.id.pager);
        for (int page = 0; page < 2; page++) {
            pager.setCurrentItem(page, false);
            ShadowLooper.idleMainLooper();
            for (Fragment f : main.getSupportFragmentManager().getFragments())
                if (f.getView() != null && (page == 0 ? f instanceof InfoFragmentTest : f instanceof LogFragment)) {
                    out.append(page == 0 ? "--- Info ---\n" : "--- Log ---\n");
                    dump(f.getView(), out);
                }
        }
        System.out.println(out);
        pager.setCurrentItem(0, false);
        screenshot(main.getWindow().getDecorView());
        server.stop();
    }

    private static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(text(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    private static void dump(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t.length() > 0) out.append("  ").append(t.toString().replace('\n', ' ')).append('\n');
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private static void screenshot(View root) {
        try {
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 720, 1280);
            Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream png = new FileOutputStream("target/main-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            System.out.println("Screenshot: target/main-screen.png");
        } catch (Throwable e) {
            System.out.println("No screenshot on this machine: " + e);
        }
    }
}
