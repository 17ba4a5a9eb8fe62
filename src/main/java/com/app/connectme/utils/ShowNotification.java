/*
 * Posts or updates one chat-message notification under the app-wide id
 * ConnectMEApplication.messageNotificationId. Shared state lives in static fields: a running
 * message counter, the cached NotificationCompat.Builder and the ConnectMEPlus routing fields that
 * tell the opened activity the tap came from a chat push. When no builder is cached, a builder
 * with one line of text is created. Later calls reuse the builder, put the count in the title and
 * switch to an inbox style listing the stored message lines, which ChatUtils saves. Tapping the
 * notification opens LinphoneLauncherActivity.
 */
package com.app.connectme.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.Spannable;

import com.app.connectme.ConnectMEPlus;
import com.app.connectme.R;
import com.app.connectme.app.ConnectMEApplication;
import com.app.connectme.database.DatabaseManager;

import java.util.ArrayList;

import org.linphone.LinphoneLauncherActivity;

public class ShowNotification {
	
	ConnectMEPlus connectMEOBJ;
	private DatabaseManager dbHelper;
	private ArrayList<String> arrMessage;
	public void getNotificationGenaral(String message,String frm, String user_to) { 
	// Must be set before getExpandedNotificationStyle runs, because that method also uses it to
	// render smileys.
	connectMEOBJ = new ConnectMEPlus();
	
		// Created lazily, once per ShowNotification instance.
		if(dbHelper==null){
			dbHelper = new DatabaseManager(ConnectMEApplication.getInstance());	
		}
		// The static counter is raised before the badge and title use it, so the first message
		// shows 1; it is shared by every instance and not reset here.
		ConnectMEApplication.NOTIFICATION_MESSAGE_COUNT=ConnectMEApplication.NOTIFICATION_MESSAGE_COUNT + 1;
		int icon = R.drawable.app_icon;
		long when = System.currentTimeMillis();
		NotificationManager mNotificationManager = (NotificationManager) ConnectMEApplication.getInstance().getSystemService(ConnectMEApplication.getInstance().NOTIFICATION_SERVICE);
		ChatUtils.setBadge(ConnectMEApplication.getInstance(),ConnectMEApplication.NOTIFICATION_MESSAGE_COUNT);
		DateTimeUtils.getCurrentTimeNotification();
		Intent notificationIntent=null;
					// A null cached builder selects the first-message path; once created, the
					// builder is kept, so later calls take the else branch.
					if(ConnectMEApplication.buildernotification==null){
						// first message: single-line notification
						Spannable smiledText = connectMEOBJ.getSmiledText(ConnectMEApplication.getInstance(),message);
				        ConnectMEApplication.buildernotification = new NotificationCompat.Builder(ConnectMEApplication.getAppContext())
				        .setContentText(frm+" : "+smiledText)
				        .setContentTitle(ChatUtils.connecctME)
				        .setSmallIcon(icon)
				        .setAutoCancel(true)
				        .setOnlyAlertOnce(true)
			        .setWhen(when);
				       
				        // FLAG_ACTIVITY_CLEAR_TOP brings an existing LinphoneLauncherActivity to
				        // the front and clears the activities above it.
				        notificationIntent = new Intent(ConnectMEApplication.getAppContext(), LinphoneLauncherActivity.class).addFlags(
			    				Intent.FLAG_ACTIVITY_CLEAR_TOP);
				        // The routing fields are set only here, so later messages change
				        // isFromChatPush but keep user_to, user_from and user_name from this first
				        // message.
				        ConnectMEPlus.isFromChatPush="from_chat_push";
				        ConnectMEPlus.user_to = user_to;
				        ConnectMEPlus.user_from = ChatUtils.getUserFromPreference();
				        ConnectMEPlus.user_name=frm;
				        ConnectMEApplication.buildernotification.setTicker(ChatUtils.connecctME+":"+ "New Message Received!");
				        ConnectMEApplication.buildernotification.setSmallIcon(icon);
				        // Request code 0 and the same target activity make both branches resolve
				        // to the same PendingIntent.
				        ConnectMEApplication.buildernotification.setContentIntent(PendingIntent.getActivity(ConnectMEApplication.getAppContext(),0, notificationIntent,0));
					       
				        // Both branches notify with the same id, so each message replaces the
				        // shown notification instead of adding another.
				        mNotificationManager.notify(ConnectMEApplication.messageNotificationId,ConnectMEApplication.buildernotification.build());
					}else{
						// further messages: update the existing notification with an inbox style
			        	notificationIntent = new Intent(ConnectMEApplication.getAppContext(), LinphoneLauncherActivity.class).addFlags(
			    				Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        	ConnectMEPlus.isFromChatPush="from_multiple_chat_push";
			        			ConnectMEApplication.buildernotification
			            .setWhen(System.currentTimeMillis())
			            .setContentTitle(ChatUtils.connecctME+":"+ ConnectMEApplication.NOTIFICATION_MESSAGE_COUNT+" more New Messages!");
			        			ConnectMEApplication.buildernotification.setTicker(ChatUtils.connecctME+": "+ "New Message Received!");
			        			ConnectMEApplication.buildernotification.setSmallIcon(icon);
			        			// The expanded style lists the saved message lines plus the
			        			// current one.
			        			ConnectMEApplication.buildernotification.setStyle(getExpandedNotificationStyle(frm,message));
				                ConnectMEApplication.buildernotification.setContentIntent(PendingIntent.getActivity(ConnectMEApplication.getAppContext(),0, notificationIntent,0));
				       
				        	    // setNumber shows the same running count on the notification.
				        	    ConnectMEApplication.buildernotification.setNumber(ConnectMEApplication.NOTIFICATION_MESSAGE_COUNT);
					       mNotificationManager.notify(ConnectMEApplication.messageNotificationId,ConnectMEApplication.buildernotification.build());
			       
					}
		}
	/**
	 * Adds the current line to the list from ChatUtils, saves it through
	 * ChatUtils.saveSharedPreference and puts every line into the style; it relies on connectMEOBJ
	 * set by getNotificationGenaral.
	 */
	private NotificationCompat.InboxStyle getExpandedNotificationStyle(String frm,String message) {
		Spannable smiledText = connectMEOBJ.getSmiledText(ConnectMEApplication.getInstance(),message);
		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
		arrMessage=ChatUtils.getNotificationArray();	
		arrMessage.add(frm+" : "+smiledText);
		ChatUtils.saveSharedPreference(frm+" : "+smiledText);
				inboxStyle.setBigContentTitle("More Details:");	
			for (String message1 : arrMessage) {
				inboxStyle.addLine(message1);
			}

		 return inboxStyle;
	}
}
