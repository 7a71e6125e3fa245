/*
 * Shows the log page: a list backed by LogAdapter, a spinner that picks the log depth, and a map
 * button. A spinner choice writes options.logDepth, refreshes the list and saves the options,
 * while optionsChanged() maps the depth back to a spinner position. update() posts the refresh
 * through a Handler, so the adapter is rebuilt on the handler's thread even when a phone listener
 * calls it. Row locate clicks and the map button both start SplashActivity with an "items" list of
 * record keys: either one key, or every key in the adapter's filtered_list.
 */
package kz.brivalin.antispy;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import phone.LogManager;
import phone.Options;

public class LogFragment extends PageFragment {
    /**
     * Bound to the Looper of the thread that constructs the fragment. update() posts through it.
     */
    Handler handler = new Handler();

    private LogFragment self;

    private ImageView mapImage;
    private TextView mapText;

    private ListView logView = null;
    private LogAdapter logAdapter = null;

    /**
     * Spinner positions 0 to 6 stand for ALL, DAY, THREE_DAY, GPS, NOGPS, FAKE and WARNING.
     * onItemSelected and optionsChanged() must keep this mapping in step.
     */
    private Spinner opt_log_depth = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_log, container, false);

        logView = (ListView) rootView.findViewById(R.id.logView);
        logAdapter = new LogAdapter(rootView.getContext());
        logAdapter.addRowListener(new LogAdapter.OnRowSelected() {
            @Override
            public void onSelect(LogManager.LogRecord rec) {
                BsToMap(rec);
            }
        });
        logView.setAdapter(logAdapter);

        opt_log_depth = (Spinner)rootView.findViewById(R.id.OptionsLogDepth);
        ArrayAdapter<CharSequence> opt_log_depth_adapter = ArrayAdapter.createFromResource(rootView.getContext(),
                R.array.opt_log_depths, android.R.layout.simple_spinner_item);
        opt_log_depth_adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        opt_log_depth.setAdapter(opt_log_depth_adapter);

        opt_log_depth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int i, long id) {
                // With an adapter from createFromResource the item id equals the position, so this
                // switches on the position. Any other id falls back to ALL.
                switch ((int)id)
                {
                    case 1: options.logDepth = Options.LogDepth.DAY; break;
                    case 2: options.logDepth = Options.LogDepth.THREE_DAY; break;
                    case 3: options.logDepth = Options.LogDepth.GPS; break;
                    case 4: options.logDepth = Options.LogDepth.NOGPS; break;
                    case 5: options.logDepth = Options.LogDepth.FAKE; break;
                    case 6: options.logDepth = Options.LogDepth.WARNING; break;
                    default: options.logDepth = Options.LogDepth.ALL;
                }

                // update() only posts its work, so the list rebuild runs after this callback has
                // pinned the selection and saved the options.
                update();
                opt_log_depth.setSelection((int) id);
                options.save();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        self = this;

        //устанавливаем обработчик отображения на карте всех базовинок в истории
        mapImage = (ImageView)rootView.findViewById(R.id.mapViewButton);
        mapImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //анимируем нажатие
                mapText.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.click));
                mapImage.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.click));

                //показываем все базовинки на карте
                self.MapViewClick();
            }
        });
        mapText = (TextView)rootView.findViewById(R.id.OptionsViewMap);
        mapText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //анимируем нажатие
                mapText.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.click));
                mapImage.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.click));

                //показываем все базовинки на карте
                self.MapViewClick();
            }
        });

        // Syncs the spinner with the stored depth and triggers the first list fill.
        optionsChanged();

        return rootView;
    }

    @Override
    public void update() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Skipped while phone is null. PageFragment sets phone only once all permissions
                // are granted.
                if (phone != null)
                    logAdapter.update(phone.log.history, options);
            }
        });
    }

    /**
     * Opens the map flow for one record. A key of -1 sends an empty list.
     */
    private void BsToMap(LogManager.LogRecord rec) {
        Intent intent = new Intent(getActivity(), SplashActivity.class);

        ArrayList<Integer> items = new ArrayList<Integer>();

        long PK = rec.getPk();
        if (PK != -1)
            items.add((int)PK);

        intent.putIntegerArrayListExtra("items", items);
        startActivity(intent);
    }


    /**
     * Sends the key of every filtered record in filtered_list order, skipping -1. An empty filter
     * result sends an empty list.
     */
    private void MapViewClick() {
        Intent intent = new Intent(getActivity(), SplashActivity.class);

        ArrayList<Integer> items = new ArrayList<Integer>(logAdapter.filtered_list.size());
        for (int i = 0; i < logAdapter.filtered_list.size(); ++i) {
            long PK = logAdapter.filtered_list.get(i).getPk();
            if (PK != -1)
                items.add((int) PK);
        }

        intent.putIntegerArrayListExtra("items", items);
        startActivity(intent);
    }

    /**
     * Called from PageFragment's options listener and from onCreateView. Moves the spinner to the
     * depth's position, with GPS and WEEK both on position 3, then refreshes the list.
     */
    @Override
    protected void optionsChanged() {
        switch (options.logDepth)
        {
            case DAY: opt_log_depth.setSelection(1); break;
            case THREE_DAY: opt_log_depth.setSelection(2); break;
            case GPS:
            case WEEK: opt_log_depth.setSelection(3); break;
            case NOGPS: opt_log_depth.setSelection(4); break;
            case FAKE: opt_log_depth.setSelection(5); break;
            case WARNING: opt_log_depth.setSelection(6); break;
            default: opt_log_depth.setSelection(0); break;
        }
        update();
    }

}
