package com.app.connectme.utils;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.app.connectme.ConnectMEPlus;

/**
 * Points the outside servers at the stand-ins on the host named by the system property
 * "connectme.local" (for runs and tests); when it is not set the code's own addresses are used.
 */
public class Endpoints {

	public static final String SETTING = "connectme.local";
	static final int WEBSERVICE_PORT = 8480;
	static final int DYNAMODB_PORT = 4567;
	static final int S3_PORT = 4568;

	static String localHost() {
		// Read on every call, so setting the property at runtime affects addresses mapped
		// afterwards.
		return System.getProperty(SETTING);
	}

	/**
	 * Maps a web service, geo service, directory or media bucket address to the local stand-in,
	 * keeping its path, e.g. "https://ws.voip.example/ws_cmplus.php" becomes
	 * "http://localhost:8480/ws_cmplus.php".
	 */
	public static String of(String address) {
		String host = localHost();
		if (host == null) {
			return address;
		}
		// The address must carry a scheme. The host runs to the next "/", and the path keeps any
		// query.
		int start = address.indexOf("://") + 3;
		int end = address.indexOf('/', start);
		String path = end < 0 ? "" : address.substring(end);
		// Only the media bucket host goes to the S3 port, with the bucket name prepended to the
		// path. Every other host maps to the web service port.
		if (address.substring(start, end < 0 ? address.length() : end).equals("media-bucket.example")) {
			return "http://" + host + ":" + S3_PORT + "/" + ConnectMEPlus.BUCKET_NAME + path;
		}
		return "http://" + host + ":" + WEBSERVICE_PORT + path;
	}

	public static AmazonS3Client s3(AmazonS3Client client) {
		String host = localHost();
		if (host != null) {
			// keeps the SigV2 signing the default endpoint gets: a named endpoint would switch to SigV4,
			// whose presigned links can't outlive 7 days (the app's last months)
			client.setConfiguration(new ClientConfiguration().withSignerOverride("S3SignerType"));
			client.setEndpoint("http://" + host + ":" + S3_PORT);
			// Path-style, because a bare host and port can't carry the bucket as a subdomain.
			client.setS3ClientOptions(new S3ClientOptions().withPathStyleAccess(true));
		}
		return client;
	}

	public static AmazonDynamoDBClient ddb(AmazonDynamoDBClient client) {
		String host = localHost();
		if (host != null) {
			client.setEndpoint("http://" + host + ":" + DYNAMODB_PORT);
		}
		return client;
	}
}
