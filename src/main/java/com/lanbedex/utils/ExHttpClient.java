package com.lanbedex.utils;

import android.content.Context;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The HTTP client that ServerApi sends its form requests with.
 */
public class ExHttpClient extends DefaultHttpClient {

	public ExHttpClient(Context context) {
		super();
	}
}
