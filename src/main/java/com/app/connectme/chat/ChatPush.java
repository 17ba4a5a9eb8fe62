/*
 * Background service that forwards one chat message to a SOAP web service. onHandleIntent reads
 * the text and recipient number from the intent extras and Base64-encodes the text. It takes the
 * sender name from default preferences and posts these with an empty flag, using the namespace,
 * action, method and URL from WebserviceHelper. Any failure is only printed, so the caller never
 * learns whether the push went out.
 */
package com.app.connectme.chat;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.app.connectme.R;
import com.app.connectme.app.ConnectMEApplication;
import com.app.connectme.utils.WebserviceHelper;

import java.util.ArrayList;

public class ChatPush extends IntentService{

	public WebserviceHelper service;
	ArrayList<String> ret;
	
	String chat_text="";
	
	public ChatPush() {
		super("");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		service = new WebserviceHelper();
		
		String chat = intent.getStringExtra("chat_text");
		String userContactNumber = intent.getStringExtra("chat_number");
		// The encoded text, not the raw one, is sent as content. Base64.DEFAULT also inserts line
		// breaks into long output.
		chat_text = Base64.encodeToString(chat.getBytes(), Base64.DEFAULT);
		try	{
			
			String NAMESPACE = service.getNamespace();
			String SOAP_ACTION = service.getChatPush(false);
			String METHOD_NAME = service.getChatPush(true);
			String URL = service.getServiceURL();
			
			SharedPreferences mPref;
			mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// With no stored user name the request goes out with an empty sender.
			String from_username = mPref.getString(getString(R.string.connectmeuser), "");
			Object[][] reqParamArray =  {{"to",  userContactNumber},
										{"from",  from_username},
										{"content",  chat_text},
										{"flag",  ""}};			
			
			service.getHttpTransportResponse(NAMESPACE, SOAP_ACTION, METHOD_NAME,
					 URL, reqParamArray, ConnectMEApplication.getInstance());

		} catch(Exception e)	{
			e.printStackTrace();
		}
	
	}

}
