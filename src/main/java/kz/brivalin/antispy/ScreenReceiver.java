/*
 * Receives a broadcast and starts TrayService with an intent that carries only the same action, so
 * the broadcast's extras and data are not passed on.
 */
package kz.brivalin.antispy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // просто перенаправляем Broadcast в сервис
        Intent serviceIntent = new Intent(intent.getAction(), null, context, TrayService.class);
        context.startService(serviceIntent);
    }
}
