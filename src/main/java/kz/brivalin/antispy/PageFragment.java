/*
 * Base class for the app's pages. onCreate reads the page id and title from the arguments and
 * registers with the shared Options. Once all permissions are granted it also registers with the
 * Device, so option changes call optionsChanged() and phone updates call update(), both meant to
 * be overridden by subclasses. onStart also calls update(), onResume rechecks permissions, and
 * onDestroy removes both listeners.
 */
package kz.brivalin.antispy;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import phone.Device;
import phone.Options;

public class PageFragment extends Fragment {

    static final String ARGUMENT_PAGE_ID = "page_id";
    static final String ARGUMENT_PAGE_TITLE = "page_title";

    public boolean isActive = false;
    protected int pageID;
    protected String pageTitle;

    private PageFragment self;

    protected Device phone = null;
    protected Options options = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        self = this;

        // The arguments must be set before the fragment is created, under the keys
        // ARGUMENT_PAGE_ID and ARGUMENT_PAGE_TITLE.
        pageID = getArguments().getInt(ARGUMENT_PAGE_ID);
        pageTitle = getArguments().getString(ARGUMENT_PAGE_TITLE);

        options = Options.getInstance(getActivity().getApplicationContext());
        options.addListener(optionsListener);

        checkPermissions();
    }

    @Override
    public void onStart() {
        super.onStart();
        update();
    }

    @Override
    public void onDestroy() {
        options.removeListener(optionsListener);
        if (phone != null)
            phone.removeUpdateListener(phoneInfoListener);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        checkPermissions();
    }

    /**
     * Runs from onCreate and from onResume, so a page picks up the Device when permissions are
     * granted later.
     */
    private void checkPermissions() {
        if (MainActivity.isAllPermissionGranted(getActivity())) {
            /**
             * в phone содержится ссылка на класс телефона
             */
            phone = Device.getInstance(getActivity().getApplicationContext());
            phone.addUpdateListener(phoneInfoListener);
        }
    }

    /**
     * при входе во вкладку вызывается метод
     */
    public void onEnter() {

    }

    /**
     * при выходе из вкладки вызывается метод
     */
    public void onExit() {

    }

    /**
     * вызывается при изменении настроек,
     * нужно в дочерних модулях определить этот метод
     */
    protected void optionsChanged() {
    }

    /**
     * обновляем инфо о телефоне
     */
    public void update() {
    }

    /**
     * Forwards to update(), which subclasses such as LogFragment override.
     */
    private Device.OnUpdateListener phoneInfoListener = new Device.OnUpdateListener() {
        @Override
        public void onChanged() {
            self.update();
        }
    };

    private Options.OptionsListener optionsListener = new Options.OptionsListener() {
        @Override
        public void onChanged(Options options) {
            self.optionsChanged();
        }
    };
}
