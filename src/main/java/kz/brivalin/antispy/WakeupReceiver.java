/*
 * Starts TrayService with an action-less intent on every broadcast, creating the service if it is
 * not running; onHandleWork ignores such intents.
 */
package kz.brivalin.antispy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WakeupReceiver  extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, TrayService.class));
    }

}
