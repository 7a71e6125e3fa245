/*
 * Draws logged records on a Google map. The record keys come from the launching intent's "items"
 * extra, and each key is looked up in the Device log. Records with a location become circles
 * colored by status and sized by accuracy. The map arrives asynchronously, so onCreate and
 * onResume call setUpMapIfNeeded(), which draws from the ready callback the first time and
 * directly once mMap is set. The camera centers on the device's best last known location for
 * several items, on the record itself for one item, and stays put for none.
 */
package kz.brivalin.antispy;

import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import phone.Device;
import phone.LocationChecker;
import phone.LogManager;

public class MapsActivity extends FragmentActivity {

    /**
     * Null until the map-ready callback. setUpMap() does nothing while it is null.
     */
    private GoogleMap mMap;

    //отображаемые элементы
    private ArrayList<Integer> items = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result stays RESULT_CANCELED, since nothing in this class sets another.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_maps);
        setUpMapIfNeeded();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setUpMapIfNeeded();
    }
    /**
     * Убеждаемся что карта проинициализирована
     */
    private void setUpMapIfNeeded() {
        // Проверяем - инициализирован ли объект карты
        if (mMap == null) {
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // The map reaches the activity only through this callback; it is stored and
                    // then drawn.
                    mMap = googleMap;
                    updateMap();
                }
            });
        } else
            updateMap();
    }

    public void updateMap() {
        // The key list is re-read from the intent on each call, so every resume redraws from the
        // same extra.
        ArrayList<Integer> newList = getIntent().getIntegerArrayListExtra("items");
        if (items != null) {
            items.hashCode();
            newList.hashCode();
        }

        items = newList;
        setUpMap();
    }

    /**
     * Picks among the last known GPS, network and passive fixes with
     * LocationChecker.isBetterLocation. Network replaces GPS unless GPS is better, then passive
     * replaces the winner if it is better. Returns null without a location service, or when all
     * three fixes are null.
     */
    private Location getMyLocation() {
        // выбираем лучшую из последних известных позиций
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (lm != null) {
            Location gpsLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location networkLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            Location passiveLocation = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            if (!LocationChecker.isBetterLocation(gpsLocation, networkLocation))
                gpsLocation = networkLocation;
            if (LocationChecker.isBetterLocation(passiveLocation, gpsLocation))
                gpsLocation = passiveLocation;

            return gpsLocation;
        }
        return null;
    }

    private void setUpMap() {
        if (mMap == null)
            return;

        // Clears earlier circles so a redraw on resume does not stack duplicates.
        mMap.clear();
        mMap.getUiSettings().setZoomControlsEnabled(true);

        Location center = null;

        LogManager log = Device.getInstance(this).log;
        // Without a log, the map stays cleared and empty.
        if (log == null)
            return;

        //если в списке более чем один объект, центрируемся на своей позиции
        if (items.size() > 1) {
            center = getMyLocation();
        } else if (items.size() == 1) {
            int record_pk = items.get(0);
            LogManager.LogRecord record = log.getRecByPK(record_pk);
            // A key with no record leaves the camera where it is.
            if (record != null)
                center = record.getLocation();
        }

        //если получили центр - перемещаемся к нему
        if (center != null)
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(center.getLatitude(), center.getLongitude()), 12));

        List<LogManager.LogRecord> records = new Stack<LogManager.LogRecord>();

        for (int i = 0; i < items.size(); ++i) {
            int id = items.get(i);
            // Keys with no matching record are skipped, so they draw nothing.
            LogManager.LogRecord rec = log.getRecByPK(id);
            if (rec != null)
                records.add(rec);
        }

        //отображаем записи из лога
        for (int i = 0; i < records.size(); i++) {
            Location l = records.get(i).getLocation();
            String text;
            if (records.get(i).getNetEnable())
                text = getResources().getString(R.string.bs_location);
            else
                text = getResources().getString(R.string.net_disable_location);

            // Records without a location get no circle.
            if (records.get(i).isLocationEnable()) {
                int fillColor;
                int zIndex;
                // Status 0 draws translucent green at z 10, status 255 grey at z 11, and any other
                // status opaque red at z 20, so red circles lie over the others.
                if (records.get(i).getStatus() == 0) {
                    fillColor = Color.argb(100, 0, 255, 0);
                    zIndex = 10;
                } else if (records.get(i).getStatus() == 255) {
                    fillColor = Color.argb(200, 100, 100, 100);
                    zIndex = 11;
                } else {
                    fillColor = Color.argb(255, 255, 0, 0);
                    zIndex = 20;
                }

                // The radius is in meters: the accuracy rounded and clamped to 100 to 500, or 500
                // when there is no accuracy. Example: accuracy 42.6 rounds to 43 and is raised to
                // 100, while 1200 is cut to 500.
                int r = 500;
                if (l.hasAccuracy()) {
                    r = Math.round(l.getAccuracy());
                    if (r < 100) r = 100;
                    if (r > 500) r = 500;
                }

                mMap.addCircle(new CircleOptions()
                        .center(new LatLng(l.getLatitude(), l.getLongitude()))
                        .radius(r)
                        .fillColor(fillColor)
                        .strokeWidth(0)
                        .zIndex(zIndex));
            }
        }
    }
}
