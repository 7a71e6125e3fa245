// Host fix for Robolectric (not the app's code): Robolectric's own TabHost shadow keeps the tabs in
// a list and shows no tab row, unlike a phone. These shadows leave TabHost and its TabSpec to the
// framework's own code. Named in robolectric.properties.
package start;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class FrameworkTabHost extends ShadowViewGroup {
    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
