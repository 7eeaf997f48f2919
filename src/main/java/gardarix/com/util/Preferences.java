package gardarix.com.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import gardarix.com.R;
import gardarix.com.bandwidth.BandwidthHelper;

/**
 * The Class Preferences.
 */
public class Preferences {
	
	/** The context. */
	private final Context mContext; 

	/** The f shared preferences. */
	private final SharedPreferences fSharedPreferences; 
	
	/** The first run. */
	private static final String FIRST_RUN = "first_run";
	
	/** The language. */
	private static final String LANGUAGE = "language";
	
	/** The account status. */
	private static final String ACCOUNT_STATUS = "account_status";
	
	/** The expiration date. */
	private static final String EXPIRATION_DATE = "expiration_date";
	
	/** The bandwidth reset date. */
	private static final String BANDWIDTH_RESET_DATE = "bandwidth_reset_date";
	
	/** The activation date. */
	private static final String ACTIVATION_DATE = "activation_date";

	/** The is trial. */
	private static final String IS_TRIAL = "is_trial";
	
	/** The first name. */
	private static final String FIRSTNAME = "personal_firstname";
	
	/** The last name. */
	private static final String LASTNAME = "personal_lastname";
	
	/** The phone number. */
	private static final String PHONENUMBER = "personal_phonenumber";
	
	/** The billing date. */
	private static final String SETTING_BILLING_DATE = "setting_billing_date";
	
	/**
	 * Preference key strings. Renaming any of them leaves values already saved under the old name
	 * unreachable.
	 */
	private static final String SETTING_CELLULAR_DATA_LIMIT = "setting_cellular_data_limit";
	
	private static final String SETTING_PROTECTION_MODE = "setting_protection_mode";
	
	private static final String SETTING_DATA_COMPRESS = "setting_data_compress";
	
    private static final String SETTING_AUTO_AFTER_SLEEP = "setting_auto_after_sleep";
    
    private static final String SETTING_AUTO_WHEN_POWER_ON = "setting_auto_when_power_on";
    
    private static final String SETTING_AUTO_WHEN_ONLINE = "setting_auto_when_online";
	
	/** The is warn send. */
	private static final String IS_WARN_SEND = "is_warn_send";
	
	/** The antiphishing attacks. */
	private static final String ANTIPHISHING_ATTACKS = "antiphishing_attacks";
	
	/** The parental control. */
	private static final String PARENTAL_CONTROL = "parental_control";
	
	/** The remember login data. */
	private static final String REMEMBER_LOGIN_DATA = "remebmer_login_data";
	
	/** The download countries time. */
	private static final String COUNTRIES_DOWNLOAD_TIME = "download_countries_time";
	
	/** The countries downloaded flag. */
	private static final String COUNTRIES_IS_DOWNLOAD = "countries_is_download";
	
	/** The install cert. */
	private static final String INSTALL_CERT = "install_cert";
	
	/** The first connect. */
	private static final String FIRST_CONNECT = "first_connect";
	
	/**
	 * Key string for the login-after-buy-license flag. It is read only through the two accessors
	 * below.
	 */
	private String AUTH_LOGIN_AFTER_BUY_LICENSE = "auth_login_after_buy_license";
	
	/**
	 * Instantiates a new preferences.
	 *
	 * @param context
	 */
	public Preferences(Context context) {
		mContext = context;
		// Uses the app-wide default preferences file, so every key below shares one namespace with
		// any other code that reads default preferences.
		this.fSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
		
	/**
	 * Sets the first run.
	 *
	 * @param firstRun
	 */
	public void setFirstRun(boolean firstRun){
		// commit() writes synchronously on the calling thread. Its boolean result is ignored, so a
		// failed write is never reported. Every setter here works the same way.
		this.fSharedPreferences.edit().putBoolean(FIRST_RUN, firstRun).commit();
	}
		
	/**
	 * Gets the firts run.
	 *
	 * @return the first run
	 */
	public boolean getFirstRun(){
		// Returns false until setFirstRun has been called at least once.
		return this.fSharedPreferences.getBoolean(FIRST_RUN, false);
	}
	
	/**
	 * Sets the language.
	 *
	 * @param language
	 */
	public void setLanguage(int language) {
		this.fSharedPreferences.edit().putInt(LANGUAGE, language).commit();
	}
	
	/**
	 * Gets the language.
	 *
	 * @return the language
	 */
	public int getLanguage() {
		// Returns 0 when never set, the same value as LangList's DEFAULT id.
		return this.fSharedPreferences.getInt(LANGUAGE, 0);
	}
	
	/**
	 * Sets the account status.
	 *
	 * @param accountStatus
	 */
	public void setAccountStatus(String accountStatus) {
		this.fSharedPreferences.edit().putString(ACCOUNT_STATUS, accountStatus).commit();
	}
	
	/**
	 * Sets the activation date.
	 *
	 * @param actionDate
	 */
	public void setActivationDate(String actionDate) {
		this.fSharedPreferences.edit().putString(ACTIVATION_DATE, actionDate).commit();
	}
	
	/**
	 * Sets the expiration date.
	 *
	 * @param expirationDate
	 */
	public void setExpirationDate(String expirationDate) {
		this.fSharedPreferences.edit().putString(EXPIRATION_DATE, expirationDate).commit();
	}
	
	/**
	 * Sets the bandwidth reset date.
	 *
	 * @param bandwidthResetDate
	 */
	public void setBandwidthResetDate(String bandwidthResetDate) {
		this.fSharedPreferences.edit().putString(BANDWIDTH_RESET_DATE, bandwidthResetDate).commit();
	}
	
	/**
	 * Sets the first name.
	 *
	 * @param firstName
	 */
	public void setFirstName(String firstName) {
		this.fSharedPreferences.edit().putString(FIRSTNAME, firstName).commit();
	}
	
	/**
	 * Sets the last name.
	 *
	 * @param lastName
	 */
	public void setLastName(String lastName) {
		this.fSharedPreferences.edit().putString(LASTNAME, lastName).commit();
	}
	
	/**
	 * Sets the phone number.
	 *
	 * @param phoneNumber
	 */
	public void setPhoneNumber(String phoneNumber) {
		this.fSharedPreferences.edit().putString(PHONENUMBER, phoneNumber).commit();
	}
	
	/**
	 * Sets the is trial.
	 *
	 * @param isTrial
	 */
	public void setIsTrial(String isTrial) {
		this.fSharedPreferences.edit().putString(IS_TRIAL, isTrial).commit();
	}
	
	/**
	 * Sets the is warn send.
	 *
	 * @param isWarnSend
	 */
	public void setWarnSend(String isWarnSend) {
		this.fSharedPreferences.edit().putString(IS_WARN_SEND, isWarnSend).commit();
	}
	
	/**
	 * Sets the number of attacks.
	 *
	 * @param attacks
	 */
	public void setAntiphisingAttacks(String attacks) {
		this.fSharedPreferences.edit().putString(ANTIPHISHING_ATTACKS, attacks).commit();
	}
	
	/**
	 * Sets the parental control.
	 *
	 * @param parentalControl parental control is on or no
	 */
	public void setParentalControl(boolean parentalControl) {
		this.fSharedPreferences.edit().putBoolean(PARENTAL_CONTROL, parentalControl).commit();
	}

	/**
	 * Get phone number.
	 *
	 * @return phone number
	 */
	public String getPhoneNumber() {
		return this.fSharedPreferences.getString(PHONENUMBER, "");
	}
	
	/**
	 * Get first name.
	 *
	 * @return first name
	 */
	public String getFirstName() {
		return this.fSharedPreferences.getString(FIRSTNAME, "");
	}
	
	/**
	 * Get last name.
	 *
	 * @return last name
	 */
	public String getLastName() {
		return this.fSharedPreferences.getString(LASTNAME, "");
	}
	
	/**
	 * Get account status.
	 *
	 * @return account status
	 */
	public String getAccountStatus() {
		return this.fSharedPreferences.getString(ACCOUNT_STATUS, "");
	}
	
	/**
	 * Get expiration date.
	 *
	 * @return expiration date
	 */
	public String getExpirationDate() {
		return this.fSharedPreferences.getString(EXPIRATION_DATE, "");
	}
	
	/**
	 * Get bandwidth reseet date.
	 *
	 * @return bandwidth reset date
	 */
	public String getBandWidthResetDate() {
		return this.fSharedPreferences.getString(BANDWIDTH_RESET_DATE, "");
	}
	
	/**
	 * Get activation date.
	 *
	 * @return activation date
	 */
	public String getActivationDate() {
		return this.fSharedPreferences.getString(ACTIVATION_DATE, "");
	}
		
	/**
	 * Gets the checks if is trial.
	 *
	 * @return the checks if is trial
	 */
	public String getIsTrial() {
		return this.fSharedPreferences.getString(IS_TRIAL, "");
	}
	
	/**
	 * Gets the checks is warn send.
	 *
	 * @return the checks is warn send
	 */
	public String getIsWarnSend() {
		// Stored as a String, not a boolean, so callers must compare text. An unset value reads as
		// "false".
		return this.fSharedPreferences.getString(IS_WARN_SEND, "false");
	}
	
	/**
	 * Gets the checks antiphising attacks.
	 *
	 * @return the number of attacks
	 */
	public String getAntiphisingAttacks() {
		// The count is kept as text. When unset it reads as "0", so parsing it as a number yields
		// 0.
		return this.fSharedPreferences.getString(ANTIPHISHING_ATTACKS, "0");
	}
	
	/**
	 * Gets the parental control.
	 *
	 * @return the parental control
	 */
	public boolean getParentalControl() {
		return this.fSharedPreferences.getBoolean(PARENTAL_CONTROL, false);
	}
	
	/**
	 * Sets the remmeber login data.
	 *
	 * @param rememberLoginData
	 */
	public void setRememberLoginData(Boolean rememberLoginData) {
		// The Boolean is unboxed for putBoolean, so passing null throws NullPointerException.
		this.fSharedPreferences.edit().putBoolean(REMEMBER_LOGIN_DATA, rememberLoginData).commit();
	}
	
	/**
	 * Gets the remmeber login data.
	 *
	 * @return the remmeber login data
	 */
	public Boolean getRememberLoginData() {
		// Always returns a non-null Boolean, false when unset.
		return this.fSharedPreferences.getBoolean(REMEMBER_LOGIN_DATA, false);
	}
	
	/**
	 * Sets the download countries time.
	 *
	 * @param time
	 */
	public void setDownloadCountriesTime(long time) {
		this.fSharedPreferences.edit().putLong(COUNTRIES_DOWNLOAD_TIME, time).commit();
	}
	
	/**
	 * Gets the download countries time.
	 *
	 * @return the download countries time
	 */
	public long getDownloadCountriesTime() {
		// 0 means no download time has been recorded yet.
		return this.fSharedPreferences.getLong(COUNTRIES_DOWNLOAD_TIME, 0);
	}
	
	/**
	 * Sets the check download countries.
	 */
	public void setDownloadCountries(boolean downloadCountries) {
		this.fSharedPreferences.edit().putBoolean(COUNTRIES_IS_DOWNLOAD, downloadCountries).commit();
	}
	
	/**
	 * Gets the check download countries plist.
	 *
	 * @return true, if successful
	 */
	public boolean getDownloadCountries() {
		// Stays false until setDownloadCountries(true) has been stored.
		return this.fSharedPreferences.getBoolean(COUNTRIES_IS_DOWNLOAD, false);
	}
	
	/**
	 * Gets the billing date.
	 *
	 * @return the billing date
	 */
	public String getBillingDate() {
		// The fallback is read from string resources on each call, so it follows the current
		// resource configuration until a value is saved.
		return this.fSharedPreferences.getString(SETTING_BILLING_DATE, mContext.getString(R.string.billing_date));
	}
	
	/**
	 * Sets the billing date.
	 *
	 * @param billingDate
	 */
	public void setBillingDate(String billingDate, String accountNumber) {
		// The date is committed first. Then this account's next billing reset time is set to -1 on
		// every save, even when the date is unchanged.
		this.fSharedPreferences.edit().putString(SETTING_BILLING_DATE, billingDate).commit();
		BandwidthHelper bandwidthHelper = new BandwidthHelper(mContext, accountNumber);
		bandwidthHelper.setNextBillingResetTime(-1L);
	}

	/**
	 * Gets the cellular data limit.
	 *
	 * @return the cellular data limit
	 */
	public String getCellularDataLimit() {
		// The default carries a unit suffix ("250Mb"). Anything parsing this value must accept
		// that form as well as whatever setCellularDataLimit stores.
		return this.fSharedPreferences.getString(SETTING_CELLULAR_DATA_LIMIT, "250Mb");
	}
	
	/**
	 * Sets the cellular data limit.
	 *
	 * @param cellularDataLimit
	 */
	public void setCellularDataLimit(String cellularDataLimit) {
		this.fSharedPreferences.edit().putString(SETTING_CELLULAR_DATA_LIMIT, cellularDataLimit).commit();
	}
	
	/**
	 * Gets the data compress.
	 *
	 * @return the data compress
	 */
	public boolean getDataCompress() {
		return this.fSharedPreferences.getBoolean(SETTING_DATA_COMPRESS, false); // default is no compression
	}
	
	/**
	 * Sets the compression data.
	 *
	 * @param dataCompress
	 */
	public void setDataCompress(boolean dataCompress) {
		this.fSharedPreferences.edit().putBoolean(SETTING_DATA_COMPRESS, dataCompress).commit();
	}
	
	/**
	 * Sets the protection mode is manual.
	 *
	 * @param protectionModeIsManual
	 */
	public void setProtectionModeIsManual(boolean protectionModeIsManual) {
		this.fSharedPreferences.edit().putBoolean(SETTING_PROTECTION_MODE, protectionModeIsManual).commit();
	}
	
	public boolean isProtectionModeIsManual() {
		// Defaults to true, so protection is manual until set otherwise. The three auto flags
		// below default to false.
		return this.fSharedPreferences.getBoolean(SETTING_PROTECTION_MODE, true);
	}
	
	public boolean isAutoWhenPowerOn() {
        // False until setAutoWhenPowerOn(true) is stored.
        return this.fSharedPreferences.getBoolean(SETTING_AUTO_WHEN_POWER_ON, false);
    }

    /**
     * Sets the security protection mode to auto when power on
     *
     * @param autoWhenPowerOn
     */
    public void setAutoWhenPowerOn(boolean autoWhenPowerOn) {
        this.fSharedPreferences.edit().putBoolean(SETTING_AUTO_WHEN_POWER_ON, autoWhenPowerOn).commit();
    }

    public boolean isAutoAfterSleep() {
        // False until setAutoAfterSleep(true) is stored.
        return this.fSharedPreferences.getBoolean(SETTING_AUTO_AFTER_SLEEP, false);
    }

    /**
     * Sets the security protection mode to auto after SLEEP
     *
     * @param autoAfterSleep
     */
    public void setAutoAfterSleep(boolean autoAfterSleep) {
        this.fSharedPreferences.edit().putBoolean(SETTING_AUTO_AFTER_SLEEP, autoAfterSleep).commit();
    }

    public boolean isAutoWhenOnline() {
        // False until setAutoWhenOnline(true) is stored.
        return this.fSharedPreferences.getBoolean(SETTING_AUTO_WHEN_ONLINE, false);
    }

    /**
     * Sets the security protection mode to auto when online
     *
     * @param autoWhenOnline
     */
    public void setAutoWhenOnline(boolean autoWhenOnline) {
        this.fSharedPreferences.edit().putBoolean(SETTING_AUTO_WHEN_ONLINE, autoWhenOnline).commit();
    }
	
	/**
	 * Gets the first connect.
	 *
	 * @return the first connect
	 */
	public boolean getFirstConnect() {
		return this.fSharedPreferences.getBoolean(FIRST_CONNECT, false);
	}
	
	/**
	 * Sets the first connect.
	 *
	 * @param firstConnect
	 */
	public void setFirstConnect(boolean firstConnect) {
		this.fSharedPreferences.edit().putBoolean(FIRST_CONNECT, firstConnect).commit();
	}
	
	public void setLoginAfterBuyLicense(Boolean login) {
		// Passing null throws NullPointerException when the Boolean is unboxed for putBoolean.
		this.fSharedPreferences.edit().putBoolean(AUTH_LOGIN_AFTER_BUY_LICENSE, login).commit();
	}
	
	public Boolean getLoginAfterBuyLicense() {
		// Always non-null, false when unset.
		return this.fSharedPreferences.getBoolean(AUTH_LOGIN_AFTER_BUY_LICENSE, false);
	}
	
	/**
	 * Gets if certificate installed
	 * 
	 * @return is installed
	 */
	public boolean getInstallCert(){
		// False until setInstallCert(true) has been stored.
		return this.fSharedPreferences.getBoolean(INSTALL_CERT, false);
	}
	
	/**
	 * Sets if certificate installed.
	 * 
	 * @param installed
	 */
	public void setInstallCert(boolean installed){
		this.fSharedPreferences.edit().putBoolean(INSTALL_CERT, installed).commit();
	}
}
