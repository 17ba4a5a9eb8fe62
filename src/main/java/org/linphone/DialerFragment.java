package org.linphone;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.app.connectme.R;

import org.linphone.ui.AddressText;

/**
 * The dialer page: the address to call and a button that calls it, or hangs up while a call is active.
 */
public class DialerFragment extends Fragment {
	private AddressText mAddress;
	private Button mCall;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialer, container, false);
		mAddress = (AddressText) view.findViewById(R.id.address);
		mCall = (Button) view.findViewById(R.id.call);
		mCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// One button for both: with no call it calls the typed address, otherwise it hangs
				// up every call.
				if (LinphoneManager.getLc().getCallsNb() == 0) {
					LinphoneManager.getInstance().newOutgoingCall(mAddress);
				} else {
					LinphoneManager.getLc().terminateAllCalls();
				}
				// The label follows the call count as it is right after the click.
				updateCallButton();
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		updateCallButton();
	}

	/**
	 * Fills the address with the number and calls it under the name, unless a call is already active.
	 */
	public void newOutgoingCall(String number, String name) {
		// The number is shown in the address field even when no call is placed.
		mAddress.setText(number);
		mAddress.setDisplayedName(name);
		if (LinphoneManager.getLc().getCallsNb() == 0) {
			LinphoneManager.getInstance().newOutgoingCall(mAddress);
		}
		// the name goes with this number only: a number typed next is called without it
		mAddress.setDisplayedName(null);
		updateCallButton();
	}

	private void updateCallButton() {
		// The manager may not exist yet when the page resumes before the SIP service has started.
		// In that case the button offers a call.
		boolean inCall = LinphoneManager.isInstanciated() && LinphoneManager.getLc().getCallsNb() > 0;
		mCall.setText(inCall ? R.string.main_hang_up : R.string.main_call);
	}
}
