/*
 * Sells a license through Google Play in-app billing and then registers it with the app's server.
 * The user picks a plan size with two radio buttons and a billing cycle from a spinner whose
 * entries follow that size. The user also picks an e-mail from the device accounts and may add a
 * first and last name. The buy button turns the selection into a product SKU and starts the
 * billing flow; the purchase callback consumes the purchase, and the consume callback passes the
 * encoded purchase data and signature to buyLicense. mEmail, mFirstName, mLastName and
 * mCurrentBillingCycle are filled in onClick and read later by those callbacks, so a click must
 * come first. A successful server reply in onRequestFinished stores the e-mail and license and
 * hands over to LoginActivity.
 */
package gardarix.com.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.baseapi.data.requestmanager.BaseRequestFactory;
import com.foxykeep.datadroid.requestmanager.Request;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import zensato.com.util.Logger;

import gardarix.com.R;
import gardarix.com.billingutil.IabHelper;
import gardarix.com.billingutil.IabResult;
import gardarix.com.billingutil.Purchase;

public class BuyNowActivity extends BaseActivity implements
        View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    private static final String TAG = BuyNowActivity.class.getSimpleName();

    /** Donate type */
    public static final int DONATE_TYPE_MONTHLY = 0;
    /**
     * Codes 0 to 3 are the spinner positions used directly while the 5gb radio button is not
     * checked.
     */
    public static final int DONATE_TYPE_QUARTERLY = 1;
    public static final int DONATE_TYPE_SEMI_ANNUALLY = 2;
    public static final int DONATE_TYPE_ANNUALLY = 3;
    /**
     * Each SKU is passed as the product id to launchPurchaseFlow and later compared with the
     * consumed purchase's SKU in mConsumeFinishedListener.
     */
    public static final String SKU_DONATE_MONTHLY = "billing_monthly";
    public static final String SKU_DONATE_QUARTERLY = "billing_quarterly";
    public static final String SKU_DONATE_SEMI_ANNUALLY = "billing_semi_annually";
    public static final String SKU_DONATE_ANNUALLY = "billing_annually";

    /**
     * Each code here is the matching small-plan code plus 4, because onClick adds 4 to the spinner
     * position when the 50gb button is checked; the offset and this order must stay in step.
     */
    public static final int DONATE_TYPE_MONTHLY_50 = 4;
    public static final int DONATE_TYPE_QUARTERLY_50 = 5;
    public static final int DONATE_TYPE_SEMI_ANNUALLY_50 = 6;
    public static final int DONATE_TYPE_ANNUALLY_50 = 7;
    public static final String SKU_DONATE_MONTHLY_50 = "billing_monthly_50";
    public static final String SKU_DONATE_QUARTERLY_50 = "billing_quarterly_50";
    public static final String SKU_DONATE_SEMI_ANNUALLY_50 = "billing_semi_annually_50";
    public static final String SKU_DONATE_ANNUALLY_50 = "billing_annually_50";

    /** Google in-app billing */
    private static final int REQUEST_CODE = 505;
    /** for in-app purchase */
    private IabHelper mHelper;

    /**
     * views
     */
    private Spinner mBillingCycle, mBillingEmail;
    /**
     * Each field is visible only while its check box is ticked, and onClick reads it only then.
     */
    private EditText mFirstNameEditText, mLastNameEditText;

    /** dialog */
    private ProgressDialog mProgressDialog;
    private boolean mDismissDialog;

    /** data */
    private String mCurrentBillingCycle;
    /**
     * Code from 0 to 7 that produced mCurrentBillingCycle; it is only read for logging.
     */
    private int mCurrentTypeBillingCycle;
    /**
     * Trimmed, lower-cased address taken at click time, later sent to the server and saved on
     * success.
     */
    private String mEmail;
    private String mFirstName;
    private String mLastName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.buy_now_activity);

        mProgressDialog = new ProgressDialog(BuyNowActivity.this);
        mProgressDialog.setMessage("Receiving account from the server ...");
        // Dismissal re-enables the buy button that buyLicense disabled; hide() in
        // onRequestFinished does not fire this listener, so that path enables the button itself.
        mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mDismissDialog = true;

                findViewById(R.id.btnBuyNow).setEnabled(true);
            }
        });

        /**
         * Google in-app purchase
         */
        // public key used to verify purchase signatures
        String base64EncodedPublicKey = getString(R.string.public_key_in_app_purchase);
        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        // debug logging stays off
        mHelper.enableDebugLogging(false, Logger.DEBUG_TAG);
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Logger.d(TAG, "onIabSetupFinished", "result.isSuccess()?: " + result.isSuccess()
                        + " result.isFailure()?: " + result.isFailure());

                // Without a working billing setup no purchase can start, so the buy button is
                // removed; setup success leaves it as is.
                if (!result.isSuccess()) {
                    findViewById(R.id.btnBuyNow).setVisibility(View.GONE);
                }

                // Logged after either outcome, since the failure branch does not return.
                Log.d(TAG, "Setup successful. Querying inventory.");
            }
        });

        findViewById(R.id.btnBuyNow).setOnClickListener(this);

        // radio
        ((RadioButton) findViewById(R.id.radio_button_5gb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Installs the small-plan cycle list, whose positions onClick maps to codes 0 to
                // 3.
                if (isChecked) {
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                            BuyNowActivity.this, android.R.layout.simple_spinner_item,
                            getResources().getStringArray(R.array.billing_cycle_5gb));
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    mBillingCycle.setAdapter(adapter);
                }

            }
        });
        ((RadioButton) findViewById(R.id.radio_button_50gb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Installs the 50gb cycle list, whose positions onClick maps to codes 4 to 7.
                if (isChecked) {
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                            BuyNowActivity.this, android.R.layout.simple_spinner_item,
                            getResources().getStringArray(R.array.billing_cycle_50gb));
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    mBillingCycle.setAdapter(adapter);
                }
            }
        });

        // spinner
        mBillingCycle = (Spinner) findViewById(R.id.spBillingCycle);
        // The screen starts with the same small-plan list that the 5gb radio listener installs.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item,
                getResources().getStringArray(R.array.billing_cycle_5gb));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mBillingCycle.setAdapter(adapter);
        mBillingEmail = (Spinner) findViewById(R.id.spBillingEmail);

        // first name
        ((CheckBox) findViewById(R.id.cbFirstName)).setOnCheckedChangeListener(this);
        // last name
        ((CheckBox) findViewById(R.id.cbLastName)).setOnCheckedChangeListener(this);

        mFirstNameEditText = (EditText) findViewById(R.id.etFirstName);
        mLastNameEditText = (EditText) findViewById(R.id.etLastName);

        // device accounts whose name is an e-mail address
        List<String> emails = new ArrayList<String>();
        Pattern emailPattern = Patterns.EMAIL_ADDRESS; // API level 8+
        // getAccounts gives every account visible to the app; only names matching
        // Patterns.EMAIL_ADDRESS are kept, in the returned order, so an address held by two
        // accounts appears twice.
        Account[] accounts = AccountManager.get(this).getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                emails.add(account.name);
            }
        }

        // With no matching account this method sets no adapter and disables the spinner.
        if (emails.size() > 0) {
            ArrayAdapter<String> emailAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, emails);
            emailAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mBillingEmail.setAdapter(emailAdapter);
            mBillingEmail.setEnabled(true);
        } else {
            mBillingEmail.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBuyNow: {
                // No adapter means no e-mail to bill, and the click is ignored.
                if (mBillingEmail.getAdapter() != null) {
                    Logger.d(TAG, "BuyLicense", "email: " + mBillingEmail.getAdapter().getItem(mBillingEmail.getSelectedItemPosition()));

                    // Normalizing here means the server request and the saved e-mail use the same
                    // lower-case form; an all-blank entry stops the click at the length check.
                    mEmail = mBillingEmail.getAdapter().getItem(mBillingEmail.getSelectedItemPosition()).toString();
                    mEmail = mEmail.trim().toLowerCase();
                    if (mEmail.length() > 0) {
                        // Example: position 2 with the 50gb button checked gives type 6, which
                        // selects billing_semi_annually_50; unchecked, it stays 2 and selects
                        // billing_semi_annually.
                        int type = mBillingCycle.getSelectedItemPosition();
                        type = (((RadioButton) findViewById(R.id.radio_button_50gb)).isChecked()) ? type + 4 : type;

                        String skuDonate = null;
                        switch (type) {
                            case DONATE_TYPE_MONTHLY:
                                skuDonate = SKU_DONATE_MONTHLY;
                                break;
                            case DONATE_TYPE_QUARTERLY:
                                skuDonate = SKU_DONATE_QUARTERLY;
                                break;
                            case DONATE_TYPE_SEMI_ANNUALLY:
                                skuDonate = SKU_DONATE_SEMI_ANNUALLY;
                                break;
                            case DONATE_TYPE_ANNUALLY:
                                skuDonate = SKU_DONATE_ANNUALLY;
                                break;
                            case DONATE_TYPE_MONTHLY_50:
                                skuDonate = SKU_DONATE_MONTHLY_50;
                                break;
                            case DONATE_TYPE_QUARTERLY_50:
                                skuDonate = SKU_DONATE_QUARTERLY_50;
                                break;
                            case DONATE_TYPE_SEMI_ANNUALLY_50:
                                skuDonate = SKU_DONATE_SEMI_ANNUALLY_50;
                                break;
                            case DONATE_TYPE_ANNUALLY_50:
                                skuDonate = SKU_DONATE_ANNUALLY_50;
                                break;
                        }
                        // A type outside 0 to 7 leaves skuDonate null, and nothing is bought.
                        if (skuDonate != null) {
                            // Stored so the consume callback can confirm the purchased SKU is the
                            // one chosen here.
                            mCurrentBillingCycle = skuDonate;
                            mCurrentTypeBillingCycle = type;
                            Logger.d(TAG, "onClick", "email: " + mEmail + " skuDonate: " + skuDonate);

                            // Reset on each click: a hidden name field yields null, a visible one
                            // yields its text, which may be empty.
                            mFirstName = null;
                            mLastName = null;
                            if (mFirstNameEditText.getVisibility() == View.VISIBLE) {
                                mFirstName = mFirstNameEditText.getText().toString();
                            }
                            if (mLastNameEditText.getVisibility() == View.VISIBLE) {
                                mLastName = mLastNameEditText.getText().toString();
                            }

                            /**
                             * Google in-app Purchase
                             */
                            // launch the purchase UI flow.
                            // We will be notified of completion via mPurchaseFinishedListener
                            try {
                                String payload = "";
                                // The billing result comes back through onActivityResult, which
                                // hands it to mHelper, which then calls mPurchaseFinishedListener.
                                mHelper.launchPurchaseFlow(this, skuDonate, REQUEST_CODE, mPurchaseFinishedListener, payload);
                            }
                            catch (Exception ex) {
                                Logger.e(BuyNowActivity.class.getSimpleName(), "onClick", ex);
                                // Only an exception whose toString() equals the
                                // in_app_purchase_error string, ignoring case, shows a toast; any
                                // other is only logged.
                                if (ex.toString().equalsIgnoreCase(getString(R.string.in_app_purchase_error))) {
                                    Toast.makeText(this, getString(R.string.in_app_purchase_message), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Ticking a box clears and shows its name field; unticking hides it, so onClick sends null
        // for that name even if text was typed.
        switch (compoundButton.getId()) {
            case R.id.cbFirstName: {
                if (isChecked) {
                    mFirstNameEditText.setText("");
                    mFirstNameEditText.setVisibility(View.VISIBLE);
                } else {
                    mFirstNameEditText.setVisibility(View.GONE);
                }
                break;
            }
            case R.id.cbLastName: {
                if (isChecked) {
                    mLastNameEditText.setText("");
                    mLastNameEditText.setVisibility(View.VISIBLE);
                } else {
                    mLastNameEditText.setVisibility(View.GONE);
                }
                break;
            }
        }
    }

    /**
     * Puts the six values into the license request under fixed keys and runs it through
     * mRequestManager with this activity as listener.
     */
    private void buyLicense(String email, String cycle, String firstName, String lastName, String purchaseData, String purchaseSignature) {
        Request request = BaseRequestFactory.getBuyLicenseRequest();
        request.put("email", email);
        request.put("cycle", cycle);
        request.put("first_name", firstName);
        request.put("last_name", lastName);
        request.put("purchase_data", purchaseData);
        request.put("purchase_signature", purchaseSignature);

        // Execute request
        mRequestManager.execute(request, this);

        // Recording the request is what lets onRequestFinished accept its reply; replies to
        // unrecorded requests are ignored there.
        mRequestList.add(request);

        // Posted with runOnUiThread so the dialog and button change run on the UI thread whichever
        // thread calls this method.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.show();
                // Disabled to block a second submission until the reply arrives or the dialog is
                // dismissed.
                findViewById(R.id.btnBuyNow).setEnabled(false);
            }
        });
    }

    /***************************
     ** Method's for IabHelper
     ***************************/

    /** Callback that notifies when a purchase is finished */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Logger.d(TAG, "onIabPurchaseFinished", "\n isFailure?: " + result.isFailure()
                    + "\n message: " + result.getMessage()
                    + "\n mail: " + mEmail
                    + "\n currentBillingCycle: " + mCurrentBillingCycle);

            // Any returned purchase is consumed before the result is checked, so the same SKU can
            // be bought again; the license request is sent from the consume callback.
            if (purchase != null) {
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            }

            if (result.isFailure()) {
                return;
            }
        }
    };

    /** Called when consumption is complete */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Logger.d(TAG, "onConsumeFinished", "\n Purchase: " + purchase + ", result: " + result);
            Logger.d(TAG, "onConsumeFinished", "\n purchase_data: " + purchase.getOriginalJson()
                    + "\n purchase_data_64: " + Base64.encodeToString(purchase.getOriginalJson().getBytes(), 0)
                    + "\n purchase_signature: " + purchase.getSignature());

            // only the sku chosen in this screen is turned into a license request
            try {
                // The server is called only when the consumed SKU matches the one stored by the
                // last click and an e-mail is set; any exception here is swallowed, leaving no
                // license request.
                if (mCurrentBillingCycle != null && purchase.getSku().equals(mCurrentBillingCycle)) {
                    Logger.d(TAG, "onConsumeFinished", "billingCycle: " + mCurrentBillingCycle + " type " + mCurrentTypeBillingCycle);

                    if (mEmail != null && mEmail.length() > 0) {
                        Logger.d(BuyNowActivity.class.getSimpleName(), "onConsumeFinished", "buyLicense!!!!");

                        // Flag 0 is Base64.DEFAULT, which pads the output and breaks it into
                        // lines; the signature is sent as returned.
                        String purchaseData = Base64.encodeToString(purchase.getOriginalJson().getBytes(), 0);
                        String purchaseSignature = purchase.getSignature();
                        buyLicense(mEmail, mCurrentBillingCycle, mFirstName, mLastName, purchaseData, purchaseSignature);
                    }
                }
            } catch (Exception e) {
            }

            // The consume result is only logged; the license request above does not depend on it.
            if (result.isSuccess()) {
                Logger.d(BuyNowActivity.class.getSimpleName(), "onConsumeFinished", "\n Consumption successful. Provisioning.");
            }
            Logger.d(BuyNowActivity.class.getSimpleName(), "End consumption flow.");
        }
    };

    @Override
    protected void onDestroy() {
        // Disposing releases the helper's billing connection; errors are ignored so the activity
        // still finishes its destroy.
        try {
            if (mHelper != null) {
                mHelper.dispose();
            }
        } catch (Exception e) {}

        mHelper = null;

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.d(TAG, "onActivityResult", "resultCode: " + resultCode + " requestCode: " + requestCode);
        // The helper handles the result of the flow started with REQUEST_CODE and returns false
        // for any other, which then goes to the base class.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**********************
     ** Base Activity
     **********************/

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        // Only requests this screen recorded in buyLicense are handled here.
        if (mRequestList.contains(request)) {
            Logger.d(TAG, "onRequestFinished", "" + request.getRequestType());
            switch (request.getRequestType()) {
                // buy license request
                case BaseRequestFactory.REQUEST_TYPE_BUY_LICENSE: {
                    try {
                        // hide() keeps the dialog object for reuse and does not trigger its
                        // dismiss listener, hence the explicit enable below.
                        mProgressDialog.hide();
                    } catch (Exception e) {
                    }
                    // The boolean under "type" is the success flag; a missing key reads as false
                    // and leaves the user on this screen.
                    boolean result = resultData.getBoolean("type");
                    findViewById(R.id.btnBuyNow).setEnabled(true);
                    Logger.d(BuyNowActivity.class.getSimpleName(), "onRequestFinished", "result: " + result);
                    if (result) {
                        String license = resultData.getString("license");
                        Logger.d(BuyNowActivity.class.getSimpleName(), "BuyLicense", "onPostExecute: license: " + license);

                        // On success the normalized e-mail and the returned license are saved, and
                        // the login-after-buy flag is set before LoginActivity replaces this
                        // screen.
                        mVpnPreferences.setEmail(mEmail);
                        mVpnPreferences.setAccountNumber(license);

                        mPreferences.setLoginAfterBuyLicense(true);

                        Intent intent = new Intent(this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                    break;
                }
                default: {
                    // Other recorded request types keep the base class's handling.
                    super.onRequestFinished(request, resultData);
                }
            }

        }
    }

    /***************************
     ** Action Bar
     ***************************/

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // This screen's own menu item is consumed with no action and returns true.
            case MENU_BUY_NOW: {
                break;
            }
            default: {
                // Every other item keeps the base class's handling and its return value.
                result = super.onOptionsItemSelected(item);
            }
        }
        return result;
    }
}
