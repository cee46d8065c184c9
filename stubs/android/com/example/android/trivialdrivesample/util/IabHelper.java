// Stand-in for the TrivialDrive in-app billing helper IabHelper (com.example.android.trivialdrivesample.util),
// which is not served, together with the store's billing service it talks to, which can't be had here.
// The service answers unpaid: setup succeeds, the inventory holds nothing and a purchase flow ends as
// cancelled by the user. Only a test may hand the service a purchase (setTestPurchase); the helper then
// reports it, but only if its signature verifies against the public key given to the constructor.
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String TAG = "IabHelper";

    /** The one purchase the billing service holds; only a test sets it. */
    private static Purchase sHeldPurchase;

    private final String mSignatureBase64;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog;
    private boolean mSetupDone;
    private boolean mAsyncInProgress;
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * The context is ignored and no service is bound, while the real helper keeps the context to
     * bind the store's billing service during setup.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mSignatureBase64 = base64PublicKey;
    }

    /** Test-only: makes the billing service hold this purchase (null: none) until it is consumed. */
    public static void setTestPurchase(Purchase purchase) {
        sHeldPurchase = purchase;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Success is posted to the main thread without connecting to anything, where the real helper
     * binds the billing service and can report it as unavailable.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");
        mSetupDone = true;
        logDebug("Billing service connected.");
        mHandler.post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    /**
     * The answer comes from the held purchase alone and is posted to the main thread, while the
     * real helper queries the service on a worker thread.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        final Inventory inv = new Inventory();
        Purchase held = sHeldPurchase;
        int response = BILLING_RESPONSE_RESULT_OK;
        if (held != null) {
            if (verifyPurchase(held.getOriginalJson(), held.getSignature())) inv.addPurchase(held);
            else response = IABHELPER_VERIFICATION_FAILED;
        }
        final IabResult result = new IabResult(response, "Inventory refresh");
        mHandler.post(new Runnable() {
            public void run() {
                mAsyncInProgress = false;
                listener.onQueryInventoryFinished(result, inv);
            }
        });
    }

    /**
     * Act and extraData are ignored and no buy screen starts: the result is posted straight to
     * handleActivityResult, while the real helper starts the store's buy intent and sends
     * extraData as the developer payload.
     */
    public void launchPurchaseFlow(Activity act, String sku, final int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        // The store's buy screen: it returns the held purchase of this SKU, or is cancelled.
        final Purchase held = sHeldPurchase;
        final boolean bought = held != null && sku.equals(held.getSku());
        final Intent data = new Intent();
        if (bought) {
            data.putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
            data.putExtra(RESPONSE_INAPP_PURCHASE_DATA, held.getOriginalJson());
            data.putExtra(RESPONSE_INAPP_SIGNATURE, held.getSignature());
        }
        mHandler.post(new Runnable() {
            public void run() {
                handleActivityResult(requestCode, bought ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
            }
        });
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        mAsyncInProgress = false;
        IabResult result;
        Purchase purchase = null;
        // A null data Intent counts as a user cancel here, where the real helper reports a bad
        // response. The RESPONSE_CODE extra, which the real helper checks, is never read.
        if (resultCode == Activity.RESULT_OK && data != null) {
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            try {
                if (!verifyPurchase(purchaseData, dataSignature)) {
                    result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed");
                } else {
                    purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                }
            } catch (org.json.JSONException e) {
                result = new IabResult(IABHELPER_UNKNOWN_ERROR, "Failed to parse purchase data.");
            }
        } else {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        }
        logDebug("Purchase result: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        checkSetupDone("consume");
        flagStartAsync("consume");
        Purchase held = sHeldPurchase;
        int response = BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
        // An empty token gives item-not-owned here, while the real helper reports a missing token.
        if (held != null && !TextUtils.isEmpty(purchase.getToken()) && purchase.getToken().equals(held.getToken())) {
            sHeldPurchase = null;
            response = BILLING_RESPONSE_RESULT_OK;
        }
        final IabResult result = new IabResult(response, "Consume of sku " + purchase.getSku());
        mHandler.post(new Runnable() {
            public void run() {
                mAsyncInProgress = false;
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    /** SHA1withRSA signature of the purchase JSON, checked against the app's public key. */
    private boolean verifyPurchase(String signedData, String signature) {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Signature verification failed: " + e);
            return false;
        }
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    private void flagStartAsync(String operation) {
        if (mAsyncInProgress) throw new IllegalStateException("Can't start async operation (" + operation
                + ") because another async operation is in progress.");
        mAsyncInProgress = true;
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }
}
