/*
 * Runs the app's main screen: three tabbed pages, a switch that turns protection off for a while,
 * and prompts for votes, updates, battery settings and permissions. onCreate builds the pages,
 * views and listeners and schedules a recurring background job. Each onResumeFragments then walks
 * the permissions in a fixed order (location, phone state, storage), and only when all are granted
 * does it start TrayService and subscribe to Device updates, which repaint the check indicator.
 * Options is the shared state: the screen writes to it, saves it and raises its update event, and
 * two listeners react by syncing the switch, the purchase button, the ad banner and the alarm
 * window.
 */
package kz.brivalin.antispy;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.format.Time;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.appodeal.ads.Appodeal;
import com.crashlytics.android.Crashlytics;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.Trigger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import java.util.ArrayList;
import java.util.List;

import phone.Device;
import phone.Options;

/**
 * Hosts a ViewPager and a TabHost kept in step with each other. The TabHost only supplies the tab
 * headers; the pager shows the real fragment content.
 */
public class MainActivity extends FragmentActivity {

    /**
     * Must equal the number of PageDescriptor entries added in onCreate, because
     * PagerAdapter.getCount returns this constant while getItem indexes the pages list.
     */
    static final int PAGE_COUNT = 3;

    private ViewPager pager;
    private PagerAdapter pagerAdapter;
    private TabHost taber;
    private LayerDrawable indicatorBk;

    /**
     * Overlay views added on top of mainView and toggled between VISIBLE and INVISIBLE instead of
     * being removed and re-added.
     */
    private View voteView1, voteView2, voteView3, updateView;
    /**
     * True while a vote prompt chain is on screen; checkIfShowInfoWindows returns early until one
     * of the prompt buttons clears it, so a running prompt is not reset by phone or start events.
     */
    private boolean ignoreVoteViews = false;

    private ImageButton btnShare, btnPurchases;

    private CheckBox chkTurnOff;

    /**
     * Stays null until the whole permission chain succeeds; see afterPermissionGranted.
     */
    private Device phone;

    /**
     * Refreshed on every onStart from the Play services availability check.
     */
    private boolean google_play_services_ok = false;
    private boolean appodealShowing = false;
    /**
     * One reusable Time instance for the comparisons in checkIfShowInfoWindows; the button
     * handlers make their own.
     */
    private Time time = new Time();
    /**
     * While true, updateBSStatus does not touch chkTurnOff, so a status refresh cannot flip the
     * switch back while the user is picking an off period.
     */
    private boolean turnOffDialogShowed = false;
    // Текстовые метки
    private TextView lblCheckStatus = null;

    /**
     * Bundle key holding the selected tab index between recreations.
     */
    static final String TAG_PARAM = "tag";

    /**
     * Local broadcast action; any sender in the app that uses it makes this screen show the alarm
     * dialog (see bReceiver).
     */
    public static final String ACTION_SHOW_ALARM = "kz.brivalin.antispy.ACTION_SHOW_ALARM";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Ads are initialized for banners only; refreshAppoDealViewIfNeed later decides whether
        // the banner is shown.
        super.onCreate(savedInstanceState);
        Appodeal.initialize(this, "YOUR_APPODEAL_APP_KEY", Appodeal.BANNER);
        setContentView(R.layout.activity_main);
        // POWER SAVE MODE CHECK
        checkPowerPermission(this);
        // Инициализируем вкладки
        pages.add(new PageDescriptor(0, getResources().getString(R.string.tab_info),  new InfoFragmentTest()));
        // Page order here fixes the tab order, the tag strings ("0", "1", "2") and the pager
        // positions; index 0 is the page where the off switch is visible.
        pages.add(new PageDescriptor(1, getResources().getString(R.string.tab_log),   new LogFragment()));
        pages.add(new PageDescriptor(2, getResources().getString(R.string.tab_options),   new SettingsFragmentTest()));
        // initPager must run before initTaber, because the tab-change listener set there calls
        // pager.setCurrentItem.
        initPager();
        initTaber();
        if (savedInstanceState != null) {
            // Restores the tab saved in onSaveInstanceState; the tab-change listener then moves
            // the pager and activates that fragment.
            taber.setCurrentTab(savedInstanceState.getInt(TAG_PARAM));
        } else {
            // On a fresh start only page 0 is flagged active, without calling its onEnter.
            pages.get(0).fragment.isActive = true;
        }

        // Assigned after checkPowerPermission has run; that method reads Options.getInstance
        // itself because this field is still null at that point.
        options = Options.getInstance(getApplicationContext());

        indicatorBk = (LayerDrawable) findViewById(R.id.BSCheckIndicator).getBackground();


        // Выключить на время
        chkTurnOff = (CheckBox) findViewById(R.id.BtnTurnOff);
        chkTurnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isChecked already holds the new state after the click. Checked means the user
                // turned protection back on; unchecked opens the period dialog, and the dialog's
                // own buttons decide what is saved.
                if (chkTurnOff.isChecked()) {
                    options.turnOn();
                    options.turnOffUntilReboot = false;
                    doSaveOptions();
                } else {
                    OnTurnOffBtnClick(v);
                }
            }
        });

        btnShare = (ImageButton) findViewById(R.id.BtnShare);
        btnPurchases = (ImageButton) findViewById(R.id.BtnPurchase);
        // The purchase button is hidden when nothing is available to buy; optionsListener2 shows
        // or hides it again on later option changes.
        if (options.isPurchasesEmpty()) btnPurchases.setVisibility(View.GONE);
        lblCheckStatus = (TextView) findViewById(R.id.LblCheckstatus);
        // Both overlay groups are added before initListeners, so option events that reach
        // checkIfShowInfoWindows always find the views created.
        addUpdateView();
        addVoteViews();
        // The switch shows "on" when protection is not turned off.
        chkTurnOff.setChecked(!options.isTurnedOff());
        initClicks();
        initListeners();
        subscribeToTopics();
        initPeriodicTask();

    }

    /**
     * Schedules TelephonyPollJobService to run again and again, surviving reboots, with a window
     * of 900 to 960 seconds (15 to 16 minutes) after each run. setReplaceCurrent(true) with a
     * fixed tag means each onCreate replaces the existing job rather than adding another, and
     * mustSchedule throws if the dispatcher cannot schedule it.
     */
    private void initPeriodicTask(){
        FirebaseJobDispatcher dispatcher =
                new FirebaseJobDispatcher(new GooglePlayDriver(this.getApplicationContext()));

        Job myJob = dispatcher.newJobBuilder()
                .setService(TelephonyPollJobService.class) // the JobService that will be called
                .setLifetime(Lifetime.FOREVER)
                .setRecurring(true)
                .setReplaceCurrent(true)
                .setTrigger(Trigger.executionWindow(900, 960))
                .setTag("phone_poll_job")
                .build();

        dispatcher.mustSchedule(myJob);
    }


    /**
     * Subscribes the device to three push topics, "message", "wakeup" and "stat". Each result is
     * only logged; a failed subscription is not retried here.
     */
    private void subscribeToTopics() {
        // Subscribe to push topics
        FirebaseMessaging.getInstance().subscribeToTopic("message")
            .addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    String msg = "message msg_subscribed";
                    if (!task.isSuccessful()) {
                        msg = "message msg_subscribe_failed";
                    }
                    Log.d("mylog900", msg);
                }
            });
        FirebaseMessaging.getInstance().subscribeToTopic("wakeup")
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        String msg = "wakeup msg_subscribed";
                        if (!task.isSuccessful()) {
                            msg = "wakeup msg_subscribe_failed";
                        }
                        Log.d("mylog900", msg);
                    }
                });
        FirebaseMessaging.getInstance().subscribeToTopic("stat")
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        String msg = "stat msg_subscribed";
                        if (!task.isSuccessful()) {
                            msg = "stat msg_subscribe_failed";
                        }
                        Log.d("mylog900", msg);
                    }
                });

    }

    @Override
    protected void onStart() {
        // checkIfShowInfoWindows reads mainActivityStartedNum before this start increments it, so
        // the start that brings the count up to OPTIMAL_START_FOR_VOTE is seen only by later
        // checks, such as those triggered by phone updates.
        super.onStart();
        checkIfShowInfoWindows();
        if ( options != null ) {
            options.setMainActivityStarted(true);
            options.mainActivityStartedNum++;
            // Saving here also writes out any needVoteTime or needUpdateTime that the prompt
            // buttons changed without calling save.
            options.save();
        }
        google_play_services_ok = (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS);
        refreshAppoDealViewIfNeed();
    }

    @Override
    protected void onStop() {
        // убираем флаг
        if (options != null) {
            // Clears the started flag set in onStart; the counter is left as it is.
            options.setMainActivityStarted(false);
        }
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeated on resume so that purchase or ad state changed while the screen was away is
        // reflected in the banner and pager margin.
        refreshAppoDealViewIfNeed();
    }

    @Override
    protected void onDestroy() {
        // phone is null if the permission chain never completed, in which case phoneListener was
        // never registered.
        if (phone != null) {
            phone.removeUpdateListener(phoneListener);
        }
        if (options != null) {
            options.removeListener(optionsListener);
            options.removeListener(optionsListener2);
        }
        // Pairs with the registration in initListeners.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bReceiver);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(TAG_PARAM, taber.getCurrentTab());
        super.onSaveInstanceState(outState);
    }



    /**
     * Only reached through phoneListener, which is registered after phone is set, so phone is
     * non-null here. The indicator color comes from phone's current checker status, while the
     * label uses the status passed in.
     */
    private void updateBSStatus(int status) {
        ((GradientDrawable) indicatorBk.findDrawableByLayerId(R.id.indicator_bk))
                .setColor(Formatter.getBSCheckColor(phone.getChecker().status));
        if (!turnOffDialogShowed) chkTurnOff.setChecked(!options.isTurnedOff());
        // Устанавливаем данные об информации вышек
        lblCheckStatus.setText(Formatter.formatCheckStatus(status, this));
    }
    private void initPager() {
        pager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new PagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        // Shows the off switch only on page 0 and mirrors pager swipes onto the TabHost. The
        // resulting tab-change callback calls pager.setCurrentItem with the same position, which
        // leaves the pager where it already is.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    if ( chkTurnOff != null ) chkTurnOff.setVisibility(View.VISIBLE);
                } else {
                    if ( chkTurnOff != null ) chkTurnOff.setVisibility(View.GONE);
                }
                taber.setCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Инициализация вкладок
     */
    private void initTaber() {
        // init tab pages
        taber = (TabHost) findViewById(android.R.id.tabhost);
        // setup must run before any tab is added to a TabHost that was found by id rather than
        // created by a TabActivity.
        taber.setup();
        for (int i = 0; i < pages.size(); i++) {
            // Each tab's tag is the page id as a string, so tab index, tag and pager position all
            // agree.
            TabHost.TabSpec spec = taber.newTabSpec(pages.get(i).tag);
            spec.setContent(new TabFactory(this));
            spec.setIndicator(pages.get(i).title);
            taber.addTab(spec);
        }
        // tabs
        taber.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                int pos = taber.getCurrentTab();
                pager.setCurrentItem(pos);
                // Выключаем все вкладки
                for (int i = 0; i < pages.size(); i++)
                    if (pages.get(i).fragment.isActive)
                        pages.get(i).fragment.onExit();
                // Включаем текущую
                for (int i = 0; i < pages.size(); i++) {
                    pages.get(i).fragment.isActive = pos == i;
                    if (pages.get(i).fragment.isActive) {
                        pages.get(i).fragment.onEnter();
                        pages.get(i).fragment.update();
                    }
                }
            }
        });
    }

    // Фабрика заполнения для TabHost
    private class TabFactory implements TabHost.TabContentFactory {
        private final Context mContext;

        public TabFactory(Context context) {
            mContext = context;
        }

        @Override
        public View createTabContent(String tag) {
            View w = new View(mContext);
            w.setMinimumWidth(0);
            w.setMinimumHeight(0);
            return w;
        }


    }


    /**
     * Заполнение события нажатий на кнопки
     */
    private void initClicks() {
        // Opens the system chooser with a plain-text message holding the store page link for this
        // package.
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(v.getContext(), R.anim.click));
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                String message = "https://play.google.com/store/apps/details?id=kz.brivalin.antispy";
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "\n\n");
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent,getResources().getString(R.string.sharing_title)));
            }
        });
        // Captured because this inside the nested listeners refers to the anonymous classes, while
        // the purchase calls need the activity.
        final MainActivity self = this;
        btnPurchases.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = null;
                // Menu items are built each time the button is tapped, and each item appears only
                // while its purchase is not in the ON state; a fully bought set gives an empty
                // menu.
                popupMenu = new PopupMenu(v.getContext(), v);
                final Resources res = v.getContext().getResources();
                if (options.adsOff != Options.PURCHASE_STATE.PURCHASE_STATE_ON)
                    popupMenu.getMenu().add(1, R.id.slot_adsoff, 1, res.getString(R.string.slot_adsoff));
                if (options.donate5 != Options.PURCHASE_STATE.PURCHASE_STATE_ON)
                    popupMenu.getMenu().add(1, R.id.slot_donate5, 2, res.getString(R.string.slot_donate5));
                if (options.donate10 != Options.PURCHASE_STATE.PURCHASE_STATE_ON)
                    popupMenu.getMenu().add(1, R.id.slot_donate10, 3, res.getString(R.string.slot_donate10));
                if (options.donate50 != Options.PURCHASE_STATE.PURCHASE_STATE_ON)
                    popupMenu.getMenu().add(1, R.id.slot_donate50, 4, res.getString(R.string.slot_donate50));
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        Log.d("Purchase menu", String.valueOf(item.getTitle()));
                        // Every branch, including an id that matches none of the cases, reports
                        // the click as handled.
                        switch (item.getItemId()) {
                            case R.id.slot_adsoff:
                                // Remove ads
                                options.buyAdsOff(self);
                                return true;
                            case R.id.slot_donate5:
                                options.donate5USD(self);
                                return true;
                            case R.id.slot_donate10:
                                options.donate10USD(self);
                                return true;
                            case R.id.slot_donate50:
                                options.donate50USD(self);
                                return true;
                        }
                        return true;
                    }
                });
                popupMenu.show();
            }
        });
    }

    /**
     * Заполнение слушателей
     */
    private void initListeners() {
        // Both listeners are removed in onDestroy. Options appears to outlive this screen (it is
        // obtained through getInstance), so removing them there keeps the finished activity from
        // receiving events.
        options.addListener(optionsListener);
        options.addListener(optionsListener2);
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
        IntentFilter intf = new IntentFilter();
        intf.addAction(ACTION_SHOW_ALARM);
        // Registered with the local broadcast manager only, so only senders inside the same
        // process can trigger the alarm window.
        bm.registerReceiver(bReceiver, intf);
    }


    /**
     * Minimum value of mainActivityStartedNum before a vote prompt may appear.
     */
    static final int OPTIMAL_START_FOR_VOTE = 10;

    /**
     * Слушатель Phone
     */
    private Device.OnUpdateListener phoneListener = new Device.OnUpdateListener() {
        @Override
        public void onChanged() {
            updateBSStatus(phone.getChecker().status);
            checkIfShowInfoWindows();
        }
    };

    /**
     * Builds the vote prompt chain. voteView1 (or voteView2) asks first; OK moves on to voteView3,
     * which offers vote now or later. Each exit button hides its view and clears ignoreVoteViews
     * so that checkIfShowInfoWindows may run again. Delays are set on needVoteTime in
     * milliseconds: 7200000 is 2 hours, 86400000 is 24 hours and 2592000000 is 30 days.
     */
    private void addVoteViews() {
        RelativeLayout rv = (RelativeLayout) findViewById(R.id.mainView);
        voteView3 = View.inflate(this, R.layout.layout_do_vote, null);
        voteView3.setVisibility(View.INVISIBLE);
        ((Button) voteView3.findViewById(R.id.buttonVote)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Voting opens the same URL that the update prompt uses.
                Uri uri = Uri.parse(options.getUpdateURL());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                Time time = new Time();
                time.setToNow();
                // Pushes the next vote check 2 hours ahead, although setNeedVote(false) also stops
                // the prompt while that flag stays false.
                options.needVoteTime = time.toMillis(true) + 7200000;
                voteView3.setVisibility(View.INVISIBLE);
                options.setNeedVote(false);
                // Saves and raises the update event before the background request, so the
                // listeners react to the new state straight away. VoteTask runs on its own thread
                // and does not block the click.
                options.setNonFree(30);
                options.save();
                options.raiseUpdateEvent();
                new VoteTask().execute();
                ignoreVoteViews = false;
            }
        });

        ((Button) voteView3.findViewById(R.id.buttonVoteLater)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Time time = new Time();
                time.setToNow();
                // Asks again 24 hours later. Only the in-memory time is changed here; it is
                // written out by the next options.save(), for example in onStart.
                options.needVoteTime = time.toMillis(true) + 86400000;
                voteView3.setVisibility(View.INVISIBLE);
                ignoreVoteViews = false;
            }
        });

        rv.addView(voteView3);

        voteView2 = View.inflate(this, R.layout.layout_do_vote2, null);
        voteView2.setVisibility(View.INVISIBLE);
        ((Button) voteView2.findViewById(R.id.buttonOK)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                voteView2.setVisibility(View.INVISIBLE);
                voteView3.setVisibility(View.VISIBLE);
            }
        });
        ((Button) voteView2.findViewById(R.id.buttonNo)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Time time = new Time();
                time.setToNow();
                // The trailing l makes the 30-day value a long literal, because 2592000000 exceeds
                // the int range.
                options.needVoteTime = time.toMillis(true) + 2592000000l;
                voteView2.setVisibility(View.INVISIBLE);
                ignoreVoteViews = false;
            }
        });
        rv.addView(voteView2);

        voteView1 = View.inflate(this, R.layout.layout_do_vote1, null);
        voteView1.setVisibility(View.INVISIBLE);
        ((Button) voteView1.findViewById(R.id.buttonOK)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                voteView1.setVisibility(View.INVISIBLE);
                voteView3.setVisibility(View.VISIBLE);
            }
        });
        ((Button) voteView1.findViewById(R.id.buttonNo)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Time time = new Time();
                time.setToNow();
                options.needVoteTime = time.toMillis(true) + 2592000000l;
                voteView1.setVisibility(View.INVISIBLE);
                ignoreVoteViews = false;
            }
        });
        rv.addView(voteView1);
    }

    /**
     * Builds the update prompt once; the null check makes repeat calls do nothing. "Update now"
     * opens the update URL and waits 2 hours before asking again, "Later" waits 24 hours; like the
     * vote delays, these are only written out by a later options.save().
     */
    private void addUpdateView() {
        if ( updateView != null ) return;
        updateView = View.inflate(this, R.layout.layout_update_soft, null);
        updateView.setVisibility(View.INVISIBLE);
        ((Button) updateView.findViewById(R.id.buttonUpdateNow)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(options.getUpdateURL());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                Time time = new Time();
                time.setToNow();
                options.needUpdateTime = time.toMillis(true) + 7200000;
                updateView.setVisibility(View.INVISIBLE);
            }
        });
        ((Button) updateView.findViewById(R.id.buttonUpdateLater)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Time time = new Time();
                time.setToNow();
                options.needUpdateTime = time.toMillis(true) + 86400000;
                updateView.setVisibility(View.INVISIBLE);
            }
        });
        ((RelativeLayout) findViewById(R.id.mainView)).addView(updateView);
    }

    /**
     * Decides which prompt to show from Options. The update prompt needs the update flag and a
     * passed needUpdateTime; the vote prompt also needs at least OPTIMAL_START_FOR_VOTE starts and
     * userDontLikeSoft false. The vote wins: if both are due, only voteView1 is shown. Example:
     * with the update flag set and both times in the past, needVote true forces needUpdate false,
     * so only voteView1 appears and ignoreVoteViews blocks further checks.
     */
    private void checkIfShowInfoWindows() {
        if (ignoreVoteViews)
            return;
        if ( options == null ) return;
        boolean needUpdate = false;
        boolean needVote = false;
        if (options.getNeedUpdateSoft()) {
            time.setToNow();
            needUpdate = time.toMillis(true) > options.needUpdateTime;
        }
        if (options.getNeedVote() && (options.mainActivityStartedNum >= OPTIMAL_START_FOR_VOTE) && (!options.userDontLikeSoft)) {
            time.setToNow();
            needVote = time.toMillis(true) > options.needVoteTime;
        }
        // At most one prompt is visible at a time, with the vote prompt taking priority.
        if (needVote) needUpdate = false;
        if (needVote) {
            voteView1.setVisibility(View.VISIBLE);
            ignoreVoteViews = true;
        } else {
            voteView1.setVisibility(View.INVISIBLE);
        }
        if (needUpdate) {
            updateView.setVisibility(View.VISIBLE);
        } else {
            updateView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Starts TrayService through startService only; the ServiceConnection built here is never
     * passed to a bind call, so its callbacks do not run.
     */
    private void startTrayService() {
        Intent intent = new Intent(MainActivity.this, TrayService.class);
        ServiceConnection sc = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {

            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };
        startService(intent);
    }




    /**
     * Shows the ad banner only for a free version without the ads-off purchase, and frees room for
     * it by giving the pager a 55 dp bottom margin. Example: on a screen with a density of 2.0 the
     * margin is 110 px. The margin is changed only when the pager sits in a LinearLayout; the
     * banner itself is shown or hidden either way.
     */
    private void refreshAppoDealViewIfNeed() {
        if (Options.DISABLE_APPODEAL) return;
        ViewGroup.LayoutParams lp = pager.getLayoutParams();
        LinearLayout.LayoutParams lp2 = null;
        if (lp instanceof LinearLayout.LayoutParams) {
            lp2 = (LinearLayout.LayoutParams) lp;
        }
        boolean show = (options.getIsFreeVersion()) &&  (options.adsOff != Options.PURCHASE_STATE.PURCHASE_STATE_ON);
        if (show){
            if (lp2 != null) {
                int pixel = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 55,
                        getResources().getDisplayMetrics()
                );
                lp2.setMargins(0, 0, 0, pixel);
                pager.setLayoutParams(lp2);
            }
        }else{
            if (lp2 != null) {
                lp2.setMargins(0, 0, 0, 0);
                pager.setLayoutParams(lp2);
            }
        }

        if (show) Appodeal.show(this, Appodeal.BANNER);
        else Appodeal.hide(this, Appodeal.BANNER);
        appodealShowing = show;
    }

    private void stopEmulator() {
    }

    /**
     * Reached from optionsListener2 whenever emulateAlarm is true, so each options event in that
     * state opens another alarm dialog.
     */
    private void startEmulator() {
        showAlarmWindow();
    }

    /**
     * окно с тревогой
     */
    private  void showAlarmWindow() {
        // Returns early on a finishing activity, since showing a dialog on a window that is going
        // away can throw.
        if (isFinishing()) return;
        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this, R.style.AlarmDialogWhite);
        alert.setView(LayoutInflater.from(MainActivity.this).inflate(R.layout.fragment_alarm, null, false));
        alert.setNegativeButton(R.string.alarm_disable_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final AlertDialog dialog =alert.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface di) {
                // Button colors are set in onShow because the dialog creates its buttons only when
                // it is shown. Only a negative button is defined, so the positive one is null and
                // skipped.
                if (dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null)
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.material_blue_800));
                if (dialog.getButton(DialogInterface.BUTTON_NEGATIVE) != null)
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor( getResources().getColor(R.color.material_blue_800));
            }
        });
        dialog.show();
    }

    /**
     * Offers a period from 1 minute to 24 hours, or until reboot. The SeekBar ranges over 0 to
     * 86340000 ms and 60000 is added to every value, so 0 becomes 1 minute and the maximum becomes
     * 86400000 ms (24 hours). Example: progress 3540000 gives 3600000 ms, one hour.
     */
    private void OnTurnOffBtnClick(View v) {
        final Dialog dialog = new Dialog(MainActivity.this);
        // Lets the dialog window stay out of the way of the input method, since it contains no
        // text input.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.setContentView(R.layout.layout_turnoff_period);
        dialog.setTitle(R.string.turn_off_title);
        final TextView lbl = (TextView) dialog.findViewById(R.id.turnoff_period_label);
        final SeekBar seek = (SeekBar) dialog.findViewById(R.id.seekBar);
        final CheckBox cbReboot = (CheckBox) dialog.findViewById(R.id.cbReboot);
        final Button btCancel = (Button) dialog.findViewById(R.id.turnoff_period_cancel);
        final Button btOk = (Button) dialog.findViewById(R.id.turnoff_period_ok);
        int maxVal = 86340000;
        seek.setMax(maxVal);
        // The label starts with its own text and shows a formatted time only once the bar moves or
        // the reboot box changes.
        lbl.setText(R.string.now);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                lbl.setText(Formatter.getTime(progress + 60000));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        cbReboot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The until-reboot choice ignores the bar, so the bar is disabled while the box is
                // checked.
                if (isChecked) {
                    seek.setEnabled(false);
                } else {
                    seek.setEnabled(true);
                }
                lbl.setText(Formatter.getTime(seek.getProgress() + 60000));
            }
        });
        // Cancel turns protection back on, undoing the switch's own click, so the switch and the
        // saved state agree again.
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                options.turnOn();
                options.turnOffUntilReboot = false;
                doSaveOptions();
                turnOffDialogShowed = false;
                dialog.dismiss();
            }
        });
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until reboot uses turnOff with INFINITE_HOURS plus the turnOffUntilReboot flag;
                // otherwise the chosen period in milliseconds is passed to turnOffByMs.
                if (cbReboot.isChecked()) {
                    options.turnOff(INFINITE_HOURS);
                    options.turnOffUntilReboot = true;
                } else {
                    int val = seek.getProgress() + 60000;
                    options.turnOffByMs(val);
                    options.turnOffUntilReboot = false;
                }
                turnOffDialogShowed = false;
                doSaveOptions();
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        // Closing by a tap outside or back only clears the flag and saves nothing, so the switch
        // stays unchecked until the next updateBSStatus or options event sets it from Options
        // again.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                turnOffDialogShowed = false;
            }
        });
        // Set before show so that updateBSStatus leaves the checkbox alone while the dialog is up.
        // Both buttons and a cancel clear it again.
        turnOffDialogShowed = true;
        dialog.show();
    }

    /**
     * Saves Options first, then raises its update event so optionsListener resets the switch and
     * banner from the saved state. When appOff is false it also sends ACTION_STOP_PHONE_LISTENER
     * to TrayService.
     */
    private void doSaveOptions() {
        options.save();
        options.raiseUpdateEvent();
        if (!options.appOff) {
            Intent intent = new Intent(MainActivity.this, TrayService.class);
            intent.setAction(TrayService.ACTION_STOP_PHONE_LISTENER);
            startService(intent);
        }
    }

    /**
     * вызов после разрешения запрос
     */
    public interface AfterPermissionListener {
        /**
         * action called after permission is granted
         */
        void afterPermissGranted();

        /**
         * action called after permission is denied
         */
        void afterPermissDenied();
    }

    /**
     * Each dialog reference guards against stacking: a dialog is built only while its field is
     * null.
     */
    AlertDialog powerSaveDialog, stopDialog, permissionDialog;


    /**
     * Called from onCreate before the options field is set, so it reads Options.getInstance
     * directly.
     */
    private void checkPowerPermission(Context context) {

        // isIgnoringBatteryOptimizations needs API 23. Mode 1 is used when battery saver is on,
        // mode 2 otherwise, and each only when the app is not exempt and the user has not chosen
        // "never ask again".
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M && !Options.getInstance(context).powerSaveNeverAskAgain) {
            String packageName = context.getPackageName();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm.isPowerSaveMode()) {
                if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                    Log.d("mylog900","pm.isPowerSaveMode() = true isIgnoringBatteryOptimizations = false showPowerSaveAlert");
                    showPowerSaveAlert(1);
                }
            } else {
                if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                    Log.d("mylog900","pm.isPowerSaveMode() = false isIgnoringBatteryOptimizations = false showPowerSaveAlert");
                    showPowerSaveAlert(2);
                }
            }
        }
    }

    /**
     * Span passed to turnOff for the until-reboot choice instead of a chosen period.
     */
    private final int INFINITE_HOURS = 10000;

    /**
     *
     * @param mode 1 - battery saver settings, 2 - battery optimization settings
     */
    private void showPowerSaveAlert(final int mode) {
        // The dialog is built once per activity instance and the field is never reset, so the mode
        // of the first call decides the message and settings target for the life of this activity.
        if (powerSaveDialog == null) {

            AlertDialog.Builder alert = new AlertDialog.Builder(this );

            String alertMessage;
            if(mode == 1){
                alertMessage = getString(R.string.powersave_alert_mode1_message);
            }else{
                alertMessage = getString(R.string.powersave_alert_mode2_message);
            }
            // Three choices: the positive button opens settings, the negative one only closes the
            // dialog, and the neutral one stores powerSaveNeverAskAgain so that
            // checkPowerPermission stops asking.
            powerSaveDialog = alert.setTitle(getString(R.string.title_activity_alarm))
                    .setMessage(alertMessage)
                    .setPositiveButton(getString(R.string.powersave_go_to_settings), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {


                            Intent intent;
                            // fall back to the general settings screen if the specific one can't be opened
                            if(mode == 1){
                                try {
                                    // Some devices have no activity for this action; startActivity
                                    // then throws and the general settings screen is opened
                                    // instead.
                                    intent = new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS);
                                    startActivity(intent);
                                } catch (Exception e) {
                                    intent = new Intent(Settings.ACTION_SETTINGS);
                                    startActivity(intent);
                                    e.printStackTrace();
                                }
                            }else{
                                try {
                                    intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                                    startActivity(intent);
                                } catch (Exception e) {
                                    intent = new Intent(Settings.ACTION_SETTINGS);
                                    startActivity(intent);
                                    e.printStackTrace();
                                }
                            }
                        }
                    })
                    .setNegativeButton(getString(R.string.powersave_ok), null)
                    .setNeutralButton(getString(R.string.powersave_never_ask_again), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Uses the options field, which onCreate has set by the time the user
                            // can press this button.
                            options.powerSaveNeverAskAgain = true;
                            options.save();
                        }
                    })
                    .create();

            try {
                // A failed show is logged to Crashlytics instead of crashing the screen.
                powerSaveDialog.show();
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Whatever the result, the whole chain restarts from the location step; each step
        // re-checks its permissions and moves on once they are granted.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        requestLocationPermission();
    }


    /**
     * Removes the dismiss listener before cancelling, so that closing the dialog from code does
     * not finish the activity.
     */
    public void hideStopAlert() {
        if (stopDialog != null) {
            stopDialog.setOnDismissListener(null);
            stopDialog.cancel();
            stopDialog = null;
        }
    }

    /**
     * Dismissing this dialog finishes the activity. A user cancel (back or an outside tap) first
     * clears that listener in onCancel, so only a dismiss that is neither a cancel nor started by
     * hideStopAlert ends the screen.
     */
    public void showStopAlert() {
        if (stopDialog == null) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            stopDialog = alert.setTitle(getString(R.string.title_activity_alarm))
                    .setMessage(getString(R.string.permissions_error))
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    })
                    .create();
            stopDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (stopDialog != null) {
                        stopDialog.setOnDismissListener(null);
                    }
                }
            });
            stopDialog.show();
        }
    }


    /**
     * Filled once in onCreate; index equals page id, tab index and pager position.
     */
    private List<PageDescriptor> pages = new ArrayList<PageDescriptor>(PAGE_COUNT);


    /**
     * Ties a page id and title to its fragment; the id also becomes the tab tag, and both values
     * are stored in the fragment's arguments under page_id and page_title.
     */
    private class PageDescriptor {
        public int id;
        public String title, tag;
        public PageFragment fragment = null;
        public PageDescriptor(int _id, String _title, PageFragment f){
            id = _id;
            title = _title;
            tag = String.valueOf(id);
            fragment = f;
            Bundle args = new Bundle();
            args.putInt("page_id", id);
            args.putString("page_title", title);
            f.setArguments(args);
        }
    }

    /**
     * Адаптер для управления вкладками
     */
    private class PagerAdapter extends FragmentPagerAdapter {
        /**
         * FragmentPagerAdapter keeps fragments once created, so getItem returns the same instances
         * stored in pages.
         */
        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return pages.get(position).fragment;
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }
    }

    /** настройки приложения */
    private Options options;

    /**
     * phone is only set here, once all the permissions are granted. Until then it stays null,
     * and phoneListener is not registered.
     */
    private void afterPermissionGranted()
    {
        startTrayService();
        phone = Device.getInstance(getApplicationContext());
        phone.addUpdateListener(phoneListener);
    }

    /**
     * Full list checked by isAllPermissionGranted. The requesting chain uses the three smaller
     * arrays below and does not ask for RECEIVE_BOOT_COMPLETED.
     */
    public static final String[] permStr = {
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.RECEIVE_BOOT_COMPLETED
        };
    public static final String[] permStrLocation =   {android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION};
    public static final String[] permStrPhoneState = {android.Manifest.permission.READ_PHONE_STATE};
    public static final String[] permStrWriteExternal = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Returns true only if no permission in permStr is reported as not granted. A permission whose
     * check throws is logged and leaves the result unchanged.
     */
    public static boolean isAllPermissionGranted(Context context)
    {
        boolean success = true;
        for (String permission : permStr) {
            try {
                if ( ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED ) {
                    success = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
        return success;
    }

    /**
     * Maps a permission to its explanation string; both location permissions share one text, and
     * an unknown permission is returned as its raw name.
     */
    private String permissionToExtraMessage(@NonNull String permission)
    {
        if (permission.equals(android.Manifest.permission.ACCESS_COARSE_LOCATION) ||
            permission.equals(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            return getString(R.string.permission_descr_coarse_location);
        } else if (permission.equals(android.Manifest.permission.READ_PHONE_STATE)) {
            return getString(R.string.permission_descr_phone_state);
        } else if (permission.equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return getString(R.string.permission_descr_external_storage);
        } else if (permission.equals(android.Manifest.permission.RECEIVE_BOOT_COMPLETED)) {
            return getString(R.string.permission_receive_boot_completed);
        }
        return permission;
    }

    /**
     * Collects the permissions from permStrings that are not yet granted and, if there are any,
     * shows one non-cancelable dialog that lists why they are needed. OK asks the system for the
     * whole array under requestCode, and the answer comes back through onRequestPermissionsResult;
     * Cancel reports denial. With nothing missing, afterPermissGranted runs at once.
     */
    public void requestPermission(final String[] permStrings, final int requestCode, final AfterPermissionListener afterPermissionListener)
    {
        List<String> needRequestList = new ArrayList<>();
        for (String permission : permStrings) {
            try {
                if ( ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED ) {
                    needRequestList.add(permission);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
        String completeMessage = "";
        for (int i = 0; i < needRequestList.size(); i++) {
            String permission = needRequestList.get(i);
            // Coarse location is left out of the text because fine location adds the same line. So
            // if only coarse location is missing, the message stays empty and the granted path
            // runs.
            if (!permission.equals(android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                String permissionMessage = permissionToExtraMessage(permission);
                completeMessage += "\n" + "   " + permissionMessage;
            }
        }
        if ( !completeMessage.isEmpty() ) {
            // Skips a new dialog while one is still open; both the dismiss and the cancel
            // listeners clear the field, so the next request can show it again.
            if (permissionDialog == null) {
                permissionDialog = new AlertDialog.Builder(this)
                        .setMessage(completeMessage)
                        .setCancelable(false)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                permissionDialog = null;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionDialog = null;
                            }
                        })
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(MainActivity.this, permStrings, requestCode);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (afterPermissionListener != null) {
                                    afterPermissionListener.afterPermissDenied();
                                }
                            }
                        })
                        .show();
            }
        } else {
            if (afterPermissionListener != null) {
                afterPermissionListener.afterPermissGranted();
            }
        }
    }

    /**
     * First link of the chain. Each step asks for its own permissions, then on success hides the
     * stop alert and starts the next step; any denial shows the stop alert.
     */
    public void requestLocationPermission()
    {
        requestPermission(permStrLocation, 1, new AfterPermissionListener() {
            @Override
            public void afterPermissGranted() {
                hideStopAlert();
                requestPhoneStatePermission();
            }

            @Override
            public void afterPermissDenied() {
                showStopAlert();
            }
        });
    }

    public void requestPhoneStatePermission()
    {
        requestPermission(permStrPhoneState, 2, new AfterPermissionListener() {
            @Override
            public void afterPermissGranted() {
                hideStopAlert();
                requestWriteExternalPermission();
            }

            @Override
            public void afterPermissDenied() {
                showStopAlert();
            }
        });
    }

    public void requestWriteExternalPermission()
    {
        // Last link: when storage access is granted, afterPermissionGranted starts the service and
        // subscribes to Device updates.
        requestPermission(permStrWriteExternal, 3, new AfterPermissionListener() {
            @Override
            public void afterPermissGranted() {
                hideStopAlert();
                afterPermissionGranted();
            }

            @Override
            public void afterPermissDenied() {
                showStopAlert();
            }
        });
    }

    @Override
    protected void onResumeFragments() {
        // Starts the permission chain on every resume, so returning from the system permission
        // screen or from settings re-checks everything.
        requestLocationPermission();
        super.onResumeFragments();
    }

    /**
     * Reports a vote to the app's API with a GET request carrying the user's email, URL-encoded,
     * in the user parameter. The response is ignored and any failure is only printed.
     */
    private class VoteTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            HttpClient httpclient = new DefaultHttpClient();
            String apiURL = options.buildApiURL(Options.API_SERVICE_TYPE.DO_VOTE);
            String voteURLStr = apiURL + String.format("?user=%s", Uri.encode(options.getUserEmail()));
            HttpGet httpget = new HttpGet(voteURLStr);
            try {
                httpclient.execute(httpget);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Keeps the off switch and the banner in line with Options after every update event, including
     * the ones raised by doSaveOptions.
     */
    private Options.OptionsListener optionsListener = new Options.OptionsListener() {
        @Override
        public void onChanged(Options o) {
            chkTurnOff.setChecked(!options.isTurnedOff());
            refreshAppoDealViewIfNeed();
        }
    };

    /**
     * Opens the alarm dialog whenever emulateAlarm is set, shows the purchase button only while
     * something is left to buy, and refreshes the banner.
     */
    private Options.OptionsListener optionsListener2 = new Options.OptionsListener() {
        @Override
        public void onChanged(Options o) {
            if (o.emulateAlarm) {
                startEmulator();
            } else {
                stopEmulator();
            }
            if (o.isPurchasesEmpty()) {
                btnPurchases.setVisibility(View.GONE);
            } else {
                btnPurchases.setVisibility(View.VISIBLE);
            }
            refreshAppoDealViewIfNeed();
        }
    };

    /**
     * Receives the local ACTION_SHOW_ALARM broadcast registered in initListeners and opens the
     * alarm dialog, which itself returns early if the activity is finishing.
     */
    private BroadcastReceiver bReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ( intent.getAction().equals(ACTION_SHOW_ALARM) ) {
                showAlarmWindow();
            }
        }
    };
}
