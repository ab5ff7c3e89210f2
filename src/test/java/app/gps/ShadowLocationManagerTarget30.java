package app.gps;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The LocationManager of an app that targets SDK 30, as this one does: Android still lets it
 * register a GpsStatus.Listener on later releases, while Robolectric refuses that on every SDK
 * above 30. Set for all tests in robolectric.properties.
 */
@Implements(LocationManager.class)
public class ShadowLocationManagerTarget30 extends ShadowLocationManager {

    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        return true;
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
    }
}
