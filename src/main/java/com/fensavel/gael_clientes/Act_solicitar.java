/*
 * Runs the address-entry screen: the user types a street, height and corner with suggestions,
 * picks a past address or one of several interpretations, or sends the GPS position from a map,
 * and each path starts a request through CliSrv and shows the loading panel. pollRunnable reads
 * CliSrv.requestState every 200 ms and turns states 1 to 5 into local broadcasts. The receiver
 * from createReceiver handles those broadcasts by opening the next activity, showing a message,
 * listing interpretations or moving to the problem screen. State is shared through static CliSrv
 * fields (keys, locality code, history and interpretation lists) and the static flags here.
 * onCreate and onResume register the receiver and start polling, and onPause and onDestroy stop
 * both.
 */
package com.fensavel.gael_clientes;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.chivorn.smartmaterialspinner.SmartMaterialSpinner;
import com.fensavel.gael_clientes.taxicoop.R;

import java.util.ArrayList;
import java.util.List;

import app.gps.GpsTracker;
import app.gps.Notice;
import app.gps.TimeRange;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * Acts as the DialogResultListener for every dialog it opens with showMessage and showQuestion, so
 * the dialog ids used there (0 for plain notices, 1 for deleting history, 1200 for going to
 * settings) are the ids onDialogResult receives.
 */
public class Act_solicitar extends FragmentActivity implements MessageDialogFragment.DialogResultListener {

    /**
     * Set true only by requestLocation once a location permission is held, and false by hideMap;
     * updateMapLocation moves the map only while it is true.
     */
    static boolean locationEnabled;
    /**
     * Static so the static HistoryAdapter can read it: true makes the list show
     * CliSrv.interpretations without delete buttons, false shows CliSrv.history. onDestroy sets it
     * back to false.
     */
    static boolean showingInterpretations;

    EditText heightField;
    AutoCompleteTextView streetField;
    AutoCompleteTextView cornerField;
    Button nextButton;
    Button clearButton;
    Button helpButton;
    LinearLayout streetLayout;
    LinearLayout heightLayout;
    LinearLayout cornerLayout;
    LinearLayout localidadLayout;
    LinearLayout loadingLayout;
    LinearLayout addressLayout;
    LinearLayout manualLayout;
    TextView solicitarText;
    TextView selectText;
    TextView cornerNoteText;
    TextView option1Text;
    TextView option2Text;
    GifImageView loadingImage;
    TextView localidadText;
    SmartMaterialSpinner localidadSpinner;
    /**
     * Set by initLocalidades when at least one locality exists; hideLoading uses it to decide
     * whether the locality row comes back after loading.
     */
    boolean hasLocalidades;
    /**
     * Set true only from the post in initMap, after the map view is laid out, and false by
     * onCreate and hideMap; updateMapLocation waits for it before centering.
     */
    static boolean mapReady;

    Button mapButton;

    LinearLayout mapButtonLayout;
    Button mapNextButton;
    Button mapCloseButton;
    boolean mapCentered;
    TextView mapLegendText;

    private Context appContext;
    /**
     * Holds the most recently created screen, assigned in onCreate.
     */
    public static Activity instance;

    // Handler para actualizaciones periódicas de la interfaz
    Handler handler = null;
    /**
     * Created by requestLocation and released by hideMap; onPause stops its listeners but keeps
     * the object, so onResume can tell that the map was open and start it again.
     */
    GpsTracker gpsTracker = null;
    private MapView mapView = null;
    private MyLocationNewOverlay myLocationOverlay = null;
    private RotationGestureOverlay rotationOverlay = null;

    ListView addressList = null;
    /**
     * Text of the history row chosen for deletion; delete stores it and onDialogResult later
     * removes the entry with the same text.
     */
    String selectedAddress = "";
    HistoryAdapter historyAdapter = null;

    BroadcastReceiver receiver;
    IntentFilter receiverFilter = new IntentFilter();

    /**
     * Serves one of two static CliSrv lists depending on showingInterpretations, so
     * notifyDataSetChanged must follow any change to that flag or to either list.
     */
    private static class HistoryAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public HistoryAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * The count follows the current list, so switching showingInterpretations changes the
         * number of rows without a new adapter.
         */
        public int getCount() {
            return showingInterpretations ? CliSrv.interpretations.size(): CliSrv.history.size();
        }

        /**
         * Returns the position itself; the click handler in initHistoryList reads the entry from
         * the list by position instead of through this method.
         */
        public Object getItem(int i) {
            return i;
        }

        public long getItemId(int i) {
            return i;
        }

        /**
         * Rows are inflated once and their views cached in a ViewHolder tag, so recycled rows only
         * have their text and delete-button visibility reset.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tv; ImageView del;

            if (convertView == null) {
                // Se especifica el layout de la col
                convertView = inflater.inflate(R.layout.col_hist_solicitar, parent, false);

                // Utilizado para no regenerar las views
                ViewHolder vh = new ViewHolder();
                vh.addressView = (TextView) convertView.findViewById(R.id.col_h_direccion);
                vh.deleteButton = (ImageView) convertView.findViewById(R.id.iv_usuario_eliminar);

                convertView.setTag(vh);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();

            if (showingInterpretations) {
                holder.deleteButton.setVisibility(View.GONE);

                // A position past the end of the list gives a blank row, for when the list shrank
                // before the ListView redrew.
                if (position >= CliSrv.interpretations.size()) {
                    holder.addressView.setText("");
                    return convertView;
                }

                // Obtener el texto de la direccion de la col correspondiente
                holder.addressView.setText(CliSrv.interpretations.get(position).text);

                return convertView;
            } else {
                // History rows show the delete icon, whose click reaches delete(View) in this
                // activity.
                holder.deleteButton.setVisibility(View.VISIBLE);

                if (position >= CliSrv.history.size()) {
                    holder.addressView.setText("");
                    return convertView;
                }

                // Obtener el texto de la direccion de la col correspondiente
                holder.addressView.setText(CliSrv.history.get(position).text);

                return convertView;
            }
        }

        static class ViewHolder {
            TextView addressView;
            ImageView deleteButton;
        }
    }

    /**
     * Each action string matches one branch, and pollRunnable is the only sender shown, one
     * broadcast per requestState value it handles.
     */
    private BroadcastReceiver createReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // A successful request drops the cached request data by setting requestCache to
                // null and both bounds to -1 before moving on to Act_solicitar2.
                if (action.equals("act.solicitar.ok")) {
                    CliSrv.requestCache = null;
                    CliSrv.requestCacheStart = -1;
                    CliSrv.requestCacheEnd = -1;

                    Intent intent2 = new Intent(Act_solicitar.this, Act_solicitar2.class);
                    startActivity(intent2);
                }

                if (action.equals("act.solicitar.problema.direccion")) {
                    hideLoading();
                    String pMsg = "La direcci\u00f3n que nos indicaste puede ser incorrecta o no la tenemos bien registrada.\nPor favor, verific\u00e1 si la direcci\u00f3n est\u00e1 bien ingresada o comunicate con nosotros para avisarnos si no reconocemos tu direcci\u00f3n.";
                    // The text from CliSrv replaces the built-in message only when it is not
                    // empty.
                    if (CliSrv.addressProblemMessage.length() > 0) pMsg = CliSrv.addressProblemMessage;

                    showMessage(0, "Problema con tu solicitud", pMsg);
                }

                if (action.equals("act.solicitar.interpretaciones")) {
                    showInterpretations();
                }

                if (action.equals("act.solicitar.problema")) {
                    showProblem();
                }

                if (action.equals("act.solicitar.cancelado")) {
                    hideLoading();
                    showMessage(0, "Solicitud cancelada por el sistema", CliSrv.cancelMessage);
                }
            }
        };
    }

    /**
     * Accepts an optional minus sign, digits and an optional decimal part, so "123" and "-4.5"
     * match while "12a", "4." and "" do not; the next button accepts an empty height separately.
     */
    public static boolean isNumeric(String str) {
        return str.matches("-?\\d+(\\.\\d+)?");  //match a number with optional '-' and decimal.
    }

    /**
     * Wired to clicks on the corner field in onCreate; it only marks that field selected.
     */
    private void focusAddressField(View v) {
        cornerField.setSelected(true);
    }

    /**
     * densityDpi/160 is the pixels per dp, so at 480 dpi the factor is 3 and 10 dp become 30 px,
     * cut down to a whole pixel.
     */
    public int dpToPx(float dp) {
        return (int) (dp * (getResources().getDisplayMetrics().densityDpi / 160f));
    }
    /**
     * Inverse of dpToPx: at 480 dpi, 90 px give 30 dp.
     */
    public float pxToDp(float px) {
        return px / (getResources().getDisplayMetrics().densityDpi / 160f);
    }

    /**
     * Both parts are guarded by null checks, so calling this from onCreate and again from onResume
     * adds no second receiver and no second polling loop.
     */
    void registerReceivers() {
        // Inicializa el receiver
        if (receiver == null) {
            receiver = createReceiver();

            // The same receiver object is registered once per action, so one unregisterReceiver
            // call in unregisterReceivers removes all five.
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("act.solicitar.ok"));
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("act.solicitar.problema.direccion"));
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("act.solicitar.interpretaciones"));
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("act.solicitar.problema"));
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("act.solicitar.cancelado"));
        }

        if (handler == null) {
            handler = new Handler();
            // Removing pending callbacks first keeps a single pollRunnable loop on this handler.
            handler.removeCallbacks(pollRunnable);
            handler.postDelayed(pollRunnable, 0);
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, receiverFilter);
    }

    @SuppressLint("ObsoleteSdkInt")
    void setSoftwareLayer() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            GifImageView gifImageView = findViewById(R.id.GifImageView_cargando);
            // Forzar el uso de software rendering para el layer del gif
            gifImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    // Ajustar la altura de una lista al contenido (minimo 200dp)
    public void fitListHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();

        if (adapter == null) {
            return;
        }

        int heightPx = 0;
        int totalHeight = 0;

        // Heights are summed in dp, and the loop stops once the sum passes 200, so a long list is
        // not measured row by row to its end.
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, listView);
            listItem.measure(0, 0);
            // The compound assignment on an int drops the fraction at each step, so a 60.7 dp row
            // adds 60.
            totalHeight += pxToDp(listItem.getMeasuredHeight());

            if (totalHeight > 200) break;
        }

        // Example: three rows of 60 dp sum to 180, raised to 200; five rows stop after four at
        // 240. At a factor of 3 these give 600 px and 720 px.
        if (totalHeight < 200) totalHeight = 200;
        heightPx = dpToPx(totalHeight);

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Divider space is added for every row gap of the adapter, not only for the rows measured.
        params.height = (heightPx) + (listView.getDividerHeight() * (adapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * Clears the typed fields and the CliSrv street, corner and locality choices, and re-enables
     * the street field, which selecting a plain street suggestion disables.
     */
    void clearForm() {
        streetField.setText("");
        heightField.setText("");
        cornerField.setText("");
        CliSrv.selectedLocalityCode = -1;

        CliSrv.streetSelected = false;
        CliSrv.streetKey = "";
        CliSrv.cornerKey = "";

        streetField.setEnabled(true);

        // Selection -1 leaves the spinner with no item chosen, matching selectedLocalityCode -1.
        if ((CliSrv.localities != null) && (localidadSpinner != null)) localidadSpinner.setSelection(-1);
    }

    /**
     * Stops the polling loop and drops the handler, so the next registerReceivers call builds a
     * new handler and posts pollRunnable again.
     */
    void unregisterReceivers() {
        if (handler != null) handler.removeCallbacksAndMessages(null);
        handler = null;

        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Called each time the map panel opens; it rebuilds the overlays, tile source, zoom and center
     * from the values CliSrv provides.
     */
    void initMap() {
        mapView = (MapView) findViewById(R.id.map);

        // A map opened again drops the overlays of its last opening, whose location updates stop.
        if (myLocationOverlay != null) myLocationOverlay.disableMyLocation();
        mapView.getOverlays().clear();

        // The MAPNIK source is replaced a few lines below by the XYTileSource built from
        // CliSrv.getTileUrls().
        mapView.setTileSource(TileSourceFactory.MAPNIK);

        rotationOverlay = new RotationGestureOverlay(mapView);
        rotationOverlay.setEnabled(true);

        mapView.setMultiTouchControls(true);
        // The user cannot zoom out below level 13.
        mapView.setMinZoomLevel(13.0);

        mapView.getOverlays().add(rotationOverlay);

        myLocationOverlay = new MyLocationNewOverlay(
                new GpsMyLocationProvider(appContext), mapView);
        myLocationOverlay.enableMyLocation();
        mapView.getOverlays().add(myLocationOverlay);

        // Tiles are 256-pixel PNGs fetched from the URLs CliSrv returns, for zoom levels 1 to 20.
        XYTileSource tileSource = new XYTileSource(
                "ghot",
                1,
                20,
                256, ".png",
                CliSrv.getTileUrls(),
                "© OpenStreetMap contributors");

        mapView.setTileSource(tileSource);
        mapView.getController().setZoom((float) CliSrv.mapZoom);
        mapView.getController().setCenter(new GeoPoint(CliSrv.getCenterLatitude(), CliSrv.getCenterLongitude()));

        mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.SHOW_AND_FADEOUT);

        // The post runs after the map view is laid out, so mapReady turns true and location starts
        // only once the map can be centered.
        mapView.post(new Runnable() {
            @Override
            public void run() {
                mapReady = true;
                requestLocation();
            }
        });
    }

    /**
     * If neither location permission is granted, this stops here and locationEnabled stays false.
     */
    void requestLocation() {
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED))
            return;

        locationEnabled = true;

        // Any earlier tracker has its listeners removed first, so repeated calls from initMap and
        // onResume keep only one tracker.
        if (gpsTracker != null) {
            gpsTracker.unregisterListeners();
            gpsTracker = null;
        }

        gpsTracker = new GpsTracker(this, true);
    }

    /**
     * The dialog tag is built from pId, so a newer message with the same id dismisses the older
     * one; the dialog cannot be dismissed by back or by tapping outside.
     */
    public void showMessage(int pId, String pTitle, String pMessage) {
        MessageDialogFragment myDialog = new MessageDialogFragment();

        Bundle args = new Bundle();
        args.putBoolean("is_question", false);
        args.putString("title", pTitle);
        args.putString("message", pMessage);
        args.putInt("id", pId);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("msg_id_" + pId);

        if (prev != null) {
            DialogFragment df = (DialogFragment) prev;
            df.dismiss();
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        myDialog.setArguments(args);
        // Do not let the user press back or press out of the dialog
        myDialog.setCancelable(false);

        myDialog.show(getSupportFragmentManager(), "msg_id_" + pId);
    }

    /**
     * Unlike showMessage, this sets is_question to true, commits the removal transaction itself
     * and leaves the dialog cancelable; its answer arrives in onDialogResult with the same id.
     */
    public void showQuestion(int pId, String pTitle, String pMessage) {
        MessageDialogFragment myDialog = new MessageDialogFragment();

        Bundle args = new Bundle();
        args.putBoolean("is_question", true);
        args.putString("title", pTitle);
        args.putString("message", pMessage);
        args.putInt("id", pId);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("msg_id_" + pId);

        if (prev != null) {
            DialogFragment df = (DialogFragment) prev;
            df.dismissAllowingStateLoss();
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        ft.commit();

        myDialog.setArguments(args);

        myDialog.show(getSupportFragmentManager(), "msg_id_" + pId);
    }

    /**
     * Opens this app's system settings page; if no activity can handle that intent, a message
     * explains how to reach it by hand.
     */
    void openAppSettings() {
        try {
            Intent viewIntent = new Intent();
            viewIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            viewIntent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(viewIntent);
        } catch (Exception e) {
            showMessage(0, "\u00a1No se pudo iniciar la secci\u00f3n de ajustes!",
                    "No se pudo iniciar la secci\u00f3n de ajustes. Busque la aplicaci\u00f3n yendo primero a \"Ajustes\", luego a \"Aplicaciones\" y busque esta aplicaci\u00f3n para realizar los ajustes.");
        }
    }

    /**
     * Acts only when the loading panel is hidden, so repeated calls do not hide the keyboard
     * again; every input control and the map button are hidden while a request runs.
     */
    void showLoading() {
        if (loadingLayout.getVisibility() == View.GONE) {
            AppUtils.hideKeyboard(this);

            loadingLayout.setVisibility(View.VISIBLE);
            localidadLayout.setVisibility(View.GONE);
            streetLayout.setVisibility(View.GONE);
            heightLayout.setVisibility(View.GONE);
            cornerLayout.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            clearButton.setVisibility(View.GONE);
            helpButton.setVisibility(View.GONE);
            addressLayout.setVisibility(View.GONE);
            solicitarText.setVisibility(View.GONE);
            cornerNoteText.setVisibility(View.GONE);
            option1Text.setVisibility(View.GONE);
            option2Text.setVisibility(View.GONE);

            // The map button is hidden too; hideLoading brings it back through
            // updateMapButtonVisibility.
            hideMapLayout();
        }
    }

    void updateMapButtonVisibility() {
        if (CliSrv.mapEnabled) mapButtonLayout.setVisibility(View.VISIBLE);
        else mapButtonLayout.setVisibility(View.GONE);
    }

    /**
     * Reverses showLoading only when the loading panel is showing; the address list and locality
     * row return only when their own conditions hold.
     */
    void hideLoading() {
        if (loadingLayout.getVisibility() == View.VISIBLE) {
            loadingLayout.setVisibility(View.GONE);
            if (hasLocalidades) localidadLayout.setVisibility(View.VISIBLE);
            streetLayout.setVisibility(View.VISIBLE);
            heightLayout.setVisibility(View.VISIBLE);
            cornerLayout.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
            clearButton.setVisibility(View.VISIBLE);
            helpButton.setVisibility(View.VISIBLE);
            solicitarText.setVisibility(View.VISIBLE);
            cornerNoteText.setVisibility(View.VISIBLE);
            option1Text.setVisibility(View.VISIBLE);
            option2Text.setVisibility(View.VISIBLE);

            // History visibility is worked out again because the history may have changed during
            // the request.
            refreshHistoryVisibility();

            // refreshHistoryVisibility hides the list when history is empty, so this shows it
            // again when interpretations are on screen.
            if (showingInterpretations) addressLayout.setVisibility(View.VISIBLE);

            updateMapButtonVisibility();
        }
    }

    void hideMapLayout() {
        mapButtonLayout.setVisibility(View.GONE);
    }

    /**
     * Returns true before Android 6 or when either location permission is granted. Otherwise it
     * shows dialog 1200 if the system advises a rationale, or asks for both permissions with
     * request code 0, and returns false so the map does not open.
     */
    boolean checkLocationPermission() {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
                (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                showMessage(1200, "Se necesitan permisos actualmente denegados",
                        "Ten\u00e9s que otorgar el permiso de ubicaci\u00f3n para utilizar esta secci\u00f3n. A continuaci\u00f3n te llevaremos a la secci\u00f3n de ajustes, fijate en \"Permisos\" y dale permiso de ubicaci\u00f3n a esta aplicaci\u00f3n.");
            }
            else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                showMessage(1200, "Se necesitan permisos actualmente denegados",
                        "Ten\u00e9s que otorgar el permiso de ubicaci\u00f3n para utilizar esta secci\u00f3n. A continuaci\u00f3n te llevaremos a la secci\u00f3n de ajustes, fijate en \"Permisos\" y dale permiso de ubicaci\u00f3n a esta aplicaci\u00f3n.");
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]
                                {
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION
                                },
                        0);
            }

            // The caller gets false even after the permission prompt; the user must press the map
            // button again once permission is granted.
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Both refused with no rationale to show: the system asks no more, so message 1200 leads to
     * the app settings, where the permission can still be given.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Acts only on a two-result answer with both refused.
        if ((grantResults.length == 2) && (grantResults[0] != PackageManager.PERMISSION_GRANTED) && (grantResults[1] != PackageManager.PERMISSION_GRANTED) &&
                !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            showMessage(1200, "Se necesitan permisos actualmente denegados",
                    "Ten\u00e9s que otorgar el permiso de ubicaci\u00f3n para utilizar esta secci\u00f3n. A continuaci\u00f3n te llevaremos a la secci\u00f3n de ajustes, fijate en \"Permisos\" y dale permiso de ubicaci\u00f3n a esta aplicaci\u00f3n.");
        }
    }

    /**
     * Reached from the broadcast for requestState 3; it swaps the manual entry fields for the list
     * of interpretations and names the typed address in the prompt.
     */
    void showInterpretations() {
        // pollRunnable does not reset state 3 itself, so this reset stops it from broadcasting the
        // same list every 200 ms.
        CliSrv.requestState = 0;
        hideLoading();

        showingInterpretations = true;
        addressLayout.setVisibility(View.VISIBLE);
        // Ocultar boton "siguiente", campos para introduccion manual de direccion.
        manualLayout.setVisibility(View.GONE);
        nextButton.setVisibility(View.GONE);
        // Actualizar la lista de direcciones
        addressList.invalidateViews();
        // The adapter's count depends on showingInterpretations, so this notification is what
        // makes the list switch from history to interpretations.
        historyAdapter.notifyDataSetChanged();

        selectText.setText("La direcci\u00f3n especificada \"" +
                CliSrv.requestedAddress + "\" posee varias interpretaciones posibles. Por favor, seleccion\u00e1 la opci\u00f3n correspondiente: ");

        // The list is measured again because interpretations can differ in count from the history.
        fitListHeight(addressList);
    }

    /**
     * Builds the list and its adapter only once per activity; later calls return at once.
     */
    void initHistoryList() {
        if (addressList != null) return;

        addressList = (ListView) findViewById(R.id.lv_direcciones);
        historyAdapter = new HistoryAdapter(this);
        addressList.setAdapter(historyAdapter);

        fitListHeight(addressList);

        /**
         * On select-to-request list item click handler
         */
        addressList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
                // Mostrar la pantalla de cargando mientras se intenta solicitar una direccion
                showLoading();

                List<CliSrv.AddressEntry> entries;
                if (showingInterpretations) entries = CliSrv.interpretations;
                else entries = CliSrv.history;
                // The position indexes whichever list the adapter is showing now, selected by the
                // same flag the adapter reads.
                final CliSrv.AddressEntry entry = entries.get(pos);

                // Set before the request so pollRunnable sees none of the states 1 to 5 until the
                // request reports back.
                CliSrv.requestState = 255;

                CliSrv.cornerKey = entry.cornerKey;

                CliSrv.streetKey = entry.streetKey;

                // funcion que llama a pedir solicitud al servicio
                CliSrv.requestEntry(entry.text, entry.streetKey, entry.number, entry.cornerKey, entry.corner);
            }
        });
    }

    /**
     * Reached from the broadcast for requestState 4; resetting the state stops pollRunnable from
     * sending it again, and this screen closes before the problem screen opens.
     */
    void showProblem() {
        CliSrv.requestState = 0;

        finish();

        Intent intent = new Intent(this, Act_problema_solicitar.class);
        startActivity(intent);
    }

    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers registered with it in this
     * process get them.
     */
    void broadcastIntent(Intent pIntent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(pIntent);
    }

    /**
     * Uses the mode flag from Android 7 on and the one-argument form before it, and returns the
     * same view.
     */
    TextView setHtmlText(TextView pTextView, String pText) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            pTextView.setText(Html.fromHtml(pText, Html.FROM_HTML_MODE_LEGACY));
        } else {
            pTextView.setText(Html.fromHtml(pText));
        }

        return pTextView;
    }

    /**
     * Rebuilt on each onResume, so changes to CliSrv.localities appear when the screen returns.
     * Each locality object gives its label under "n" and its code under "c", and a missing code
     * reads as -1.
     */
    void initLocalidades() {
        localidadLayout = (LinearLayout) findViewById(R.id.ll_selLocalidad);
        localidadLayout.setVisibility(View.GONE);

        localidadSpinner = (SmartMaterialSpinner) findViewById(R.id.sp_localidad);
        localidadText = (TextView) findViewById(R.id.tv_SelLocalidad);

        localidadSpinner.setHint(CliSrv.localityHint);
        localidadText.setText(CliSrv.localityLabel);

        hasLocalidades = false;
        // With no localities the row stays hidden and hasLocalidades stays false.
        if ((CliSrv.localities != null) && (CliSrv.localities.length() > 0)) {
            localidadLayout.setVisibility(View.VISIBLE);

            List<String> localidadesArray = new ArrayList<String>();
            // The locality chosen before a pause is shown again, as searches still use its code.
            int selected = -1;

            for (int i = 0; i < CliSrv.localities.length(); i++) {
                localidadesArray.add(
                        CliSrv.localities.optJSONObject(i).optString("n"));
                // Example: if the stored code is 7 and the third object has "c" 7, selected
                // becomes 2; when no object matches, it stays -1 and nothing is selected.
                if ((CliSrv.selectedLocalityCode != -1) &&
                        (CliSrv.localities.optJSONObject(i).optInt("c", -1) == CliSrv.selectedLocalityCode)) selected = i;
            }

            hasLocalidades = true;
            ArrayAdapter<String> arrayAdapter =
                    new ArrayAdapter<String>(this, R.layout.spinner_item, localidadesArray);

            localidadSpinner.setAdapter(arrayAdapter);
            localidadSpinner.setSelection(selected);
            localidadSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The position indexes CliSrv.localities directly, which works because the
                    // adapter lists the labels in the same order.
                    CliSrv.selectedLocalityCode = CliSrv.localities.optJSONObject(position).optInt("c", -1);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }

    // Solicitar nueva direccion no especificada previamente
    void searchAddress(String pStreet, String pNum, String pCorner) {
        // Only the street is trimmed, so "Calle A " with an empty height becomes "Calle A"; the
        // height and corner are passed as given, with the street and corner keys taken from
        // CliSrv.
        pStreet = pStreet.trim();

        showLoading();

        CliSrv.requestState = 255;
        // The loading panel stays up until pollRunnable sees one of states 1 to 5.
        CliSrv.requestAddress(pStreet, CliSrv.streetKey, pNum, CliSrv.cornerKey, pCorner);
    }

    // Se utiliza desde el cuadro del mapa
    void updateMapLocation() {
        // Runs on every poll tick, so while the map is open it keeps moving the center to the
        // latest GPS fix. A latitude and longitude both equal to -1 count as no position.
        if ((gpsTracker != null) && locationEnabled && mapReady &&
                gpsTracker.isFixed() &&
                (!((gpsTracker.getLatitude() == -1) && (gpsTracker.getLongitude() == -1)))) {
            mapView.getController().setCenter(
                    new GeoPoint(gpsTracker.getLatitude(), gpsTracker.getLongitude()));
        }
    }

    // Eliminar una entrada del historial.
    public void delete(View view) {
        // Deletion applies only to history rows; interpretation rows hide the button.
        if (showingInterpretations) return;

        // The clicked view is the row's delete icon, so its parent is the row view the ListView
        // can map back to a position.
        View vista_padre = (View) view.getParent();
        int position = addressList.getPositionForView(vista_padre);
        // The text is kept because the removal happens later, in onDialogResult, after the user
        // answers.
        selectedAddress = CliSrv.history.get(position).text;

        showQuestion(1, "\u00bfQuitar \"" + selectedAddress + "\" del historial?",
                "\u00bfQuer\u00e9s realmente quitar a  \"" + selectedAddress + "\" de tu historial de pedidos?");
    }

    @Override
    public void onDialogResult(int id, int result) {
        // Id 1 is the deletion question from delete; only a result of 1 removes the entry, and the
        // list is measured again and hidden if it is now empty.
        if ((id == 1) && (result == 1)) {
            // Se trata de borrar una direccion del historial
            CliSrv.removeFromHistory(this, selectedAddress);
            historyAdapter.notifyDataSetChanged();

            fitListHeight(addressList);
            // Si la lista quedó sin items, ocultar la lista de direcciones
            refreshHistoryVisibility();
        }

        // Id 1200 is the permission notice, and any result opens the app settings.
        if (id == 1200) {
            openAppSettings();
        }
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored in a static field, so it outlives the activity until a new instance replaces it.
        instance = this;

        // Static, so it is cleared here in case an earlier instance left it true.
        Act_solicitar.mapReady = false;

        appContext = this.getApplicationContext();
        // The osmdroid configuration is loaded before setContentView so the MapView inflated from
        // the layout sees it.
        Configuration.getInstance().load(appContext, PreferenceManager.getDefaultSharedPreferences(appContext));
        Configuration.getInstance().setUserAgentValue("com.fensavel.gael_clientes.taxicoop");

        setContentView(R.layout.act_solicitar);

        AppUtils.resetKeyboard(this);

        CliSrv.beginRequest();

        // Clears any street and corner keys and map coordinates left in CliSrv by an earlier
        // visit, so a new search does not reuse them.
        CliSrv.streetKey = "";
        CliSrv.cornerKey = "";

        CliSrv.streetSelected = false;

        CliSrv.mapX = "";
        CliSrv.mapY = "";

        CliSrv.attach(this);

        CliSrv.sendCommand("QD", "V");

        mapButtonLayout = (LinearLayout) this.findViewById(R.id.layout_boton_mapa);
        mapButtonLayout.setVisibility(View.GONE);

        nextButton = (Button) findViewById(R.id.btn_sol_Siguiente);
        mapNextButton = (Button) findViewById(R.id.btn_map_Siguiente);
        mapCloseButton = (Button) findViewById(R.id.btn_map_Cerrar);
        clearButton = (Button) findViewById(R.id.btn_sol_Limpiar);

        mapButton = (Button) findViewById(R.id.btn_sol_mapa);

        heightField = (EditText) findViewById(R.id.et_Altura);
        streetField = (AutoCompleteTextView) findViewById(R.id.et_Calle);

        final AddressSuggestionAdapter streetAdapter = new AddressSuggestionAdapter(this, android.R.layout.simple_dropdown_item_1line);

        streetField.setAdapter(streetAdapter);
        // Suggestions appear only after three characters are typed.
        streetField.setThreshold(3);
        streetField.setSelectAllOnFocus(true);
        if (streetField.getText().toString().length() > 0) streetField.showDropDown();

        streetField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View pV, int pPosition, long pId) {
                Notice n = streetAdapter.getItem(pPosition);

                if (n != null) {
                    String nt = n.getText();
                    // When no locality is chosen and the suggestion has a caption, it is shown in
                    // brackets, so "Calle A" with caption "Zona B" reads "Calle A (Zona B)";
                    // requestPlace still receives only the plain text.
                    if ((n.getCaption().length() > 0) && (CliSrv.selectedLocalityCode == -1)) nt = nt + " (" + n.getCaption() + ")";

                    streetField.setText(nt);

                    // An enabled suggestion is sent at once as a place request; any other is taken
                    // as a street, which locks the street field and keeps its title as streetKey
                    // until clearForm.
                    if (streetAdapter.getItem(pPosition).isEnabled()) {
                        showLoading();

                        CliSrv.requestState = 255;
                        CliSrv.requestPlace(n.getText(), n.getTitle(), "", "");
                    }
                    else {
                        heightField.requestFocus();
                        streetField.setEnabled(false);

                        CliSrv.streetSelected = true;
                        CliSrv.streetKey = n.getTitle();
                    }
                }
            }
        });

        cornerField = (AutoCompleteTextView) findViewById(R.id.et_Esquina);

        final AddressSuggestionAdapter cornerAdapter = new AddressSuggestionAdapter(this, android.R.layout.simple_dropdown_item_1line);

        cornerField.setAdapter(cornerAdapter);
        cornerField.setThreshold(3);
        cornerField.setSelectAllOnFocus(true);

        if (cornerField.getText().toString().length() > 0) cornerField.showDropDown();
        cornerField.setOnClickListener(view -> Act_solicitar.this.focusAddressField(view));

        cornerField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View v, int position, long id) {
                Notice n = cornerAdapter.getItem(position);

                if (n != null) {
                    String nt = n.getText();

                    cornerField.setText(nt);

                    // The corner's title becomes the key, and if a street was already picked from
                    // the suggestions, the search starts at once without the next button.
                    CliSrv.cornerKey = n.getTitle();

                    if (CliSrv.streetKey.length() > 0) {
                        String street = streetField.getText().toString().trim();

                        // The street text may include a bracketed caption added when it was
                        // chosen.
                        searchAddress(street + " " + heightField.getText().toString(),
                                heightField.getText().toString(),
                                cornerField.getText().toString());
                    }

                }
            }
        });

        loadingLayout = (LinearLayout) findViewById(R.id.ll_consultando);
        streetLayout = (LinearLayout) findViewById(R.id.ll_calle);
        heightLayout = (LinearLayout) findViewById(R.id.ll_altura);
        cornerLayout = (LinearLayout) findViewById(R.id.ll_esquina);
        addressLayout = (LinearLayout) findViewById(R.id.ll_direcciones);
        manualLayout = (LinearLayout) findViewById(R.id.ll_direccion_manual);

        solicitarText = (TextView) findViewById(R.id.txt_Solicitar);
        selectText = (TextView) findViewById(R.id.txt_Seleccione_Direccion);
        cornerNoteText = (TextView) findViewById(R.id.tv_NotaEsquina);
        loadingImage = (GifImageView) findViewById(R.id.GifImageView_cargando);
        loadingImage.setGifImageResource(R.drawable.cargando1);

        option1Text = (TextView) findViewById(R.id.txt_Opcion_1);
        option2Text = (TextView) findViewById(R.id.txt_Opcion_2);

        helpButton = (Button) findViewById(R.id.btn_sol_Consejos);

        helpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showMessage(0, "Ayuda",
                        "Para ingresar tu pedido especific\u00e1 la calle y la altura. Si est\u00e1s en una esquina y no sab\u00e9s la altura, prob\u00e1 ingresando la calle y la esquina.\n\nAsegurate de consultar siempre la direcci\u00f3n en donde est\u00e1s, pero si te encontr\u00e1s en un lugar conocido p\u00fablicamente (Ejemplo: una cl\u00ednica, un hotel, o un bar) tambi\u00e9n pod\u00e9s intentar especificar como \"Calle\" el nombre del establecimiento en el que te encontr\u00e1s. En ese caso, manten\u00e9 en blanco el campo \"Altura\".");
            }
        });

        // No locality is chosen when the screen opens, so initLocalidades starts with the spinner
        // empty.
        CliSrv.selectedLocalityCode = -1;
        initLocalidades();
        setSoftwareLayer();
        hideLoading();

        // Must run before refreshHistoryVisibility and showInterpretations, which use addressList
        // and historyAdapter.
        initHistoryList();

        refreshHistoryVisibility();

        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager)getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                // Toggles the soft keyboard, which hides it if it is showing.
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                String street = streetField.getText().toString().trim();
                // Clearing the map coordinates keeps a typed search from carrying over a position
                // sent earlier from the map.
                CliSrv.mapX = "";
                CliSrv.mapY = "";

                // A non-empty height must pass isNumeric, and the street is checked only after
                // that.
                if (!isNumeric(heightField.getText().toString()) && (heightField.getText().length() > 0)) {
                    showMessage(0, "La altura no es v\u00e1lida", "Debe especificar una numeraci\u00f3n de altura v\u00e1lida.");
                }
                else if (street.length() == 0) {
                    showMessage(0, "Te falt\u00f3 indicarnos la calle", "Especificanos el nombre de la calle.");
                }
                else {
                    // Example: street "Calle A" and height "123" send "Calle A 123", "123" and the
                    // corner text; with an empty height the street ends in a space, which
                    // searchAddress trims.
                    searchAddress(street + " " + heightField.getText().toString(),
                            heightField.getText().toString(),
                            cornerField.getText().toString());
                }
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Limpiar todos los campos de texto para ingresar una direccion
                Act_solicitar.this.clearForm();
                // Focus goes back to the street field because clearForm enables it again.
                Act_solicitar.this.streetField.requestFocus();
            }
        });

        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Verificar permisos
                if (checkLocationPermission()) {
                    LinearLayout mapLayout = (LinearLayout) findViewById(R.id.ll_sol_map);
                    mapLayout.setVisibility(View.VISIBLE);

                    mapCentered = false;
                    mapLegendText = (TextView) findViewById(R.id.tv_leyenda_mapa);
                    mapLegendText.setText(CliSrv.mapLegend);

                    initMap();
                }
            }
        });

        mapCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMap();
            }
        });

        // Solicitar la direccion de la ubicacion actual en el mapa
        mapNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No tracker, or the -1,-1 position, means no location yet, so the user is asked
                // to wait.
                if ((gpsTracker == null) ||
                        ((gpsTracker.getLatitude() == -1) && (gpsTracker.getLongitude() == -1))
                    ) {
                    showMessage(0, "\u00a1No se pudo obtener la ubicaci\u00f3n!",
                            "No ha sido posible acceder a la ubicaci\u00f3n. Esper\u00e1 un momento a que tu equipo devuelva tu ubicaci\u00f3n estimada.");
                    return;
                }

                TimeRange mapOrigin = new TimeRange();

                // Latitude and longitude pass through TimeRange.setDecimal as floats, and its
                // start and end values, written as text, become mapX and mapY.
                mapOrigin.setDecimal((float) gpsTracker.getLatitude(), (float) gpsTracker.getLongitude());

                CliSrv.mapX = Long.toString(mapOrigin.getStartMillis());
                CliSrv.mapY = Long.toString(mapOrigin.getEndMillis());

                // The map is closed first, which stops the tracker before the search with empty
                // street, height and corner is sent.
                hideMap();

                // Solicitar direccion
                searchAddress("", "", "");
            }
        });

        // The handler is created and pollRunnable posted here, so the registerReceivers call below
        // adds only the receiver.
        if (handler == null) {
            handler = new Handler();
        }

        handler.removeCallbacks(pollRunnable);
        handler.postDelayed(pollRunnable, 0);

        registerReceivers();

        // Called after initLocalidades so the spinner it resets already exists.
        clearForm();
        updateMapButtonVisibility();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops location listeners so the tracker does not keep running after the screen is gone.
        if (gpsTracker != null) gpsTracker.unregisterListeners();

        // The static flag would otherwise make the next instance open showing interpretations.
        showingInterpretations = false;
        CliSrv.sendCommand("QD", "V");
        CliSrv.sendCommand("QD", "S");

        unregisterReceivers();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The tracker object is kept while its listeners stop, so onResume can start location
        // again when the map was open.
        if (gpsTracker != null) gpsTracker.unregisterListeners();

        if (Act_solicitar.this.mapView != null) {
            Act_solicitar.this.mapView.onPause();
        }

        // Polling and the receiver stop while the screen is paused, and onResume sets them up
        // again through registerReceivers.
        unregisterReceivers();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (Act_solicitar.this.mapView != null) {
            Act_solicitar.this.mapView.onResume();
        }
        // The tracker that onPause stopped starts again while the map is open.
        if (gpsTracker != null) requestLocation();

        AppUtils.resetKeyboard(this);

        // A new handler and receiver are created here, since onPause set both to null.
        registerReceivers();

        // Verificar si se deben mostrar las localidades o no
        initLocalidades();
        // Mostrar Interfaz para solicitar al usuario
        hideLoading();
    }

    /**
     * Chooses between the history layout with two labelled options and a single address prompt,
     * depending on whether CliSrv.history has entries.
     */
    void refreshHistoryVisibility() {
        if (CliSrv.history.size() > 0) {
            addressLayout.setVisibility(View.VISIBLE);

            // Cambiar los textos para que acomode al historial
            setHtmlText(option1Text, "<u><b>Opci\u00f3n 1:</b></u>");

            // Se utilizan las 2 opciones
            setHtmlText(option2Text, "<u><b>Opci\u00f3n 2:</b></u>");
            option2Text.setVisibility(View.VISIBLE);

            solicitarText.setText("Si necesit\u00e1s un m\u00f3vil para una direcci\u00f3n que no est\u00e1 en el historial especificala a continuaci\u00f3n:");
        } else {
            solicitarText.setText("Indic\u00e1 la direcci\u00f3n para solicitar un m\u00f3vil a continuaci\u00f3n:");

            addressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Closes the map panel and releases the tracker, so updateMapLocation stops moving the map and
     * later resumes do not restart location.
     */
    void hideMap() {
        LinearLayout mapLayout = (LinearLayout) findViewById(R.id.ll_sol_map);
        mapLayout.setVisibility(View.GONE);

        locationEnabled = false;
        Act_solicitar.mapReady = false;

        if (gpsTracker != null) {
            gpsTracker.unregisterListeners();
            gpsTracker = null;
        }
    }

    // Consulta periódica del estado de la solicitud
    private Runnable pollRunnable = new Runnable() {
        // Reposts itself every 200 ms on handler until unregisterReceivers removes it, turning
        // each CliSrv.requestState value from 1 to 5 into one broadcast.
        @Override
        public void run() {
            // Actualizar el estado de la interfaz en respuesta del servicio
            if (CliSrv.requestState == 1) {
                // Solicitud OK
                CliSrv.requestState = 0;
                // States 1, 2 and 5 reset to 0 here before or after the broadcast, so each gives a
                // single broadcast.
                broadcastIntent(new Intent("act.solicitar.ok"));
            }

            if (CliSrv.requestState == 2) {
                // Se produjo algún problema con la dirección
                broadcastIntent(new Intent("act.solicitar.problema.direccion"));
                CliSrv.requestState = 0;
            }

            // States 3 and 4 are not reset here; showInterpretations and showProblem set them to 0
            // when the broadcast is handled, and until then each tick sends the broadcast again.
            if (CliSrv.requestState == 3) {
                // Mostrar una lista de posibles interpretaciones de la dirección
                broadcastIntent(new Intent("act.solicitar.interpretaciones"));
            }

            if (CliSrv.requestState == 4) {
                // Cambiar al activity con el problema
                broadcastIntent(new Intent("act.solicitar.problema"));
            }

            if (CliSrv.requestState == 5) {
                // Solicitud cancelada por el sistema
                CliSrv.requestState = 0;
                broadcastIntent(new Intent("act.solicitar.cancelado"));
            }

            // Runs on every tick whatever the request state, which is what keeps the open map
            // following the GPS fix.
            updateMapLocation();

            handler.postDelayed(this, 200);
        }
    };
}
