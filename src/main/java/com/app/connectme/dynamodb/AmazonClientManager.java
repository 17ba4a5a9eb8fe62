package com.app.connectme.dynamodb;

import android.content.Context;
import android.util.Log;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.app.connectme.ConnectMEPlus;
import com.app.connectme.utils.Endpoints;

import java.util.Arrays;
import java.util.List;

/**
 * Builds the DynamoDB client once with the app's AWS keys and keeps it until an auth error drops it.
 */
public class AmazonClientManager {

	private static final String TAG = "AmazonClientManager";
	/**
	 * Error codes meaning the signing keys or token were refused. Only these drop the client.
	 */
	private static final List<String> AUTH_ERRORS = Arrays.asList("IncompleteSignatureException",
			"InvalidSignatureException", "MissingAuthenticationTokenException", "UnrecognizedClientException",
			"AccessDeniedException", "ExpiredTokenException");

	private AmazonDynamoDBClient ddb;

	/**
	 * The context is not kept; the keys come from ConnectMEPlus.
	 */
	public AmazonClientManager(Context context) {
	}

	/**
	 * Built on the first call and again after wipeCredentialsOnAuthError dropped it; the same
	 * client is returned in between.
	 */
	public AmazonDynamoDBClient ddb() {
		if (ddb == null) {
			ddb = Endpoints.ddb(new AmazonDynamoDBClient(new BasicAWSCredentials(
					ConnectMEPlus.MY_ACCESS_KEY_ID, ConnectMEPlus.MY_SECRET_KEY)));
		}
		return ddb;
	}

	/**
	 * Drops the client after an auth error, so the next ddb() builds a new one.
	 */
	public void wipeCredentialsOnAuthError(AmazonServiceException ex) {
		// Any other service error, such as throttling or validation, keeps the current client.
		if (AUTH_ERRORS.contains(ex.getErrorCode())) {
			Log.i(TAG, "auth error " + ex.getErrorCode() + ", client dropped");
			ddb = null;
		}
	}
}
