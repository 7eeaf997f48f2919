/*
 * Holder for one server of the country list; mIp and mIpWithCert correspond to the
 * IPWITHOUTECNRYPT and IP columns. Sorting compares country names with String.compareTo, so a null
 * country throws NullPointerException.
 */
package com.vpn4allapi.model;

/**
 * One VPN server of the country list. Ordered by country name.
 */
public class VPNServer implements Comparable<VPNServer> {

	private String mCountry;

	private boolean mDefault;

	/** Address for a connection without certificate. */
	private String mIp;

	/** Address for a connection with certificate. */
	private String mIpWithCert;

	public String getCountry() {
		return mCountry;
	}

	public void setCountry(String country) {
		mCountry = country;
	}

	public boolean isDefault() {
		return mDefault;
	}

	public void setDefault(boolean isDefault) {
		mDefault = isDefault;
	}

	public String getIp() {
		return mIp;
	}

	public void setIp(String ip) {
		mIp = ip;
	}

	public String getIpWithCert() {
		return mIpWithCert;
	}

	public void setIpWithCert(String ipWithCert) {
		mIpWithCert = ipWithCert;
	}

	@Override
	public int compareTo(VPNServer another) {
		// Case-sensitive: upper-case letters sort before lower-case, so "Zambia" comes before
		// "austria".
		return mCountry.compareTo(another.mCountry);
	}
}
