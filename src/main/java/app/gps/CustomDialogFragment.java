package app.gps;

import android.util.Log;

import androidx.fragment.app.c_2;
import androidx.fragment.app.m_2;
import androidx.fragment.app.t_2;

public class CustomDialogFragment extends c_2 {

	/**
	 * Any IllegalStateException raised by these calls is logged and swallowed. The caller gets no
	 * error.
	 */
	@Override
	public void x1(m_2 manager, String tag) {
	    try {
	      t_2 ft = manager.i();
	      ft.d(this, tag);
	      ft.g();
	    } catch (IllegalStateException e) {
	    	Log.d("CustomDialogFragment", "*** Excepcion ***", e);
	    }
	  }
}
