package org.linphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.app.connectme.ConnectMEPlus;
import com.app.connectme.R;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.mediastream.Log;

/**
 * Owns the SIP core; created by LinphoneService and reached statically by the screens that call.
 */
public class LinphoneManager implements LinphoneCore.LinphoneCoreListener {

	/**
	 * What a call is placed to: the typed address and the name the call is shown under.
	 */
	public interface AddressType {
		void setText(CharSequence s);
		CharSequence getText();
		void setDisplayedName(String s);
		String getDisplayedName();
	}

	private static LinphoneManager instance;
	private final Context mServiceContext;
	private final LinphoneCore mLc;

	private LinphoneManager(Context c) {
		mServiceContext = c;
		mLc = new LinphoneCore(this);
	}

	public static synchronized LinphoneManager createAndStart(Context c) {
		// Replaces any manager made before. Callers keep whatever instance they already hold.
		instance = new LinphoneManager(c);
		return instance;
	}

	public static synchronized void destroy() {
		instance = null;
	}

	public static boolean isInstanciated() {
		return instance != null;
	}

	public static synchronized LinphoneManager getInstance() {
		return instance;
	}

	/**
	 * Valid only between createAndStart and destroy, because it does not check for a missing
	 * instance.
	 */
	public static synchronized LinphoneCore getLc() {
		return instance.mLc;
	}

	/**
	 * Registers the SIP account stored at verification.
	 */
	public void registerStoredAccount() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mServiceContext);
		// A missing preference is sent as an empty string.
		mLc.register(prefs.getString(mServiceContext.getString(R.string.pref_username_key), ""),
				prefs.getString(mServiceContext.getString(R.string.pref_passwd_key), ""),
				prefs.getString(mServiceContext.getString(R.string.pref_domain_key), ""));
	}

	/**
	 * Calls the typed address under its displayed name; an address the core can't make out is not called.
	 */
	public void newOutgoingCall(AddressType address) {
		// interpretUrl gives null when the address can't be made out or no SIP account exists.
		// That case only logs.
		LinphoneAddress lAddress = mLc.interpretUrl(address.getText().toString());
		if (lAddress == null) {
			Log.e("Couldn't call ", address.getText(), ": no address or no SIP account");
			return;
		}
		// A null displayed name places the call without a name.
		lAddress.setDisplayName(address.getDisplayedName());
		mLc.invite(lAddress);
	}

	@Override
	public void registrationState(LinphoneCore lc, boolean registered) {
		Log.i("SIP account registered: ", registered);
		ConnectMEPlus.isRegistered = registered;
	}

	/**
	 * A conference call dialled from its row (ConferenceAdapter.callConference) gets its PIN as DTMF once it is
	 * connected and its pause (seconds) has passed.
	 */
	@Override
	public void callState(LinphoneCore lc, final LinphoneCall call, LinphoneCall.State state, String message) {
		// Only the first connected call after dialling a conference gets the PIN. The flag is
		// cleared at once so later calls get none.
		if (state == LinphoneCall.State.Connected && ConnectMEPlus.isFromMyConference) {
			ConnectMEPlus.isFromMyConference = false;
			// The PIN is read now, so a later change to it doesn't reach this call.
			final String pin = ConnectMEPlus.myConferencePinString;
			// This Handler needs a looper on the thread that reports the call state.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					call.sendDtmfs(pin);
				}
			}, Integer.parseInt(ConnectMEPlus.myConferencePauseString) * 1000L);
		}
	}
}
