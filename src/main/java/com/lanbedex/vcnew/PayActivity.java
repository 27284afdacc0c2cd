/*
 * Shows a purchase screen for minutes. Fixed-price buys go to WebPayActivity with the stored
 * account value and the price, and subscriptions open a web page in the browser. On creation it
 * sets up Google Play in-app billing and consumes any purchases the inventory already holds. A
 * finished Play purchase is checked against a developer payload, then posted to the recharge
 * endpoint; on success the app balance is updated, the purchase consumed and the user asked for an
 * email, which is posted to a second endpoint. Each server call replaces the shared _progressDlg
 * and dismisses it from its callbacks.
 */
package com.lanbedex.vcnew;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbedex.play_billing_util.IabHelper;
import com.lanbedex.play_billing_util.IabResult;
import com.lanbedex.play_billing_util.Inventory;
import com.lanbedex.play_billing_util.Purchase;
import com.lanbedex.utils.DB;
import com.lanbedex.utils.IFutureCallback;
import com.lanbedex.utils.ServerApi;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PayActivity extends Activity {
	/**
	 * Not assigned anywhere in this class.
	 */
	protected int _amountVideo;
	/**
	 * Minutes for the pressed button, set by startBuyCheckout and sent as "amount" by
	 * updateServerPurchased, so a button must be pressed before a recharge carries the right
	 * value.
	 */
	protected int _amount;
	/**
	 * Price for the pressed button, set by startBuyCheckout, passed to WebPayActivity and sent as
	 * "amountd" with a recharge.
	 */
	protected int _amountd;
	
	protected DB _db;
	/**
	 * Set from the billing setup callback: false when setup fails, true once the inventory query
	 * has been issued.
	 */
	protected boolean _inAppBillingSupported = false;
	protected ServerApi _serverApi = new ServerApi();
	protected ProgressDialog _progressDlg;
	/**
	 * When the product ID contains "android.test", the purchase listener skips its
	 * result.isFailure() check.
	 */
	protected String _productID = "";
	/**
	 * Last part of the expected developer payload built in verifyDeveloperPayload.
	 */
	protected String _random = "";
	private static final String TAG = "tagvc";
	
	/**
	 * Set to null in onDestroy; the billing callbacks and onActivityResult test for null to stop
	 * work after the activity is gone.
	 */
	protected IabHelper _mPlayHelper;
	/**
	 * Logs each consumed purchase next to its result by shared index, so it relies on both lists
	 * having the same length.
	 */
	IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
		@Override
		public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
			for (int i =0;i<results.size();i++) {
				Log.d(TAG, "Consumption finished. Purchase: " + purchases.get(i) + ", result: " + results.get(i));
		    }
		}
	};
    static final int RC_REQUEST = 10001;
    
	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	   // Returns early, without showing anything, if the helper was disposed, if the response is
	   // -1005 (which the code logs as a user cancel) or if the purchase is null. A failure result
	   // or a payload mismatch shows an error alert and dismisses the progress dialog. Only a
	   // verified purchase reaches updateServerPurchased.
	   public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
	      Log.d(TAG, "Purchase finished: " + result + "r= " + result.getResponse() + ", purchase: " + purchase);
	            
	      if (_mPlayHelper == null) {
	    	  SipClientApplication.logTrace("google checkout disposed in the middle of purchase 2");
	    	  return;
	      }
	      
	      if(result.getResponse() == -1005) {
	    	  SipClientApplication.logTrace("google checkout cancelled by the user");
	    	  return;
	      }
          
	      // A failed result is ignored for test product IDs, which then go on to the null and
	      // payload checks.
	      if (!_productID.contains("android.test") && result.isFailure()) {
	         SipClientApplication.logTrace("google checkout error purchase");
	         complain("Error purchasing the product (" + result + ") - you can try purchase with PayPal");
	         _progressDlg.dismiss();
	         return;
	      }

	      if (purchase == null) {
	    	  SipClientApplication.logTrace("google checkout returned null purchase");
	    	  return;
	      }
	      
	      // Rejects purchases whose payload differs from the one rebuilt from local state, before
	      // anything is sent to the server.
	      if (!verifyDeveloperPayload(purchase)) {
	         _progressDlg.dismiss();
	    	  SipClientApplication.logTrace("google checkout error purchase - verification failed");
	         complain("Error purchasing the product - verification failed. Please contact support.");
	         return;
	      }
	      
	      Log.d(TAG, "Purchase successful.");
	      SipClientApplication.logTrace("google checkout Purchase successful: " + purchase.getOrderId()); 
	      // Hands off to the server update, which credits the account and later consumes the
	      // purchase.
	      updateServerPurchased(purchase);
	   }
	};
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(TAG, "+++++++ on new intent");
		// Recreates the DB helper so later reads use a fresh instance when the activity is reused.
		_db = new DB(getApplicationContext());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // remove the title
		
		setContentView(R.layout.vcnew_buy);
		_db = new DB(getApplicationContext());
		
		String base64EncodedPublicKey = SipClientApplication.getBillingKey();
		// The helper is built with the public key from SipClientApplication and must finish
		// startSetup before any query or consume call.
		_mPlayHelper = new IabHelper(this, base64EncodedPublicKey);
		_mPlayHelper.enableDebugLogging(true);
		
		// Setup runs asynchronously; the inventory query and consumption happen inside this
		// callback.
		_mPlayHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) 
	        {
				Log.d(TAG, "Setup finished.");

				// On a failed setup, billing is flagged unsupported and no inventory query is
				// made.
				if (!result.isSuccess()) {
					_inAppBillingSupported = false;
					SipClientApplication.logTrace("in app billing not supported");
					return;
	            }
				
				try {
					// Queries inventory with details so that purchases left owned from earlier
					// sessions can be consumed.
					_mPlayHelper.queryInventoryAsync(true, null, null, new IabHelper.QueryInventoryFinishedListener() {
						
						@Override
					    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
							Log.d(TAG, "onQueryInventoryFinished finished");
							try {
								// With an inventory, every owned purchase is consumed. Without
								// one, the test purchase token is consumed directly through the
								// billing service, using API version 3. Any exception here is
								// swallowed.
								if (inventory != null)
									_mPlayHelper.consumeAsync(inventory.getAllPurchases(), mConsumeMultiFinishedListener);
								else {
									_mPlayHelper.mService.consumePurchase(3, getPackageName(), "inapp:" + getPackageName() + ":android.test.purchased");
								}
							} catch (Exception ex) {
							}
					    }
					});
				} catch (Exception ex) {
				}
				
				// Reached even if queueing the query threw, because that exception is swallowed
				// above.
				_inAppBillingSupported = true;
				SipClientApplication.logTrace("Google in app billing supported");
				SipClientApplication app = (SipClientApplication)getApplication();
			}
		});
        
		Log.d(TAG, "------- activity created");
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		SipClientApplication.logTrace("Buy screen");
		// Refreshes both displays on every resume, so balance changes made elsewhere show up when
		// the user returns.
		updateBalanceDisplay();
		updatePlanDisplay();
	}

	
	protected void updateBalanceDisplay() {
		SipClientApplication app = (SipClientApplication)getApplication();
		TextView txtTitleLine = (TextView)findViewById(R.id.txtTitle);
		// A balance of zero or less shows the out-of-minutes text; otherwise it is formatted to
		// two decimals, e.g. 3.456 becomes "3.46\nminutes left".
		if (app._lastBalance <= 0.0)
			txtTitleLine.setText("You are out of minutes");
		else
			txtTitleLine.setText(String.format("%.2f\nminutes left",app._lastBalance));
	}
	
	protected void updatePlanDisplay() {
		SipClientApplication app = (SipClientApplication)getApplication();
		// Plan 1 is written back to the application object as 2. From then on, this screen and the
		// later product and amount lookups use the plan-2 values, e.g. 7, 15, 35 and 80 minutes.
		if (app._pricePlan == 1 || app._pricePlan == 2)
			app._pricePlan = 2;
		
		if (app._pricePlan == 1 || app._pricePlan == 2) {
			((TextView)findViewById(R.id.lblPlan1)).setText((app._pricePlan == 1?"10":"7") + "\nMinutes");
			((TextView)findViewById(R.id.lblPlan2)).setText((app._pricePlan == 1?"20":"15") + "\nMinutes");
			((TextView)findViewById(R.id.lblPlan3)).setText((app._pricePlan == 1?"50":"35") + "\nMinutes");
			((TextView)findViewById(R.id.lblPlan4)).setText((app._pricePlan == 1?"130":"80") + "\nMinutes");
			((TextView)findViewById(R.id.lblSub)).setText((app._pricePlan == 1?"200":"100") + "\nMinutes");
		} else if (app._pricePlan == 3) {
			((TextView)findViewById(R.id.lblPlan1)).setText("25 Minutes");
			((TextView)findViewById(R.id.lblPrice1)).setText("9.99");
			// Plan 3 offers a single 25-minute option at 9.99, so the separators, labels, buttons
			// and prices of options 2 to 4 and of the subscription are hidden.
			findViewById(R.id.imgSep1).setVisibility(View.GONE);
			findViewById(R.id.imgSepV).setVisibility(View.GONE);
			findViewById(R.id.lblPlan3).setVisibility(View.GONE);
			findViewById(R.id.btnBuy3).setVisibility(View.GONE);
			findViewById(R.id.imgSep3).setVisibility(View.GONE);
			findViewById(R.id.lblDollar3).setVisibility(View.GONE);
			findViewById(R.id.lblPrice3).setVisibility(View.GONE);
			findViewById(R.id.lblPlan2).setVisibility(View.GONE);
			findViewById(R.id.btnBuy2).setVisibility(View.GONE);
			findViewById(R.id.imgSep2).setVisibility(View.GONE);
			findViewById(R.id.lblDollar2).setVisibility(View.GONE);
			findViewById(R.id.lblPrice2).setVisibility(View.GONE);
			findViewById(R.id.lblPlan4).setVisibility(View.GONE);
			findViewById(R.id.btnBuy4).setVisibility(View.GONE);
			findViewById(R.id.imgSep4).setVisibility(View.GONE);
			findViewById(R.id.lblDollar4).setVisibility(View.GONE);
			findViewById(R.id.lblPrice4).setVisibility(View.GONE);
			findViewById(R.id.lblSub).setVisibility(View.GONE);
			findViewById(R.id.btnBuySub).setVisibility(View.GONE);
			findViewById(R.id.imgSep3).setVisibility(View.GONE);
			findViewById(R.id.lblPriceSub).setVisibility(View.GONE);
			findViewById(R.id.lblPriceSub2).setVisibility(View.GONE);
			findViewById(R.id.lblDollarSubs).setVisibility(View.GONE);
		}
		
        // The subscription row is hidden whenever the application flag is off, whatever the plan.
        if (!app._showSubscribe) {
           	findViewById(R.id.imgSep4).setVisibility(View.GONE);
           	findViewById(R.id.lblSub).setVisibility(View.GONE);
           	findViewById(R.id.btnBuySub).setVisibility(View.GONE);
           	findViewById(R.id.lblPriceSub).setVisibility(View.GONE);
           	findViewById(R.id.lblPriceSub2).setVisibility(View.GONE);
           	findViewById(R.id.lblDollarSubs).setVisibility(View.GONE);
        }
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while a progress dialog is up, so a server update cannot be left without
		// its screen.
		if (_progressDlg != null && _progressDlg.isShowing()) 
			return;

		finish();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	public void onDestroy() {
		try {
			// Any exception from disposing is swallowed; the helper is nulled afterwards so
			// pending listeners see it as gone.
			if (_mPlayHelper != null) _mPlayHelper.disposeWhenFinished();
		} catch (Exception ex) {
		}
		_mPlayHelper = null;
		super.onDestroy();
	}

	public void clickHandler(View view) {
		// Buy buttons 1 to 4 map to selections 1 to 4 for the web checkout; the subscription
		// button opens the browser page instead.
		switch (view.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnBuy1:
			startBuyCheckout(1);
			break;
		case R.id.btnBuy2:
			startBuyCheckout(2);
			break;
		case R.id.btnBuy3:
			startBuyCheckout(3);
			break;
		case R.id.btnBuy4:
			startBuyCheckout(4);
			break;
		case R.id.btnBuySub:
			startPaypalSubCheckout();
			break;
		}
	}
	
	protected void startBuyCheckout(int selection) {
		// Example: with plan 2 and selection 3, _amountd is 10 and _amount is 35, and
		// WebPayActivity gets the price "10".
		_amountd = getPriceFromButtonID(selection); 
		_amount = getAmountFromButtonID(selection);
		SipClientApplication.logTrace("start paypal checkout: $" + String.valueOf(_amountd) + "," + String.valueOf(_amount));
		startPaypalCheckout(_amountd);
	}

	protected void startPaypalCheckout(int amount) { 
		// The stored "Timeout" value is passed to the web checkout as the "user" extra, with "" if
		// none is stored.
		String timeout = _db.getString("Timeout", "");
		
		Intent intent = new Intent(getApplicationContext(), WebPayActivity.class);
		intent.putExtra("user", timeout);  
		intent.putExtra("price", String.valueOf(amount));  
		startActivity(intent);
	}

	/**
	 * Gives the Play product ID for a button and plan. Buttons outside 1 to 4 on plans 1 and 2
	 * fall through to "". Plan 3 returns one ID for every button, and any other plan gets "".
	 */
	protected String getProductIDFromButtonID(int buttonID) {
		SipClientApplication app = (SipClientApplication)getApplication();
		if (app._pricePlan == 1 || app._pricePlan == 2) {
			switch (buttonID) {
			case 1:
				return app._pricePlan == 1?"com.lanbedex.vcnew.0310":"com.lanbedex.vcnew.0307";
			case 2:
				return app._pricePlan == 1?"com.lanbedex.vcnew.0520":"com.lanbedex.vcnew.0515";
			case 3:
				return app._pricePlan == 1?"com.lanbedex.vcnew.1050":"com.lanbedex.vcnew.1035";
			case 4:
				return app._pricePlan == 1?"com.lanbedex.vcnew.20130":"com.lanbedex.vcnew.2080";
			}
		} else if (app._pricePlan == 3) {
			// Plan 3 has only one product, so the button number is not checked.
			return "com.lanbedex.vcnew.1025";
		}
		return "";
	}
	
	protected int getAmountFromButtonID(int buttonID) {
		SipClientApplication app = (SipClientApplication)getApplication();
		// Minutes per button follow the same table as the plan labels, e.g. plan 2, button 4 gives
		// 80.
		if (app._pricePlan == 1 || app._pricePlan == 2) {
			switch (buttonID) {
			case 1:
				return app._pricePlan == 1?10:7;
			case 2:
				return app._pricePlan == 1?20:15;
			case 3:
				return app._pricePlan == 1?50:35;
			case 4:
				return app._pricePlan == 1?130:80;
			}
		} if (app._pricePlan == 3) 
			return 25;
		
		// Unknown plans, and unknown buttons on plans 1 and 2, give 0 minutes.
		return 0;
	}
	
	protected int getPriceFromButtonID(int buttonID) {
		// Only button 1 depends on the plan: 3 for plans 1 and 2, 10 for plan 3, and 5 otherwise.
		// Buttons 2 to 4 are always 5, 10 and 20, and any other button gives 0.
		switch (buttonID) {
		case 1:
			SipClientApplication app = (SipClientApplication)getApplication();
			if (app._pricePlan == 1 || app._pricePlan == 2)
				return 3;
			if (app._pricePlan == 3)
				return 10;
			return 5;
		case 2:
			return 5;
		case 3:
			return 10;
		case 4:
			return 20;
		}
		return 0;
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	      super.onActivityResult(requestCode, resultCode, data);
	      // Dismisses the progress dialog before deciding whether the billing helper owns this
	      // result.
	      _progressDlg.dismiss();
	      Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
	      
          if (_mPlayHelper == null) {
        	  SipClientApplication.logTrace("google checkout disposed in the middle of purchase 1");
        	  return;
          }
          
	      // The helper returns false for results it does not own, so those are passed to the
	      // default handler.
	      if (!_mPlayHelper.handleActivityResult(requestCode, resultCode, data)) {
	    	  SipClientApplication.logTrace("google checkout - handle result");
	          super.onActivityResult(requestCode, resultCode, data);
	      } else {
	    	  SipClientApplication.logTrace("google checkout - result handled");
	         Log.d(TAG, "onActivityResult handled by IABUtil.");
	      }
   }
	
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			// if we were disposed of in the meantime, quit.
			if (_mPlayHelper == null) {
				return;
			}

			if (result.isSuccess()) {
				Log.d(TAG, "Consumption successful. Provisioning.");
			}
			Log.d(TAG, "End consumption flow.");	
		}
	};

	protected void updateServerPurchased(final Purchase purchase) {
		// The order ID, raw purchase JSON and signature are sent to the server together, as "TID",
		// "sigd" and "sig".
		String orderID = purchase.getOrderId();
		String jsonData = purchase.getOriginalJson();
		String signature = purchase.getSignature();
		_progressDlg = new ProgressDialog(this);
		_progressDlg.setMessage("Updating server...");
		_progressDlg.setIndeterminate(true);
		_progressDlg.setCancelable(false);
		_progressDlg.show();
		
		// The stored "Timeout" value is sent as "phone", along with a tip code that calcTip
		// derives from it.
		final String timeout = _db.getString("Timeout", "");
		final String code = String.valueOf(SipClientApplication.calcTip(timeout));
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair> (10);
		nameValuePairs.add(new BasicNameValuePair("phone", timeout));
		nameValuePairs.add(new BasicNameValuePair("tip", code));
		nameValuePairs.add(new BasicNameValuePair("TID", orderID));
		nameValuePairs.add(new BasicNameValuePair("amount", String.valueOf(_amount)));
		nameValuePairs.add(new BasicNameValuePair("amountd", String.valueOf(_amountd)));
		nameValuePairs.add(new BasicNameValuePair("appb", "vc"));
		nameValuePairs.add(new BasicNameValuePair("sigd", jsonData));
		nameValuePairs.add(new BasicNameValuePair("sig", signature));
		nameValuePairs.add(new BasicNameValuePair("version", "4"));
		
		// Posts over SSL to the recharge endpoint. Both callbacks come off the UI thread, so every
		// dialog and UI change is posted with runOnUiThread.
		_serverApi.fetchSSLArrayAsync(
				getApplicationContext(), 
				nameValuePairs, 
				true, 
		    	"https://reg.voicecall.example/vcnew/billing_recharge_a.php", 
		    	0, 
		    	new IFutureCallback<List<String>>() {
			        @Override
			        public void futureCallbackSuccess(int requestID, List<String> data) {
			        	// The first entry is a numeric status, where 0 means success; a
			        	// non-numeric entry makes Integer.parseInt throw inside this callback.
			        	String strError = data.get(0);
		    			int error = Integer.parseInt(strError);
			    		if (error == 0) {
			    			// On success, the second entry is the new balance, parsed as a float
			    			// into the application's _lastBalance.
			    			final String balance = data.get(1);
			    			SipClientApplication app = (SipClientApplication)getApplication();
			    			app._lastBalance = Float.parseFloat(balance);
			    			// The account is marked as paid before the UI-thread work runs.
			    			app._hasPaid = true;
			    			runOnUiThread(new Runnable() {
			    				public void run() {
			    					_progressDlg.dismiss();
							        SipClientApplication.logTrace("google checkout success updating server");
	
			 	               		try {
			 	               			// The purchase is consumed only after the server confirms
			 	               			// the credit; any exception is swallowed.
			 	               			_mPlayHelper.consumeAsync(purchase, mConsumeFinishedListener);
			 	               		} catch (Exception ex) {
			 	               		}
	
			    					// After the credit, the user is asked for an email so the
			    					// server can send a password.
			    					getUserEmail();
	
			    					Log.d(TAG, "purchase updated in the server");
			    				}
			    			});
			    		} else {
			    			// A non-zero status is saved in the application so that
			    			// showServerError can pick the message.
			    			SipClientApplication app = (SipClientApplication)getApplication();
			    			app._lastError = error;
					        SipClientApplication.logTrace("google checkout error updating server: " + strError);
			    			runOnUiThread(new Runnable() {
			    				public void run() {
			    					Log.d(TAG, "purchase error");
			    					_progressDlg.dismiss();
			    			    	showServerError();			    				}
			    			});
			    		}
			    	}
			        @Override
			        public void futureCallbackError(int requestID, int errorCode, Object data) {
		    			// Network failures only show a short toast; the purchase is neither
		    			// consumed nor retried here.
		    			runOnUiThread(new Runnable() {
		    				public void run() {
		    					Log.d(TAG, "purchase callback network error");
		        		        SipClientApplication.logTrace("google checkout error network updating server");

		    					_progressDlg.dismiss();
		            			Toast toast = Toast.makeText(getApplicationContext(), "Communication error", Toast.LENGTH_SHORT);
		            			toast.show();
		    				}
		    			});
			        }
			    });
	}
	
	protected void getUserEmail() {
		 // The dialog cannot be cancelled and is pre-filled with the last saved email, so the user
		 // must confirm a value to go on.
		 AlertDialog.Builder alert = new AlertDialog.Builder(this);
		 alert.setCancelable(false);
		 final String lastEmail = _db.getString("LastEmail", "");
		 alert.setTitle("Email");
		 alert.setMessage("Enter your email and we will send you a password so you can reconnect to your account");
		 // Set an EditText view to get user input 
		 final EditText input = new EditText(this);
		 input.setText(lastEmail);
		 alert.setView(input);
		 alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		 public void onClick(DialogInterface dialog, int whichButton) {
			 String value = input.getText()+"";
			 // An empty entry simply reopens the dialog; anything else is sent to the server.
			 if (value.equalsIgnoreCase("")) {
				 getUserEmail();
			 } else {
				 updateServerWithEmail(value);
			 }
		 }});
		 alert.show();		
	}

	protected void updateServerWithEmail(final String email) {
		_progressDlg = new ProgressDialog(this);
		_progressDlg.setMessage("Sending email...");
		_progressDlg.setIndeterminate(true);
		_progressDlg.setCancelable(false);
		_progressDlg.show();
		// The email is saved before the request, so the next prompt is pre-filled even if sending
		// fails.
		_db.putString("LastEmail", email);

		// Uses the same phone value and tip code pair as the recharge request, plus the email and
		// a check flag.
		String timeout = _db.getString("Timeout", "");
		String code = String.valueOf(SipClientApplication.calcTip(timeout));
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair> (10);
		nameValuePairs.add(new BasicNameValuePair("phone", timeout));
		nameValuePairs.add(new BasicNameValuePair("tip", code));
		nameValuePairs.add(new BasicNameValuePair("email", email));
		nameValuePairs.add(new BasicNameValuePair("check_email", "1"));
		nameValuePairs.add(new BasicNameValuePair("version", "4"));
		
		_serverApi.fetchSSLArrayAsync(
				getApplicationContext(), 
				nameValuePairs, 
				true, 
		    	"https://reg.voicecall.example/vcnew/update_email.php", 
		    	0, 
		    	new IFutureCallback<List<String>>() {
			        @Override
			        public void futureCallbackSuccess(int requestID, List<String> data) {
			        	String strError = data.get(0);
		    			int error = Integer.parseInt(strError);
			    		// Status 0 confirms the purchase to the user and closes the screen; 7
			    		// shows a format toast and asks for the email again; other codes go
			    		// through showServerError.
			    		if (error == 0) {
			    			runOnUiThread(new Runnable() {
			    				public void run() {
			    					_progressDlg.dismiss();
			            			Toast toast = Toast.makeText(getApplicationContext(), "Your purchase was successfully finished", Toast.LENGTH_LONG);
			            			toast.show();
			        				finish();
			        		        SipClientApplication.logTrace("email updated successfully");
			    				}
			    			});
			    		} else if (error == 7) {
			    			runOnUiThread(new Runnable() {
			    				public void run() {
			    					_progressDlg.dismiss();
			        		        SipClientApplication.logTrace("email callback - bad email format");
			    					Toast toast = Toast.makeText(getApplicationContext(), "Wrong email format", Toast.LENGTH_LONG);
			            			toast.show();			    					
			    					getUserEmail();
			    				}
			    			});
			    		} else {
			    			// The status is stored for showServerError, which reads it from the
			    			// application object.
			    			SipClientApplication app = (SipClientApplication)getApplication();
			    			app._lastError = error;
			    			runOnUiThread(new Runnable() {
			    				public void run() {
			        		        SipClientApplication.logTrace("email callback - other error");
			    					_progressDlg.dismiss();
			    			    	showServerError();			    				}
			    			});
			    		}
			    	}
			        @Override
			        public void futureCallbackError(int requestID, int errorCode, Object data) {
		    			runOnUiThread(new Runnable() {
		    				public void run() {
		        		        SipClientApplication.logTrace("email callback network error");
		    					_progressDlg.dismiss();
		            			Toast toast = Toast.makeText(getApplicationContext(), "Communication error, please contact support", Toast.LENGTH_SHORT);
		            			toast.show();
		    				}
		    			});
			        }
			    });
	}

	protected void showServerError() {
		SipClientApplication app = (SipClientApplication)getApplication();
		int error = app._lastError;
		String strMessage = "";
		// Maps the stored server status to a message. Codes 3 and 10 return without any dialog,
		// and codes not listed show the error dialog with an empty message.
		switch (error) {
		case -1:
			strMessage = "Country not found, please contact support"; 
			break;
		case 1:
			strMessage = "Incorrect number, please contact support"; 
			break;
		case 2:
			strMessage = "The user doesn't exist, please contact support";
			break;
		case 3:
			return;
		case 4:
			strMessage = "Error adding to db, please contact support";
			break;
		case 5:
			strMessage = "Sip db error, please contact support";
			break;
		case 6:
			strMessage = "Billing error, please contact support";
			break;
		case 7:
			strMessage = "Error updating the email";
			break;
		case 8:
			strMessage = "Bad password, please contact support";
			break;
		case 10:
			return;
		}

		// The dialog can be cancelled, and its OK button only closes it.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	alert.setTitle(R.string.alertTitleError);
    	alert.setMessage(strMessage);
    	alert.setCancelable(true);
    	alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog,int id)
           {
           }
    	});
    	AlertDialog alertDialog = alert.create();
    	alertDialog.show();
	}

   /** Verifies the developer payload of a purchase. */
   boolean verifyDeveloperPayload(Purchase p) {
      // Rebuilds the expected payload from local state and compares it with the one returned with
      // the purchase.
      String payload = p.getDeveloperPayload();
	  // Opens its own DB helper instead of using _db.
	  DB db = new DB(this);
      String timeout = db.getString("Timeout", "");
	  String code = String.valueOf(SipClientApplication.calcTip(timeout));
	  
      // Matches only when the payload exactly equals the tip code, then the stored Timeout value,
      // then _random, joined in that order.
      return (code + timeout + _random).compareTo(payload) == 0;
   }

   protected void startPaypalSubCheckout() {
		// The subscription page gets the stored Timeout value as "user" and the current plan
		// number as "plan", e.g. plan=2.
		String timeout = _db.getString("Timeout", "");
		SipClientApplication app = (SipClientApplication)getApplication();
		// The page opens in an external browser, so this activity gets no result from it.
		String url = "https://reg.voicecall.example/vcnew/web/vcnewsubscription/index.php?user=" + timeout + "&plan=" + Integer.toString(app._pricePlan);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(intent);
	}

	/**
	 * Logs the message as an error and shows it, prefixed with "Error: ", in a dialog.
	 */
	void complain(String message) {
		Log.e(TAG, "**** VCNew Error: " + message);
		alert("Error: " + message);
	}
	
	/**
	 * Shows a plain dialog whose OK button only closes it.
	 */
	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.d(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}
}
