/*
 * Inflates a static help layout under its own screen title.
 */
package org.linphone;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.connectme.R;

/**
 * The help page opened from More.
 */
public class HelpFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().setTitle(R.string.main_help_title);
		return inflater.inflate(R.layout.help_page, container, false);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Restores More as current; LinphoneActivity runs the transaction first, so its own later
		// assignment wins.
		LinphoneActivity.currentFragment = FragmentsAvailable.SLIDER_SETTINGS;
	}
}
