/*
 * Shows a dialog built from its arguments: id, title, message and is_question are read in
 * onCreateDialog, so they must be set before it is shown. Each button reports back through
 * sendResult, which reaches the hosting activity only when the activity implements
 * DialogResultListener; otherwise the answer is dropped.
 */
package com.fensavel.gael_clientes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import app.gps.CustomDialogFragment;

/**
 * A message (one button) or a question (yes gives 1, no gives 0). The answer goes to the
 * activity's onDialogResult with the dialog's id.
 */
public class MessageDialogFragment extends CustomDialogFragment {

    public interface DialogResultListener {
        void onDialogResult(int id, int result);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        final int id = args.getInt("id");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setMessage(args.getString("message"));

        if (args.getBoolean("is_question")) {
            builder.setPositiveButton("S\u00ed", (dialog, which) -> sendResult(id, 1));
            builder.setNegativeButton("No", (dialog, which) -> sendResult(id, 0));
        } else {
            // The single button reports 1, the same value as yes.
            builder.setPositiveButton("Aceptar", (dialog, which) -> sendResult(id, 1));
        }
        return builder.create();
    }

    private void sendResult(int id, int result) {
        // Checked on each click, against the activity the fragment is attached to at that moment.
        if (getActivity() instanceof DialogResultListener) {
            ((DialogResultListener) getActivity()).onDialogResult(id, result);
        }
    }
}
