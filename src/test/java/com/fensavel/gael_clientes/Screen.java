package com.fensavel.gael_clientes;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import dispatch.DispatchServer;

/** The request screen, used as a person would, and the dispatch stand-in at the settings' address. */
class Screen {

    static final Path DATA = Paths.get("stubs/dispatch/dispatch-data.txt");
    private static final List<Screen> opened = new ArrayList<>();

    final ActivityController<Act_solicitar> controller;
    final Act_solicitar activity;

    /** A new request screen; the ones before it are left and destroyed. */
    Screen() {
        closeAll();
        controller = Robolectric.buildActivity(Act_solicitar.class).setup();
        activity = controller.get();
        opened.add(this);
    }

    static void closeAll() {
        for (Screen s : opened) s.controller.pause().stop().destroy();
        opened.clear();
    }

    static DispatchServer startServer(Path data) throws Exception {
        String settings = new String(Files.readAllBytes(Paths.get("src/main/res/raw/cli_srv.json")), StandardCharsets.UTF_8);
        return DispatchServer.start(data, URI.create(new JSONObject(settings).getString("server")).getPort());
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    void click(int id) {
        view(id).performClick();
        idle();
    }

    /** The next screen that this one started, once it has. */
    String waitForNextScreen() throws InterruptedException {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the screen's 200 ms poll, and so the server's answers, until done holds (5 s at most). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(200, MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void waitForDialog(String title) throws InterruptedException {
        waitFor(() -> dialog() != null && dialog().isShowing() && title.equals(shadowOf(dialog()).getTitle().toString()));
    }

    static String dialogMessage() {
        return shadowOf(dialog()).getMessage().toString();
    }

    static void answer(int button) {
        dialog().getButton(button).performClick();
        idle();
    }
}
