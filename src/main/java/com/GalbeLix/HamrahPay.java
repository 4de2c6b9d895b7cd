/*
 * Client for a payment server. A pay request posts the SKU, a device identifier, a verification
 * type and an email, then turns the JSON reply into a pair of an integer code and a string. A
 * verify request does the same with a pay code and device build details added. Each request runs
 * in an AsyncTask that calls HamrahPayEvent.onStart first, then onFinish or onError depending on
 * the code. Both requests go through SendData, which form-encodes the pairs and POSTs them. The
 * device id is fixed at construction, and the last reply body sits in a static field.
 */
package com.GalbeLix;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.os.AsyncTaskCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Pair;
import android.util.Patterns;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import ordu.ltms.kilik.Extensions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HamrahPay {
	
	private static final String ERROR_TAG = "error";
	private static final String STATUS_TAG = "status";
	private static final String PAYCODE_TAG = "pay_code";
	/** The root of the HamrahPay server that requests and the payment page are sent to. */
	public static String ROOT = "https://hamrahpay.com/";
	
	JSONArray result = null;
	Context context;
	String SKU;
	String device_id;
	String email;
	/**
	 * Holds the last reply body from either request. Being static, it is shared by every instance
	 * and overwritten by each call.
	 */
	static String response = null;
	HamrahPayEvent OnRequest;
	HamrahPayEvent OnVerify;
	
	public HamrahPay(Context context, String sKU, String Email) {
		this.context = context;
		this.SKU = sKU;
		// Computed once here, so every request from this instance sends the same id.
		device_id = getDeviceID(context);
		email = Email;
	}
	
	/**
	 * executeParallel uses the thread-pool executor, so a pay task and a verify task can run at
	 * the same time instead of queuing one after the other.
	 */
	public void StartPay(HamrahPayEvent onevent) {
		PayRequestAsync task = new PayRequestAsync(this.context, onevent);
		AsyncTaskCompat.executeParallel(task);
	}
	
	public void VerifyRequest(String PayCode, HamrahPayEvent onevent)
	{
		VerifyPaymentAsync task = new VerifyPaymentAsync(context, PayCode, onevent);
		AsyncTaskCompat.executeParallel(task);
	}

	class PayRequestAsync extends AsyncTask<String, Integer, Pair<Integer, String>> {

		private Context mContext;
		HamrahPayEvent onEvent;

		public PayRequestAsync(Context context, HamrahPayEvent event) {
			mContext = context;
			onEvent = event;
		}

		@Override
		protected void onPostExecute(Pair<Integer, String> result) {
			// For a pay request, codes 0 and 1 both carry a pay code and count as success; every
			// negative code carries a message and goes to onError.
			if (result.first >= 0)
				onEvent.onFinish(result);
			else
				onEvent.onError(result);
			
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			onEvent.onStart();
			super.onPreExecute();
		}

		@Override
		protected Pair<Integer, String> doInBackground(String... params) {
			return PayRequest(mContext);
		}

	}

	class VerifyPaymentAsync extends
			AsyncTask<String, Integer, Pair<Integer, String>> {

		private Context mContext;
		String PayCode;
		HamrahPayEvent onEvent;
		
		public VerifyPaymentAsync(Context context, String payCode, HamrahPayEvent event) {
			mContext = context;
			PayCode = payCode;
			onEvent = event;
		}

		@Override
		protected void onPostExecute(Pair<Integer, String> result) {
			// Unlike the pay request, only code 0 counts as success here; -5, -6 and -7 all go to
			// onError.
			if (result.first == 0)
				onEvent.onFinish(result);
			else
				onEvent.onError(result);

			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			onEvent.onStart();
			super.onPreExecute();
		}

		@Override
		protected Pair<Integer, String> doInBackground(String... params) {
			return VerifyPayment(PayCode, mContext);
		}

	}

	/**
	 * Codes returned: -4 with no connected network, -3 when SendData returns null, -2 when the
	 * JSON cannot be parsed or lacks a read key, -8 when the error flag is set, 0 for
	 * READY_TO_PAY, 1 for BEFORE_PAID, and -1 for any other status.
	 */
	private Pair<Integer, String> PayRequest(Context context) {
		if (!isNetworkAvailable(context))
			return new Pair<Integer, String>( -4 , "\u062f\u0633\u062a\u0631\u0633\u06cc \u0628\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0641\u0639\u0627\u0644 \u0646\u06cc\u0633\u062a");

		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("sku", SKU));
		params.add(new Pair<String, String>("device_id", device_id));
		params.add(new Pair<String, String>("verification_type", Extensions.getVerification()));
		params.add(new Pair<String, String>("email", email));
		response = SendData(ROOT + "rest-api/pay-request", params);
		
		if (response != null) {			
			try {
				Log.i("JOAPP-HAMRAH-Pay-REQUEST:",response);
				JSONObject jsonObj = new JSONObject(response);
				// Status is read before the error flag is checked, so a reply with no status
				// throws and ends as -2 even if it reports an error.
				String status = jsonObj.getString(STATUS_TAG);
				if (!jsonObj.getBoolean(ERROR_TAG)) {
					
					// pay_code is read before the status is compared, so a non-error reply without
					// pay_code becomes -2 rather than -1.
					String pay_code = jsonObj.getString(PAYCODE_TAG);
					if (jsonObj.getString("status").equals("READY_TO_PAY")) {
						return new Pair<Integer, String>(0 , pay_code);
					}
					else if (jsonObj.getString("status").equals("BEFORE_PAID"))
					{
						return new Pair<Integer, String>(1 , pay_code);
					}
					else {
						return new Pair<Integer, String>(-1 , "\u062e\u0637\u0627\u06cc \u0628\u0627\u0632\u06af\u0634\u062a\u06cc:" + jsonObj.getString("message"));
					}
				} else {
					// These branches only log; every status with the error flag set returns -8.
					if (status.equals("SELLER_BLOCKED")) {
						Log.e("JSON", "Seller is blocked");
					} else if (status.equals("TRY_AGAIN")) {
						Log.e("JSON", "Try Again later");
					} else if (status.equals("BAD_PARAMETERS")) {
						Log.e("JSON", "Please check the parameters");
					}
					return new Pair<Integer, String>(-8 , "\u0645\u0642\u062f\u0627\u0631 \u0634\u0645\u0627\u0631\u0647 \u062e\u0631\u06cc\u062f \u0628\u0627\u0632\u06af\u0634\u062a\u06cc \u0646\u0627\u0645\u0639\u062a\u0628\u0631 \u0627\u0633\u062a");
				}
				
			} catch (JSONException e) {
				return new Pair<Integer, String>(-2 , "\u062e\u0637\u0627\u06cc \u067e\u0631\u062f\u0627\u0632\u0634 \u0646\u062a\u06cc\u062c\u0647");
			}
		} else {
			return new Pair<Integer, String>(-3 , "\u0646\u062a\u06cc\u062c\u0647 \u0628\u0627\u0632\u06af\u0634\u062a\u06cc \u062e\u0627\u0644\u06cc \u0627\u0633\u062a");
		}
	}
	
	/**
	 * There is no network check here. When offline, SendData fails and returns null, which yields
	 * -7.
	 */
	private Pair<Integer, String> VerifyPayment(String PayCode, Context context) {
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("pay_code", PayCode));
		params.add(new Pair<String, String>("sku", SKU));
		params.add(new Pair<String, String>("verification_type", Extensions.getVerification()));
		params.add(new Pair<String, String>("email", email));
		params.add(new Pair<String, String>("device_id", device_id));
		params.add(new Pair<String, String>("device_model", android.os.Build.MODEL));
		params.add(new Pair<String, String>("device_manufacturer", android.os.Build.MANUFACTURER));
		params.add(new Pair<String, String>("sdk_version", Integer.toString(android.os.Build.VERSION.SDK_INT)));
		params.add(new Pair<String, String>("android_version", android.os.Build.VERSION.RELEASE));
		
		response = SendData(ROOT + "rest-api/verify-payment", params);

		if (response != null)
			Log.i("JOAPP-HAMRAH-Pay-VERIFY:",response);
		
		if (response != null) {
			try {
				JSONObject jsonObj = new JSONObject(response);
				String status = jsonObj.getString(STATUS_TAG);

				// The error branch only logs and does not return. The outcome is decided by the
				// status below, so an error reply gives -5 with its message, or -6 if it has no
				// message.
				if (jsonObj.getBoolean(ERROR_TAG)) 
				{
					if (status.equals("INVALID_TRANSACTION")) {
						Log.e("JSON", "Invalid Transaction");
					} else if (status.equals("TRY_AGAIN")) {
						Log.e("JSON", "Try Again later");
					} else if (status.equals("BAD_PARAMETERS")) {
						Log.e("JSON", "Please check the parameters");
					}
				}
				
				if (jsonObj.getString("status").equals("SUCCESSFUL_PAYMENT")) 
					return new Pair<Integer, String>(0 , "\u067e\u0631\u062f\u0627\u062e\u062a \u0628\u0627 \u0645\u0648\u0641\u0642\u06cc\u062a \u0627\u0646\u062c\u0627\u0645 \u06af\u0631\u062f\u06cc\u062f. \u0647\u0645 \u0627\u06a9\u0646\u0648\u0646 \u0645\u06cc\u062a\u0648\u0627\u0646\u06cc\u062f \u0627\u0632 \u0627\u0645\u06a9\u0627\u0646\u0627\u062a \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0646\u0645\u0627\u06cc\u06cc\u062f.");
				else
					return new Pair<Integer, String>(-5 , "\u062e\u0637\u0627 :" + jsonObj.getString("message"));

			} catch (JSONException e) {
				return new Pair<Integer, String>(-6 , "\u062e\u0637\u0627\u06cc \u0628\u0631\u0631\u0633\u06cc \u0646\u062a\u06cc\u062c\u0647 \u0648\u0631\u06cc\u0641\u0627\u06cc");
			}
		} else {
			return new Pair<Integer, String>(-7 , "\u0628\u0627\u0632\u06af\u0634\u062a \u0648\u0631\u06cc\u0641\u0627\u06cc \u062e\u0627\u0644\u06cc \u0627\u0633\u062a");
		}
	}

	/**
	 * Falls back from the telephony device id to the Wi-Fi MAC address, then to ANDROID_ID. The
	 * result is never null, because the last step substitutes a fixed marker string.
	 */
	public static String getDeviceID(Context cont) {
		TelephonyManager tm = (TelephonyManager) cont
				.getSystemService(Context.TELEPHONY_SERVICE);
		String device_id = tm.getDeviceId();
		if (device_id == null) {
			WifiManager m_wm = (WifiManager) cont
					.getSystemService(Context.WIFI_SERVICE);
			String mac_addr = m_wm.getConnectionInfo().getMacAddress();
			device_id = mac_addr;
			if (device_id == null) {
				device_id = Settings.Secure.getString(cont.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
		}

		// Known shared emulator/device ANDROID_ID, not usable as a unique id
		if ("9774d56d682e549c".equals(device_id) || device_id == null) {
			// This second telephony query runs only when the id matches the listed value or every
			// earlier source gave null. It can return null again, which the next check catches.
			device_id = ((TelephonyManager) cont
					.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		}

		if (device_id == null) {
			device_id = "DEVICE_ID_ERROR";
		}
		return device_id;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no default network, and that case counts
		// as unavailable.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Returns every account name that matches the email pattern, in the order AccountManager gives
	 * them. The list is empty if none match.
	 */
	public static List<String> getPrimaryEmailAddress(Context context) {
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		final Account[] accounts = AccountManager.get(context).getAccounts();
		List<String> possibleEmail = new ArrayList<String>();
		for (Account account : accounts) {
			if (emailPattern.matcher(account.name).matches()) {
				possibleEmail.add(account.name);
			}
		}

		return possibleEmail;
	}

	public static String SendData(String url_str,
			List<Pair<String, String>> params) {
		// Pairs are joined as key=value with "&", each part URL-encoded as UTF-8. For example, sku
		// "a b" and email "x@y" give "sku=a+b&email=x%40y".
		String data = "";

		boolean isFirst = true;
		for (Pair<String, String> entry : params) {
			String key = entry.first;
			String value = entry.second;
			try {
				data += (isFirst ? "" : "&")
						+ URLEncoder.encode(key, "UTF-8") + "="
						+ URLEncoder.encode(value, "UTF-8");
				isFirst = false;

			} catch (Exception e) {
				Log.e("ERROR-3", e.getMessage());
			}
		}
		BufferedReader reader = null;
		try {
			// Defined URL where to send data
			URL url = new URL(url_str);

			// Send POST data request

			URLConnection conn = url.openConnection();
			// Enabling output makes an HTTP connection send this request as a POST.
			conn.setDoOutput(true);
			OutputStreamWriter wr = new OutputStreamWriter(
					conn.getOutputStream());
			// The writer uses the platform default charset. After URL encoding the body is plain
			// ASCII, so the charset does not change the bytes.
			wr.write(data);
			wr.flush();
			wr.close();

			// Get the server response

			reader = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));
			// Lines are appended without separators, so any newlines in the reply are dropped.
			// This is harmless for a single JSON object.
			StringBuilder sb = new StringBuilder();
			String line = null;

			// Read Server Response
			while ((line = reader.readLine()) != null) {
				// Append server response in string
				sb.append(line);
			}

			// Append Server Response To Content String
			String Content = sb.toString();
			return Content;
		} catch (Exception ex) {
			// Any failure here (a bad URL, an I/O error, or an HTTP error status that makes
			// getInputStream throw) is only logged, and control falls through to return null.
			Log.e("ERROR-1", ex.toString());
		} finally {
			try {
				if (reader != null)
					reader.close();
			}

			catch (Exception ex) {
				Log.e("ERROR-2", ex.getMessage());
			}
		}

		// Callers read null as an empty reply: -3 for a pay request and -7 for a verify request.
		return null;
	}
}
