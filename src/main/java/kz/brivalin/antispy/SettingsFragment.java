/*
 * Builds the settings page: it ties the checkboxes, buttons and spinner of the settings layout to
 * the options object inherited from PageFragment. It also opens dialogs for clearing the log,
 * picking an alarm sound and pausing monitoring for a time or until reboot. Data moves both ways:
 * optionsChanged copies options into the controls, and syncUIWithOptions copies checkbox states
 * back before doSaveOptions stores and announces them. onCreateView must run first, because every
 * other method uses the views it looks up. The same page holds a hidden debug panel, a timed alarm
 * emulator and a language switch that ends the process.
 */
package kz.brivalin.antispy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import phone.Options;
import phone.SoundAlarm;

public class SettingsFragment extends PageFragment {

    /**
     * Checkboxes that mirror boolean fields of options; apart from the emulate and audio boxes,
     * each shares mClickListener.
     */
    private CheckBox i_null_loc, i_tray_notification, i_vibro_enable, i_disable_gps, i_emulate_alarm;
    private CheckBox i_turnoff_log_manager, i_select_audio, i_visual_alarm;

    private Button btnClearLog, btnTurnOff, btnSetToDefaults,btnHelper;
    private Spinner opt_alarm_speed;
    private SoundAlarm sounds;
    private CharSequence[] ringtoneTitles;
    private LinearLayout parentLayout;
    private CheckBox chkOffDebug,switchAppOff,chkLanguage;
    private TextView txtDebug;
    private EditText editDebugServerAddress;
    private AlertDialog audioDialog;
    SharedPreferences prefs;
    /**
     * Ringtone picked in the open audio dialog but not yet saved; it is reloaded from options each
     * time the dialog opens, so -1 only holds before the first open.
     */
    private int selRingtoneIndex = -1;
    private String[] logDepths;
    /**
     * Depth tapped in the clear-log dialog; reset to null each time that dialog opens, and read by
     * its OK button.
     */
    Options.LogDepth selLogDepth;
    /**
     * Count of consecutive quick taps on the options container, compared against 20 to reveal the
     * debug controls.
     */
    private int clickDbgCount =0;
    /**
     * Text colour of the first checkbox at creation, used to restore the emulate checkbox after
     * its yellow running state.
     */
    private int defColor;
    private Time lastDbgClickTime = new Time();
    private ArrayAdapter<String> turn_off_adapter = null;
    /**
     * Entries of turn_off_period; besides filling the adapter, index 2 is shown on the turn-off
     * button while paused until reboot.
     */
    private String[] turn_off_items = new String[]{};
    /**
     * Hour count passed to turnOff when until reboot is chosen; turnOffUntilReboot is set next to
     * it so the button text can tell the two cases apart.
     */
    private final int INFINITE_HOURS = 10000;
    /**
     * Set in onCreateView and used by the anonymous listeners to reach this fragment's private
     * methods and fields; it is the same object as SettingsFragment.this.
     */
    private SettingsFragment self;

    /**
     * Handles most checkboxes and the helper button: each click first copies every checkbox into
     * options and saves, then runs the extra action of the two controls that have one.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            // Sync comes before save so the stored options include the box just clicked; for the
            // language switch this save happens before checkLang ends the process.
            syncUIWithOptions();
            doSaveOptions();
            v.startAnimation(AnimationUtils.loadAnimation(getActivity() , R.anim.click));
            // Perform action on click
            if(v.getId()==R.id.switchLanguage){
                Toast.makeText(getActivity(), R.string.toast_change_lang, Toast.LENGTH_LONG).show();
                checkLang((CheckBox)v);
            }
            if(v.getId()==R.id.BtnSetHelper){
                setBtnHelper();
            }
            // Reads the flag just synced, so any click through this listener while the emulate box
            // is checked calls raiseAlarmEmulator again.
            if (options.emulateAlarm)
                phone.raiseAlarmEmulator();
        }
    };

    private View.OnClickListener mSelAudioClickListener = new View.OnClickListener() {
        public void onClick(View v) {
         	raiseSelAudioDialog();
        }
    };

    /**
     * Non-null only while an emulation run is active; stopEmulator uses null as its
     * already-stopped test.
     */
    private Timer emulateTimer = null;
    /**
     * Saves the checked emulate state, tints the box yellow and starts a one-second timer that
     * ends the run shortly after five seconds.
     */
    private void startEmulator() {
        syncUIWithOptions();
        doSaveOptions();

        i_emulate_alarm.setTextColor(Color.YELLOW);
        this.now.setToNow();
        // Deadline in wall-clock milliseconds: a start at 1,000,000 gives 1,005,000, and the first
        // one-second tick found past it calls stopEmulator, so a run lasts roughly five to six
        // seconds.
        final long EMULATE_STOP_TIME = now.toMillis(true) + 5000 /* 5 sec. */;
        this.emulateTimer = new Timer();
        this.emulateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer runs on its own background thread, so the deadline check and
                // stopEmulator are posted to uiHandler to touch the views on the thread that
                // created the fragment.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        now.setToNow();
                        if (now.toMillis(true) > EMULATE_STOP_TIME) {
                         	stopEmulator();
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * A second call after a stop does nothing because of the null check. Otherwise it ends the
     * timer, restores the checkbox colour and text, unchecks it, and syncs and saves so
     * emulateAlarm is stored as false.
     */
    private void stopEmulator() {
        if (this.emulateTimer == null)
            return;
        this.emulateTimer.cancel();
        this.emulateTimer.purge();
        this.emulateTimer = null;
        i_emulate_alarm.setTextColor(defColor);
        i_emulate_alarm.setText(R.string.detailed_emulate_alarm);
        i_emulate_alarm.setChecked(false);
        syncUIWithOptions();
        doSaveOptions();
    }

    /**
     * Created when the fragment is constructed, so it posts to that thread's looper.
     */
    private Handler uiHandler = new Handler();
   	/**
   	 * Shared Time reused by startEmulator and the posted deadline checks; the debug-tap listener
   	 * makes its own local Time instead.
   	 */
   	private Time now = new Time();


    /**
     * Checking the box starts a run and unchecking stops it early; both paths play the click
     * animation first.
     */
    private View.OnClickListener mAlarmEmulatorClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            if (i_emulate_alarm.isChecked()) {
                v.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.click));

                startEmulator();
            } else {
                v.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.click));
                stopEmulator();

            }
        }
    };

    public SettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        // The language choice lives in its own preferences file, apart from options; checkLang
        // writes the same lang_app key.
        prefs = getActivity().getSharedPreferences("lang_pref", Context.MODE_PRIVATE);

        i_null_loc = (CheckBox) rootView.findViewById(R.id.switchIgnoreNullLocation);
        i_null_loc.setOnClickListener(mClickListener);

        // Captured before any colour change so stopEmulator can undo the yellow tint.
        defColor = i_null_loc.getCurrentTextColor();

        i_tray_notification = (CheckBox) rootView.findViewById(R.id.switchTrayIndication);
        i_tray_notification.setOnClickListener(mClickListener);

        i_vibro_enable = (CheckBox) rootView.findViewById(R.id.switchSoundVibro);
        i_vibro_enable.setOnClickListener(mClickListener);

        i_disable_gps = (CheckBox) rootView.findViewById(R.id.switchGPSDisable);
        i_disable_gps.setOnClickListener(mClickListener);

        i_emulate_alarm = (CheckBox) rootView.findViewById(R.id.switchAlarmEmulate);
        i_emulate_alarm.setOnClickListener(mAlarmEmulatorClickListener);

        i_turnoff_log_manager = (CheckBox) rootView.findViewById(R.id.switchIgnoreLogManager);
        i_turnoff_log_manager.setOnClickListener(mClickListener);

        i_select_audio = (CheckBox) rootView.findViewById(R.id.switchSelectAudio);
        i_select_audio.setOnClickListener(mSelAudioClickListener);

        i_visual_alarm = (CheckBox) rootView.findViewById(R.id.switchVisualAlarm);
        i_visual_alarm.setOnClickListener(mClickListener);

        switchAppOff = (CheckBox) rootView.findViewById(R.id.switchAppOff);
        switchAppOff.setOnClickListener(mClickListener);

        btnClearLog = (Button) rootView.findViewById(R.id.BtnClearLog);
        btnTurnOff = (Button) rootView.findViewById(R.id.BtnTurnOff);
        btnSetToDefaults = (Button) rootView.findViewById(R.id.BtnSetOptsToDefault);
        btnHelper=(Button) rootView.findViewById(R.id.BtnSetHelper);
        btnHelper.setOnClickListener(mClickListener);

        chkLanguage= (CheckBox) rootView.findViewById(R.id.switchLanguage);
        // A missing key reads as default; default and ru leave the box unchecked, and any other
        // stored code checks it.
        String language=prefs.getString("lang_app","default");
        if(!language.equals("default")&&!language.equals("ru")){
            chkLanguage.setChecked(true);
        }else chkLanguage.setChecked(false);
        chkLanguage.setOnClickListener(mClickListener);

        txtDebug= (TextView) rootView.findViewById(R.id.textDebug);
        editDebugServerAddress=(EditText) rootView.findViewById(R.id.editDebugServer);
        chkOffDebug = (CheckBox) rootView.findViewById(R.id.switchDebug);
        parentLayout =(LinearLayout) rootView.findViewById(R.id.optionsContainer);
        this.turn_off_items = rootView.getResources().getStringArray(R.array.turn_off_period);
        this.turn_off_adapter = new ArrayAdapter<String>(
                rootView.getContext(), android.R.layout.select_dialog_singlechoice,
                this.turn_off_items );

        opt_alarm_speed = (Spinner) rootView.findViewById(R.id.OptionsAlarmSpeed);
        ArrayAdapter<CharSequence> speedAdapter = ArrayAdapter.createFromResource(
       	    rootView.getContext(),  R.array.alarm_speed,
        	android.R.layout.simple_spinner_item);
        speedAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
   		opt_alarm_speed.setAdapter(speedAdapter);
        // The array follows the order of AlarmSpeed, so the saved speed is shown, not reset.
        opt_alarm_speed.setSelection(options.alarmSpeed.ordinal());

        // Titles are fetched once here; setAudioTitle indexes them with
        // options.selectedRingtoneIndex, so that index has to lie within this array.
        this.sounds = SoundAlarm.getInstance(rootView.getContext());
   		this.ringtoneTitles = this.sounds.getRingtoneTitles();

   		this.logDepths = getActivity().getResources().getStringArray(R.array.opt_log_clear_depths);

        // Assigned before the listeners below are attached, since they call back through it.
        self = this;
   		this.initControlsListeners();
        // Runs after every view, title list and turn_off_items are ready, because optionsChanged
        // reads all of them.
        optionsChanged();

        return rootView;
    }


    /**
     * Refreshes the controls each time the page is entered so changes made elsewhere show up; it
     * is skipped while options is still null.
     */
    @Override
    public void onEnter() {
        super.onEnter();
        if (options != null)
            optionsChanged();
    }

    /**
     * Only sets views and does not save; setChecked does not fire click listeners, so this never
     * loops back into a save. The spinner and debug controls are not touched here.
     */
    @Override
    protected void optionsChanged() {
        i_tray_notification.setChecked(this.options.tray_notification);
        i_null_loc.setChecked(this.options.ignoreNullLocations);
        i_vibro_enable.setChecked(this.options.vibro_enable);
        i_disable_gps.setChecked(this.options.disableGPS);
        i_emulate_alarm.setChecked(this.options.emulateAlarm);
        i_turnoff_log_manager.setChecked(this.options.turnOffLogManager);

        setAudioTitle(options.selectedRingtoneIndex);
        i_visual_alarm.setChecked(options.visualAlarm);
        switchAppOff.setChecked(options.appOff);

        String btnText ;
        // The button shows when monitoring resumes: a turnOnTime of 7:05 gives the turn-on label
        // followed by 07:05, while until reboot shows the third turn_off_period entry instead of a
        // time.
        if (this.options.isTurnedOff()){
            String timeValue = options.turnOffUntilReboot ?
                turn_off_items[2] : String.format("%02d:%02d",
                        options.turnOnTime.hour,
                        options.turnOnTime.minute);
            btnText = String.format("%s %s",
                getActivity().getResources().getString(R.string.turn_on_label),
                timeValue
             );
        } else {
            btnText = getActivity().getResources().getString(R.string.turn_off_title);
        }
        btnTurnOff.setText(btnText);
    }

    /**
     * Single-choice dialog with no row pre-selected; a tap only records the depth, and the
     * clearing happens on OK.
     */
    private void OnBtnClearLogClick(View view) {
        selLogDepth = null;
        new AlertDialog.Builder(view.getContext())
        .setTitle(R.string.clear_log_modal)
        .setSingleChoiceItems(
          this.logDepths,
          -1,
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Positions must follow the order of opt_log_clear_depths. If OK is pressed with
                // nothing picked, selLogDepth is null and no record is cleared.
                switch (which) {
                  case 1:
                    selLogDepth = Options.LogDepth.DAY;
                    return;
                  case 2:
                    selLogDepth = Options.LogDepth.THREE_DAY;
                    return;
                  case 3:
                    selLogDepth = Options.LogDepth.WEEK;
                    return;
                  case 0:
                  default:
                    selLogDepth = Options.LogDepth.ALL;
                }
            }
          }
        )
        .setPositiveButton(
          R.string.ok,
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // With no log object, OK just closes the dialog.
                if (phone.log != null)
                    phone.log.clearByPeriod(selLogDepth);
                dialog.dismiss();
            }
          }
        )
        .setNegativeButton(
          R.string.cancel,
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
          }
        )
        .create()
        .show();
    }

    /**
     * Wires the buttons, spinner, debug checkbox and hidden tap area to views found in
     * onCreateView, so it must run after they are looked up.
     */
    private void initControlsListeners() {
        // clearGPS log.
        btnClearLog.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View view) {
                self.OnBtnClearLogClick(view);
            }
        });
        // On turn off on time or until reboot.
        btnTurnOff.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View view) {
                self.OnTurnOffBtnClick(view);
        	}
        });
        // Reset settings to default.
        this.btnSetToDefaults.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View view) {
                self.OnSetToDefaults(view);
        	}
        });

        // Select speed of alarm.
        this.opt_alarm_speed.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        	@Override
        	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        	    // ArrayAdapter ids equal positions, so id 2 maps to SEC_5; any id above 5 falls
        	    // through to JUST_MOMENT.
        	    switch ((int)id) {
        	      case 1:
        	        self.OnAlarmSpeedItmClick(Options.AlarmSpeed.SEC_3);
        	        return;
        	      case 2:
        	        self.OnAlarmSpeedItmClick(Options.AlarmSpeed.SEC_5);
        	        return;
        	      case 3:
        	        self.OnAlarmSpeedItmClick(Options.AlarmSpeed.SEC_15);
        	        return;
        	      case 4:
        	        self.OnAlarmSpeedItmClick(Options.AlarmSpeed.SEC_30);
        	        return;
        	      case 5:
        	        self.OnAlarmSpeedItmClick(Options.AlarmSpeed.MIN);
        	        return;
        	      case 0:
        	      default:
        	        self.OnAlarmSpeedItmClick(Options.AlarmSpeed.JUST_MOMENT);
        	    }
            }
  		    @Override
  		    public void onNothingSelected(AdapterView<?> parent) {
  		    }
        });

        // Checking sends the typed address to options; unchecking clears it to null, hides the
        // debug panel again and resets the tap counter.
        this.chkOffDebug.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    chkOffDebug.setText(R.string.opts_off_debugs);
                    options.setApiServerAddress(editDebugServerAddress.getText().toString());
                } else {
                    options.setApiServerAddress(null);
                    chkOffDebug.setVisibility(TextView.INVISIBLE);
                    chkOffDebug.setText(R.string.opts_set_debugs);
                    txtDebug.setVisibility(TextView.INVISIBLE);
                    editDebugServerAddress.setVisibility(TextView.INVISIBLE);
                    self.clickDbgCount = 0;
                }
            }
        });

        // Seeds the tap clock, so taps within 3 seconds of setup already count as quick.
        this.lastDbgClickTime.setToNow();
        // More than 20 quick taps on the options container reveal the debug controls.
        this.parentLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Time now = new Time();
                now.setToNow();
                // A tap more than 3 seconds after the previous one sets the count to zero; after
                // such a tap, 21 more quick taps bring it to 21 and open the panel.
                if (now.toMillis(true) - lastDbgClickTime.toMillis(true) < 3000 /*3 sec.*/)
                    self.clickDbgCount ++;
                else
                    self.clickDbgCount = 0;
                self.lastDbgClickTime = now;
                if (self.clickDbgCount > 20) {
                    self.chkOffDebug.setVisibility(TextView.VISIBLE);
                    self.txtDebug.setVisibility(TextView.VISIBLE);
                    self.editDebugServerAddress.setVisibility(TextView.VISIBLE);
                    // Resetting here means another run of quick taps is needed to trigger the
                    // panel again.
                    self.clickDbgCount = 0;
                }
            }
        });

    }

    /**
     * Stores en when checked and ru when unchecked, so default is never written back, then ends
     * the process through exit.
     */
    private void checkLang(CheckBox chkLang) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("lang_app", chkLang.isChecked() ? "en" : "ru");
        editor.apply();
        exit();
    }

    private void exit() {
        // The two-second sleep runs on a new thread, so the UI can show the toast, and then
        // System.exit(0) ends the whole process.
        new Thread(new Runnable() {

            @Override
            public void run() {

                // An interrupt during the sleep skips System.exit and leaves the process running.
                try {
                    TimeUnit.SECONDS.sleep(2);

                    System.exit(0);
                } catch (InterruptedException e) {
                }
            }
        }).start();

    }

    private void setBtnHelper() {
        String url = "http://google.com";
        Uri uri = Uri.parse(url);
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(viewIntent);
    }

    /**
     * Copies the eight checkbox states into options without saving; every caller here follows it
     * with doSaveOptions.
     */
    private void syncUIWithOptions() {
        this.options.ignoreNullLocations = this.i_null_loc.isChecked();
        this.options.tray_notification = this.i_tray_notification.isChecked();
        this.options.vibro_enable = i_vibro_enable.isChecked();
        this.options.disableGPS = i_disable_gps.isChecked();
        this.options.emulateAlarm = i_emulate_alarm.isChecked();
        this.options.turnOffLogManager = i_turnoff_log_manager.isChecked();
        this.options.visualAlarm = this.i_visual_alarm.isChecked();
        this.options.appOff = this.switchAppOff.isChecked();

        // Each sync with appOff unchecked sends the stop action to TrayService again, even if it
        // was already unchecked; nothing is sent while it is checked.
        if(this.options.appOff==false){
            Intent intent = new Intent(getActivity(), TrayService.class);
            intent.setAction(TrayService.ACTION_STOP_PHONE_LISTENER);
            getActivity().startService(intent);
        }

    }

    /**
     * Spinner picks are saved at once, without syncing the checkboxes first.
     */
    private void OnAlarmSpeedItmClick(Options.AlarmSpeed speed) {
        this.options.alarmSpeed = speed;
        doSaveOptions();
    }

    /**
     * Resets and saves options; this method does not call optionsChanged itself.
     */
    private void OnSetToDefaults(View view) {
        this.options.setToDefaults();
        doSaveOptions();
    }

    /**
     * Builds the pause dialog: a slider in milliseconds, an until-reboot box, and buttons that
     * resume or pause monitoring.
     */
    private void OnTurnOffBtnClick(View view) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.setContentView(R.layout.layout_turnoff_period);
        dialog.setTitle(R.string.turn_off_title);
        final TextView lbl = (TextView)dialog.findViewById(R.id.turnoff_period_label);
        final SeekBar seek = (SeekBar)dialog.findViewById(R.id.seekBar);
        final CheckBox cbReboot = (CheckBox)dialog.findViewById(R.id.cbReboot);
        Button btCancel = (Button)dialog.findViewById(R.id.turnoff_period_cancel);
        Button btOk = (Button)dialog.findViewById(R.id.turnoff_period_ok);

        // The maximum plus the added minute gives 86,400,000 ms, exactly 24 hours, while progress
        // 0 gives a one-minute pause.
        seek.setMax(86340000);//23 h 59 min in ms
        lbl.setText(R.string.now);//set text when nothing is chosen
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser)
            {
                // The label is shown one minute ahead of the progress.
                String text=Formatter.getTime(progress + 60000);
                lbl.setText(text);
            }
        });

        cbReboot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The slider is locked while until reboot is checked, but its position is kept for
                // when the box is cleared.
                if (isChecked)
                    seek.setEnabled(false);
                else
                    seek.setEnabled(true);
                // Same as the slider label: one minute ahead of the progress.
                lbl.setText(Formatter.getTime(seek.getProgress() + 60000));
            }
        });

        // Cancel does more than close: it turns monitoring back on and clears the reboot flag, so
        // it also acts as resume.
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                options.turnOn();
                options.turnOffUntilReboot = false;
                doSaveOptions();
                dialog.dismiss();
            }
        });
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until reboot is stored as a turnOff of INFINITE_HOURS plus the flag, which
                // optionsChanged reads to show the reboot text instead of a time.
                if (cbReboot.isChecked()) {
                    options.turnOff(INFINITE_HOURS);
                    options.turnOffUntilReboot = true;
                } else {
                    // Progress is in milliseconds; the minute the label adds is applied too.
                    options.turnOffByMs(seek.getProgress() + 60000);
                    options.turnOffUntilReboot = false;
                }
               	doSaveOptions();
                dialog.dismiss();
            }
        });
        // Touching outside only dismisses, keeping the current on or off state.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Save paths in this class pair storing with the update event, except the ringtone OK button,
     * which calls save alone.
     */
    private void doSaveOptions() {
        this.options.save();
        this.options.raiseUpdateEvent();
    }

    private void raiseSelAudioDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	builder.setTitle(R.string.opt_audio);

        // Copied from options so OK without a new tap keeps the current ringtone.
        this.selRingtoneIndex = options.selectedRingtoneIndex;
    	builder.setSingleChoiceItems(this.ringtoneTitles,
    	    options.selectedRingtoneIndex, new DialogInterface.OnClickListener() {
    	      @Override
    	      public void onClick(DialogInterface dialog, int which) {
    	          // Each pick plays a preview. OK, Cancel and back stop playback before closing.
    	          sounds.playRingtone(which);
    	          selRingtoneIndex = which;
    	      }});
    	builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only OK stores the pick; Cancel and back leave options unchanged even though a
                // preview was heard.
                options.selectedRingtoneIndex = selRingtoneIndex;
                options.save();
                setAudioTitle(selRingtoneIndex);
                sounds.stopRingtones();
                // Dismisses through the audioDialog field, which holds the dialog built at the end
                // of this method.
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
    	builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                sounds.stopRingtones();
            }
        });
    	this.audioDialog = builder.create();
    	this.audioDialog.show();
    }

    /**
     * Labels the audio checkbox as the audio string, a colon and a title: index 1 shows the second
     * ringtone title. idx has to lie within ringtoneTitles.
     */
    private void setAudioTitle(int idx) {
        String auditoryString = getActivity().getResources().getString(R.string.opt_audio);
        String ringtoneTitle = this.ringtoneTitles[idx].toString();
        this.i_select_audio.setText(String.format("%s: %s", auditoryString, ringtoneTitle));
    }
}
