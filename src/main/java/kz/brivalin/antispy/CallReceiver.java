/*
 * Turns each call-state broadcast into a TrayService start with ACTION_UPDATE_PHONE_LISTENER;
 * nothing in the incoming intent is read.
 */
package kz.brivalin.antispy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // смена состояния звонка - сразу проверяем соту через сервис
        context.startService(new Intent(TrayService.ACTION_UPDATE_PHONE_LISTENER, null, context, TrayService.class));
    }
}
