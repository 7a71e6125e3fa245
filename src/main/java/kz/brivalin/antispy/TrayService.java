/*
 * A long-running service that watches the Device checker's status and reacts to changes by
 * refreshing the home-screen widget, the foreground notification and a separate warning
 * notification, and by raising an alarm (activity and/or sound) either at once or after a delay
 * that re-checks the status. onCreate wires everything together: a phone-state receiver, a Device
 * update listener, an Options listener, the account email lookup, two hourly HTTP timers for
 * update and vote checks, a repeating AlarmManager wake-up and a screen on/off receiver. The
 * wake-up alarm delivers ACTION_UPDATE_PHONE_LISTENER to onStartCommand every PHONE_UPDATE_TIMEOUT
 * ms; each delivery asks Device to update and re-arms the alarm. onDestroy and onTaskRemoved undo
 * the registrations, and alarmManager must be assigned in onCreate before the wake-up alarm is
 * started or stopped.
 */
package kz.brivalin.antispy;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.widget.RemoteViews;

import com.crashlytics.android.Crashlytics;

import core.AntiSpyApplication;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import phone.Device;
import phone.Options;
import phone.SoundAlarm;

public class TrayService extends Service {
    /**
     * The foreground notification and the warning notification use separate ids, so the warning
     * can be posted or cancelled without touching the status notification.
     */
    static final int NOTIFICATION_ID = 123;
    static final int WARNING_NOTIFICATION_ID = 124;

    public static final String ACTION_STOP_PHONE_LISTENER = "kz.brivalin.antispy.ACTION_STOP_PHONE_LISTENER";
    public static final String ACTION_UPDATE_PHONE_LISTENER = "kz.brivalin.antispy.ACTION_UPDATE_PHONE_LISTENER";
    /**
     * Used both as the first delay and as the repeat interval, in milliseconds, of the wake-up
     * alarm.
     */
    public static final int PHONE_UPDATE_TIMEOUT = 5000;

    private CallReceiver callReceiver;
    private ScreenReceiver screenReceiver;

    private final Handler uiHandler = new Handler();
    private Device phone;
    private Options options;
    private SoundAlarm sound;
    private Options.OptionsListener optionsListener;
    // The hourly update and vote checks; cancelled when the service is destroyed.
    private final Timer updateTimer = new Timer();
    private final Timer voteTimer = new Timer();
    /**
     * Last status the listener acted on; later updates are compared against it, so the widget,
     * notification and alarm react only to a change.
     */
    private int lastCheckBSStatus = -1;
    /**
     * Starts as EMPTY, so the first warning that differs from it posts the warning notification.
     */
    private Device.WARNINGS lastWarning = Device.WARNINGS.EMPTY;

    private String appName;
    private String currentVersion = null;

    private Intent notificationIntent;
    /**
     * Set by runAsForeground only while tray_notification is on; until then, notifications built
     * by buildNotification2 carry a null content intent.
     */
    private PendingIntent pendingIntent = null;


    /**
     * Runs on every Device update. The status branch is taken only when the status differs from
     * the last one and alarm_strong or alarm_soft is on. With both flags off, status changes are
     * never recorded, and the widget and alarms stay as they are.
     */
    private Device.OnUpdateListener phoneListener = new Device.OnUpdateListener() {
        @Override
        public void onChanged() {
            if (getSafeStatus() != lastCheckBSStatus && (options.alarm_strong || options.alarm_soft)) {
                updateWidget();

                lastCheckBSStatus = getSafeStatus();

                // Re-posts the foreground notification so its icon and text match the new status.
                runAsForeground();

                // statuses 1, 2 and 3 are the ones that raise an alarm
                if (getSafeStatus() == 3 || getSafeStatus() == 1 || getSafeStatus() == 2) {
                    // JUST_MOMENT alarms immediately; any other speed goes through
                    // DelayedAlarmTask, which alarms only if the same status still holds after the
                    // delay.
                    if (options.alarmSpeed == Options.AlarmSpeed.JUST_MOMENT) {
                        raiseAlarm();
                    } else {
                        new DelayedAlarmTask().execute();
                    }
                } else {
                    // Any status other than 1, 2 or 3 silences an alarm that may still be
                    // sounding.
                    sound.stopAlarms();
                }
            } else {
                // Warnings are checked only when the status branch is not taken, so a warning that
                // changes together with the status is handled on a later update.
                if (phone != null && phone.warning != lastWarning) {
                    lastWarning = phone.warning;
                    updateWarningNotification();
                }

            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter callFilter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        callReceiver = new CallReceiver();
        registerReceiver(callReceiver, callFilter);

        // Device may be null, and the listener and teardown code check for that before using it.
        phone = Device.getInstance(this);
        if (phone != null)
            phone.addUpdateListener(phoneListener);

        options = Options.getInstance(getApplicationContext());
        // The listener is kept in a field so onDestroy can remove the same instance.
        options.addListener(optionsListener =
                new Options.OptionsListener() {

                    @Override
                    public void onChanged(Options options) {
                        optionsChanged();
                    }

                }
        );

        sound = SoundAlarm.getInstance(getApplicationContext());
        appName = getApplicationContext().getResources().getString(R.string.app_name);

        // The version name is later compared with the server's latest version; if the lookup
        // fails, the empty string is used.
        try {
            currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            this.currentVersion = "";
        }


        Pattern emailPattern = Patterns.EMAIL_ADDRESS;

        try {
            // Stores the first account name that matches the email pattern. Without GET_ACCOUNTS,
            // or on any exception, the email is reset to empty. If the permission is granted but
            // no account matches, the stored email is left unchanged.
            if (ContextCompat.checkSelfPermission(AntiSpyApplication.getContext(), Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
                Account[] accounts = AccountManager.get(this).getAccounts();
                for (Account account : accounts) {
                    if (emailPattern.matcher(account.name).matches()) {
                        options.setUserEmail(account.name);
                        break;
                    }
                }
            } else {
                options.setUserEmail("");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            options.setUserEmail("");
        }
        // Must be assigned before startPhoneListener below, which calls setRepeating on it.
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        runAsForeground();

        startVoteListener();

        startUpdateVersionListener();

        // Starts the repeating five-second wake-up that drives the Device updates.
        startPhoneListener();

        startScreenReceiver();

    }

    private void startScreenReceiver() {
        IntentFilter f = new IntentFilter(Intent.ACTION_SCREEN_ON);
        f.addAction(Intent.ACTION_SCREEN_OFF);
        screenReceiver = new ScreenReceiver();
        registerReceiver(screenReceiver, f);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY the system may recreate the service with a null intent, which
        // onHandleWork ignores.
        super.onStartCommand(intent, flags, startId);
        onHandleWork(intent);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Teardown: detach both listeners, cancel both timers and the wake-up alarm, then
        // unregister the receivers.
        if (phone != null)
            phone.removeUpdateListener(phoneListener);
        options.removeListener(optionsListener);
        updateTimer.cancel();
        voteTimer.cancel();

        super.onDestroy();

        stopPhoneListener();

        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
        if (callReceiver != null) {
            unregisterReceiver(callReceiver);
            callReceiver = null;
        }
        // Device's own receiver was registered on the application context, so it is unregistered
        // there; the exception from a receiver that is not registered is swallowed.
        if (phone != null && phone.rcv != null) {
            try {
                if(AntiSpyApplication.getContext() != null)
                    AntiSpyApplication.getContext().unregisterReceiver(phone.rcv);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        if (phone != null)
            phone.removeUpdateListener(phoneListener);

        stopPhoneListener();

        if (screenReceiver != null)
            unregisterReceiver(screenReceiver);

        screenReceiver = null;

        if (callReceiver != null) {
            unregisterReceiver(callReceiver);
            callReceiver = null;
        }

        if (phone != null && phone.rcv != null) {
            try {
                if(AntiSpyApplication.getContext() != null)
                    AntiSpyApplication.getContext().unregisterReceiver(phone.rcv);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Dispatches on the intent action; intents without an action, such as those from
     * WakeupReceiver, do nothing here.
     */
    protected void onHandleWork(@NonNull Intent intent) {

        if (intent == null || intent.getAction() == null)
            return;

        if (intent.getAction().equals(ACTION_STOP_PHONE_LISTENER)) {
            // Re-arms the wake-up alarm and starts Device's network timer.
            startPhoneListener();
            if (phone != null)
                phone.startNetworkTimer();
        }

        if (intent.getAction().equals(ACTION_UPDATE_PHONE_LISTENER)) {
            // Posted to uiHandler, which was created on the main thread when the service was
            // constructed, so InvokeUpdate runs there. Re-arming with an equal PendingIntent
            // replaces the scheduled alarm, so the next trigger moves PHONE_UPDATE_TIMEOUT ms
            // ahead.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (phone != null)
                        phone.InvokeUpdate();
                    startPhoneListener();
                }
            });


        }

        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            // Polling stops on screen off and resumes on screen on only while appOff is set.
            if (options.appOff) {
                stopPhoneListener();
                if (phone != null)
                    phone.stopNetworkTimer();
            }
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            if (options.appOff) {
                startPhoneListener();
                if (phone != null)
                    phone.startNetworkTimer();
            }
        }
    }


    /**
     * Each call rebuilds the content intent and re-posts the foreground notification with the
     * current status text. With tray_notification off, it leaves the foreground state and removes
     * that notification.
     */
    private void runAsForeground() {

        if (options.tray_notification) {
            notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

            startForeground(NOTIFICATION_ID, buildNotification2(Formatter.getBSCheckStatusComment(getSafeStatus(), this)));
        } else {
            stopForeground(true);
        }

    }

    private void runMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK is required to start an activity from a service context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_FROM_BACKGROUND);
        this.startActivity(intent);
    }

    private Notification buildNotification(String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
                .setSmallIcon(Formatter.getCheckStatusImg(getSafeStatus(), false))
                .setContentText(text)
                .setContentTitle(appName + ": ")
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(false)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent);

        return builder.build();
    }

    private Notification buildNotification2(String text) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On O and later, notifications need a channel; creating one that already exists with the
        // same id does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("notification", "notification channel", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The channel id must match the one created above.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(TrayService.this, "notification");

        builder.setSmallIcon(Formatter.getCheckStatusImg(getSafeStatus(), false))
                .setContentText(text)
                .setContentTitle(appName + ": ")
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(false)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .build();

        return  builder.build();
    }

    /**
     * The warning has its own notification, removed when there is no warning text.
     */
    private void updateWarningNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // An empty text means there is no warning, so the notification is removed.
        String text = Formatter.formatWarning(phone.warning, this);
        if (text.isEmpty())
            notificationManager.cancel(WARNING_NOTIFICATION_ID);
        else
            notificationManager.notify(WARNING_NOTIFICATION_ID, buildNotification2(text));
    }

    private void updateWidget() {

        // Updating by ComponentName applies the same views to every placed instance of the widget.
        ComponentName widget = new ComponentName(this, AntispyWidget.class);
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);

        RemoteViews widgetViews = new RemoteViews(getPackageName(), R.layout.antispy_widget);
        widgetViews.setImageViewResource(R.id.appwidget_icon, Formatter.getCheckStatusImg(getSafeStatus(), true));
        widgetViews.setTextViewText(R.id.appwidget_icon_text, Formatter.getBSCheckStatusCommentShort(getSafeStatus(), this));

        widgetManager.updateAppWidget(widget, widgetViews);
    }

    private void showAlarm() {
        // NEW_TASK is needed because the activity is started from the application context, outside
        // any task; the current status goes in the "status" extra.
        Intent i = new Intent(getBaseContext(), AlarmActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        i.putExtra("status", getSafeStatus());
        getApplication().startActivity(i);
    }

    /**
     * Read from the update timer's thread, so access is synchronized.
     */
    private synchronized String getCurrentVersion() {
        return currentVersion;
    }

    private void raiseAlarm() {
        // The visual alarm and the sound are controlled by separate options.
        if (options.visualAlarm)
            showAlarm();

        if (!options.disableAlarmSound)
            sound.playAlarm(getSafeStatus());

    }

    /**
     * Returns 255 when there is no Device or checker; the alarm code treats 0 and 255 as statuses
     * that need no alarm.
     */
    public int getSafeStatus() {
        if (phone == null || phone.getChecker() == null)
            return 255;

        return phone.getChecker().status;
    }

    /**
     * Sleeps on a background thread for alarmSpeed2MSec, then re-reads the status. For example, if
     * the status is 2 at the start and still 2 afterwards, it alarms; if it has dropped to 0, it
     * does not. A start status of 0 or 255 returns at once without sleeping.
     */
    private class DelayedAlarmTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            int status = getSafeStatus();
            if (status == 0 || status == 255) return false;
            try {
                Thread.sleep(options.alarmSpeed2MSec());
            } catch (InterruptedException e) {
                return false;
            }
            // The alarm flags are checked again, since they may have been switched off during the
            // sleep.
            return getSafeStatus() == status && (options.alarm_strong || options.alarm_soft);
        }

        @Override
        protected void onPostExecute(Boolean isHackerCompanionNear) {
            if (isHackerCompanionNear) {
                raiseAlarm();
            }
        }
    }

    private void optionsChanged() {
        runAsForeground();

        // emulateAlarm plays the status-3 sound as a test. Otherwise the sound stops only for
        // status 0 or 255, so a real alarm keeps sounding when unrelated options change.
        if (options.emulateAlarm) {
            sound.playAlarm(3);
        } else {
            if (getSafeStatus() == 0 || getSafeStatus() == 255) {
                sound.stopAlarms();
            }
        }
    }

    /**
     * Runs on the timer's thread, first after 30 minutes and then every hour.
     */
    private void startUpdateVersionListener() {
        updateTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        HttpClient httpclient = new DefaultHttpClient();
                        HttpGet httpGet = new HttpGet(options.buildApiURL(Options.API_SERVICE_TYPE.UPDATES_QUERY));
                        try {
                            HttpResponse response = httpclient.execute(httpGet);
                            if (response.getStatusLine().getStatusCode() == 200) {
                                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                                String result = reader.readLine();
                                // An empty body reads as an empty line.
                                if (result == null) result = "";
                                // The first line is expected as version;url, for example 2.0;U
                                // gives maxVersion 2.0 and maxVerURL U. Only the major codes are
                                // compared, so 2.0 against a current 1.9 sets the flag, and 2.1
                                // against 2.0 does not.
                                String[] versions = result.split(";");

                                // A reply with fewer than two fields leaves both stored values
                                // unchanged, while a non-200 reply or a network error clears the
                                // update flag.
                                if (versions.length >= 2) {
                                    String maxVersion = versions[0];
                                    String maxVerURL = versions[1];

                                    options.setNeedUpdateURL(maxVerURL);
                                    options.setNeedUpdateSoft(Formatter.parseMajorCode(maxVersion) > Formatter.parseMajorCode(getCurrentVersion()));
                                }

                            } else {
                                options.setNeedUpdateSoft(false);
                            }
                        } catch (ClientProtocolException e) {
                            options.setNeedUpdateSoft(false);
                        } catch (IOException e) {
                            options.setNeedUpdateSoft(false);
                        }
                    }
                }, 30 * 60 * 1000, 60 * 60 * 1000
        );
    }

    private void startVoteListener() {
        // Same schedule as the update check. The stored email, URI-encoded, is sent as the user
        // parameter, which is empty if no account was found.
        voteTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        HttpClient httpclient = new DefaultHttpClient();
                        HttpGet httpGet = new HttpGet(options.buildApiURL(Options.API_SERVICE_TYPE.IS_VOTE) + String.format("?user=%s", Uri.encode(options.getUserEmail())));

                        try {
                            HttpResponse response = httpclient.execute(httpGet);
                            if (response.getStatusLine().getStatusCode() == 200) {
                                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                                String result = reader.readLine();

                                // Only the exact line FALSE sets the vote flag. Any other line, a
                                // non-200 reply or any exception, including an empty body yielding
                                // a null line, clears it.
                                if (result.equals("FALSE")) {
                                    options.setNeedVote(true);
                                } else {
                                    options.setNeedVote(false);
                                }
                            } else {
                                options.setNeedVote(false);
                            }
                        } catch (Exception e) {
                            options.setNeedVote(false);
                        }
                    }
                }, 30 * 60 * 1000, 60 * 60 * 1000
        );
    }

    private void startPhoneListener() {
        startWakeUpService();
    }

    private void stopPhoneListener() {
        stopWakeUpService();
    }

    private AlarmManager alarmManager = null;

    private void startWakeUpReceiver() {
        // Schedules a broadcast to WakeupReceiver on the same five-second cycle as the service
        // wake-up.
        Intent intentAlarm = new Intent(this,  WakeupReceiver.class);
        PendingIntent pendIntent = PendingIntent.getBroadcast(this, 0, intentAlarm, 0);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + PHONE_UPDATE_TIMEOUT, PHONE_UPDATE_TIMEOUT, pendIntent);
    }

    private void startWakeUpService() {
        // Repeating RTC_WAKEUP alarm that delivers ACTION_UPDATE_PHONE_LISTENER to this service,
        // first after PHONE_UPDATE_TIMEOUT ms.
        Intent intentAlarm = new Intent(this, TrayService.class);
        intentAlarm.setAction(ACTION_UPDATE_PHONE_LISTENER);
        PendingIntent pendIntent = PendingIntent.getService(this, 0, intentAlarm, 0);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + PHONE_UPDATE_TIMEOUT, PHONE_UPDATE_TIMEOUT, pendIntent);
    }

    private void stopWakeUpService() {
        // Builds an equal PendingIntent (same component, action and request code 0), so cancel
        // matches the alarm set by startWakeUpService.
        Intent intentAlarm = new Intent(this, TrayService.class);
        intentAlarm.setAction(ACTION_UPDATE_PHONE_LISTENER);
        PendingIntent pendIntent = PendingIntent.getService(this, 0, intentAlarm, 0);
        alarmManager.cancel(pendIntent);
    }
}
