/*
 * Checks GpsTracker under Robolectric, passing it NMEA sentences directly and locations through
 * the shadow LocationManager. setUp grants both location permissions, enables the GPS and network
 * providers and clears the shared lastUpdateTime so the first position is accepted; tearDown
 * unregisters the tracker's listeners. The tests cover RMC parsing, the spacing between accepted
 * positions, a GSA fix holding back network locations, the accuracy limit, and the status for a
 * disabled provider or missing permission.
 */
package app.gps;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class GpsTrackerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowLocationManager locations =
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    private GpsTracker tracker;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        tracker = new GpsTracker(app, true);
        // Positions are shared by all trackers: the last accepted one is long past.
        GpsTracker.lastUpdateTime = -1;
    }

    @After
    public void tearDown() {
        tracker.unregisterListeners();
    }

    /**
     * status is private and static, so it is read by reflection from the class with a null
     * instance.
     */
    private static int status() throws Exception {
        Field status = GpsTracker.class.getDeclaredField("status");
        status.setAccessible(true);
        return (int) status.get(null);
    }

    /** A location from provider one second after the last, as LocationManager spaces them. */
    private void deliver(String provider, double latitude, float accuracy) {
        // Advancing the main looper clock by one second first keeps successive deliveries a second
        // apart.
        shadowOf(Looper.getMainLooper()).idleFor(1, SECONDS);
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(-58.0);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations.simulateLocation(location);
        // Idling runs the listener callbacks the simulation posted on the main looper before the
        // test reads the tracker.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rmcGivesPositionSpeedAndBearingWithItsHemispheres() {
        // 4807.038 is 48 degrees and 7.038 minutes, so 48 + 7.038 / 60 = 48.1173; 01131.000 gives
        // 11 + 31 / 60 = 11.5167; 36 knots × 1852 m / 3600 s = 18.52 m/s.
        tracker.parseNmeaSentence("$GPRMC,123519,A,4807.038,N,01131.000,E,36.0,84.4,230394,003.1,W*6A");
        assertEquals(48.1173, tracker.getLatitude(), 1e-4);
        assertEquals(11.5167, tracker.getLongitude(), 1e-4);
        // 36 knots in m/s
        assertEquals(18.52f, GpsTracker.lastLocation.getSpeed(), 1e-3);
        assertEquals(84.4f, GpsTracker.lastLocation.getBearing(), 1e-3);
        assertTrue(tracker.isFixed());

        // Cleared so the next sentence, which comes right after, is not held back by the spacing
        // rule.
        GpsTracker.lastUpdateTime = -1;
        tracker.parseNmeaSentence("$GNRMC,123520,A,3436.000,S,05823.400,W,,,230394,,,A*00");
        // S and W make both values negative: 34 + 36 / 60 = 34.6 and 58 + 23.4 / 60 = 58.39.
        assertEquals(-34.6, tracker.getLatitude(), 1e-4);
        assertEquals(-58.39, tracker.getLongitude(), 1e-4);
    }

    @Test
    public void warningStatusSentencesTooSoonAndMalformedOnesArePassedOver() {
        tracker.parseNmeaSentence("$GPRMC,123519,A,4807.038,N,01131.000,E,0,0,230394,,*00");
        GpsTracker.lastUpdateTime = -1;
        // Status V marks a warning, so this position is ignored even with the spacing cleared.
        tracker.parseNmeaSentence("$GPRMC,123520,V,1000.000,N,01000.000,E,0,0,230394,,*00");
        assertEquals(48.1173, tracker.getLatitude(), 1e-4);

        // A valid position under three seconds after the last accepted one waits.
        tracker.parseNmeaSentence("$GPRMC,123519,A,4807.038,N,01131.000,E,0,0,230394,,*00");
        // This sentence carries a new position but follows the accepted one at once, so 48.1173
        // stays.
        tracker.parseNmeaSentence("$GPRMC,123521,A,1000.000,N,01000.000,E,0,0,230394,,*00");
        assertEquals(48.1173, tracker.getLatitude(), 1e-4);

        GpsTracker.lastUpdateTime = -1;
        // Cleared so that only the logs of the two malformed sentences are counted.
        ShadowLog.clear();
        // 10x0.000 cannot be read as a number and "$GPRMC,1" has too few fields; each is logged
        // once under GPS and leaves the position as it was.
        tracker.parseNmeaSentence("$GPRMC,123522,A,10x0.000,N,01000.000,E,0,0,230394,,*00");
        tracker.parseNmeaSentence("$GPRMC,1");
        assertEquals(48.1173, tracker.getLatitude(), 1e-4);
        assertEquals(2, ShadowLog.getLogsForTag("GPS").size());
    }

    @Test
    public void freshGpsFixFromGsaHoldsBackNetworkLocations() {
        // After 21 seconds with no GPS fix, the network location is accepted.
        shadowOf(Looper.getMainLooper()).idleFor(21, SECONDS);
        deliver(LocationManager.NETWORK_PROVIDER, -34.0, 50);
        assertEquals(-34.0, tracker.getLatitude(), 1e-9);

        // A GSA sentence in mode 3 counts as a fresh GPS fix, so the network location delivered
        // right after it is held back.
        tracker.parseNmeaSentence("$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39");
        deliver(LocationManager.NETWORK_PROVIDER, -35.0, 50);
        assertEquals(-34.0, tracker.getLatitude(), 1e-9);

        // Another 21 seconds leaves the GSA fix stale, and the same network location is now
        // accepted.
        shadowOf(Looper.getMainLooper()).idleFor(21, SECONDS);
        deliver(LocationManager.NETWORK_PROVIDER, -35.0, 50);
        assertEquals(-35.0, tracker.getLatitude(), 1e-9);
    }

    @Test
    public void locationsLessAccurateThan100MetresAreDropped() {
        deliver(LocationManager.GPS_PROVIDER, -34.5, 80);
        // 80 m passes, but 150 m is over the 100 m limit and is dropped, leaving -34.5.
        deliver(LocationManager.GPS_PROVIDER, -36.0, 150);
        assertEquals(-34.5, tracker.getLatitude(), 1e-9);
    }

    @Test
    public void statusTellsOfADisabledGpsAndOfMissingPermission() throws Exception {
        tracker.unregisterListeners();
        // The tracker is rebuilt so that its constructor sees the GPS provider disabled.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        tracker = new GpsTracker(app, true);
        assertEquals(254, status());
        assertNull(tracker.getLocation());

        tracker.unregisterListeners();
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        tracker = new GpsTracker(app, true);
        assertEquals(253, status());
        // Without permission, the constructor registers no location listener at all.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }
}
