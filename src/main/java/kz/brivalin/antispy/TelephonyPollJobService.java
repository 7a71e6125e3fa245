/*
 * Job that refreshes phone state on each run by posting work to the main thread. The posted code
 * reads the telephony manager, reads its info, invokes an update and sends telemetry, in that
 * order, on the Device instance. onRunJob returns 0 at once, before the posted work runs.
 */
package kz.brivalin.antispy;

import android.os.Handler;
import android.os.Looper;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.SimpleJobService;

import phone.Device;

// Задача, которая будет запускаться при опросе состояния телефона.
public class TelephonyPollJobService extends SimpleJobService {
    private void updatePhoneState() {
        // Проинвоцировать обновление состояния телефона.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A null instance skips the refresh for this run.
                Device phone = Device.getInstance(TelephonyPollJobService.this.getApplicationContext());
                if (phone != null) {
                    phone.readTelephonyManager();
                    phone.readInfoFromTelephonyManager();
                    phone.InvokeUpdate();
                    phone.sendTelemetry();
                }
            }
        });
    }

    @Override
    public int onRunJob(JobParameters job) {
        updatePhoneState();
        // Returns right after posting, so the job counts as done before the refresh has run.
        return 0;
    }
}
