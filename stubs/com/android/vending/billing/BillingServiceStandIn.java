// Stand-in for Google Play's in-app billing service: billing is supported and the user has bought
// nothing. Only a test's own call to givePurchase gives it a purchase to return and consume.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

public class BillingServiceStandIn extends Service {
    private static final int RESULT_OK = 0;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final ArrayList<String> skus = new ArrayList<String>();
    private final ArrayList<String> purchaseData = new ArrayList<String>();
    private final ArrayList<String> signatures = new ArrayList<String>();
    private final ArrayList<String> tokens = new ArrayList<String>();

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return RESULT_OK;
        }

        @Override
        public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", RESULT_OK);
            bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(skus));
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(purchaseData));
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(signatures));
            return bundle;
        }

        @Override
        public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            int i = tokens.indexOf(purchaseToken);
            if (i < 0) {
                return RESULT_ITEM_NOT_OWNED;
            }
            skus.remove(i);
            purchaseData.remove(i);
            signatures.remove(i);
            tokens.remove(i);
            return RESULT_OK;
        }
    };

    /** For a test: the user owns sku, bought with this purchase token. */
    public void givePurchase(String sku, String orderId, String token, String payload) {
        synchronized (binder) {
            skus.add(sku);
            purchaseData.add("{\"orderId\":\"" + orderId + "\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token
                    + "\",\"developerPayload\":\"" + payload + "\"}");
            // Each signature is empty in this stub, unlike Google Play, which signs each
            // purchase's data.
            signatures.add("");
            tokens.add(token);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
