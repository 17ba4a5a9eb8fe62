/*
 * Runs a background existence check in DynamoDB for a phone number with every '+' removed, then
 * chooses follow-up tasks on the UI thread. If the number was found, a DeleteUser task and an
 * InsertNewLatLongValues task are both started; otherwise only the insert task is started. The
 * isUserExists field carries the answer from doInBackground to onPostExecute, so it must be set
 * before onPostExecute reads it.
 */
package com.app.connectme.uithreads;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.app.connectme.dynamodb.DynamoDBManager;

import java.util.ArrayList;

public class CheckUserExists extends AsyncTask<ArrayList<String>, Void, ArrayList<String>> {
	ProgressDialog dialog;
	ArrayList<String> ret;
	Boolean isUserExists=false;
	String phoneNumber;
	Context context;
	DynamoDBManager dynamoDBManager;
	Activity mActivity;
	public CheckUserExists(String phoneNum,Context context,Activity mActivity)
	{
		phoneNumber=phoneNum;
		this.context=context;
		this.mActivity=mActivity;
		dynamoDBManager = new DynamoDBManager(context);
		// Strips every '+', so "+123" becomes "123" and the same digits-only key is used for the
		// check, the delete and the insert.
		phoneNumber=phoneNumber.replace("+", "");
		
	}

	@Override
	protected void onPreExecute() {}

	@Override
	protected ArrayList<String> doInBackground(
			ArrayList<String>... passing) {
		try {
			//check if user value exists in DynamoDB 
			isUserExists=dynamoDBManager.checkIfUserExistsInDynamoDB(phoneNumber);
			
		} catch (Exception e) {
			// On failure isUserExists keeps its initial false, so onPostExecute takes the
			// insert-only path.
			e.printStackTrace();

		}
		// ret is not assigned in this class, so the result is null; onPostExecute decides from
		// isUserExists instead.
		return ret;
	}

	
	@Override
	protected void onPostExecute(ArrayList<String> result) {
		//delete existing value if Phone number already exists
		//else insert new entry into DynamoDB
		if(isUserExists){
		DeleteUser deleteUser=new DeleteUser(phoneNumber,context);
		deleteUser.execute();
		
		InsertNewLatLongValues insertTask = new InsertNewLatLongValues(phoneNumber,context,mActivity);
		insertTask.execute();
			
		}
		else{
			InsertNewLatLongValues insertTask = new InsertNewLatLongValues(phoneNumber,context,mActivity);
			insertTask.execute();
		}



	}

	
	
}
