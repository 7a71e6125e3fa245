// Stand-in for the Appodeal ad service: the banner is a plain grey "Ad" bar at the bottom of the
// activity's content.
package com.appodeal.ads;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class Appodeal {
    public static final int BANNER = 4;
    /** Tag of the banner view inside android.R.id.content. */
    public static final String BANNER_TAG = "appodeal_banner";

    public static void initialize(Activity activity, String appKey, int adTypes) {
    }

    public static void show(Activity activity, int adTypes) {
        if ((adTypes & BANNER) == 0 || getBanner(activity) != null) return;
        TextView bar = new TextView(activity);
        bar.setTag(BANNER_TAG);
        bar.setText("Ad");
        bar.setGravity(Gravity.CENTER);
        bar.setBackgroundColor(Color.LTGRAY);
        bar.setTextColor(Color.DKGRAY);
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55,
                activity.getResources().getDisplayMetrics());
        content(activity).addView(bar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM));
    }

    public static void hide(Activity activity, int adTypes) {
        View bar = getBanner(activity);
        if ((adTypes & BANNER) != 0 && bar != null) content(activity).removeView(bar);
    }

    /** The banner view while it is shown, else null. */
    public static View getBanner(Activity activity) {
        return content(activity).findViewWithTag(BANNER_TAG);
    }

    private static FrameLayout content(Activity activity) {
        return (FrameLayout) activity.findViewById(android.R.id.content);
    }
}
