/*
 * Hands out empty DataDroid Request objects tagged with a type constant; the caller fills in the
 * values and passes the request to BaseRequestManager, whose doRequest switches on the constant to
 * pick the server operation and the answer keys it keeps. The constants are the only link between
 * the two classes. A new type therefore needs a constant here, a factory method, and a case in
 * doRequest; without the case, doRequest throws DataException.
 */
package com.baseapi.data.requestmanager;

import com.foxykeep.datadroid.requestmanager.Request;

/**
 * Builds the requests the screens send. Each type has its own operation on the account server
 * (see BaseRequestManager); the caller puts the values the operation needs.
 */
public final class BaseRequestFactory {

	/**
	 * The type values are the keys of doRequest's switch, so each must stay distinct and match a
	 * case there.
	 */
	public static final int REQUEST_TYPE_COUNTRIES = 1;
	public static final int REQUEST_TYPE_LOGIN = 2;
	public static final int REQUEST_TYPE_GET_STATISTIC = 3;
	public static final int REQUEST_TYPE_TRAFFIC_USAGE = 4;
	public static final int REQUEST_TYPE_GET_AUTO_LOGIN_LINK = 5;
	/**
	 * Runs the same countries operation and handler as REQUEST_TYPE_COUNTRIES; only the type
	 * number differs.
	 */
	public static final int REQUEST_TYPE_COUNTRIES_IN_BACKGROUND = 6;
	public static final int REQUEST_TYPE_SET_PARENTAL_CONTROL = 7;
	public static final int REQUEST_TYPE_BUY_LICENSE = 13;
	public static final int REQUEST_TYPE_UPDATE_DETAILS = 14;

	private BaseRequestFactory() {
	}

	/** The country server list, with the progress dialog. */
	public static Request getCountiesRequest() {
		return new Request(REQUEST_TYPE_COUNTRIES);
	}

	/** The country server list, fetched without a dialog. */
	public static Request getCountiesInBackgroundRequest() {
		return new Request(REQUEST_TYPE_COUNTRIES_IN_BACKGROUND);
	}

	/** Values: email, license. */
	public static Request getLoginRequest() {
		return new Request(REQUEST_TYPE_LOGIN);
	}

	/** Values: license. */
	public static Request getStatisticRequest() {
		return new Request(REQUEST_TYPE_GET_STATISTIC);
	}

	/** Values: license. */
	public static Request getTrafficUsageRequest() {
		return new Request(REQUEST_TYPE_TRAFFIC_USAGE);
	}

	/** Values: email, cycle, first_name, last_name, purchase_data, purchase_signature. */
	public static Request getBuyLicenseRequest() {
		return new Request(REQUEST_TYPE_BUY_LICENSE);
	}

	/** Values: license, first_name, last_name. */
	public static Request getUpdateDetailsRequest() {
		return new Request(REQUEST_TYPE_UPDATE_DETAILS);
	}

	/** Values: license. */
	public static Request getGetAutoLoginLinkRequest() {
		return new Request(REQUEST_TYPE_GET_AUTO_LOGIN_LINK);
	}

	/** Values: license, flag, password. */
	public static Request getSetParentalCOntrolRequest() {
		return new Request(REQUEST_TYPE_SET_PARENTAL_CONTROL);
	}
}
