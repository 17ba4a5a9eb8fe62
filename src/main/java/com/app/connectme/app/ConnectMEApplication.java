/*
 * Holds process-wide singletons in static fields: the application object, its context, a lazily
 * built DatabaseManager and a private SharedPreferences file for notification data. The
 * constructor stores the instance before onCreate runs. onCreate relies on that: getDBInstance
 * passes the instance to the DatabaseManager, and only then are the preferences opened. MultiDex
 * is installed in attachBaseContext, which runs before onCreate.
 */
package com.app.connectme.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.multidex.MultiDex;
import android.support.v4.app.NotificationCompat;

import com.app.connectme.database.DatabaseManager;

public class ConnectMEApplication extends Application {

    public static Context context;
    public static ConnectMEApplication instance = null;
    public static Activity activity;
    public static DatabaseManager dbManager;
    public static SharedPreferences prefs;
    public static int NOTIFICATION_MESSAGE_COUNT=0;

    public static int messageNotificationId = 18031990;
    public static NotificationCompat.Builder buildernotification;

    public ConnectMEApplication() {
        super();
        instance = this;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Normally returns the object the platform created, which the constructor already stored. The
     * fallback construction only runs if no instance exists yet.
     */
    public static Context getInstance(){
        if(instance == null){
            instance = new ConnectMEApplication();
        }
        return instance;
    }

    public static Activity getInstanceActivity(){
        if (activity == null){
            activity = new Activity();
        }
        return activity;
    }

    /**
     * Built on the first call with the application object as its context. Later calls return the
     * same manager, so every caller shares one database helper.
     */
    public static DatabaseManager getDBInstance() {
        if (dbManager == null) {
            dbManager = new DatabaseManager(instance);
        }
        return dbManager;
    }
    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before the preferences call below, which reads this static field.
        context = getApplicationContext();
        getInstance();
        getDBInstance();
        prefs = context.getSharedPreferences(
                "connectME_notification", Context.MODE_PRIVATE);
    }

    public static Context getAppContext(){
        return context;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

}
