/*
 * Wraps the billing service's binder interface for setup, reading owned purchases and consuming
 * them. startSetup must finish first: it binds the service, and the connection callback fills
 * mService, which queryInventoryAsync and consumeAsyncInternal then use from their own threads.
 * Those two run each blocking call on a fresh thread and post the listener call to the main thread
 * through _mainHandler. Failures do not reach the caller as exceptions; they come back as an
 * IabResult with the service's code or one of the negative helper codes. disposeWhenFinished
 * unbinds and clears mService.
 */
package com.lanbedex.play_billing_util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (API version 3). Results reach the listeners on
 * the main thread.
 */
public class IabHelper {
	private static final String	TAG										= "IabHelper";
	private static final int		API_VERSION								= 3;
	private static final String	ITEM_TYPE_INAPP						= "inapp";

	/**
	 * Codes the service returns; OK is the only one that makes IabResult.isSuccess true.
	 */
	public static final int			BILLING_RESPONSE_RESULT_OK			= 0;
	public static final int			BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE	= 3;
	/**
	 * The helper's own codes, used when a call throws instead of the service answering; both count
	 * as failure.
	 */
	public static final int			IABHELPER_REMOTE_EXCEPTION			= -1001;
	public static final int			IABHELPER_BAD_RESPONSE				= -1002;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	/**
	 * Null until the connection callback sets it, and again after a disconnect or
	 * disposeWhenFinished; the worker threads read it without a check, so a call made then throws
	 * a NullPointerException that their catch turns into a failure result.
	 */
	public IInAppBillingService	mService;

	private Context						_context;
	private boolean						_debugLog	= false;
	private ServiceConnection			_serviceConn;
	/**
	 * Bound to the main looper, so every query and consume listener runs on the main thread,
	 * whichever thread builds the helper.
	 */
	private Handler						_mainHandler	= new Handler(Looper.getMainLooper());

	public IabHelper(Context ctx, String base64PublicKey) {
		// The application context is kept so that the binding made in startSetup and undone in
		// disposeWhenFinished does not depend on the activity that built the helper.
		_context = ctx.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable) {
		_debugLog = enable;
	}

	private void logDebug(String msg) {
		if (_debugLog) {
			Log.d(TAG, msg);
		}
	}

	/**
	 * Binds to the billing service and checks that it supports in-app items. Fails at once when
	 * no billing service is installed.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// bindService needs an explicit package for this action on current Android versions, and
		// it narrows the match to that one package's service.
		serviceIntent.setPackage("com.android.vending");
		// With no matching service the listener is called at once, on the caller's thread, before
		// startSetup returns.
		if (_context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
			return;
		}

		_serviceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				// Later queries and consumes then fail with error results until setup runs again.
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				logDebug("Billing service connected.");
				mService = IInAppBillingService.Stub.asInterface(service);
				try {
					// A blocking binder call made in the connection callback; its code goes to the
					// listener unchanged, so 0 means success and any other value a failure with
					// the not-supported message.
					int response = mService.isBillingSupported(API_VERSION, _context.getPackageName(), ITEM_TYPE_INAPP);
					listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "In-app billing not supported."));
				} catch (Exception e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception during setup: " + e));
				}
			}
		};
		// A false return means no connection will follow; the field is cleared so
		// disposeWhenFinished does not try to unbind it.
		if (!_context.bindService(serviceIntent, _serviceConn, Context.BIND_AUTO_CREATE)) {
			_serviceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	/**
	 * Reads the purchases that the user owns. Item details are not asked for: no caller reads
	 * them.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
			final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				Inventory inv = new Inventory();
				try {
					String continueToken = null;
					// Owned items come in pages: a null token asks for the first page, and each
					// page's token asks for the next until the service returns none.
					do {
						Bundle owned = mService.getPurchases(API_VERSION, _context.getPackageName(), ITEM_TYPE_INAPP, continueToken);
						int response = owned.getInt("RESPONSE_CODE");
						if (response != BILLING_RESPONSE_RESULT_OK) {
							result = new IabResult(response, "Error refreshing inventory.");
							// A failed page discards what earlier pages added, so the listener
							// gets a null inventory with every failure and must check the result
							// first.
							inv = null;
							break;
						}
						ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
						// The two lists are parallel, entry i of the signatures belonging to entry
						// i of the data; a missing list or bad JSON throws here and lands in the
						// catch below.
						for (int i = 0; i < data.size(); i++) {
							inv.addPurchase(new Purchase(data.get(i), signatures.get(i)));
						}
						continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
					} while (continueToken != null);
				} catch (Exception e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error refreshing inventory: " + e);
					inv = null;
				}
				// Final copies, because the posted runnable can only capture final locals.
				final IabResult fResult = result;
				final Inventory fInv = inv;
				_mainHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(fResult, fInv);
					}
				});
			}
		}, "iab inventory").start();
	}

	public void consumeAsync(Purchase purchase, final OnConsumeFinishedListener listener) {
		List<Purchase> purchases = new ArrayList<Purchase>();
		purchases.add(purchase);
		// The single form reuses the list path with a one-element list, so the listener's get(0)
		// finds this purchase.
		consumeAsyncInternal(purchases, listener, null);
	}

	public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
		consumeAsyncInternal(purchases, null, listener);
	}

	/**
	 * One of the two listeners is non-null, depending on which consumeAsync was called.
	 */
	private void consumeAsyncInternal(final List<Purchase> purchases, final OnConsumeFinishedListener singleListener,
			final OnConsumeMultiFinishedListener multiListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<IabResult> results = new ArrayList<IabResult>();
				// Purchases are consumed one after another and a failure does not stop the rest,
				// so results has one entry per purchase in the same order.
				for (Purchase purchase : purchases) {
					try {
						int response = mService.consumePurchase(API_VERSION, _context.getPackageName(), purchase.getToken());
						results.add(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of " + purchase.getOrderId()
								: "Error consuming " + purchase.getOrderId()));
					} catch (Exception e) {
						results.add(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming: " + e));
					}
				}
				_mainHandler.post(new Runnable() {
					public void run() {
						if (singleListener != null) {
							singleListener.onConsumeFinished(purchases.get(0), results.get(0));
						}
						if (multiListener != null) {
							// The listener gets the caller's own list back beside the results;
							// index i of one matches index i of the other.
							multiListener.onConsumeMultiFinished(purchases, results);
						}
					}
				});
			}
		}, "iab consume").start();
	}

	/**
	 * Only the result of a purchase flow that this helper launched is handled here, and it
	 * launches none.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void disposeWhenFinished() {
		if (_serviceConn != null) {
			// Unbinds only when startSetup bound the service; afterwards a second call only clears
			// mService.
			_context.unbindService(_serviceConn);
			_serviceConn = null;
		}
		mService = null;
	}
}
