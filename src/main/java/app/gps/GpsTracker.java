/*
 * Tracks the device position from the GPS provider, optionally from the network provider, and from
 * raw NMEA sentences. The latest position, the fix flag and a numeric status sit in static fields
 * that every instance shares. Construction checks location permission, registers the GPS status
 * and NMEA listeners, then getLocation requests one-second updates and seeds the position from
 * last known locations. Provider callbacks land in onLocationChanged, which drops inaccurate fixes
 * and network fixes while GPS is fresh; parsed RMC sentences are built into Locations and fed
 * through the same method, throttled by lastUpdateTime. unregisterListeners detaches all of it and
 * clears the shared manager.
 */
package app.gps;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import java.lang.reflect.Method;

import androidx.core.content.ContextCompat;

public class GpsTracker implements LocationListener, GpsStatus.Listener {

    /**
     * Set by setup and read by every permission check and by the service lookups, so it must be
     * non-null before registerListeners, getLocation, unregisterListeners or onGpsStatusChanged
     * run.
     */
    public Context context = null;

    boolean gpsEnabled = false;
    /**
     * Refreshed by getLocation; onLocationChanged reads networkEnabled to decide which network
     * fixes to filter.
     */
    boolean networkEnabled = false;

    /**
     * Shared across instances: registerListeners sets it, getLocation and the provider checks read
     * it, and unregisterListeners sets it to null.
     */
    protected static LocationManager locationManager;

    /**
     * Overwritten by getLocation's seeding, by accepted provider callbacks and by parsed RMC
     * sentences; latitude and longitude stay at -1 until one of these sets them.
     */
    public static Location lastLocation = null;
    static double latitude = -1;
    static double longitude = -1;
    static long lastNetworkFixTime = 0;
    /**
     * satellitesInView sums the in-view totals from first GSV messages and satelliteCount counts
     * satellite blocks with a non-empty fourth field; both reset at a first GPGSV message and in
     * resetSatelliteCount.
     */
    static int satellitesInView = 0;
    static int satelliteCount = 0;

    /**
     * Reflection handles for the NMEA add and remove calls below N, looked up once and then cached
     * per instance.
     */
    Method addNmeaMethod = null;
    Method removeNmeaMethod = null;
    /**
     * Whichever of these registerListeners creates for the SDK level is the one
     * unregisterListeners later removes.
     */
    OnNmeaMessageListener nmeaMessageListener;
    GpsStatus.NmeaListener nmeaListener;

    /**
     * The GSV satellite counting in parseNmeaSentence only runs while this is true.
     */
    boolean fixed = false;
    /**
     * With timeoutEnabled false no RMC position is ever taken; otherwise one is taken at most once
     * every minIntervalSeconds of wall time since lastUpdateTime.
     */
    boolean timeoutEnabled = true;
    int minIntervalSeconds = 3;
    /**
     * Any value above 0 makes onLocationChanged drop callbacks; exactly 2 also switches isFixStale
     * to its wall-clock check.
     */
    public int pauseDepth = 0;

    /**
     * Read both when adding and when removing the NMEA listener, so it must keep the same value
     * between registerListeners and unregisterListeners for the listener to be removed.
     */
    public static boolean nmeaEnabled = true;
    /**
     * Copied from the constructor argument in setup; while false, isNetworkEnabled always reports
     * false.
     */
    private static boolean useNetwork = false;

    private static long lastGpsFixTime = 0;
    // 0 GPS events received, 1 network fix, 3 GPS fix, 4 GPS treated as enabled,
    // 253 no location permission, 254 GPS off, 255 not initialised
    private static int status = 255;
    /**
     * Latched: once any position is accepted it stays true for every instance.
     */
    private static boolean hasFix = false;
    /**
     * Wall-clock ms of the last location that passed onLocationChanged's pause check; starting at
     * -1 lets the first RMC sentence pass the interval check.
     */
    static volatile long lastUpdateTime = -1;

    /**
     * The whole setup runs here, so a tracker built without location permission only records
     * status 253 and registers nothing.
     */
    public GpsTracker(Context contexto, boolean useNetwork) {
        setup(contexto, useNetwork);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void setup(Context contexto, boolean useNetwork) {
        context = contexto;
        pauseDepth = 0;
        // On M and later, lacking both fine and coarse permission aborts; either one alone is
        // enough to continue.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(contexto, Manifest.permission.ACCESS_FINE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(contexto, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {
            status = 253;
            return;
        }
        // useNetwork is static, so the most recently built tracker's choice applies to every
        // instance.
        GpsTracker.useNetwork = useNetwork;
        resetSatelliteCount();
        registerListeners();
        // Status goes back to not initialised; getLocation right after may already replace it with
        // 254.
        status = 255;
        getLocation();
    }

    static long now()
    {
        return System.currentTimeMillis();
    }

    private boolean isGpsEnabled()
    {
        boolean b = false;
        if (locationManager != null)
            b = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // Status 4 forces GPS to count as enabled whatever the provider check says; otherwise a
        // disabled provider also records status 254.
        if (status == 4)
            b = true;
        else if (!b)
            status = 254;

        return b;
    }

    private boolean isFixStale()
    {
        boolean b = true;

        if (pauseDepth == 2) {
            b = now() > lastNetworkFixTime;
        }
        else {
            // Example: a GPS fix stamped at 100000 ms of elapsed realtime is still fresh at 115000
            // and stale at 125000, where the gap of 25000 exceeds 20000.
            b = SystemClock.elapsedRealtime() - lastGpsFixTime > 20000;
        }
        return b;
    }

    private boolean isNetworkEnabled()
    {
        boolean b = false;
        if (useNetwork && locationManager != null)
            b = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return b;
    }

    /**
     * Marks a fix on the monotonic clock that GPS staleness reads. The RMC interval check reads
     * wall time in lastUpdateTime, which only accepted positions set.
     */
    static void markFix()
    {
        lastGpsFixTime = SystemClock.elapsedRealtime();
    }

    static long toSeconds(long t)
    {
        // Taking the absolute value makes a timestamp ahead of now give a positive gap; integer
        // division then truncates, so 2999 ms counts as 2 seconds.
        if (t < 0)
            t = -t;
        return t / 1000;
    }

    public double getLatitude(){
        return latitude;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public Location getLocation(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {
            status = 253;
            return null;
        }

        try{
            gpsEnabled = isGpsEnabled();
            networkEnabled = isNetworkEnabled();
            // A disabled GPS provider ends the call with status 254 and null even when the network
            // provider is on, so network updates are only requested alongside GPS.
            if (!gpsEnabled)
            {
                status = 254;
                return null;
            }
            if (!gpsEnabled && networkEnabled ) {
                status = 1;
            }
            // Each enabled provider is asked for updates every 1000 ms with no distance threshold,
            // and seeds the cached position from its last known location.
            if (networkEnabled){
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0,
                        this);
                Log.d("Red activada", "Ubicacion por red");
                if (locationManager != null) {
                    lastLocation = locationManager
                            .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (lastLocation != null) {
                        latitude = lastLocation.getLatitude();
                        longitude = lastLocation.getLongitude();
                    }
                }
            }
            if (gpsEnabled){
                if (locationManager != null) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0,
                            this);
                }
                Log.d("GPS activado", "Ubicacion por GPS");
                if (locationManager != null) {
                    // lastLocation takes the GPS last known location even when that is null, while
                    // latitude and longitude then keep the network values; this lastLocation is
                    // what the method returns.
                    lastLocation = locationManager
                            .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (lastLocation != null) {
                        latitude = lastLocation.getLatitude();
                        longitude = lastLocation.getLongitude();
                    }
                }
            }

        } catch (Exception e){
            e.printStackTrace();
        }
        return lastLocation;
    }

    public double getLongitude(){
        return longitude;
    }

    public boolean isFixed() {
        return hasFix;
    }

    void resetSatelliteCount() {
        satellitesInView = 0;
        satelliteCount = 0;
    }

    /**
     * Sentences arrive from either NMEA listener. A sentence too short for the fields read below
     * throws inside the outer try, which logs it and drops it, so no exception reaches the caller.
     */
    public void parseNmeaSentence(String sentence)
    {
        if (sentence == null)
            return;

        try {
            String[] tokens = sentence.split(",");
            if (tokens.length < 2)
                return;

            // Both GPS-only and multi-constellation RMC talkers are read.
            if (sentence.startsWith("$GPRMC") || sentence.startsWith("$GNRMC"))
            {
                // fields: [2] status (A = valid, V = warning), [3],[4] latitude and N/S,
                // [5],[6] longitude and E/W, [7] speed, [8] bearing

                try {
                    // A valid status refreshes GPS freshness even when the interval check below
                    // skips the position.
                    if (tokens[2].equals("A"))
                        markFix();

                    double loc_lat = 0.0;
                    double loc_lon = 0.0;
                    double loc_speed = 0.0;
                    double loc_bearing = 0.0;

                    // a position is only taken once enough seconds have passed since the last update
                    if (timeoutEnabled && toSeconds(now() - lastUpdateTime) >= minIntervalSeconds) {

                        // A coordinate stays at -1 when its field is too short to hold degrees and
                        // minutes.
                        loc_lat = -1;
                        loc_lon = -1;

                        if (tokens[3].length() > 2) {
                            // Latitude is ddmm.mmmm: "4807.038" gives 48 + 7.038 / 60 = 48.1173
                            // degrees, negated for S.
                            loc_lat = Double.parseDouble(tokens[3].substring(0, 2)) + Double.parseDouble(tokens[3].substring(2)) / 60.0;
                            if (tokens[4].equalsIgnoreCase("S")) {
                                loc_lat = -loc_lat;
                            }
                        }
                        if (tokens[5].length() > 2) {
                            // Longitude has three degree digits: "01131.000" gives 11 + 31 / 60 =
                            // 11.5167 degrees, negated for W.
                            loc_lon = Double.parseDouble(tokens[5].substring(0, 3)) + Double.parseDouble(tokens[5].substring(3)) / 60.0;
                            if (tokens[6].equalsIgnoreCase("W")) {
                                loc_lon = -loc_lon;
                            }
                        }
                        if (tokens[7].length() != 0) {
                            loc_speed = Double.parseDouble(tokens[7]);
                        }
                        if (tokens[8].length() != 0) {
                            loc_bearing = Double.parseDouble(tokens[8]);
                        }

                        // Any status field other than V builds a Location; the fixed accuracy of 3
                        // m keeps it under onLocationChanged's 100 m limit.
                        if (!tokens[2].equals("V")) {
                            status = 3;
                            lastGpsFixTime = SystemClock.elapsedRealtime();
                            Location loc = new Location(LocationManager.GPS_PROVIDER);
                            loc.setLatitude(loc_lat);
                            loc.setLongitude(loc_lon);
                            // Knots to m/s, so 36 becomes 18.52.
                            loc.setSpeed((float)(loc_speed * 0.514444));
                            loc.setBearing((float) loc_bearing);
                            loc.setAccuracy(3f);
                            lastLocation = loc;
                            latitude = loc.getLatitude();
                            longitude = loc.getLongitude();

                            if (!hasFix) {
                                hasFix = true;
                            }
                            // onLocationChanged stamps lastUpdateTime, which throttles the next
                            // RMC; while paused it returns first, so every RMC sentence then
                            // passes the interval check and still replaces the cached position
                            // above.
                            onLocationChanged(loc);
                        }
                    }
                } catch (NumberFormatException e) {
                    Log.e("GPS", "No se pudo procesar sentencia $GxRMC: " + e.toString());
                }
            }
            // Only the GP talker's GSA sentence is checked here.
            if (sentence.startsWith("$GPGSA"))
            {
                // field [2] is the fix mode; values above 1 mean a fix

                if (tokens[2].length() > 0) {
                    try {
                        if (Integer.parseInt(tokens[2]) > 1)
                            markFix();
                    } catch (Exception e) {
                        Log.e("GPS", "No se pudo procesar sentencia $GxGSA: " + e.toString());
                    }
                }
            }

            if (!fixed)
                return;

            // Removing CRLF and a trailing "*hh" checksum changes only sentence; tokens were split
            // earlier, so their last field still carries the checksum.
            sentence = sentence.replace("\r\n", "");
            if (sentence.charAt(sentence.length() - 3) == '*')
                sentence = sentence.substring(0, sentence.length() - 3);

            if (sentence.startsWith("$GL")) { // Glonass
            }
            if (sentence.startsWith("$GA")) { // Galileo
            }
            if (sentence.startsWith("$BD")) { // Beidou
            }
            // Matching from index 3 accepts GSV from any two-letter talker.
            if (sentence.substring(3).startsWith("GSV"))
            {
                // field [2] == 1 marks the first sentence of a group, [3] is the number of
                // satellites in view; each satellite then takes four fields, the last of
                // which is counted when not empty

                if (tokens[3] != null && tokens[2] != null)
                {
                    try
                    {
                        // Counters reset only at the first message of a GPGSV group, so GSV groups
                        // from other talkers add to the same totals.
                        if (Integer.parseInt(tokens[2]) == 1) {
                            if (sentence.startsWith("$GPGSV")) {
                                satelliteCount = 0;
                                satellitesInView = 0;
                            }
                        }
                        if (Integer.parseInt(tokens[2]) == 1) {
                            satellitesInView += Integer.parseInt(tokens[3]);
                        }
                        // i takes 4, 8, 12 and 16, the up to four satellite blocks of one message;
                        // a block counts when its field at index i + 3 exists and is non-empty.
                        for (int i = 4; i < 20; i += 4) {
                            if (tokens.length > i + 3 && tokens[i + 3].length() > 0) {
                                satelliteCount++;
                            }
                        }

                    } catch (Exception exc) {
                        Log.e("GPS", "No se pudo procesar sentencia $GxGSV: " + exc.toString());
                    }
                }
            }
        }
        catch (Exception exc) {
            Log.e("GPS", "No se pudo procesar NMEA: " + exc.toString());
        }
    }

    /**
     * Without permission it records 253 and registers nothing; otherwise it stores the manager in
     * the shared static, so the most recently registered tracker's manager is the one getLocation
     * and the provider checks use.
     */
    void registerListeners() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {
            status = 253;
            return;
        }

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        GpsTracker.locationManager = locationManager;

        if (locationManager != null) {
            locationManager.addGpsStatusListener(this);
            if (nmeaEnabled) {
                // From N on the typed NMEA listener is added directly; below N addNmeaListener is
                // reached by reflection, and a failed lookup or call is ignored, which leaves NMEA
                // parsing off.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    nmeaMessageListener = new OnNmeaMessageListener() {
                        @Override
                        public void onNmeaMessage(String nmeaMessage, long timestamp) {
                            parseNmeaSentence(nmeaMessage);
                        }
                    };
                    locationManager.addNmeaListener(nmeaMessageListener);
                }
                else {
                    nmeaListener = new GpsStatus.NmeaListener() {
                        @Override
                        public void onNmeaReceived(long timestamp, String nmeaMessage) {
                            parseNmeaSentence(nmeaMessage);
                        }
                    };
                    try {
                        if (addNmeaMethod == null) {
                            addNmeaMethod = LocationManager.class.getMethod("addNmeaListener",
                                    GpsStatus.NmeaListener.class);
                        }
                        addNmeaMethod.invoke(locationManager, nmeaListener);
                    }
                    catch (Exception exc) {}
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void unregisterListeners() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {
            status = 253;
            return;
        }

        resetSatelliteCount();

        // This tracker's own manager: another tracker's stop may have cleared the shared one.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            locationManager.removeUpdates(GpsTracker.this);
            locationManager.removeGpsStatusListener(this);
            if (nmeaEnabled) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    locationManager.removeNmeaListener(nmeaMessageListener);
                }
                else {
                    try {
                        if (removeNmeaMethod == null) {
                            removeNmeaMethod = LocationManager.class.getMethod("removeNmeaListener",
                                    GpsStatus.NmeaListener.class);
                        }
                        removeNmeaMethod.invoke(locationManager, nmeaListener);
                    }
                    catch (Exception exc) {}
                }
            }
            // The shared manager is cleared only when this tracker's own lookup returned a
            // manager.
            GpsTracker.locationManager = null;
        }
    }

    @Override
    public void onGpsStatusChanged(int event) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {
            return;
        }
        switch (event)
        {
            // A first fix refreshes GPS freshness in the same way an accepted GPS location does.
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                status = 3;
                lastGpsFixTime = SystemClock.elapsedRealtime();
                return;
            case GpsStatus.GPS_EVENT_STARTED:
                Log.i("GPS", "Started!");
                status = 0;
                return;
            case GpsStatus.GPS_EVENT_STOPPED:
                Log.i("GPS", "Stopped");
                status = 0;
                break;
            // Satellite updates only lift the not-initialised 255 to 0 and never override a fix
            // status.
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                if (status == 255)
                    status = 0;
                break;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location == null) {
            return;
        }
        if (pauseDepth > 0)
            return;

        // This is stamped before the network and accuracy filters, so a location dropped below
        // still restarts the RMC interval.
        lastUpdateTime = now();

        // While GPS data is fresh a network fix is dropped, so network positions only take over
        // after 20000 ms without GPS.
        if (networkEnabled && location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
            if (!isFixStale()) {
                return;
            }
        }
        // A fix from any provider reporting accuracy worse than 100 m is dropped; one that reports
        // no accuracy passes.
        if (location.hasAccuracy() && (location.getAccuracy() > 100.0))
            return;

        if (networkEnabled && location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
            status = 1;
        }
        if (location.getProvider().equals(LocationManager.GPS_PROVIDER))
        {
            lastGpsFixTime = SystemClock.elapsedRealtime();
            status = 3;
        }

        lastLocation = location;
        latitude = location.getLatitude();
        longitude = location.getLongitude();

        if (!hasFix){
            hasFix = true;
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        status = 254;
    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }
}
