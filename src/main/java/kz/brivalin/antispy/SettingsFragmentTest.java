/*
 * Settings screen that binds checkboxes, a spinner and buttons to a shared options object and a
 * separate language preference. onCreateView inflates the layout, opens the "lang_pref" store,
 * then initViews finds the views and fills them from options, and initControlsListeners wires the
 * remaining buttons and the alarm speed spinner. Most clicks first copy every checkbox into
 * options, save them and raise an update event, then handle the clicked control. Ringtone choice,
 * log clearing and alarm speed go through dialogs or the spinner, and alarm emulation runs a
 * one-second timer that switches emulation off after about five seconds.
 */
package kz.brivalin.antispy;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import phone.Options;
import phone.SoundAlarm;

public class SettingsFragmentTest extends PageFragment {
    private CheckBox i_turnoff_log_manager;
    private CheckBox i_null_loc;
    private Button btnClearLog;
    private CheckBox i_tray_notification;
    private Spinner opt_alarm_speed;
    private CheckBox i_vibro_enable;
    private Button i_select_audio;
    private CheckBox i_visual_alarm;
    private CheckBox switchAppOff;
    private CheckBox i_disable_gps;
    private CheckBox chkLanguage;
    private Button btnSetToDefaults;
    private Button btnEmulAlarm;
    private Options.LogDepth selLogDepth;
    private String[] logDepths;
    private SoundAlarm sounds;
    /**
     * Lets the anonymous listeners reach the private handlers; it is assigned in initViews, which
     * onCreateView calls before initControlsListeners uses it.
     */
    private SettingsFragmentTest self;
    private AlertDialog audioDialog;
    private CharSequence[] ringtoneTitles;
    private ImageButton btnHelp;

    /**
     * Holds the "lang_pref" store; it is opened in onCreateView before initViews, because
     * initViews reads "lang_app" from it.
     */
    SharedPreferences prefs;

    /**
     * Shared by all checkboxes and the language, emulate and help buttons, so any of these clicks
     * first writes every checkbox state into options, then runs the branch for the clicked view.
     */
    private View.OnClickListener mClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Runs for every click, including the help and emulate buttons, so options are
                    // saved and an update is raised even when no checkbox changed.
                    syncUIWithOptions();
                    if (v.getId() == R.id.switchLanguage) {
                        Toast.makeText(getActivity(), R.string.toast_change_lang, Toast.LENGTH_LONG).show();
                        // Writes the new language and ends the process two seconds later; the long
                        // toast above is shown before that happens.
                        checkLang((CheckBox) v);
                    }
                    // Passes the opposite of the current state, so each press toggles emulation on
                    // or off.
                    if (v.getId() == R.id.BtnEmulateAlarm)
                        OnChangeEmulAlarm(! options.emulateAlarm);
                    if (v.getId() == R.id.BtnHelp)
                    {
                        try {
                            v.startAnimation(AnimationUtils.loadAnimation(v.getContext(), R.anim.click));

                            // An ACTION_VIEW intent opens the help address in whatever app handles
                            // it; if none does, the catch shows a toast instead of crashing.
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(Options.getHelpUrl()));
                            startActivity(i);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), R.string.privacy_policy_url_not_found, Toast.LENGTH_SHORT).show();
                        }
                    }
                 }
            };

    CheckBox chboxWarningNotLegitStation;
    CheckBox chboxWarningEveryTime;
    CheckBox chboxTurnOnVibration;
    CheckBox chboxHideLogWihtoutGps;
    CheckBox chboxShowAppInBar;

    private View.OnClickListener mSelAudioClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            raiseSelAudioDialog();
        }
    };

    /**
     * Finds each control and attaches its listener, caches the log depth labels and ringtone
     * titles, sets the language box from the preference, and ends by filling the controls from
     * options.
     */
    public void initViews(View fragmentView) {
        i_turnoff_log_manager = (CheckBox)fragmentView.findViewById(R.id.switchIgnoreLogManager);
        i_turnoff_log_manager.setOnClickListener(mClickListener);

        i_null_loc = (CheckBox)fragmentView.findViewById(R.id.switchIgnoreNullLocation);
        i_null_loc.setOnClickListener(mClickListener);

        btnClearLog = (Button)fragmentView.findViewById(R.id.BtnClearLog);
        // These labels feed the clear-log dialog; their order must match the position mapping in
        // OnBtnClearLogClick.
        logDepths = getActivity().getResources().getStringArray(R.array.opt_log_clear_depths);

        i_tray_notification = (CheckBox)fragmentView.findViewById(R.id.switchTrayIndication);
        i_tray_notification.setOnClickListener(mClickListener);

        self = this;

        opt_alarm_speed = (Spinner)fragmentView.findViewById(R.id.OptionsAlarmSpeed);
        // Items come from the alarm_speed array; with this adapter an item's id equals its
        // position, which the listener in initControlsListeners maps to a speed.
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(
                fragmentView.getContext(), R.array.alarm_speed, android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        opt_alarm_speed.setAdapter(spinnerAdapter);

        i_vibro_enable = (CheckBox)fragmentView.findViewById(R.id.switchSoundVibro);
        i_vibro_enable.setOnClickListener(mClickListener);

        i_select_audio = (Button) fragmentView.findViewById(R.id.switchSelectAudio);
        i_select_audio.setOnClickListener(mSelAudioClickListener);

        sounds = SoundAlarm.getInstance(fragmentView.getContext());
        // Cached once here and used both as the dialog choices and by setAudioTitle to label the
        // button.
        ringtoneTitles = sounds.getRingtoneTitles();

        i_visual_alarm = (CheckBox)fragmentView.findViewById(R.id.switchVisualAlarm);
        i_visual_alarm.setOnClickListener(mClickListener);

        switchAppOff = (CheckBox)fragmentView.findViewById(R.id.switchAppOff);
        switchAppOff.setOnClickListener(mClickListener);

        i_disable_gps = (CheckBox)fragmentView.findViewById(R.id.switchGPSDisable);
        i_disable_gps.setOnClickListener(mClickListener);

        // Читаем настройки языка.
        chkLanguage = (CheckBox)fragmentView.findViewById(R.id.switchLanguage);
        // Example: "default" or "ru" leaves the box unchecked; "en", or any other stored value,
        // checks it.
        String language = prefs.getString("lang_app", "default");
        if (language.equals("default") || language.equals("ru"))
            chkLanguage.setChecked(false);
        else
            chkLanguage.setChecked(true);
        chkLanguage.setOnClickListener(mClickListener);

        btnSetToDefaults = (Button) fragmentView.findViewById(R.id.BtnSetOptsToDefault);

        btnEmulAlarm = (Button) fragmentView.findViewById(R.id.BtnEmulateAlarm);
        btnEmulAlarm.setOnClickListener(mClickListener);

        btnHelp = (ImageButton) fragmentView.findViewById(R.id.BtnHelp);
        btnHelp.setOnClickListener(mClickListener);

        // Runs last so every view it guards against being null is already assigned.
        syncOptionsWithUI();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(layoutInflater, container, savedInstanceState);

        View fragmentView = layoutInflater.inflate(R.layout.fragment_settings_new, container, false);
        prefs =  getActivity().getSharedPreferences("lang_pref", Context.MODE_PRIVATE);
        initViews(fragmentView);
        initControlsListeners();
        return fragmentView;
    }

    /**
     * Views are refreshed only when options exist; syncOptionsWithUI also checks the views, so a
     * call before initViews does nothing.
     */
    @Override
    protected void optionsChanged() {
        if (options != null)
            syncOptionsWithUI();
    }

    private void syncOptionsWithUI() {
        // Views are null until initViews runs, so the sync is skipped rather than failing on an
        // early call.
        if (options != null &&
            i_tray_notification != null &&
            i_null_loc != null &&
            i_vibro_enable != null &&
            i_disable_gps != null &&
            i_turnoff_log_manager != null &&
            i_visual_alarm != null &&
            switchAppOff != null &&
            btnEmulAlarm != null) {

            i_tray_notification.setChecked(options.tray_notification);
            i_null_loc.setChecked(options.ignoreNullLocations);
            i_vibro_enable.setChecked(options.vibro_enable);
            i_disable_gps.setChecked(options.disableGPS);
            i_turnoff_log_manager.setChecked(options.turnOffLogManager);
            setAudioTitle(options.selectedRingtoneIndex);
            i_visual_alarm.setChecked(options.visualAlarm);
            switchAppOff.setChecked(options.appOff);
            // Red text marks emulation as on and white marks it off; it changes only when this
            // sync runs.
            if (options.emulateAlarm)
                btnEmulAlarm.setTextColor(Color.RED);
            else
                btnEmulAlarm.setTextColor(Color.WHITE);
        }
    }

    /**
     * Copies every checkbox into options without null checks, so it is only valid after initViews;
     * saving comes before the update event so listeners see stored values.
     */
    private void syncUIWithOptions() {
        options.ignoreNullLocations = i_null_loc.isChecked();
        options.tray_notification = i_tray_notification.isChecked();
        options.vibro_enable = i_vibro_enable.isChecked();
        options.disableGPS = i_disable_gps.isChecked();
        options.turnOffLogManager = i_turnoff_log_manager.isChecked();
        options.visualAlarm = i_visual_alarm.isChecked();
        options.appOff = switchAppOff.isChecked();
        options.save();
        options.raiseUpdateEvent();

        if (!options.appOff)
        {
            Intent stopIntent = new Intent(getActivity(), TrayService.class);
            stopIntent.setAction(TrayService.ACTION_STOP_PHONE_LISTENER);
            getActivity().startService(stopIntent);
        }

    }

    /**
     * Checked stores "en" and unchecked stores "ru"; apply updates the preference in memory at
     * once, and the exit that follows restarts nothing itself.
     */
    private void checkLang(CheckBox chkLang){
        SharedPreferences.Editor editor = prefs.edit();
        boolean isChecked = chkLang.isChecked();
        String langApp;
        if (isChecked) {
            langApp = "en";}
        else {
            langApp = "ru";}
        editor.putString("lang_app", langApp);
        editor.apply();
        exit();
    }

    /**
     * Sleeps 2 seconds on a new thread, so the UI can show the toast, then calls System.exit(0).
     * An interrupt skips the exit.
     */
    private void exit(){
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    TimeUnit.SECONDS.sleep(2);
                    System.exit(0);
                } catch (InterruptedException e) {
                }
            }
        };
        new Thread(r).start();
    }

    /**
     * Builds a single-choice ringtone dialog; tapping an item only previews it, and the choice
     * reaches options only through OK.
     */
    private void raiseSelAudioDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.opt_audio);

        // Starts from the stored index so that OK with no new tap keeps the current ringtone.
        selRingtoneIndex = options.selectedRingtoneIndex;
        builder.setSingleChoiceItems(ringtoneTitles, options.selectedRingtoneIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each tap plays the ringtone and records its index, so the last tap wins;
                // playback continues until one of the buttons or a cancel stops it.
                sounds.playRingtone(which);
                selRingtoneIndex = which;
            }
        });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Commits the choice, saves it and relabels the button; Cancel skips this, so the
                // previewed choice is dropped.
                options.selectedRingtoneIndex = selRingtoneIndex;
                options.save();
                setAudioTitle(selRingtoneIndex);
                sounds.stopRingtones();
                // The dialog is dismissed through the field, which the builder's listeners need
                // because the dialog is only created after them.
                audioDialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sounds.stopRingtones();
                audioDialog.dismiss();
            }
        });

        // Back or a touch outside stops it too.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                sounds.stopRingtones();
            }
        });

        audioDialog = builder.create();
        audioDialog.show();
    }

    /**
     * Wires clear-log, the alarm speed spinner and set-to-defaults, then selects the spinner item
     * for the stored speed; it reads options without a null check.
     */
    private void initControlsListeners() {
        btnClearLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self.OnBtnClearLogClick(v);
            }
        });

        opt_alarm_speed.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Example: position 2 gives SEC_5 and position 5 gives MIN; position 0, or any id
                // not listed, gives JUST_MOMENT.
                switch ((int)id)
                {
                    case 1:
                        self.OnAlarmSpeedItmClick(Options.AlarmSpeed.SEC_3);
                        break;
                    case 2:
                        self.OnAlarmSpeedItmClick(Options.AlarmSpeed.SEC_5);
                        break;
                    case 3:
                        self.OnAlarmSpeedItmClick(Options.AlarmSpeed.SEC_15);
                        break;
                    case 4:
                        self.OnAlarmSpeedItmClick(Options.AlarmSpeed.SEC_30);
                        break;
                    case 5:
                        self.OnAlarmSpeedItmClick(Options.AlarmSpeed.MIN);
                        break;
                    default:
                        self.OnAlarmSpeedItmClick(Options.AlarmSpeed.JUST_MOMENT);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Mirrors the listener's mapping in reverse, so SEC_15 selects position 3, and any other
        // speed selects position 0.
        switch (options.alarmSpeed)
        {
            case SEC_3:
                opt_alarm_speed.setSelection(1);
                break;
            case SEC_5:
                opt_alarm_speed.setSelection(2);
                break;
            case SEC_15:
                opt_alarm_speed.setSelection(3);
                break;
            case SEC_30:
                opt_alarm_speed.setSelection(4);
                break;
            case MIN:
                opt_alarm_speed.setSelection(5);
                break;
            default:
                opt_alarm_speed.setSelection(0);
                break;
        }

        btnSetToDefaults.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self.OnSetToDefaults(v);
            }
        });
    }

    /**
     * Resets, saves and announces the defaults; the checkboxes show them only once optionsChanged
     * is called.
     */
    private void OnSetToDefaults(View v)
    {
        options.setToDefaults();
        options.save();
        options.raiseUpdateEvent();
        Toast.makeText(getActivity(), R.string.opts_was_set_to_defaults, Toast.LENGTH_SHORT).show();
    }

    /**
     * Holds the dialog's pending choice; raiseSelAudioDialog overwrites this -1 before the dialog
     * opens.
     */
    private int selRingtoneIndex = -1;

    // Таймер эмуляции тревоги
    private Timer emulateTimer = null;
    /**
     * Created with the fragment, so it posts to the looper of the thread that created the
     * fragment; timer ticks use it to run on that thread.
     */
    private Handler uiHandler = new Handler();

    /**
     * Saves the new emulation state and raises an update; turning it on starts a timer, and
     * turning it off cancels and drops the timer.
     */
    private void OnChangeEmulAlarm(boolean newState) {

        if (options.emulateAlarm == newState) // Ничего не делать, т.к. состояние не изменилось
            return;

        options.emulateAlarm = newState;
        options.save();
        options.raiseUpdateEvent();

        if (options.emulateAlarm)
        {
            // Если мы установили эмуляцию - то необходимо запустить таймер,
            // который остановит эмуляцию через 5 секунд.
            emulateTimer = new Timer();
            emulateTimer.schedule(new TimerTask() {
                // Fixed when the task is created, five seconds after emulation starts.
                long EMULATE_STOP_TIME = System.currentTimeMillis() + 5 * 1000;

                @Override
                public void run() {
                    // The timer thread only posts; the time check and the state change run on the
                    // handler's thread.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            // Example: started at 0 ms with a stop time of 5000, the tick at 5000
                            // is not later, so the tick near 6000 turns it off; stale ticks then
                            // find the state already false and return early.
                            if (System.currentTimeMillis() > EMULATE_STOP_TIME)
                                OnChangeEmulAlarm(false);
                        }
                    });

                }
            }, 0, 1000);

        }
        else
        {
            // Turning off when no timer exists, such as after a restart with emulation saved as
            // on, just keeps the saved false state.
            if (emulateTimer == null)
                return;

            emulateTimer.cancel();
            // Cancel stops later ticks and purge removes the cancelled tasks from the timer's
            // queue before the reference is dropped.
            emulateTimer.purge();
            emulateTimer = null;
        }

    }

    /**
     * Stores the speed, then saves it with the checkbox states and raises an update.
     */
    private void OnAlarmSpeedItmClick(Options.AlarmSpeed speed)
    {
        options.alarmSpeed = speed;

        syncUIWithOptions();
    }

    /**
     * No item is preselected (-1). OK with nothing picked passes null, which clears no record.
     */
    private void OnBtnClearLogClick(View v)
    {
        // Cleared on each opening so a depth picked in an earlier dialog is not reused.
        selLogDepth = null;
        new AlertDialog.Builder(v.getContext())
                .setTitle(R.string.clear_log_modal)
                .setSingleChoiceItems(logDepths, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Example: item 2 gives THREE_DAY; item 0, or any other index, gives ALL.
                        switch (which) {
                            case 1:
                                selLogDepth = Options.LogDepth.DAY;
                                break;
                            case 2:
                                selLogDepth = Options.LogDepth.THREE_DAY;
                                break;
                            case 3:
                                selLogDepth = Options.LogDepth.WEEK;
                                break;
                            default:
                                selLogDepth = Options.LogDepth.ALL;
                                break;
                        }
                    }
                }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Производим очистку лога.
                        phone.log.clearByPeriod(selLogDepth);
                        dialog.dismiss();
                        Toast.makeText(getActivity(), R.string.log_cleared, Toast.LENGTH_SHORT).show();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * Labels the audio button as "label: title"; for instance, index 1 with three titles shows the
     * second title after the colon.
     */
    private void setAudioTitle(int index)
    {
        String label = getActivity().getResources().getString(R.string.opt_audio);
        // An index at or past the end of the titles gives an empty title instead of throwing.
        String val = index < ringtoneTitles.length ? ringtoneTitles[index].toString() : "";
        if (i_select_audio != null)
            i_select_audio.setText(String.format("%s: %s", label, val));
    }

}
