/*
 * Renders the status icon and short status text into every placed widget, reading the status from
 * the Device singleton's checker.
 */
package kz.brivalin.antispy;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

import phone.Device;

/**
 * Home-screen widget. A placed widget shows the current status; TrayService updates it on each
 * status change.
 */
public class AntispyWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Device phone = Device.getInstance(context.getApplicationContext());
        // With no Device instance the status is 255, the no-network code.
        int status = (phone == null) ? 255 : phone.getChecker().status;
        RemoteViews widgetViews = new RemoteViews(context.getPackageName(), R.layout.antispy_widget);
        widgetViews.setImageViewResource(R.id.appwidget_icon, Formatter.getCheckStatusImg(status, true));
        widgetViews.setTextViewText(R.id.appwidget_icon_text, Formatter.getBSCheckStatusCommentShort(status, context));
        // One RemoteViews is applied to all the given ids at once.
        appWidgetManager.updateAppWidget(appWidgetIds, widgetViews);
    }
}
