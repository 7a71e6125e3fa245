/*
 * Shows cellular network, SIM and detection statistics on an info page and refreshes them on
 * demand. onCreateView inflates the layout, caches each value view in a field, wires the
 * privacy-policy link and the extra SIM info button, and only then sets initialized. update()
 * posts a runnable that reads the phone object and its LogManager statistic and writes formatted
 * text into those cached views. update() has no effect until onCreateView has run, or while
 * ignorePhoneListeners is true. The SIM dialog reads the same phone object at the moment it is
 * clicked.
 */
package kz.brivalin.antispy;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import core.AntiSpyApplication;

import phone.Device;
import phone.LogManager;

/**
 * Page fragment whose views mirror the phone state; the phone and options objects it reads are
 * used here but not declared in this class.
 */
public class InfoFragmentTest extends PageFragment {

    private Button btn_showMoreInfoAboutSim;

    private TextView lac;
    private TextView cid;
    private TextView lcid;
    private TextView rnc;
    private TextView mcc;
    private TextView mnc;
    private TextView op;
    private TextView dbm_tv;

    private TextView ph_typ;
    private TextView imei;
    private TextView net_typ;
    private TextView country;
    private TextView sim_op;
    private TextView sim_ser;
    private TextView imsi;
    private TextView op_code;
    private TextView data_act;
    private TextView data_state;

    private TextView lat;
    private TextView lng;
    private TextView period;
    private TextView timerange;

    private View timerange_row;

    private TextView appWorkTime;
    private TextView totalBsCount;
    private TextView fakeBsCount;
    private TextView bsDelayMinMax;
    private TextView fakeBsTimeAgo;
    private TextView warnOpenBtsCount;
    private TextView newBsCount;
    private TextView areaFakeBsCount;

    private TextView privacyPolicyLink;

    /**
     * Kept from onCreateView so the SIM dialog can inflate its own layout later, outside that
     * call.
     */
    LayoutInflater mainInflater;

    /**
     * Public switch checked at the start of each queued refresh; while true, update() leaves every
     * view unchanged.
     */
    public boolean ignorePhoneListeners = false;
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds the fragment, and update() work runs there.
     */
    Handler handler = new Handler();


    /**
     * Set only after every view field is assigned, so the refresh runnable never touches a null
     * view.
     */
    private boolean initialized = false;

    /**
     * Application resources, used by the refresh code for strings that are joined with numbers.
     */
    Resources resources = null;

    /**
     * Inflates the page, looks up each value view once, and sets the link and button handlers
     * before marking the fragment ready.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mainInflater = inflater;

        View rootView = inflater.inflate(R.layout.fragment_info_new, container, false);

        resources = AntiSpyApplication.getContext().getResources();

        btn_showMoreInfoAboutSim = (Button) rootView.findViewById(R.id.btn_showMoreInfoAboutSim);

        timerange_row = rootView.findViewById(R.id.TimeRangeRow);
        lac = (TextView) rootView.findViewById(R.id.LACValue);
        cid = (TextView) rootView.findViewById(R.id.CIDValue);
        lcid = (TextView) rootView.findViewById(R.id.LCIDValue);
        rnc = (TextView) rootView.findViewById(R.id.RNCValue);
        mcc = (TextView) rootView.findViewById(R.id.MCCValue);
        mnc = (TextView) rootView.findViewById(R.id.MNCValue);
        op = (TextView) rootView.findViewById(R.id.ProviderValue);
        dbm_tv = (TextView) rootView.findViewById(R.id.DbmLabel);
        ph_typ = (TextView) rootView.findViewById(R.id.PhoneTypeValue);
        imei = (TextView) rootView.findViewById(R.id.IMEIValue);
        net_typ = (TextView) rootView.findViewById(R.id.NTypeValue);
        country = (TextView) rootView.findViewById(R.id.CountryValue);
        sim_op = (TextView) rootView.findViewById(R.id.OperatorIDValue);
        sim_ser = (TextView) rootView.findViewById(R.id.SerialValue);
        imsi = (TextView) rootView.findViewById(R.id.IMSIValue);
        op_code = (TextView) rootView.findViewById(R.id.ProviderCodeValue);
        data_act = (TextView) rootView.findViewById(R.id.DataActValue);
        data_state = (TextView) rootView.findViewById(R.id.DataStatusValue);
        lat = (TextView) rootView.findViewById(R.id.LatValue);
        lng = (TextView) rootView.findViewById(R.id.LngValue);
        period = (TextView) rootView.findViewById(R.id.BSPeriodValue);
        timerange = (TextView) rootView.findViewById(R.id.BSTimeRangeValue);

        appWorkTime = (TextView) rootView.findViewById(R.id.AppWorkTime);
        totalBsCount = (TextView) rootView.findViewById(R.id.TotalBaseStations);
        fakeBsCount = (TextView) rootView.findViewById(R.id.FakeBsCount);
        bsDelayMinMax = (TextView) rootView.findViewById(R.id.BsDelayMinMax);
        fakeBsTimeAgo = (TextView) rootView.findViewById(R.id.FakeBsTimeAgo);
        warnOpenBtsCount = (TextView) rootView.findViewById(R.id.WarnOpenBtsCount);
        newBsCount = (TextView) rootView.findViewById(R.id.NewBsCount);
        areaFakeBsCount = (TextView) rootView.findViewById(R.id.AreaFakeBsCount);

        privacyPolicyLink = (TextView) rootView.findViewById(R.id.PrivacyPolicyLink);
        // ORs the underline flag into the current paint flags, so the other flags already on the
        // text stay as they are.
        privacyPolicyLink.setPaintFlags(privacyPolicyLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        privacyPolicyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the policy address in any app that handles ACTION_VIEW; if none is
                // installed, the exception is caught and a short toast is shown instead of
                // crashing.
                try
                {
                    String url = v.getResources().getString(R.string.privacy_policy_url);
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                }
                catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), v.getResources().getString(R.string.privacy_policy_url_not_found), Toast.LENGTH_SHORT).show();
                }
            }
        });





        // Must stay after all findViewById calls: update() returns early until this flag is true.
        initialized = true;



        setClickers();


        return rootView;
    }

    /**
     * Wires the button that opens a dialog with SIM and handset details.
     */
    private void setClickers() {

        btn_showMoreInfoAboutSim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Builds a new dialog on each click, so it always shows the phone values current
                // at that moment.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogWhite);

                View view = mainInflater.inflate(R.layout.fragment_info_more, null, false);


                // Uppercases the stored country code, for example "kz" becomes "KZ"; a missing
                // phone or code shows the empty placeholder.
                if (phone != null && phone.CountryISO != null) {
                    ((TextView) view.findViewById(R.id.SimCountry)).setText(phone.CountryISO.toUpperCase());
                } else {
                    ((TextView) view.findViewById(R.id.SimCountry)).setText(R.string.empty_value);
                }

                // With no phone object, all five fields get the empty placeholder, so the dialog
                // never shows stale or blank text.
                if (phone != null) {
                    ((TextView) view.findViewById(R.id.SimOperator)).setText(phone.SimOperator);
                    ((TextView) view.findViewById(R.id.SimImsi)).setText(phone.IMSI);
                    ((TextView) view.findViewById(R.id.SimSerial)).setText(phone.SimSerial);
                    ((TextView) view.findViewById(R.id.PhoneType)).setText(Formatter.phoneType2Str(phone.PhoneType));
                    ((TextView) view.findViewById(R.id.PhoneImei)).setText(phone.IMEI);
                } else {
                    ((TextView) view.findViewById(R.id.SimOperator)).setText(R.string.empty_value);
                    ((TextView) view.findViewById(R.id.SimImsi)).setText(R.string.empty_value);
                    ((TextView) view.findViewById(R.id.SimSerial)).setText(R.string.empty_value);
                    ((TextView) view.findViewById(R.id.PhoneType)).setText(R.string.empty_value);
                    ((TextView) view.findViewById(R.id.PhoneImei)).setText(R.string.empty_value);
                }




                builder.setView(view);
                builder.setTitle(R.string.info_more);
                // Only a negative button is added; it just dismisses the dialog.
                builder.setNegativeButton(R.string.alarm_disable_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                final AlertDialog dialog = builder.create();
                // Buttons exist only once the dialog is shown, so the tint is applied in the show
                // listener. getButton returns null for a button that was never set, which is why
                // the positive one is checked.
                dialog.setOnShowListener( new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.material_blue_800));
                        }
                        if (dialog.getButton(AlertDialog.BUTTON_NEGATIVE) != null) {
                            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.material_blue_800));
                        }
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Queues the refresh instead of running it inline, so all view writes happen on the handler's
     * thread no matter who calls update().
     */
    @Override
    public void update() {

        handler.post(new Runnable() {
            @Override
            public void run() {

                // Skips the whole refresh if there is no phone yet, the views are not bound, or
                // refreshing is paused.
                if (phone == null || !initialized || ignorePhoneListeners) {
                    return;
                }

                Location location;
                String mcc_mnc = "";
                boolean netEnabled;
                boolean hasLocation;

                int lacValue = -1;
                int cidValue = -1;
                CdmaCellLocation cdmaLocation = null;
                GsmCellLocation gsmLocation = null;

                // Network availability is taken from whether a cell location is known, and that
                // result is written back to the shared phone object.
                netEnabled = phone.CellInfo != null;
                phone.NetworkEnable = netEnabled;


                hasLocation = phone.isLocationEnabled;
                if (hasLocation) {
                    location = phone.location;
                }

                // A valid level is shown with two decimals, for example -85.5 as "-85.50 dBm". The
                // invalid sentinel hides the label but keeps its layout space.
                if (phone.LevelDBm != Device.INVALID_LEVEL_DBM) {
                    dbm_tv.setVisibility(View.VISIBLE);

                    dbm_tv.setText(String.format("%.2f dBm", phone.LevelDBm));
                }
                else {
                    if (phone.NetworkEnable) {
                        dbm_tv.setVisibility(View.INVISIBLE);
                    }
                    else {
                        dbm_tv.setVisibility(View.INVISIBLE);
                    }
                }






                LogManager.Statistic statistic = phone.getStatistic();

                LogManager log = phone.log;
                // Without a log or any statistic, the five log-based fields show placeholders. The
                // counters further down are still filled if a statistic object exists.
                if (log == null || statistic == null || statistic.isEmpty()) {
                    //noinspection ResourceType
                    appWorkTime.setText(R.string.empty_value);
                    totalBsCount.setText(R.string.empty_value);
                    fakeBsCount.setText(R.string.empty_value);
                    bsDelayMinMax.setText(R.string.empty_value);
                    fakeBsTimeAgo.setText(R.string.empty_value);
                }
                else {
                    // When the app is switched off, the line shows the time left until it turns on
                    // again; otherwise it shows the uptime since the recorded start stamp.
                    int app_workTime_fromStart;
                    if (options.isTurnedOff()) {
                        // The turn-on time minus now, divided by 1000, gives the seconds
                        // remaining; a turn-on 90,000 ms ahead gives 90.
                        int seconds = (int) ((options.turnOnTime.toMillis(true) - System.currentTimeMillis()) / 1000);
                        appWorkTime.setText(String.format("%s %s", resources.getString(R.string.turned_off_for), Formatter.getDelay(seconds, AntiSpyApplication.getContext(), true, false)));
                    }
                    else {
                        // the statistic stamps are in seconds
                        app_workTime_fromStart = (int) (System.currentTimeMillis() / 1000 - statistic.getAppStartStamp());
                        appWorkTime.setText(Formatter.getDelay(app_workTime_fromStart, AntiSpyApplication.getContext(), false, false));

                    }
                    // Two lines: distinct base stations counted, then the number of entries in the
                    // switch history.
                    totalBsCount.setText(String.format(
                            "%s\n%s",
                            String.format("%d %s", statistic.getTotalBsCount(), resources.getString(R.string.base_stations)),
                            String.format("%d %s", log.history.size(), resources.getString(R.string.bs_switches))
                    ));

                    fakeBsCount.setText(String.format("%d", statistic.getFakeBsCount()));
                    // Longest and shortest time spent on one base station, each passed through the
                    // shared delay formatter.
                    bsDelayMinMax.setText(String.format("Max t = %s sec\nMin t = %s sec",
                            Formatter.getDelay(statistic.getMaxBsDuration(), AntiSpyApplication.getContext(), true, true),
                            Formatter.getDelay(statistic.getMinBsDuration(), AntiSpyApplication.getContext(), true, true))
                    );

                    // A stamp of zero or less means no suspicious station was recorded, so "not
                    // found" is shown. Otherwise the age is now in seconds minus the stamp, for
                    // example 1000 seconds ago.
                    if (statistic.getLastFakeBsStamp() > 0) {
                        int delta = (int) (System.currentTimeMillis() / 1000 - statistic.getLastFakeBsStamp());
                        fakeBsTimeAgo.setText(String.format("%s %s", Formatter.getDelay(delta, AntiSpyApplication.getContext(), false, false), resources.getString(R.string.ago)));
                    }
                    else {
                        fakeBsTimeAgo.setText(R.string.not_find);
                    }

                }

                if (statistic != null) {
                    // Shown as warnings over checks, for example 2 / 15 followed by the
                    // database-update label.
                    warnOpenBtsCount.setText(String.format("%d / %d %s", statistic.getWarnOpenbtsCount(), statistic.getWarnOpenbtsCheckCount(), resources.getString(R.string.dbupdates_count)));
                    newBsCount.setText(String.valueOf(statistic.getNewBsCount()));
                    // A negative area count is treated as unknown and shows the placeholder. Zero
                    // is grey, and any positive count is yellow.
                    if (statistic.getAreaFakeBsCount() >= 0) {
                        areaFakeBsCount.setText(String.valueOf(statistic.getAreaFakeBsCount()));
                        if (statistic.getAreaFakeBsCount() == 0) {
                            areaFakeBsCount.setTextColor(Color.GRAY);
                        }
                        else {
                            areaFakeBsCount.setTextColor(Color.YELLOW);
                        }
                    }
                    else {
                        areaFakeBsCount.setText(R.string.empty_value);
                        areaFakeBsCount.setTextColor(Color.GRAY);
                    }
                }



                ph_typ.setText(Formatter.phoneType2Str(phone.PhoneType));


                // Detailed cell fields are filled only for GSM, UMTS or LTE phones with a known
                // cell location. Otherwise each label falls back to its bare prefix or the
                // placeholder.
                if (!(phone.PhoneType == Device.PHONE_TYPE.GSM || phone.PhoneType == Device.PHONE_TYPE.UMTS || phone.PhoneType == Device.PHONE_TYPE.LTE) || !netEnabled) {
                    net_typ.setText(R.string.empty_value);
                    lac.setText("LAC");
                    data_act.setText(R.string.empty_value);
                    data_state.setText(R.string.empty_value);
                    mcc.setText("MCC");
                    mnc.setText("MNC");
                    op.setText(R.string.empty_value);
                    op_code.setText(R.string.empty_value);
                    lcid.setText("LCID ");
                    cid.setText("CID ");
                    rnc.setText("RNC ");

                } else {
                    // Holds the joined country and network code; it is split further down.
                    mcc_mnc = phone.MCC_MNC;





                    // Only a GSM location yields LAC and CID. For a CDMA location both keep their
                    // -1 defaults, so the label reads "LAC -1".
                    if (phone.CellInfo instanceof GsmCellLocation) {
                        gsmLocation = (GsmCellLocation) phone.CellInfo;
                        lacValue = gsmLocation.getLac();
                        cidValue = gsmLocation.getCid();
                    } else if (phone.CellInfo instanceof CdmaCellLocation) {
                        cdmaLocation = (CdmaCellLocation) phone.CellInfo;
                    }

                    net_typ.setText(Formatter.NetworkType2Str(phone.NetworkType));
                    lac.setText("LAC " + lacValue);

                    if (phone.PhoneType == Device.PHONE_TYPE.UMTS) {
                        //----------------------------------------
                        //для UMTS


                        lcid.setText("LCID " + cidValue); //iCell



                        // The low 16 bits are the cell identity and the bits above are the
                        // controller id. For example, 1310820 splits into CID 100 and RNC 20; a
                        // default of -1 gives CID 65535 and RNC -1, because >> keeps the sign.
                        int ci = 0xFFFF & cidValue;
                        int rncValue = cidValue >> 16;


                        cid.setText("CID " + ci); //Сell identity
                        rnc.setText("RNC " + rncValue); //Radio Network Controller



                    } else {

                        lcid.setText("LCID " + resources.getString(R.string.empty_value));
                        // Outside UMTS the raw cell id is written without the "CID " prefix, and
                        // LCID and RNC get placeholders.
                        cid.setText(String.valueOf(cidValue));
                        rnc.setText("RNC " + resources.getString(R.string.empty_value));

                    }

                    data_act.setText(Formatter.DataActivity2Str(phone.DataActivity));
                    data_state.setText(Formatter.DataState2Str(phone.DataState));
                    // The first three characters are the country code and the rest the network
                    // code, for example "40101" gives MCC 401 and MNC 01. A string of three
                    // characters or fewer falls to the placeholders.
                    if (mcc_mnc.length() > 3) {
                        mcc.setText("MCC " + mcc_mnc.substring(0, 3));
                        mnc.setText("MNC " + mcc_mnc.substring(3));

                        op.setText(phone.OperatorName);
                        // The provider code field repeats the network-code part of the string, not
                        // the full pair.
                        op_code.setText(mcc_mnc.substring(3));
                    } else {
                        mcc.setText("MCC " + resources.getString(R.string.empty_value));
                        mnc.setText("MNC " + resources.getString(R.string.empty_value));
                        op.setText(R.string.empty_value);
                        op_code.setText(R.string.empty_value);
                    }


                }

            }
        });
    }
}
