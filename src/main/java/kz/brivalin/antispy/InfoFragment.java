/*
 * Shows a snapshot of the phone's state on one page: its location, device and SIM identifiers,
 * serving cell and signal level. The data is read from the phone object inherited from
 * PageFragment. onCreateView inflates the layout, caches every view it needs and then sets
 * initialized. update() copies values from phone into those views, formatting them through
 * Formatter. update() does nothing until onCreateView has run, while phone is null, or while
 * ignorePhoneListeners is set.
 */
package kz.brivalin.antispy;

import android.os.Bundle;
import android.telephony.gsm.GsmCellLocation;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import phone.Device;

public class InfoFragment extends PageFragment {
    /**
     * These views are cached by onCreateView and stay null until then, which is why update()
     * checks initialized before using them.
     */
    private TextView lat, lng, location_provider;
    private TextView period, lac, cid, cidTitle, mcc, mnc, op, op_code, lvl, imsi, imei, net_typ, country, data_act, data_state, sim_op, sim_ser, ph_typ, lvlTitle, dbm_tv;
    private TextView timerange;
    private View timerange_row;


    /**
     * When true, update() returns without touching any view, so the displayed values stay frozen.
     */
    public boolean ignorePhoneListeners = false;
    private boolean initialized = false;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(
                inflater,
                container,
                savedInstanceState);
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        final View view = inflater.inflate(R.layout.fragment_info, container, false);

        timerange_row = view.findViewById(R.id.TimeRangeRow);
        lac = (TextView) view.findViewById(R.id.LACValue);
        cid = (TextView) view.findViewById(R.id.CIDValue);
        cidTitle = (TextView) view.findViewById(R.id.CIDLabel);
        mcc = (TextView) view.findViewById(R.id.MCCValue);
        mnc = (TextView) view.findViewById(R.id.MNCValue);
        op = (TextView) view.findViewById(R.id.ProviderValue);
        lvl = (TextView) view.findViewById(R.id.LvlValue);
        lvlTitle = (TextView) view.findViewById(R.id.LevelTitle);
        dbm_tv = (TextView) view.findViewById(R.id.DbmLabel);
        ph_typ = (TextView) view.findViewById(R.id.PhoneTypeValue);
        imei = (TextView) view.findViewById(R.id.IMEIValue);
        net_typ = (TextView) view.findViewById(R.id.NTypeValue);
        country = (TextView) view.findViewById(R.id.CountryValue);
        sim_op = (TextView) view.findViewById(R.id.OperatorIDValue);
        sim_ser = (TextView) view.findViewById(R.id.SerialValue);
        imsi = (TextView) view.findViewById(R.id.IMSIValue);
        op_code = (TextView) view.findViewById(R.id.ProviderCodeValue);
        data_act = (TextView) view.findViewById(R.id.DataActValue);
        data_state = (TextView) view.findViewById(R.id.DataStatusValue);
        lat = (TextView) view.findViewById(R.id.LatValue);
        lng = (TextView) view.findViewById(R.id.LngValue);
        location_provider = (TextView) view.findViewById(R.id.LocationProvider);
        period = (TextView) view.findViewById(R.id.BSPeriodValue);
        timerange = (TextView) view.findViewById(R.id.BSTimeRangeValue);


        // This is set only after every view field has been assigned, so update() never reaches a
        // null view.
        initialized = true;
        return view;
    }


    @Override
    public void update() {
        // The early return keeps update() from using phone or the cached views before both exist.
        if (phone == null
                || !initialized
                || ignorePhoneListeners
                ) {
            return;
        }

        // Coordinates are shown only when location is enabled and a fix exists. Otherwise all
        // three fields get the placeholder value.
        if (phone.isLocationEnabled && phone.location != null) {
            location_provider.setText(Formatter.formatLocationProvider(phone.location.getProvider()));
            lat.setText("Lat: " + Formatter.formalLocationCoordinate(phone.location.getLatitude()));
            lng.setText("Lng: " + Formatter.formalLocationCoordinate(phone.location.getLongitude()));
        } else {
            location_provider.setText(R.string.empty_value);
            lat.setText(R.string.empty_value);
            lng.setText(R.string.empty_value);
        }

        // The time-range row is always hidden by this method.
        timerange_row.setVisibility(View.INVISIBLE);

        // A PeriodMillis of 0 hides the period field. Otherwise the value is formatted by
        // Formatter.getTime.
        if (phone.PeriodMillis == 0) {
            period.setVisibility(View.INVISIBLE);
        } else {
            period.setText(Formatter.getTime(phone.PeriodMillis));
            period.setVisibility(View.VISIBLE);
        }

        /*Устройство*/
        ph_typ.setText(Formatter.phoneType2Str(phone.PhoneType));
        imei.setText(phone.IMEI);
        imsi.setText(phone.IMSI);
        sim_op.setText(phone.SimOperator);
        sim_ser.setText(phone.SimSerial);
        /*Устройство END*/

        /*Услуга*/
        country.setText(phone.CountryISO);
        // GSM, UMTS and LTE are treated alike. When one of these is reported and the network is
        // enabled, phone.CellInfo must be a non-null GsmCellLocation, or the cast or getLac()
        // throws.
        if (((phone.PhoneType == Device.PHONE_TYPE.GSM) || (phone.PhoneType == Device.PHONE_TYPE.UMTS) || (phone.PhoneType == Device.PHONE_TYPE.LTE)) && phone.NetworkEnable) {
            GsmCellLocation location = (GsmCellLocation) phone.CellInfo;
            final String MCC_MNC = phone.MCC_MNC;
            net_typ.setText(Formatter.NetworkType2Str(phone.NetworkType));
            lac.setText(String.valueOf(location.getLac()));
            if (phone.PhoneType == Device.PHONE_TYPE.UMTS) {
                cidTitle.setText(R.string.sac);
                int sac = location.getCid();
                // A UMTS cell value packs the cell id into the low 16 bits and the RNC above them.
                // For example, 1223629 (0x12ABCD) is shown as "1223629 (CID: 43981 RNC: 18)".
                cid.setText(String.format("%d (CID: %d RNC: %d)", sac, sac & 0xFFFF, sac >> 16));
            } else {
                cidTitle.setText(R.string.cid);
                cid.setText(String.valueOf(location.getCid()));
            }
            data_act.setText(Formatter.DataActivity2Str(phone.DataActivity));
            data_state.setText(Formatter.DataState2Str(phone.DataState));
            // The first three characters are the MCC and the rest is the MNC, so "12345" shows MCC
            // "123" and MNC "45". op_code also shows only the MNC part. A code of three characters
            // or fewer gets placeholders instead.
            if (MCC_MNC.length() > 3) {
                mcc.setText(MCC_MNC.substring(0, 3));
                mnc.setText(MCC_MNC.substring(3));
                op.setText(phone.OperatorName);
                op_code.setText(MCC_MNC.substring(3));
            } else {
                mcc.setText(R.string.empty_value);
                mnc.setText(R.string.empty_value);
                op.setText(R.string.empty_value);
                op_code.setText(R.string.empty_value);
            }
        } else {
            // Without a GSM-family type or an enabled network, every service field shows the
            // placeholder value.
            net_typ.setText(R.string.empty_value);
            lac.setText(R.string.empty_value);
            cid.setText(R.string.empty_value);
            data_act.setText(R.string.empty_value);
            data_state.setText(R.string.empty_value);
            mcc.setText(R.string.empty_value);
            mnc.setText(R.string.empty_value);
            op.setText(R.string.empty_value);
            op_code.setText(R.string.empty_value);
        }

        /*Услуга END*/

        /*Активное соединение*/
        if (phone.LevelDBm != Device.INVALID_LEVEL_DBM) {
            lvlTitle.setVisibility(View.VISIBLE);
            lvl.setVisibility(View.VISIBLE);
            lvl.setText(String.format("%.2f ", phone.LevelDBm));
            dbm_tv.setVisibility(View.VISIBLE);
        } else {
            if (phone.NetworkEnable) {
                lvl.setVisibility(View.INVISIBLE);
                lvlTitle.setVisibility(View.INVISIBLE);
                dbm_tv.setVisibility(View.INVISIBLE);
            } else {
                lvl.setVisibility(View.VISIBLE);
                lvl.setText(R.string.signal_not_detectable);
                dbm_tv.setVisibility(View.INVISIBLE);
                lvlTitle.setVisibility(View.INVISIBLE);
            }
        }
        /*Активное соединение END*/

    }
}
