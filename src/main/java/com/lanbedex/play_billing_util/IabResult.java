package com.lanbedex.play_billing_util;

/**
 * The outcome of a billing operation: the billing response code and a message.
 */
public class IabResult {
	private int		_response;
	private String	_message;

	public IabResult(int response, String message) {
		_response = response;
		_message = message;
	}

	public int getResponse() {
		return _response;
	}

	public boolean isSuccess() {
		return _response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + _message + " (response " + _response + ")";
	}
}
