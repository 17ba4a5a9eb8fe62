/*
 * Background task that deletes the DynamoDB entry keyed by the given phone number, logging the
 * number first; it takes no parameters and does nothing after execution.
 */
package com.app.connectme.uithreads;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.app.connectme.dynamodb.DynamoDBManager;

import java.util.ArrayList;

public class DeleteUser extends AsyncTask<ArrayList<String>, Void, ArrayList<String>> {
	ProgressDialog dialog;
	ArrayList<String> ret;
	Boolean isUserExists=false;
	DynamoDBManager dynamoDBManager;
	Context context;
	String phone;
	/**
	 * Package-private, so it is created from this package, as CheckUserExists does with a number
	 * already stripped of '+'.
	 */
	DeleteUser(String phoneNumber, Context context){
		dynamoDBManager = new DynamoDBManager(context);
        this.context = context;
        phone=phoneNumber;
        
	}

	@Override
	protected void onPreExecute() {}

	@Override
	protected ArrayList<String> doInBackground(
			ArrayList<String>... passing) {
		try {
			//delete the user
			Log.i("wave","delete phone >> "+phone);
			dynamoDBManager.deleteEntry(phone);
			
			
		} catch (Exception e) {
			// A failed delete is only printed; the caller is not told.
			e.printStackTrace();

		}
		return ret;
	}

	
	@Override
	protected void onPostExecute(ArrayList<String> result) {
		

	}

	
	
}
