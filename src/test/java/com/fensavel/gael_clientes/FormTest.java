/*
 * Checks the address form's starting state, the checks made by the next button, clearing, and
 * help, all through Screen and the dialog helpers imported from it. tearDown calls closeAll after
 * each test. The validation test shows that no request started by checking that ll_consultando
 * stays hidden.
 */
package com.fensavel.gael_clientes;

import static com.fensavel.gael_clientes.Screen.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import com.fensavel.gael_clientes.taxicoop.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FormTest {

    @After
    public void tearDown() {
        closeAll();
    }

    @Test
    public void opensWithTheForm() {
        Screen screen = new Screen();
        for (int id : new int[] {R.id.et_Calle, R.id.et_Altura, R.id.et_Esquina, R.id.btn_sol_Siguiente,
                R.id.btn_sol_Limpiar, R.id.btn_sol_Consejos, R.id.btn_sol_mapa, R.id.ll_selLocalidad}) {
            assertEquals(View.VISIBLE, screen.view(id).getVisibility());
        }
        // The query panel and the map start hidden, while the loading GIF already has its image.
        assertEquals(View.GONE, screen.view(R.id.ll_consultando).getVisibility());
        assertNotNull(((ImageView) screen.view(R.id.GifImageView_cargando)).getDrawable());
        assertEquals(View.GONE, screen.view(R.id.ll_sol_map).getVisibility());
        // No history yet: its block is hidden and a single prompt shows.
        assertEquals(View.GONE, screen.view(R.id.ll_direcciones).getVisibility());
        assertEquals("Indic\u00e1 la direcci\u00f3n para solicitar un m\u00f3vil a continuaci\u00f3n:", screen.text(R.id.txt_Solicitar));
        assertEquals("Localidad (opcional):", screen.text(R.id.tv_SelLocalidad));
    }

    @Test
    public void nextChecksTheNumberAndTheStreet() throws Exception {
        Screen screen = new Screen();
        screen.type(R.id.et_Calle, "Avenida Mitre");
        screen.type(R.id.et_Altura, "12a");
        // 12a is rejected as a number even though a street is filled in.
        screen.click(R.id.btn_sol_Siguiente);
        waitForDialog("La altura no es v\u00e1lida");
        // The dialog is answered before the next attempt, so the next waitForDialog finds the new
        // one.
        answer(AlertDialog.BUTTON_POSITIVE);

        // Only spaces count as no street.
        screen.type(R.id.et_Calle, "  ");
        screen.type(R.id.et_Altura, "450");
        screen.click(R.id.btn_sol_Siguiente);
        waitForDialog("Te falt\u00f3 indicarnos la calle");
        assertEquals("Especificanos el nombre de la calle.", dialogMessage());
        // Neither check sent a request.
        assertEquals(View.GONE, screen.view(R.id.ll_consultando).getVisibility());
    }

    @Test
    public void clearEmptiesTheFields() {
        Screen screen = new Screen();
        screen.type(R.id.et_Calle, "Avenida Mitre");
        screen.type(R.id.et_Altura, "450");
        screen.type(R.id.et_Esquina, "Belgrano");
        screen.click(R.id.btn_sol_Limpiar);
        assertEquals("", screen.text(R.id.et_Calle));
        assertEquals("", screen.text(R.id.et_Altura));
        assertEquals("", screen.text(R.id.et_Esquina));
        // Clearing also puts focus back on the street field.
        assertTrue(screen.view(R.id.et_Calle).hasFocus());
    }

    @Test
    public void helpShowsItsMessage() throws Exception {
        Screen screen = new Screen();
        screen.click(R.id.btn_sol_Consejos);
        waitForDialog("Ayuda");
        // Only the opening of the help text is checked.
        assertTrue(dialogMessage().startsWith("Para ingresar tu pedido especific\u00e1 la calle y la altura."));
    }
}
