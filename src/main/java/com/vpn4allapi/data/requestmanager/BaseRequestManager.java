/*
 * Turns each request into one form-encoded HTTP POST to the server address read from manifest
 * meta-data, parses the JSON answer and flattens it into a Bundle. doRequest picks the operation
 * name and key list, post does the network I/O and returns a JSONObject, and toBundle copies type,
 * message, the listed keys and parental_control; countries also rewrites the country table through
 * the content provider. The address is a static set by from(), so from() must run before any
 * request. Network errors and non-200 statuses become ConnectionException; bad JSON, a missing
 * "type" or an unknown request type become DataException.
 */
package com.vpn4allapi.data.requestmanager;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.baseapi.data.requestmanager.BaseRequestFactory;
import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.vpn4allapi.provider.PoCContent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import zensato.com.util.Logger;

/**
 * Runs the requests of BaseRequestFactory against the account server: each type is a POST of the
 * request's values (form-encoded) to &lt;server&gt;&lt;operation&gt;, answered with JSON
 * {"type":bool,"message":"CODE",...}. The answer's keys become the result Bundle.
 */
public final class BaseRequestManager extends RequestManager {

	private static final String TAG = BaseRequestManager.class.getSimpleName();

	/** Manifest meta-data that holds the account server's address. */
	public static final String META_DATA_SERVER = "account_server";

	/**
	 * Milliseconds, applied separately to connecting and to reading, so each of the two phases may
	 * wait up to 15 s before failing as an IOException.
	 */
	private static final int TIMEOUT = 15000;

	/** Answer keys copied as text, per operation. */
	private static final String[] KEYS_STATISTIC = { "account_number", "account_status",
			"activation_date", "expiration_date", "bandwidth_reset_date", "personal_firstname",
			"personal_lastname", "personal_phonenumber", "is_trial", "antiphishing_attacks" };
	private static final String[] KEYS_TRAFFIC_USAGE = { "total_usage", "remaining_bandwidth" };
	private static final String[] KEYS_AUTO_LOGIN_LINK = { "data_usage_get_auto_login_link" };
	private static final String[] KEYS_BUY_LICENSE = { "license" };
	/**
	 * For operations whose result is only type, message and, when present, parental_control.
	 */
	private static final String[] KEYS_NONE = {};

	/**
	 * Guarded by from()'s synchronized; replaced whenever from() sees a different application
	 * context.
	 */
	private static BaseRequestManager sInstance;

	/**
	 * Read by post() on every request; stays null if the meta-data is missing, and post then
	 * builds a URL like "nulllogin", which fails as ConnectionException with code -1.
	 */
	private static String sServerUrl;

	private BaseRequestManager(Context context, int threadCount) {
		super(context, threadCount);
	}

	/**
	 * The one manager of the process; the first call reads the server address.
	 *
	 * @param threadCount how many requests run at the same time (first call only)
	 */
	public static synchronized BaseRequestManager from(Context context, int threadCount) {
		// A manager is built only when none exists or the application context differs; otherwise
		// threadCount is ignored and the existing instance is returned.
		if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
			sInstance = new BaseRequestManager(context, threadCount);
			try {
				ApplicationInfo info = context.getPackageManager().getApplicationInfo(
						context.getPackageName(), PackageManager.GET_META_DATA);
				// Read only when a new manager is built; if the package lookup fails, the previous
				// address is kept.
				sServerUrl = info.metaData == null ? null : info.metaData
						.getString(META_DATA_SERVER);
			} catch (PackageManager.NameNotFoundException e) {
				Logger.e(TAG, "from", e);
			}
		}
		return sInstance;
	}

	/**
	 * @return the account server's address, ending in "/"; null before the first from()
	 */
	public static String getServerUrl() {
		return sServerUrl;
	}

	@Override
	protected Bundle doRequest(Request request) throws ConnectionException, DataException {
		// Each case pairs an operation path with the keys kept; e.g. GET_STATISTIC posts to
		// <server>statistic and keeps the ten KEYS_STATISTIC entries plus type and message.
		switch (request.getRequestType()) {
		case BaseRequestFactory.REQUEST_TYPE_COUNTRIES:
		// Falls through, so both country types share one operation and one handler.
		case BaseRequestFactory.REQUEST_TYPE_COUNTRIES_IN_BACKGROUND:
			return countries(request);
		case BaseRequestFactory.REQUEST_TYPE_LOGIN:
			return toBundle(post("login", request), KEYS_NONE);
		case BaseRequestFactory.REQUEST_TYPE_GET_STATISTIC:
			return toBundle(post("statistic", request), KEYS_STATISTIC);
		case BaseRequestFactory.REQUEST_TYPE_TRAFFIC_USAGE:
			return toBundle(post("traffic_usage", request), KEYS_TRAFFIC_USAGE);
		case BaseRequestFactory.REQUEST_TYPE_GET_AUTO_LOGIN_LINK:
			return toBundle(post("auto_login_link", request), KEYS_AUTO_LOGIN_LINK);
		case BaseRequestFactory.REQUEST_TYPE_SET_PARENTAL_CONTROL:
			return toBundle(post("parental_control", request), KEYS_NONE);
		case BaseRequestFactory.REQUEST_TYPE_BUY_LICENSE:
			return toBundle(post("buy_license", request), KEYS_BUY_LICENSE);
		case BaseRequestFactory.REQUEST_TYPE_UPDATE_DETAILS:
			return toBundle(post("update_details", request), KEYS_NONE);
		default:
			// Reached for any type number without a case here, such as one not declared in
			// BaseRequestFactory.
			throw new DataException("unknown request type " + request.getRequestType());
		}
	}

	/**
	 * The answer is {"type":true,"countries":[{"country","default","ip","ip_with_cert"}]}; on
	 * success it replaces every row of the country table.
	 */
	private Bundle countries(Request request) throws ConnectionException, DataException {
		JSONObject answer = post("countries", request);
		// The Bundle is built first, so a false "type" returns without touching the table.
		Bundle result = toBundle(answer, KEYS_NONE);
		if (result.getBoolean("type")) {
			ContentValues[] rows;
			try {
				// All rows are built before anything is deleted, so a malformed entry throws
				// DataException and leaves the stored list as it was.
				JSONArray list = answer.getJSONArray("countries");
				rows = new ContentValues[list.length()];
				for (int i = 0; i < list.length(); i++) {
					JSONObject server = list.getJSONObject(i);
					ContentValues row = new ContentValues();
					row.put(PoCContent.DbPerson.Columns.COUNTRY.getName(),
							server.getString("country"));
					// Stored as 1 or 0 to fit the INTEGER column.
					row.put(PoCContent.DbPerson.Columns.DEFAULT.getName(),
							server.getBoolean("default") ? 1 : 0);
					// The names cross over: column IP gets ip_with_cert, and IPWITHOUTECNRYPT gets
					// ip.
					row.put(PoCContent.DbPerson.Columns.IP.getName(),
							server.getString("ip_with_cert"));
					row.put(PoCContent.DbPerson.Columns.IPWITHOUTECNRYPT.getName(),
							server.getString("ip"));
					rows[i] = row;
				}
			} catch (JSONException e) {
				throw new DataException(e);
			}
			ContentResolver resolver = mContext.getContentResolver();
			// Delete and bulkInsert are two separate provider calls, so a query in between can see
			// an empty table; an empty countries array leaves the table empty.
			resolver.delete(PoCContent.DbPerson.CONTENT_URI, null, null);
			resolver.bulkInsert(PoCContent.DbPerson.CONTENT_URI, rows);
			Logger.d(TAG, "countries", "servers: " + rows.length);
		}
		return result;
	}

	/**
	 * type and message, then the given keys as text and parental_control as a boolean when the
	 * answer has them.
	 */
	private static Bundle toBundle(JSONObject answer, String[] keys) throws DataException {
		Bundle result = new Bundle();
		try {
			// getBoolean throws when "type" is missing, so every operation's answer must carry it
			// or the request ends in DataException.
			result.putBoolean("type", answer.getBoolean("type"));
			// isNull is true both for a missing key and for a JSON null, so either way message is
			// stored as null.
			result.putString("message", answer.isNull("message") ? null : answer
					.getString("message"));
			for (String key : keys) {
				if (!answer.isNull(key)) {
					result.putString(key, answer.getString(key));
				}
			}
			// Checked for every operation, not only SET_PARENTAL_CONTROL, so any answer carrying
			// the key passes it on as a boolean.
			if (answer.has("parental_control")) {
				result.putBoolean("parental_control", answer.getBoolean("parental_control"));
			}
		} catch (JSONException e) {
			throw new DataException(e);
		}
		return result;
	}

	/**
	 * POSTs the request's values (null ones left out) to the operation.
	 *
	 * @throws ConnectionException no answer, or an HTTP status other than 200 (its code, else -1)
	 * @throws DataException the answer is no JSON object
	 */
	private static JSONObject post(String operation, Request request)
			throws ConnectionException, DataException {
		// Stays -1 until a status is read, so failures before the response (bad URL, connect
		// timeout, write error) report -1.
		int statusCode = -1;
		String body;
		try {
			StringBuilder form = new StringBuilder();
			// Entries with null values are skipped, so a map with no non-null value sends an empty
			// body; pairs follow the map's iteration order.
			for (Map.Entry<String, String> entry : request.getValues().entrySet()) {
				if (entry.getValue() != null) {
					if (form.length() > 0) {
						form.append('&');
					}
					// Key and value are both URL-encoded as UTF-8; e.g. license "a b" is sent as
					// license=a+b.
					form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
				}
			}
			// Plain concatenation, so the address must end in "/"; an address ending in "/api/"
			// with operation "login" yields ".../api/login".
			HttpURLConnection connection = (HttpURLConnection) new URL(sServerUrl + operation)
					.openConnection();
			try {
				connection.setConnectTimeout(TIMEOUT);
				connection.setReadTimeout(TIMEOUT);
				connection.setRequestMethod("POST");
				// Must be set before getOutputStream, which starts sending the request body.
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(form.toString().getBytes("UTF-8"));
				out.close();

				// A non-200 status is thrown inside the try, so the finally block still
				// disconnects.
				statusCode = connection.getResponseCode();
				if (statusCode != HttpURLConnection.HTTP_OK) {
					throw new ConnectionException("HTTP " + statusCode, statusCode);
				}
				// The whole body is buffered in memory, 4096 bytes per read, then decoded as
				// UTF-8.
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, read);
				}
				in.close();
				body = bytes.toString("UTF-8");
			} finally {
				// Runs on success and on every failure above.
				connection.disconnect();
			}
		} catch (IOException e) {
			Logger.d(TAG, "post", operation + ": " + e);
			// Carries the status when one was already read (e.g. 200 followed by a read failure),
			// else -1.
			throw new ConnectionException(e.toString(), statusCode);
		}
		Logger.d(TAG, "post", operation + ": " + body);
		try {
			// An answer that is a JSON array or a bare value fails here and becomes DataException.
			return new JSONObject(body);
		} catch (JSONException e) {
			throw new DataException(e);
		}
	}
}
