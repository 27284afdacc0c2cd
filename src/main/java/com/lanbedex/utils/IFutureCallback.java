package com.lanbedex.utils;

/**
 * Result of an asynchronous request; requestCode is the one the request was started with.
 */
public interface IFutureCallback<T> {
	void futureCallbackSuccess(int requestCode, T result);

	void futureCallbackError(int requestCode, int errorCode, Object data);
}
