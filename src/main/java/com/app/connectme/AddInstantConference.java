package com.app.connectme;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.app.connectme.chat.InstantConferenceContactSelectActivity;
import com.app.connectme.utils.ChatUtils;

/**
 * The instant conference screen: shows the conference number stored at verification, invites app
 * contacts to it by chat (InstantConferenceContactSelectActivity, which ticks the chat's contact when
 * ChatUtils.CONF_FROM_CHAT_ACTIVITY is set) and joins it.
 */
public class AddInstantConference extends Activity implements View.OnClickListener {
	Button btnInvite, btnJoin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_instant_conference);
		setTitle(R.string.instant_conference_title);
		TextView txtNumber = (TextView) findViewById(R.id.txtConferenceNumber);
		// Shows "" when no conference number is stored.
		txtNumber.setText(PreferenceManager.getDefaultSharedPreferences(this)
				.getString(getString(R.string.pref_menaconference_num), ""));
		btnInvite = (Button) findViewById(R.id.btnInviteContacts);
		btnJoin = (Button) findViewById(R.id.btnJoinConference);
		btnInvite.setOnClickListener(this);
		btnJoin.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == btnInvite) {
			// The selection screen ticks the chat's contact only when
			// ChatUtils.CONF_FROM_CHAT_ACTIVITY is set, which this screen does not set.
			startActivity(new Intent(this, InstantConferenceContactSelectActivity.class));
		} else if (v == btnJoin) {
			ChatUtils.startInstanceConf(this);
			// finish takes this screen off the back stack once the conference is joined.
			finish();
		}
	}
}
