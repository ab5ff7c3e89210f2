/*
 * Holds the state shared by the request screens in static fields and talks to the server through
 * call, which builds a GET URL from name-value pairs and parses the JSON body. attach must run
 * first: it loads the server address, localities, map settings and the saved history, and until
 * then server is empty. The three request methods set requestedAddress and pass their pairs to
 * request. Its worker thread stores the answer, fills the field that goes with the state and only
 * then sets requestState, so a poller that sees the new state finds its data ready.
 */
package com.fensavel.gael_clientes;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.fensavel.gael_clientes.taxicoop.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the company's dispatch server. Each request or command is one exchange off the main
 * thread. A request's answer sets requestState, which Act_solicitar polls: 255 in flight, 1 taken,
 * 2 address problem, 3 several interpretations, 4 problem, 5 cancelled by the system. Settings
 * ship in res/raw/cli_srv.json; the history of taken addresses persists in the preferences.
 */
public class CliSrv {

    /**
     * One address as both the server and the saved history carry it. The constructor and toJson
     * use the same five keys, so a saved list reads back as it was, and an absent key reads as an
     * empty string.
     */
    public static class AddressEntry {
        public String text;
        public String streetKey;
        public String number;
        public String cornerKey;
        public String corner;

        AddressEntry(JSONObject o) {
            text = o.optString("text");
            streetKey = o.optString("streetKey");
            number = o.optString("number");
            cornerKey = o.optString("cornerKey");
            corner = o.optString("corner");
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("text", text).put("streetKey", streetKey).put("number", number)
                    .put("cornerKey", cornerKey).put("corner", corner);
        }
    }

    /**
     * Written last by the request thread, after the field that goes with its state, and reset to 0
     * by beginRequest.
     */
    public static volatile int requestState = 0;
    public static String streetKey = "";
    public static String cornerKey = "";
    public static boolean streetSelected = false;
    public static int selectedLocalityCode = -1;
    /**
     * Empty unless the map sets them; only requestAddress sends mapX and mapY.
     */
    public static String mapX = "";
    public static String mapY = "";
    public static String requestedAddress = "";
    public static volatile String addressProblemMessage = "";
    public static volatile String cancelMessage = "";
    // The last request's answer, and when it was sent and answered.
    public static volatile JSONObject requestCache = null;
    public static volatile long requestCacheStart = -1;
    public static volatile long requestCacheEnd = -1;
    /**
     * Both lists are replaced whole and never changed in place, so through the volatile reference
     * another thread sees either the old list or the new one.
     */
    public static volatile List<AddressEntry> interpretations = new ArrayList<>();
    public static volatile List<AddressEntry> history = new ArrayList<>();

    public static JSONArray localities = null;
    public static String localityHint = "";
    public static String localityLabel = "";
    public static boolean mapEnabled = false;
    public static String mapLegend = "";
    public static double mapZoom = 16;

    private static String server = "";
    private static String[] tileUrls = new String[0];
    private static double centerLatitude;
    private static double centerLongitude;
    private static Context context;

    public static String[] getTileUrls() {
        return tileUrls;
    }

    public static double getCenterLatitude() {
        return centerLatitude;
    }

    public static double getCenterLongitude() {
        return centerLongitude;
    }

    /** Loads the settings and the history. */
    public static void attach(Context pContext) {
        // The application context is kept rather than the caller's, so addToHistory can save from
        // the worker thread without holding on to an activity.
        context = pContext.getApplicationContext();
        try {
            JSONObject settings = new JSONObject(read(context.getResources().openRawResource(R.raw.cli_srv)));
            server = settings.getString("server");
            localities = settings.optJSONArray("localities");
            localityHint = settings.optString("localityHint");
            localityLabel = settings.optString("localityLabel");

            // map, latitude, longitude and tiles are required, while enabled, legend and zoom fall
            // back to false, empty and 16. Any failure stops loading at that point: fields already
            // set keep their values, later ones keep their defaults, and history is not read.
            JSONObject map = settings.getJSONObject("map");
            mapEnabled = map.optBoolean("enabled");
            mapLegend = map.optString("legend");
            mapZoom = map.optDouble("zoom", 16);
            centerLatitude = map.getDouble("latitude");
            centerLongitude = map.getDouble("longitude");
            JSONArray tiles = map.getJSONArray("tiles");
            tileUrls = new String[tiles.length()];
            for (int i = 0; i < tiles.length(); i++) tileUrls[i] = tiles.getString(i);

            // An absent preference reads as an empty array, giving an empty history.
            history = entries(new JSONArray(preferences(context).getString("history", "[]")));
        } catch (IOException | JSONException e) {
            Log.e("CliSrv", "No se pudo leer la configuraci\u00f3n", e);
        }
    }

    /** A new screen starts with no request under way. */
    public static void beginRequest() {
        requestState = 0;
        addressProblemMessage = "";
        cancelMessage = "";
    }

    public static void sendCommand(final String cmd, final String param) {
        // The answer is ignored, and a failed command is only logged.
        new Thread(() -> {
            try {
                call("/command", "cmd", cmd, "param", param);
            } catch (IOException | JSONException e) {
                Log.w("CliSrv", "Comando " + cmd + " sin respuesta", e);
            }
        }).start();
    }

    /** The typed address, with mapX and mapY when the map set them. */
    public static void requestAddress(String street, String pStreetKey, String number, String pCornerKey, String corner) {
        requestedAddress = street;
        // Only this kind of request sends the locality and the map coordinates; requestPlace and
        // requestEntry send neither, and requestPlace also sends no cornerKey.
        request("street", street, "key", pStreetKey, "number", number, "cornerKey", pCornerKey, "corner", corner,
                "loc", String.valueOf(selectedLocalityCode), "x", mapX, "y", mapY);
    }

    /** A place picked from the suggestions, by its key. */
    public static void requestPlace(String name, String key, String number, String corner) {
        requestedAddress = name;
        request("street", name, "key", key, "number", number, "corner", corner);
    }

    /** An entry of the history or of the interpretations. */
    public static void requestEntry(String text, String pStreetKey, String number, String pCornerKey, String corner) {
        requestedAddress = text;
        request("street", text, "key", pStreetKey, "number", number, "cornerKey", pCornerKey, "corner", corner);
    }

    public static void removeFromHistory(Context pContext, String text) {
        List<AddressEntry> kept = new ArrayList<>();
        // Every entry whose text matches is dropped, and the new list is saved at once.
        for (AddressEntry e : history) if (!e.text.equals(text)) kept.add(e);
        history = kept;
        saveHistory(pContext);
    }

    private static void request(final String... params) {
        // Stamped on the caller's thread before the worker starts, so requestCacheEnd minus
        // requestCacheStart spans the whole exchange.
        requestCacheStart = System.currentTimeMillis();
        new Thread(() -> {
            try {
                JSONObject answer = call("/request", params);
                requestCache = answer;
                requestCacheEnd = System.currentTimeMillis();

                // requestCache is already set; a missing state throws and lands in the catch,
                // which reports state 2.
                int state = answer.getInt("state");
                if (state == 1) addToHistory(answer.optJSONObject("address"));
                if (state == 2) addressProblemMessage = answer.optString("message");
                // A state 3 answer without options also throws, leaving interpretations unchanged
                // and reporting state 2.
                if (state == 3) interpretations = entries(answer.getJSONArray("options"));
                if (state == 5) cancelMessage = answer.optString("message");
                // Set last, so the volatile write makes the fields above visible to the polling
                // thread. A state outside 1 to 5 is passed on with no other field filled.
                requestState = state;
            } catch (IOException | JSONException e) {
                // The screen shows its default address-problem text.
                Log.w("CliSrv", "Solicitud sin respuesta", e);
                addressProblemMessage = "";
                requestState = 2;
            }
        }).start();
    }

    private static void addToHistory(JSONObject address) {
        if (address == null) return;
        AddressEntry entry = new AddressEntry(address);
        // An address already in history with the same text is not added again, so repeated
        // requests keep a single entry.
        for (AddressEntry e : history) if (e.text.equals(entry.text)) return;

        // A copy is extended and swapped in, so a thread iterating the old list never sees it
        // change.
        List<AddressEntry> added = new ArrayList<>(history);
        added.add(entry);
        history = added;
        saveHistory(context);
    }

    private static void saveHistory(Context pContext) {
        JSONArray saved = new JSONArray();
        try {
            for (AddressEntry e : history) saved.put(e.toJson());
        } catch (JSONException e) {
            Log.e("CliSrv", "No se pudo guardar el historial", e);
            return;
        }
        // Saved under the same key that attach reads; apply writes to disk asynchronously, so the
        // request thread does not wait on it.
        preferences(pContext).edit().putString("history", saved.toString()).apply();
    }

    private static SharedPreferences preferences(Context pContext) {
        return pContext.getSharedPreferences("cli_srv", Context.MODE_PRIVATE);
    }

    private static List<AddressEntry> entries(JSONArray array) throws JSONException {
        List<AddressEntry> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(new AddressEntry(array.getJSONObject(i)));
        return list;
    }

    /** One exchange with the server: a GET of path with the name-value pairs, answered in JSON. */
    static JSONObject call(String path, String... params) throws IOException, JSONException {
        StringBuilder url = new StringBuilder(server).append(path);
        // Pairs are read two at a time, so params must have an even length. Only values are
        // URL-encoded, and a null value becomes empty: ("/suggest", "text", "Av Mitre", "loc",
        // "-1") gives server + "/suggest?text=Av+Mitre&loc=-1".
        for (int i = 0; i < params.length; i += 2) {
            url.append(i == 0 ? '?' : '&').append(params[i]).append('=')
                    .append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        // Five seconds to connect and ten per read, so a silent server ends in an IOException,
        // which request turns into state 2.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        try {
            // For an error status (400 and up), getInputStream throws IOException, so only
            // successful bodies are parsed.
            return new JSONObject(read(connection.getInputStream()));
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        // try-with-resources closes the stream on every path, including a failed read.
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until end of stream and decodes the whole buffer as UTF-8 only at the end, so
            // a multi-byte character split across two reads stays intact.
            for (int n; (n = stream.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }
}
