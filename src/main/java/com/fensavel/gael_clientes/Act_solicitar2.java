/*
 * Builds its screen in code as one TextView with 32-pixel padding on each side and a fixed Spanish
 * message. It reads no extras and offers no button.
 */
package com.fensavel.gael_clientes;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** Shown once the dispatch server has taken the request. */
public class Act_solicitar2 extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        text.setText("Tu pedido fue tomado. En breve un m\u00f3vil pasar\u00e1 a buscarte.");
        setContentView(text);
    }
}
