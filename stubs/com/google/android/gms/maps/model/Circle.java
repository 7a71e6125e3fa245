// Stand-in for the Maps SDK's Circle: a circle added to the map, holding its options.
package com.google.android.gms.maps.model;

public final class Circle {
    private final CircleOptions options;

    public Circle(CircleOptions options) {
        this.options = options;
    }

    public CircleOptions getOptions() {
        return options;
    }
}
