/*
 * Builds its screen in code as one TextView with 32-pixel padding on each side and a fixed Spanish
 * message. It reads no extras and offers no button or input.
 */
package com.fensavel.gael_clientes;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** Shown when the dispatch server can't take the request. */
public class Act_problema_solicitar extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        text.setText("No pudimos tomar tu pedido: por el momento no hay servicio en esa direcci\u00f3n.");
        setContentView(text);
    }
}
