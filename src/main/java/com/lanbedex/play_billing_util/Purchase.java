/*
 * Keeps a purchase's raw JSON and signature as given and reads the order id, developer payload and
 * token out of the JSON once, in the constructor, which throws on malformed JSON.
 */
package com.lanbedex.play_billing_util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as the billing service returns it: its JSON data and signature.
 */
public class Purchase {
	private String	_originalJson;
	private String	_signature;
	private String	_orderId;
	private String	_developerPayload;
	private String	_token;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		_originalJson = jsonPurchaseInfo;
		_signature = signature;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		_orderId = o.optString("orderId");
		_developerPayload = o.optString("developerPayload");
		// The token comes from "token" or, when that key is absent, "purchaseToken"; with neither
		// it is an empty string, since optString gives "" for a missing key.
		_token = o.optString("token", o.optString("purchaseToken"));
	}

	public String getOrderId() {
		return _orderId;
	}

	public String getOriginalJson() {
		return _originalJson;
	}

	public String getSignature() {
		return _signature;
	}

	public String getDeveloperPayload() {
		return _developerPayload;
	}

	String getToken() {
		return _token;
	}

	@Override
	public String toString() {
		return "Purchase: " + _originalJson;
	}
}
