/*
 * Opens a hosted payment checkout in a WebView and reports back to the calling activity whether
 * the user reached the completion page. onCreate builds a form body from the "user" and "price"
 * intent extras and the application's price plan, then POSTs it to the checkout URL. The page
 * client sets _result when a navigation hits the return page. The back key turns that flag into
 * RESULT_OK or RESULT_CANCELED and finishes.
 */
package com.lanbedex.vcnew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.apache.http.util.EncodingUtils;

public class WebPayActivity extends Activity {
    WebView mWebView;
    /**
     * Becomes true once a navigation to the completion return page is seen, and is read when back
     * is pressed.
     */
    boolean _result = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SipClientApplication.logTrace("Paypal screen");
        
        // The progress feature has to be requested before setContentView, or requestFeature
        // throws.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.webview);

        mWebView = (WebView) findViewById(R.id.webview);
        final Activity activity = this;
        mWebView.setWebChromeClient(new WebChromeClient() {
              public void onProgressChanged(WebView view, int progress) {
                // Activities and WebViews measure progress with different scales.
                // The progress meter will automatically disappear when we reach 100%
                activity.setProgress(progress * 100);
              }
            });
        mWebView.setWebViewClient(new WebViewClient() {
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(activity, "Error loading the page: " + description, Toast.LENGTH_LONG).show();
            }
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
               // Returning false lets the WebView load every URL itself; the check only records
               // that the return page was reached.
               if (url.contains("pp_return_form_complete_android.php")) {
                   _result = true;
               }
               return false;
            }
            public void onPageFinished(WebView view, String url) {
            }
        });

        SipClientApplication app = (SipClientApplication)this.getApplication();
        String postBuy = "hosted_button_id=";
        String buyCode = "";

        // get calling activity intent
        Intent intent = getIntent();
        String user_id = intent.getStringExtra("user");
        String price = intent.getStringExtra("price");
        
        // Plan 2 picks a button id from the price extra ("3", "5", "10" or "20"), and other plans
        // use the default id. For user "42" on plan 2 with price "5", the body becomes
        // "hosted_button_id=PAYPAL_BUTTON_ID_5&cmd=_s-xclick&custom=42".
        if (app._pricePlan == 2) {
            String merchant = "hosted_button_id=";
            String cmdBuy = "&cmd=_s-xclick&custom=";
            if (price.equalsIgnoreCase("3")) buyCode = "PAYPAL_BUTTON_ID_3";
            else if (price.equalsIgnoreCase("5")) buyCode = "PAYPAL_BUTTON_ID_5";
            else if (price.equalsIgnoreCase("10")) buyCode = "PAYPAL_BUTTON_ID_10";
            else if (price.equalsIgnoreCase("20")) buyCode = "PAYPAL_BUTTON_ID_20";
            
            postBuy = merchant + buyCode + cmdBuy + user_id;
        }
        else {
            buyCode = "PAYPAL_BUTTON_ID_DEFAULT";
            postBuy = postBuy + buyCode + "&cmd=_s-xclick&custom=" + user_id;
        }
        
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.postUrl("https://www.paypal.com/cgi-bin/webscr", EncodingUtils.getBytes(postBuy, "BASE64"));
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {

            // Only the first back press (repeat count 0) sets the result; without a return-page
            // navigation the caller receives RESULT_CANCELED.
            int resultCode = _result ? RESULT_OK : RESULT_CANCELED;

            Intent resultIntent = new Intent();				
            // Inside an activity group the result is set on the parent, which is the activity that
            // returns it.
            if (getParent() == null)
                setResult(resultCode, resultIntent);
            else
                getParent().setResult(resultCode, resultIntent); 

            finish();			
        }

        return super.onKeyDown(keyCode, event);
    }

    
}
