// Stand-in for the Maps SDK's GoogleMap: keeps the camera and the circles it is given.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    private final UiSettings uiSettings = new UiSettings();
    private final List<CircleOptions> circles = new ArrayList<>();
    private LatLng cameraTarget;
    private float cameraZoom;

    public void clear() {
        circles.clear();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        cameraZoom = update.zoom;
    }

    public Circle addCircle(CircleOptions options) {
        circles.add(options);
        return new Circle(options);
    }

    /** The circles added since the last clear(). */
    public List<CircleOptions> getCircles() {
        return circles;
    }

    /** Null until the camera is moved. */
    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    public float getCameraZoom() {
        return cameraZoom;
    }
}
