// Stand-in for Google's map model (a renderer with its map servers, not rebuilt; see README).
package com.google.android.gms.maps.model;

public class CameraPosition {
    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    /**
     * Takes the values as given, unlike the real class, which rejects a null target or a tilt
     * outside 0 to 90.
     */
    private CameraPosition(Builder builder) {
        target = builder.target;
        zoom = builder.zoom;
        tilt = builder.tilt;
        bearing = builder.bearing;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private LatLng target;
        private float zoom;
        private float tilt;
        private float bearing;

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public Builder tilt(float tilt) {
            this.tilt = tilt;
            return this;
        }

        public Builder bearing(float bearing) {
            this.bearing = bearing;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(this);
        }
    }
}
