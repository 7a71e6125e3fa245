/*
 * Feeds a ListView with log records. update() filters a history list by the current Options into
 * filtered_list and copies the result into the adapter only when something changed. getView() then
 * shows the entries newest first. Tapping a row opens a dialog with that record's full phone data.
 * Tapping a row's locate icon plays a click animation and passes the record to every registered
 * OnRowSelected listener. The adapter's item list, filtered_list and the last-record snapshot are
 * state shared by update() and getView(). update() notifies the list view, so it belongs on the
 * thread that owns that view.
 */
package kz.brivalin.antispy;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import core.Tower;
import phone.Device;
import phone.FullPhoneData;
import phone.LogManager;
import phone.Options;

public class LogAdapter extends ArrayAdapter<LogManager.LogRecord> {
    /**
     * Depth used by the previous update(). A change forces a refill even when the filtered count
     * is unchanged. It starts null, so the first call with a set depth always refills.
     */
    private Options.LogDepth currentLogDepth = null;
    /**
     * Copy of the newest filtered record. It is taken when update() finds no count or depth change
     * while this is still null. Later equal-size updates compare the newest filtered record
     * against it.
     */
    private LogManager.LogRecord last = null;

    /**
     * Result of the latest filter pass, kept in history order and cleared and refilled in place on
     * each update(). It is public because LogFragment reads it to send every shown record's key to
     * the map.
     */
    public List<LogManager.LogRecord> filtered_list = new Stack<LogManager.LogRecord>();

    /**
     * The full-data dialog currently in use. showFullData() dismisses it if it is still showing
     * before building a new one.
     */
    private Dialog dialogFullData;

    public LogAdapter(Context context) {
        super(context, R.layout.logrow);
        // update() refills the adapter with clear() and add() and then calls
        // notifyDataSetChanged() itself.
        this.setNotifyOnChange(false);
    }

    /**
     * Notified in insertion order when a row's locate icon is clicked.
     */
    private List<OnRowSelected> listeners = new ArrayList<OnRowSelected>();

    public void addRowListener(OnRowSelected listener) {
        // contains() uses equals(), so registering the same listener twice still gives one
        // callback per click.
        if (!this.listeners.contains(listener))
            this.listeners.add(listener);
    }

    /**
     * Filters history into filtered_list, then decides whether the adapter must be rebuilt. A
     * rebuild happens when the count or the depth changed, or, with both unchanged, when the
     * newest filtered record differs from the stored snapshot. An empty history gives an empty
     * list, which refills the adapter only if it was not already empty or the depth changed.
     */
    public void update(List<LogManager.LogRecord> history, Options options) {
        filtered_list.clear();

        for (int i = 0; i < history.size(); i++) {
            LogManager.LogRecord rec = history.get(i);

            // With ignoreNullLocations, records without a location are dropped before any depth
            // filter runs.
            if (options.ignoreNullLocations) {
                if (!rec.isLocationEnable())
                    continue;
            }

            // Age filters compare whole days between now and the record's end time, truncated.
            // With DAY, a record that ended 23 hours ago gives 0 and is kept; one that ended 24
            // hours ago gives 1 and is dropped.
            if (options.logDepth != Options.LogDepth.ALL) {
                // A fresh "now" is taken for each record, so each record is compared with the
                // clock at the moment it is checked.
                Time now = new Time();
                now.setToNow();
                if ((options.logDepth == Options.LogDepth.DAY)
                        && (daysDelta(now, rec.getEndTime()) >= 1))
                    continue;

                if ((options.logDepth == Options.LogDepth.THREE_DAY)
                        && (daysDelta(now, rec.getEndTime()) >= 3))
                    continue;

                if ((options.logDepth == Options.LogDepth.WEEK)
                        && (daysDelta(now, rec.getEndTime()) >= 7))
                    continue;

                // The remaining depths filter by kind, not age: GPS keeps records with a location,
                // NOGPS keeps those without.
                if ((options.logDepth == Options.LogDepth.GPS)
                        && (!rec.isLocationEnable()))
                    continue;

                if ((options.logDepth == Options.LogDepth.NOGPS)
                        && (rec.isLocationEnable()))
                    continue;

                // FAKE keeps only status 3 and WARNING only status 2. getView() paints status 3
                // red and status 2 yellow.
                if ((options.logDepth == Options.LogDepth.FAKE)
                        && (rec.getStatus() != 3))
                    continue;

                if ((options.logDepth == Options.LogDepth.WARNING)
                        && (rec.getStatus() != 2))
                    continue;

            }
            if ((options.ignoreNullLocations && rec.isLocationEnable()) || (!options.ignoreNullLocations))
                filtered_list.add(rec);
        }

        boolean needUpdate = false;
        // A count or depth change alone forces a refill. Example: 12 rows are shown and 12 records
        // pass again at the same depth, so the newest record decides.
        if ((filtered_list.size() != getCount()) || (currentLogDepth != options.logDepth))
            needUpdate = true;

        currentLogDepth = options.logDepth;

        if (!needUpdate) {
            if (filtered_list.size() > 0) {
                LogManager.LogRecord history_last = filtered_list.get(filtered_list.size() - 1);

                if (last == null) {
                    //если не был предыдущий рек - нужно обновить
                    last = history_last.copy();
                    needUpdate = true;
                } else {
                    //если был - сравним последний в истории с предыдущим
                    if (!last.isEqual(history_last))
                        //если они не равны - нужно обновить
                        needUpdate = true;
                }
            }
        }

        //обновляем
        if (needUpdate) {
            // Rebuilds from scratch in filtered_list order. getView() reverses positions to show
            // the newest first.
            this.clear();
            for (int i = 0; i < filtered_list.size(); i++)
                this.add(filtered_list.get(i));

            this.notifyDataSetChanged();
        }
    }

    /**
     * Binds one row, reading the item from the end so that position 0 is the newest. Example: with
     * 5 items, position 0 reads item 4 and position 4 reads item 0. Recycled rows keep their click
     * listeners and only their tags change, so the listeners always act on the record bound last.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Для сортировки от нового к старому доступ идет с конца
        LogManager.LogRecord rec = this.getItem(this.getCount() - position - 1);

        //Если в строчке лога что-то есть - берем ее из списка,
        // иначе - создаем новую
        View rowView = convertView;
        // Only a newly inflated row gets a click listener. The listener reads the record from the
        // view tag at click time, so a recycled row only needs the setTag below.
        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            rowView = inflater.inflate(R.layout.logrow, parent, false);
            rowView.setTag(rec);
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LogManager.LogRecord rec = (LogManager.LogRecord) view.getTag();
                    if (rec != null)
                        showFullData(rec);
                }
            });
        }


        // Обновляем поля
        rowView.setTag(rec);

        // A level equal to Device.INVALID_LEVEL_DBM gives an empty level text. Any other level is
        // shown with one decimal, e.g. -87.26 prints as -87.3 dBm.
        Resources res = getContext().getResources();
        // формируем текст строчки описывающей базовинку
        String dBm = rec.getLevel() == Device.INVALID_LEVEL_DBM ? "" : String.format("%.1f dBm", rec.getLevel());

        String stateInfo;
        // The text stays white unless the network is on and the status is 1, 2 or 3. With the
        // network off, the row shows the not-detectable text in white.
        int color = Color.WHITE;

        if (!rec.getNetEnable()) {
            stateInfo = res.getString(R.string.signal_not_detectable);
        } else {
            String cid;
            int intCid = 0;
            try
            {
                // A CID that does not parse as an int leaves intCid at 0, so it gets the CID
                // label, not LCID.
                intCid = Integer.parseInt(rec.getCid());
            } catch (NumberFormatException e) { }

            // Values above Device.MAX_GSM_CID get the LCID label. The raw CID string is shown
            // either way.
            if (intCid > Device.MAX_GSM_CID) {
                cid = "LCID:" + rec.getCid();
            } else {
                cid = "CID:" + rec.getCid();
            }

            String lac = "LAC: " + rec.getLac();

            if (rec.getStatus() == 3)
                color = Color.RED;
            else
            if ((rec.getStatus() == 2) || (rec.getStatus() == 1))
                color = Color.YELLOW;

            // The parts are separated by two spaces. An empty level leaves a trailing gap after
            // the LAC.
            stateInfo = String.format("%s  %s  %s", cid, lac, dBm);
        }


        ((TextView) rowView.findViewById(R.id.log_info)).setText(stateInfo);
        ((TextView) rowView.findViewById(R.id.log_info)).setTextColor(color);

        String timeStr = String.format("%s - %s", Formatter.formatTime(rec.getBegTime()), Formatter.formatTime(rec.getEndTime()));
        ((TextView) rowView.findViewById(R.id.log_time)).setText(timeStr);
        ImageView view =
                ((ImageView) rowView.findViewById(R.id.BtnBSToMap));
        // The locate icon is hidden with INVISIBLE, not GONE, so it still takes up space and rows
        // keep the same layout whether or not a location exists.
        if (rec.isLocationEnable())
        {
            view.setVisibility(View.VISIBLE);

            //устанавливаем обработчик на базовинку
            if (view.getTag() == null) {
                // On the first bind of this icon, the listener is created and remembered in the
                // tag. Later binds of a recycled row only point that listener at the new record.
                LocateTag tag = new LocateTag();
                tag.hasClickListener = true;
                tag.clickListener = new LocateClickListener(rec, view);
                view.setOnClickListener(tag.clickListener);
                view.setTag(tag);
            } else
                ((LocateTag) (view.getTag())).clickListener.data = rec;
        }
        else
            view.setVisibility(View.INVISIBLE);

        return rowView;
    }

    /**
     * Returns the absolute gap between two times in whole days, truncated, so the order of the
     * arguments does not matter. Example: 50 hours apart is 180000000 ms, and 180000000 / 86400000
     * = 2.
     */
    private long daysDelta(Time a, Time b)
    {
        long timeA = a.toMillis(true);
        long timeB = b.toMillis(true);
        long delta = (timeA > timeB) ? (timeA - timeB) : (timeB - timeA);
        return delta / (1000 * 60 * 60 * 24);
    }

    /**
     * Builds and shows a dialog for rec.getFull(), with the title taken from the check status.
     * Cell fields are filled only when the network is on and the phone type is GSM, UMTS or LTE;
     * otherwise most fields show the empty-value string. A dialog that is still showing is
     * dismissed first, so two never stack.
     */
    private void showFullData(LogManager.LogRecord rec) {
        FullPhoneData phoneData = rec.getFull();
        if ((dialogFullData != null) && (dialogFullData.isShowing()))
            dialogFullData.dismiss();

        dialogFullData = new Dialog(getContext());
        dialogFullData.getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialogFullData.setContentView(R.layout.fragment_short_info);

        dialogFullData.setTitle(Formatter.formatCheckStatus(phoneData.CheckStatus, getContext()));

        TextView DbmLabel = (TextView)dialogFullData.findViewById(R.id.DbmLabel);

        TextView LCIDValue = (TextView)dialogFullData.findViewById(R.id.LCIDValue);
        TextView CIDValue = (TextView)dialogFullData.findViewById(R.id.CIDValue);
        TextView RNCValue = (TextView)dialogFullData.findViewById(R.id.RNCValue);
        TextView LACValue = (TextView)dialogFullData.findViewById(R.id.LACValue);
        TextView MNCValue = (TextView)dialogFullData.findViewById(R.id.MNCValue);
        TextView MCCValue = (TextView)dialogFullData.findViewById(R.id.MCCValue);

        TextView ProviderValue = (TextView)dialogFullData.findViewById(R.id.ProviderValue);
        TextView ProviderCodeValue = (TextView)dialogFullData.findViewById(R.id.ProviderCodeValue);
        TextView NTypeValue = (TextView)dialogFullData.findViewById(R.id.NTypeValue);
        TextView PhoneTypeValue = (TextView)dialogFullData.findViewById(R.id.PhoneTypeValue);
        TextView DataActValue = (TextView)dialogFullData.findViewById(R.id.DataActValue);
        TextView DataStatusValue = (TextView)dialogFullData.findViewById(R.id.DataStatusValue);

        PhoneTypeValue.setText(Formatter.phoneType2Str(phoneData.Type));
        double dBm = rec.getLevel();
        // Same INVALID_LEVEL_DBM no-reading value as in the row, shown here with two decimals.
        if (dBm != Device.INVALID_LEVEL_DBM)
        {
            DbmLabel.setVisibility(View.VISIBLE);
            DbmLabel.setText(String.format("%.2f dBm", dBm));
        }
        else
            DbmLabel.setVisibility(View.INVISIBLE);

        if ((phoneData.NetworkEnable)
            && ((phoneData.Type == Device.PHONE_TYPE.GSM)
                ||(phoneData.Type == Device.PHONE_TYPE.UMTS)
                ||(phoneData.Type == Device.PHONE_TYPE.LTE)))
        {
            NTypeValue.setText(Formatter.NetworkType2Str(phoneData.NetworkType));

            LACValue.setText("LAC " + String.valueOf(phoneData.LAC));
            // For UMTS the stored CID is the long id. The part masked by Tower.UMTS.MASK_GSM_CID
            // is the cell, and the bits from 16 up are the RNC. Example: 18*65536 + 5 = 1179653
            // gives RNC 18.
            if (phoneData.Type == Device.PHONE_TYPE.UMTS) {
                int Id = phoneData.CID;
                LCIDValue.setText("LCID " + Id);
                CIDValue.setText("CID " + (Id & Tower.UMTS.MASK_GSM_CID));
                RNCValue.setText("RNC " + (Id >> 16));
            } else {
                // Other types show their CID as a bare number without a prefix, and LCID and RNC
                // as empty.
                LCIDValue.setText("LCID " + getContext().getString(R.string.empty_value));
                CIDValue.setText(String.valueOf(phoneData.CID));
                RNCValue.setText("RNC " + getContext().getString(R.string.empty_value));
            }

            DataActValue.setText(Formatter.DataActivity2Str(phoneData.DataActivity));
            DataStatusValue.setText(Formatter.DataState2Str(phoneData.DataState));

            String MCC_MNC = phoneData.MCC_MNC;

            // The first three characters are the country code and the rest are the network code,
            // which also fills the provider code. Example: "25001" gives MCC 250 and MNC 01.
            // Strings of three characters or fewer show empty values.
            if (MCC_MNC.length() > 3)
            {
                MCCValue.setText("MCC " + MCC_MNC.substring(0, 3));
                MNCValue.setText("MNC " + MCC_MNC.substring(3));
                ProviderValue.setText(phoneData.OperatorName);
                ProviderCodeValue.setText(MCC_MNC.substring(3));
            }
            else
            {
                MCCValue.setText("MCC " + getContext().getString(R.string.empty_value));
                MNCValue.setText("MNC " + getContext().getString(R.string.empty_value));
                ProviderValue.setText(R.string.empty_value);
                ProviderCodeValue.setText(R.string.empty_value);
            }
        }
        else
        {
            NTypeValue.setText(R.string.empty_value);
            LACValue.setText(R.string.empty_value);
            CIDValue.setText(R.string.empty_value);
            DataActValue.setText(R.string.empty_value);
            DataStatusValue.setText(R.string.empty_value);

            MCCValue.setText(R.string.empty_value);
            MNCValue.setText(R.string.empty_value);
            ProviderValue.setText(R.string.empty_value);
            ProviderCodeValue.setText(R.string.empty_value);
        }

        Button btnClose = (Button)dialogFullData.findViewById(R.id.BtnClose);
        btnClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                dialogFullData.dismiss();
            }
        });

        // Tapping outside the dialog also closes it, as well as the Close button.
        dialogFullData.setCanceledOnTouchOutside(true);
        dialogFullData.show();
    }


    /**
     * Tag stored on a row's locate icon, so a recycled icon reuses its existing listener instead
     * of getting a new one on each bind.
     */
    private class LocateTag {
        public boolean hasClickListener = false;
        public LocateClickListener clickListener = null;
    }

    /**
     * One listener per locate icon, kept across rebinds. getView() rewrites data, so a click
     * reports the record currently shown in that row.
     */
    private class LocateClickListener implements View.OnClickListener {
        public LogManager.LogRecord data = null;
        private View sender = null;

        public LocateClickListener(LogManager.LogRecord rec, View sender) {
            this.data = rec;
            this.sender = sender;
        }

        @Override
        public void onClick(View view) {
            //анимируем нажатие
            Animation myFadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.click);
            sender.startAnimation(myFadeInAnimation);

            //оповещаем всех слушателей
            for (int i = 0; i < listeners.size(); i++)
                listeners.get(i).onSelect(data);
        }
    }

    /**
     * Callback for a locate-icon click. LogFragment uses it to open the map for one record.
     */
    public interface OnRowSelected {
        void onSelect(LogManager.LogRecord rec);
    }

}
