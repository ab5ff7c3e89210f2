package com.fensavel.gael_clientes;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static com.fensavel.gael_clientes.Screen.*;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.fensavel.gael_clientes.taxicoop.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Field;

import app.gps.GpsTracker;
import dispatch.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

    private DispatchServer server;

    @After
    public void tearDown() {
        closeAll();
        if (server != null) server.stop();
    }

    private static ShadowLocationManager locations() {
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    private static boolean trackerListens() {
        return locations().getLocationUpdateListeners().stream().anyMatch(l -> l instanceof GpsTracker);
    }

    private static Location at(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static void poll() {
        shadowOf(Looper.getMainLooper()).idleFor(200, MILLISECONDS);
    }

    private static Screen openMap() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        Screen screen = new Screen();
        screen.click(R.id.btn_sol_mapa);
        return screen;
    }

    private static <T extends Overlay> T overlay(MapView map, Class<T> type) {
        T found = null;
        for (Overlay o : map.getOverlays()) if (type.isInstance(o)) found = type.cast(o);
        return found;
    }

    @Test
    public void withoutPermissionItIsAskedAndAfterARefusalTheSettingsOpen() throws Exception {
        Screen screen = new Screen();
        screen.click(R.id.btn_sol_mapa);
        assertArrayEquals(new String[] {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION},
                shadowOf(screen.activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(View.GONE, screen.view(R.id.ll_sol_map).getVisibility());
        // Refused for good: the system no longer asks and answers at once.
        screen.activity.onRequestPermissionsResult(0, new String[] {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, new int[] {-1, -1});
        waitForDialog("Se necesitan permisos actualmente denegados");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(screen.activity).getNextStartedActivity().getAction());

        shadowOf(screen.activity.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        screen.click(R.id.btn_sol_mapa);
        waitForDialog("Se necesitan permisos actualmente denegados");
        answer(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.fensavel.gael_clientes.taxicoop", settings.getDataString());
    }

    @Test
    public void withPermissionTheMapShowsAsSetAndTheTrackerStarts() {
        Screen screen = openMap();
        assertEquals(View.VISIBLE, screen.view(R.id.ll_sol_map).getVisibility());
        assertEquals("Tu ubicaci\u00f3n aparece en el mapa. Toc\u00e1 \"Siguiente\" para pedir un m\u00f3vil ah\u00ed.",
                screen.text(R.id.tv_leyenda_mapa));

        MapView map = screen.view(R.id.map);
        assertEquals("https://tile.openstreetmap.org/", ((OnlineTileSourceBase) map.getTileProvider().getTileSource()).getBaseUrl());
        assertEquals(16, map.getZoomLevelDouble(), 0.001);
        assertEquals(-34.6037, map.getMapCenter().getLatitude(), 1e-4);
        assertEquals(-58.3816, map.getMapCenter().getLongitude(), 1e-4);
        assertTrue(overlay(map, RotationGestureOverlay.class).isEnabled());
        assertTrue(overlay(map, MyLocationNewOverlay.class).isMyLocationEnabled());
        assertTrue(trackerListens());
    }

    @Test
    public void aGpsPositionMovesTheMapOnTheNextPoll() throws Exception {
        Screen screen = openMap();
        MapView map = screen.view(R.id.map);
        locations().simulateLocation(at(-34.61, -58.39));
        poll();
        assertEquals(-34.61, map.getMapCenter().getLatitude(), 1e-4);
        assertEquals(-58.39, map.getMapCenter().getLongitude(), 1e-4);

        // The NMEA interval counts from the last accepted position: let it have passed.
        Field last = GpsTracker.class.getDeclaredField("lastUpdateTime");
        last.setAccessible(true);
        last.set(null, -1L);
        locations().simulateNmeaMessage("$GNRMC,123519,A,3436.000,S,05823.400,W,0.0,0.0,161226,,,A*00", 0);
        poll();
        assertEquals(-34.6, map.getMapCenter().getLatitude(), 1e-4);
        assertEquals(-58.39, map.getMapCenter().getLongitude(), 1e-4);
    }

    @Test
    public void nextWithoutAPositionAsksToWait() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        Screen screen = new Screen();
        // Pressed at once, before the map is laid out and the tracker started.
        screen.view(R.id.btn_sol_mapa).performClick();
        screen.click(R.id.btn_map_Siguiente);
        waitForDialog("\u00a1No se pudo obtener la ubicaci\u00f3n!");
    }

    @Test
    public void nextSendsThePositionInsideOrOutsideTheServiceArea() throws Exception {
        server = startServer(DATA);
        Screen inside = openMap();
        locations().simulateLocation(at(-34.6037, -58.3816));
        idle();
        inside.click(R.id.btn_map_Siguiente);
        assertEquals(View.GONE, inside.view(R.id.ll_sol_map).getVisibility());
        assertFalse(trackerListens());
        assertEquals(Act_solicitar2.class.getName(), inside.waitForNextScreen());

        Screen outside = openMap();
        locations().simulateLocation(at(-35.5, -59.0));
        idle();
        outside.click(R.id.btn_map_Siguiente);
        waitForDialog("Problema con tu solicitud");
        assertEquals("El punto del mapa est\u00e1 fuera de nuestra zona de servicio.", dialogMessage());
    }

    @Test
    public void closeAndPauseStopTheTrackerAndTheMapFollowsTheScreen() {
        Screen screen = openMap();
        screen.click(R.id.btn_map_Cerrar);
        assertEquals(View.GONE, screen.view(R.id.ll_sol_map).getVisibility());
        assertFalse(trackerListens());

        screen.click(R.id.btn_sol_mapa);
        assertTrue(trackerListens());
        MyLocationNewOverlay me = overlay(screen.view(R.id.map), MyLocationNewOverlay.class);
        screen.controller.pause();
        assertFalse(trackerListens());
        assertFalse(me.isMyLocationEnabled());
        screen.controller.resume();
        assertTrue(me.isMyLocationEnabled());
        assertTrue(trackerListens());
    }
}
