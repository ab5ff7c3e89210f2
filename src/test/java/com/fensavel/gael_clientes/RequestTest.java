package com.fensavel.gael_clientes;

import static com.fensavel.gael_clientes.Screen.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fensavel.gael_clientes.taxicoop.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import dispatch.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {

    private DispatchServer server;

    @After
    public void tearDown() {
        closeAll();
        if (server != null) server.stop();
    }

    private Screen request(String street, String number) throws Exception {
        Screen screen = new Screen();
        screen.type(R.id.et_Calle, street);
        screen.type(R.id.et_Altura, number);
        screen.click(R.id.btn_sol_Siguiente);
        return screen;
    }

    private static String row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.col_h_direccion)).getText().toString();
    }

    @Test
    public void takenAddressOpensTheNextScreenAndJoinsTheHistory() throws Exception {
        server = startServer(DATA);
        Screen screen = request("San Mart\u00edn", "100");
        assertEquals(View.VISIBLE, screen.view(R.id.ll_consultando).getVisibility());
        assertEquals(Act_solicitar2.class.getName(), screen.waitForNextScreen());

        Screen next = new Screen();
        assertEquals(View.VISIBLE, next.view(R.id.ll_direcciones).getVisibility());
        ListView history = next.view(R.id.lv_direcciones);
        assertEquals(1, history.getAdapter().getCount());
        assertEquals("San Mart\u00edn 100 (Centro)", row(history, 0));
    }

    @Test
    public void unknownStreetShowsTheServersMessage() throws Exception {
        server = startServer(DATA);
        Screen screen = request("Calle Falsa", "123");
        waitForDialog("Problema con tu solicitud");
        assertEquals("No encontramos la calle \"Calle Falsa\".", dialogMessage());
        assertEquals(View.VISIBLE, screen.view(R.id.btn_sol_Siguiente).getVisibility());
    }

    @Test
    public void serverThatDoesNotAnswerShowsTheDefaultProblem() throws Exception {
        request("San Mart\u00edn", "100");
        waitForDialog("Problema con tu solicitud");
        assertTrue(dialogMessage().startsWith("La direcci\u00f3n que nos indicaste puede ser incorrecta"));
    }

    @Test
    public void nameInTwoLocalitiesListsBothAndThePickedOneIsTaken() throws Exception {
        server = startServer(DATA);
        Screen screen = request("Avenida Mitre", "450");
        ListView options = screen.view(R.id.lv_direcciones);
        waitFor(() -> options.getAdapter().getCount() == 2 && screen.view(R.id.ll_direcciones).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.view(R.id.ll_direccion_manual).getVisibility());
        assertEquals("Avenida Mitre 450 (Centro)", row(options, 0));
        assertEquals("Avenida Mitre 450 (Norte)", row(options, 1));

        options.performItemClick(options.getAdapter().getView(1, null, options), 1, 1);
        assertEquals(Act_solicitar2.class.getName(), screen.waitForNextScreen());
        assertEquals("Avenida Mitre 450 (Norte)", row(new Screen().view(R.id.lv_direcciones), 0));
    }

    /** Types into a suggestion field and picks the named suggestion from its drop-down. */
    private static void pick(Screen screen, int field, String typed, String suggestion) throws Exception {
        AutoCompleteTextView view = screen.view(field);
        view.requestFocus();
        view.setText(typed);
        waitFor(() -> view.getAdapter().getCount() > 0);
        // What a device does once the suggestions arrive; Robolectric's window never has it shown.
        view.showDropDown();
        idle();
        int position = 0;
        while (!((app.gps.Notice) view.getAdapter().getItem(position)).getText().equals(suggestion)) position++;
        view.setListSelection(position);
        view.performCompletion();
        idle();
    }

    @Test
    public void suggestionsRequestAPlaceOrFixTheStreetThenTheCorner() throws Exception {
        server = startServer(DATA);
        Screen place = new Screen();
        pick(place, R.id.et_Calle, "hosp", "Hospital Central");
        assertEquals(Act_solicitar2.class.getName(), place.waitForNextScreen());

        Screen street = new Screen();
        pick(street, R.id.et_Calle, "San M", "San Mart\u00edn");
        assertFalse(street.view(R.id.et_Calle).isEnabled());
        assertEquals("San Mart\u00edn (Centro)", street.text(R.id.et_Calle));
        assertEquals(View.GONE, street.view(R.id.ll_consultando).getVisibility());

        pick(street, R.id.et_Esquina, "Avenida Mi", "Avenida Mitre");
        assertEquals(Act_solicitar2.class.getName(), street.waitForNextScreen());
        ListView history = new Screen().view(R.id.lv_direcciones);
        assertEquals("Hospital Central (Centro)", row(history, 0));
        assertEquals("San Mart\u00edn y Avenida Mitre (Centro)", row(history, 1));
    }

    @Test
    public void historyEntryIsRequestedByATapAndDeletedForGood() throws Exception {
        server = startServer(DATA);
        request("San Mart\u00edn", "100").waitForNextScreen();

        Screen tap = new Screen();
        ListView history = tap.view(R.id.lv_direcciones);
        history.performItemClick(history.getChildAt(0), 0, 0);
        assertEquals(Act_solicitar2.class.getName(), tap.waitForNextScreen());

        Screen delete = new Screen();
        ListView list = delete.view(R.id.lv_direcciones);
        list.getChildAt(0).findViewById(R.id.iv_usuario_eliminar).performClick();
        waitForDialog("\u00bfQuitar \"San Mart\u00edn 100 (Centro)\" del historial?");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.GONE, delete.view(R.id.ll_direcciones).getVisibility());

        assertEquals(0, ((ListView) new Screen().view(R.id.lv_direcciones)).getAdapter().getCount());
    }

    @Test
    public void localityWithoutServiceOrNoFreeMobile() throws Exception {
        server = startServer(DATA);
        assertEquals(Act_problema_solicitar.class.getName(), request("Laprida", "100").waitForNextScreen());
        server.stop();

        Path noMobiles = Files.createTempFile("dispatch", ".txt");
        Files.write(noMobiles, new String(Files.readAllBytes(DATA), StandardCharsets.UTF_8)
                .replace("mobiles 20", "mobiles 0").getBytes(StandardCharsets.UTF_8));
        server = startServer(noMobiles);
        request("San Mart\u00edn", "100");
        waitForDialog("Solicitud cancelada por el sistema");
        assertEquals("No hay m\u00f3viles libres en este momento. Prob\u00e1 de nuevo en unos minutos.", dialogMessage());
    }

    @Test
    public void chosenLocalityNarrowsSuggestionsAndRequests() throws Exception {
        server = startServer(DATA);
        Screen screen = new Screen();
        Spinner localities = screen.view(R.id.sp_localidad);
        localities.setSelection(1);
        idle();
        // Back from another app, the chosen locality still shows.
        screen.controller.pause().resume();
        assertEquals(1, localities.getSelectedItemPosition());

        AutoCompleteTextView street = screen.view(R.id.et_Calle);
        street.requestFocus();
        street.setText("Avenida Mi");
        waitFor(() -> street.getAdapter().getCount() > 0);
        assertEquals(1, street.getAdapter().getCount());
        assertEquals("N1", ((app.gps.Notice) street.getAdapter().getItem(0)).getTitle());

        street.setText("Avenida Mitre");
        screen.type(R.id.et_Altura, "450");
        screen.click(R.id.btn_sol_Siguiente);
        assertEquals(Act_solicitar2.class.getName(), screen.waitForNextScreen());
        assertEquals("Avenida Mitre 450 (Norte)", row(new Screen().view(R.id.lv_direcciones), 0));
    }
}
