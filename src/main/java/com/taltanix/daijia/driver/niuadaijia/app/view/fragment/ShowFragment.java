/*
 * Shows a progress dialog whose message is passed to newInstance. The message is stored in the
 * argument bundle under SHOW, so it survives fragment recreation, and onCreateDialog reads it
 * back.
 */
package com.taltanix.daijia.driver.niuadaijia.app.view.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ShowFragment extends DialogFragment {

	private static String SHOW = "SHOW";
	
	public static ShowFragment newInstance(String show) {
		ShowFragment fragment = new ShowFragment();
		Bundle args = new Bundle();
		args.putString(SHOW, show);
		fragment.setArguments(args);
		return fragment;
		
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setTitle("");
		// Assumes the fragment was made through newInstance; without arguments, getArguments
		// returns null here.
		dialog.setMessage(getArguments().getString(SHOW));
		return dialog;
	}
	
}
