/*
 * Shows the dialog through a manually committed add transaction, logging and dropping the
 * IllegalStateException that commit throws once the host has saved its state, instead of crashing.
 */
package app.gps;

import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class CustomDialogFragment extends DialogFragment {

	@Override
	public void show(FragmentManager manager, String tag) {
	    try {
	      FragmentTransaction ft = manager.beginTransaction();
	      ft.add(this, tag);
	      ft.commit();
	    } catch (IllegalStateException e) {
	    	Log.d("CustomDialogFragment", "*** Excepcion ***", e);
	    }
	  }
}
