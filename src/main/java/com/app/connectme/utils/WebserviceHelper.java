/*
 * Sends requests to the app's backend, either as SOAP calls through ksoap2 or as JSON posts
 * through Apache HttpClient, and reports whether a mobile or Wi-Fi network is usable. For a SOAP
 * call, the caller first gets a method name and a SOAP action from one of the paired accessors. It
 * then passes both, with the namespace, the URL and key/value rows, to getHttpTransportResponse.
 * The two JSON methods wrap the same kind of rows in a body with an action tag and post it to
 * DYNAMODB_WEBSERVICE_URL plus a method name. Every request method overwrites the shared
 * transport, client, post, response and context fields, so calls made at the same time on one
 * instance use the same fields.
 */
package com.app.connectme.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

public class WebserviceHelper {
	/**
	 * Per-call state: each request method replaces these fields and reads them back within the
	 * same call, so no value carries over between calls.
	 */
	Context context;
	HttpTransportSE androidHttpTransport;
	HttpClient httpclient;
	HttpPost httppost;
	HttpResponse response;
	SharedPreferences preferences;

	public String NAMESPACE = "https://ws.voip.example/ws_cmplus.php";
	public String URL = Endpoints.of("https://ws.voip.example/ws_cmplus.php?wsdl");
	public String SOAPACTION = "https://ws.voip.example/";

	// For Webservices
	public String DYNAMODB_WEBSERVICE_URL = Endpoints.of("http://geo.service.example/");
	/**
	 * Remote operation names, used bare as SOAP method names or behind SOAPACTION as the action.
	 */
	public String REGISTERUSER = "registerUser";
	public String VALIDATETOKEN = "validatetoken";
	public String GETPROFILEINFO = "getprofile";
	public String ADDPROFILEINFO = "addprofile";
	public String CALLQUALITY = "callqualityfeedback";
	public String CALLMECAPTCHA = "callmecaptcha";
	public String CHATPUSH = "sendapns";
	public String MATCHCONTACTS = "matchcontacts";
	public String PROFILEINFO = "getProfileInfo";
	public String CHANGEACTIVENUM = "changeActivenumber";
	public String SIPDETAILS = "getSipDetails";
	public String CALLHISTORY = "getCallHistory";
	public String CALLRATE = "getcallrate";
	public String CALLBUDDYDETAILS = "getbuddydetails";
	public String SYNCBUDDY = "syncBuddies";
	public String DELETEBUDDY = "removebuddy";
	public String OFFICEEXTS = "getOfficeExtensions";
	public String MISSEDCALLNOTIF = "misscall";
	public String GETCREDIT = "getbalancecredit";
	public String DEACTIVATEACCOUNT = "deactivateaccount";
	public String REREGISTERTOKEN = "reregistertoken";

	// Webservice Header
	private String webservice_header_username = "YOUR_WS_USERNAME";
	private String webservice_header_password = "YOUR_WS_PASSWORD";

	public String getNamespace() {
		return NAMESPACE;
	}

	public String getServiceURL() {
		return URL;
	}

	/**
	 * Every accessor below follows the same rule: true returns the bare operation name, false
	 * returns SOAPACTION prefixed to it.
	 */
	public String getChatPush(boolean isMethod) {
		return isMethod ? CHATPUSH : SOAPACTION + CHATPUSH;
	}

	public String getCredit(boolean isMethod) {
		return isMethod ? GETCREDIT : SOAPACTION + GETCREDIT;
	}

	public String callMeCaptcha(boolean isMethod) {
		return isMethod ? CALLMECAPTCHA : SOAPACTION + CALLMECAPTCHA;
	}

	public String registerUser(boolean isMethod) {
		return isMethod ? REGISTERUSER : SOAPACTION + REGISTERUSER;
	}

	public String addprofile(boolean isMethod) {
		return isMethod ? ADDPROFILEINFO : SOAPACTION + ADDPROFILEINFO;
	}

	public String callqualityfeedback(boolean isMethod) {
		return isMethod ? CALLQUALITY : SOAPACTION + CALLQUALITY;
	}

	public String validateToken(boolean isMethod) {
		return isMethod ? VALIDATETOKEN : SOAPACTION + VALIDATETOKEN;
	}

	public String getProfile(boolean isMethod) {
		return isMethod ? GETPROFILEINFO : SOAPACTION + GETPROFILEINFO;
	}

	public String getMatchContacts(boolean isMethod) {
		return isMethod ? MATCHCONTACTS : SOAPACTION + MATCHCONTACTS;
	}
	
	public String deactivateAccount(boolean isMethod) {
		return isMethod ? DEACTIVATEACCOUNT : SOAPACTION + DEACTIVATEACCOUNT;
	}

	public String getMissedCallNotif(boolean isMethod) {
		return isMethod ? MISSEDCALLNOTIF : SOAPACTION + MISSEDCALLNOTIF;
	}

	public String getProfileInfo(boolean isMethod) {
		return isMethod ? PROFILEINFO : SOAPACTION + PROFILEINFO;
	}

	public String getOfficeExts(boolean isMethod) {
		return isMethod ? OFFICEEXTS : SOAPACTION + OFFICEEXTS;
	}

	public String changeActiveNumber(boolean isMethod) {
		return isMethod ? CHANGEACTIVENUM : SOAPACTION + CHANGEACTIVENUM;
	}

	public String getSIPDetails(boolean isMethod) {
		return isMethod ? SIPDETAILS : SOAPACTION + SIPDETAILS;
	}

	public String getCALLHistoryDetails(boolean isMethod) {
		return isMethod ? CALLHISTORY : SOAPACTION + CALLHISTORY;
	}

	public String getBuddyDetails(boolean isMethod) {
		return isMethod ? CALLBUDDYDETAILS : SOAPACTION + CALLBUDDYDETAILS;
	}

	public String getcallrate(boolean isMethod) {
		return isMethod ? CALLRATE : SOAPACTION + CALLRATE;
	}

	public String syncBuddyDetails(boolean isMethod) {
		return isMethod ? SYNCBUDDY : SOAPACTION + SYNCBUDDY;
	}

	public String deleteBuddyDetails(boolean isMethod) {
		return isMethod ? DELETEBUDDY : SOAPACTION + DELETEBUDDY;
	}
	
	public String reRegisterToken(boolean isMethod) {
		return isMethod ? REREGISTERTOKEN : SOAPACTION + REREGISTERTOKEN;
	}

	/**
	 * Returns the response string of the values passed.
	 */
	public String getHttpTransportResponse(String NAMESPACE,
			String SOAP_ACTION, String METHOD_NAME, String URL,
			Object[][] reqParamArray, Context context) {
		// Stored on the instance; this method does not read it again.
		this.context = context;
		System.out.println("NAMESPACE " + NAMESPACE);
		System.out.println("SOAP_ACTION " + SOAP_ACTION);
		System.out.println("METHOD_NAME " + METHOD_NAME);
		System.out.println("URL " + URL);

		SoapObject request;
		String result = null;
		request = new SoapObject(NAMESPACE, METHOD_NAME);
		// Each row is {name, value}, and element [0] must be a String. The loop runs before the
		// try, so a bad cast or a row shorter than two throws straight to the caller. A null or
		// empty array sends a request with no properties.
		if (reqParamArray != null && reqParamArray.length > 0) {
			for (int i = 0; i < reqParamArray.length; i++) {
				request.addProperty((String) reqParamArray[i][0],
						reqParamArray[i][1]);
			}
		}
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		// These flags change how ksoap2 writes the properties; implicitTypes leaves out the
		// xsi:type attributes.
		envelope.dotNet = true;
		envelope.implicitTypes = true;

		envelope.setOutputSoapObject(request);

		androidHttpTransport = new HttpTransportSE(URL);

		try {
			// An empty header list, so the call carries no SOAP header elements.
			List headerList = new ArrayList();
			androidHttpTransport.call(SOAP_ACTION, envelope, headerList);
			
			// If the envelope has no response, the NullPointerException is caught below and result
			// stays null.
			result = envelope.getResponse().toString();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Null means the call failed for any reason, whether timeout, SOAP fault or parse error;
		// otherwise it holds the response's string form.
		return result;
	}

	/**
	 * Builds an AuthHeader element in NAMESPACE with username and password text children.
	 */
	private Element buildAuthHeader() {
		Element h = new Element().createElement(NAMESPACE, "AuthHeader");
		Element username = new Element().createElement(NAMESPACE, "username");
		username.addChild(Node.TEXT, webservice_header_username);
		h.addChild(Node.ELEMENT, username);

		Element pass = new Element().createElement(NAMESPACE, "password");
		pass.addChild(Node.TEXT, webservice_header_password);
		h.addChild(Node.ELEMENT, pass);

		return h;
	}

	/**
	 * Posts {"action":"query-radius","request":{...}} and returns the response text, or "" on any
	 * failure. Every key and value goes through String.valueOf, so {{"lat", 1.5}} becomes
	 * {"lat":"1.5"} and a null value becomes "null".
	 */
	public String postToDynamoWebservice(String methodName,
			Object[][] reqParamArray) {
		String jsonResponse = "";
		try {

			httpclient = new DefaultHttpClient();
			httppost = new HttpPost(DYNAMODB_WEBSERVICE_URL + methodName);

			// Opens a separate connection to the same URL before the POST. If that host cannot be
			// reached, the IOException skips the POST and "" is returned.
			URL postURL = new URL(DYNAMODB_WEBSERVICE_URL + methodName);
			HttpURLConnection conn = (HttpURLConnection) postURL
					.openConnection();
			conn.connect();

			JSONObject request = new JSONObject();
			if (reqParamArray != null && reqParamArray.length > 0) {
				for (int i = 0; i < reqParamArray.length; i++) {
					request.put(String.valueOf(reqParamArray[i][0]),
							String.valueOf(reqParamArray[i][1]));
				}
			}

			JSONObject body = new JSONObject();
			body.put("action", "query-radius");
			body.put("request", request);
			// This constructor declares UnsupportedEncodingException, which is handled by the
			// first catch below.
			StringEntity se = new StringEntity(body.toString());
			se.setContentType(new BasicHeader("Content-Type",
					"application/json"));
			httppost.setEntity(se);

			// Execute the request
			response = httpclient.execute(httppost);
			Log.i("cmpl", "respnse >>" + response);

			// Input stream
			BufferedReader rd = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent()));
			String line;
			// Each line replaces jsonResponse, so only the last line survives: a body "a\nb"
			// returns "b".
			while ((line = rd.readLine()) != null) {
				Log.i("cmpl", "respnse line>>" + line);
				jsonResponse = line;
			}

			Log.i("cmp", "MY RESPONSE >> " + jsonResponse);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Unlike the SOAP path, which returns null, failure here yields "".
		return jsonResponse;

	}

	/**
	 * Posts {"action":"put-point","request":{...}} built with the same String.valueOf conversion,
	 * and returns the whole response body, or "" on failure.
	 */
	public String postToInsertDynamoWebservice(String methodName,
			Object[][] reqParamArray) {
		String postResponse = "";

		try {
			httpclient = new DefaultHttpClient();
			httppost = new HttpPost(DYNAMODB_WEBSERVICE_URL + methodName);
			
			JSONObject request = new JSONObject();
			if (reqParamArray != null && reqParamArray.length > 0) {
				for (int i = 0; i < reqParamArray.length; i++) {
					request.put(String.valueOf(reqParamArray[i][0]),
							String.valueOf(reqParamArray[i][1]));
				}
			}

			JSONObject body = new JSONObject();
			body.put("action", "put-point");
			body.put("request", request);

			StringEntity se = new StringEntity(body.toString());
			se.setContentType(new BasicHeader("Content-Type",
					"application/json"));
			httppost.setEntity(se);

			// Execute HTTP Post Request
			response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			// A response without an entity leaves postResponse as "".
			if (entity != null) {
				postResponse = EntityUtils.toString(entity);
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return postResponse;

	}

	/*
	 * Function to check if the internet is available
	 */
	public final boolean isInternetOn(Context context) {
		this.context = context;

		// Starts optimistic; only the checks below can set it to false.
		boolean status = true;
		// get Connectivity Manager object to check connection
		ConnectivityManager connec = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// No ConnectivityManager counts as offline.
		if (connec != null) {
			try {
				// Offline only if neither mobile nor Wi-Fi is
				// connected, connecting or suspended
				if ((connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) == null)
						|| (connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() != NetworkInfo.State.CONNECTED
								&& connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() != NetworkInfo.State.CONNECTING && connec
								.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() != NetworkInfo.State.SUSPENDED)) {
					// Checked only when mobile is missing or in another state. For example, mobile
					// DISCONNECTED with Wi-Fi CONNECTING still returns true.
					if ((connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI) == null)
							|| (connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() != NetworkInfo.State.CONNECTING
									&& connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() != NetworkInfo.State.CONNECTED && connec
									.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() != NetworkInfo.State.SUSPENDED)) {
						status = false;
					}
				}

			} catch (Exception e) {
				// Any exception while querying network state is treated as offline.
				status = false;
			}
		} else {
			status = false;
		}
		return status;
	}

}
