/*
 * Wraps the app's HTTP calls to its server and some network helpers. fetchArray, fetchString and
 * fetchStream open a URL through getInputStream, then turn the body into the text of its <string>
 * elements (via xmlToList), one decoded string, or raw bytes copied to a caller's stream. On any
 * exception these return null or false instead of throwing. The Async variants each run one of
 * these on a new thread named "ServerAccess Thread" and report through an IFutureCallback on that
 * thread. The instance method fetchSSLArrayAsync goes through ExHttpClient instead, and its
 * context passes to the worker through the _sslcontext field.
 */
package com.lanbedex.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ServerApi {
	
	/**
	 * Log tag shared by every log line in this class.
	 */
	public static final String TAG = "ServerAccess";
	
	public static final String UPDATE_EMAIL_URL = "https://api.example/vcnew/update_email.php";
	public static final String BUY_SCREEN_URL = "https://api.example/vcnew/buy_screen.php";


	public static final String NEW_USER_URL = "https://api.example/vcnew/new_user3.php";
	public static final String VER_UPDATE = "https://api.example/vcnew/verupdate1.php";
	public static final String INIT_URL = "https://api.example/vcnew/init3.php";
	public static final String RECHARGE_URL = "https://api.example/vcnew/billing_recharge_a.php";
	public static final String GET_BALANCE_URL = "https://api.example/vcnew/get_credit.php";
	public static final String UPDATE_CALLER_ID = "https://api.example/vcnew/update_callerid.php";
	public static final String CAN_CHANGE_CALLER_ID = "https://api.example/vcnew/canchange_callerid.php";
	public static final String COUNTRYCODE_URL = "https://api.example/sipbilling1/getcountry.php";
	public static final String NUM_FORMAT_TABLE_URL = "https://api.example/vcnew/numformat/";

	public static final String VERSION = "4";

	public static final String TUTORIAL_URL = "http://www.site.example/fun-phone-call";
	public static final String TERMS_URL = "http://www.site.example/fun-phone-call-terms";   
	public static final String ERROR_LOG = "https://api.example/vcnew/net_error.php";

	public static final int SUCCESS_CODE = 0;
	public static final int ERR_INCORRECT_NUMBER = 1;
	public static final int ERR_USER_DOESNT_EXIST = 2;
	public static final int ERR_USER_ALREADY_EXISTS = 3;
	public static final int ERR_DB_ADD = 4;
	public static final int ERR_SIP = 5;
	public static final int ERR_BILLING = 6;
	public static final int ERR_UPDATE_EMAIL = 7;
	public static final int ERR_PWD = 8;
	public static final int ERR_CREDIT = 9;
	public static final int ERR_UDID = 10;

	public static final int ERR_SETTING = -1;

	/**
	 * Codes 1 to 10 get their own message; 0 (SUCCESS_CODE), -1 (ERR_SETTING) and any other value
	 * fall through to "Other error". The internal ones embed their number, so 5 gives "Internal
	 * error (5)".
	 */
	public static String GetErrorText(int code){
		switch(code){
		case ERR_INCORRECT_NUMBER: return "Incorrect phone number: the number should be a real phone number in international format";
		case ERR_USER_DOESNT_EXIST: return "The user doesn't exist";
		case ERR_USER_ALREADY_EXISTS: return "This user already exists: login as an existing user";
		case ERR_DB_ADD : return "Internal error ("+ERR_DB_ADD+")";
		case ERR_SIP	: return "Internal error ("+ERR_SIP+")";
		case ERR_BILLING : return "Billing error";
		case ERR_UPDATE_EMAIL : return "Internal error ("+ERR_UPDATE_EMAIL+")";
		case ERR_PWD : return "Wrong password: the password was resent to your email";
		case ERR_CREDIT : return "Credit error";
		case ERR_UDID : return "You already have an account for this device: login as an existing user - your username and password were just sent to your email";
		default: return "Other error";
		}
	}
	


	/**
	 * A null result means the fetch or parse failed (bad URL, I/O, timeout or XML error), while an
	 * empty list means the document had no <string> elements.
	 */
	public static List<String> fetchArray(String surl) 
	{
		try
		{
			Log.d(TAG, "fetchArray: " + surl);
			URL url = new URL(surl);
			InputStream is = getInputStream(url);
			List<String> result;
			try {
				result = xmlToList(is);
			} finally {
				// Closing in finally releases the connection even when parsing throws.
				is.close();
			}
			Log.d(TAG, "server result: " + result);
			return result;
		}
		catch (Exception e) 
		{
			Log.e(TAG, "failed to fetch from server " + e.getMessage());
			return null;
		}
	}

	/**
	 * Collects, in document order, one entry per <string> element found at any depth, since
	 * getElementsByTagName searches the whole tree. An empty element adds "" so positions stay
	 * aligned with the elements. Only the first child is read, so an element whose first child is
	 * another element adds that child's node value, which for an element is null. Parser errors
	 * are thrown to the caller.
	 */
	public static List<String> xmlToList( InputStream urlstream ) throws Exception
	{
		LinkedList<String> result = new LinkedList<String>(); 
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		
		dbf.setIgnoringElementContentWhitespace(true);
		
		dbf.setValidating( false );
		// do not expand entity references coming from the server document
		dbf.setExpandEntityReferences( false );
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(new InputSource( urlstream ));
		// Normalizing merges adjacent text nodes, so a plain <string>abc</string> has its whole
		// text in its first child.
		doc.getDocumentElement().normalize();
		NodeList lst = doc.getElementsByTagName("string");
		for( int i = 0; i < lst.getLength(); i++ )
		{
			Node node = lst.item(i);
			Node textItem = node.getFirstChild();
			if( textItem == null )
			{
				result.add("");
				continue;
			}
			result.add(textItem.getNodeValue());
		}
		
		return result;		
		
	}

	/**
	 * Reads the whole body as UTF-8 in 1024-char chunks into one string; returns null on any
	 * exception.
	 */
	public static String fetchString(String surl) 
	{
		try
		{
			Log.d(TAG, "fetchString: " + surl);
			URL url = new URL(surl);
			InputStream is = getInputStream(url);
			Writer writer = new StringWriter();

	        char[] buffer = new char[1024];
	        try {
	            Reader reader = new BufferedReader(
	                    new InputStreamReader(is, "UTF-8"));
	            int n;
	            while ((n = reader.read(buffer)) != -1) {
	                writer.write(buffer, 0, n);
	            }
	        } finally {
	            is.close();
	        }
	        String result = writer.toString();			
	        Log.d(TAG, "server result: " + result);
			return result;
		}
		catch (Exception e) 
		{
			Log.e(TAG, "failed to fetch from server " + e.getMessage());
			return null;
		}
	}

	/**
	 * Copies the raw body into the caller's stream, which is neither flushed nor closed here. It
	 * returns true only when the byte count equals size. With size 5000 and a 4096-byte body, the
	 * bytes are already written but the result is false.
	 */
	public static boolean fetchStream(String surl, int size, OutputStream stream) 
	{
		try
		{
			Log.d(TAG, "fetchString: " + surl);
			URL url = new URL(surl);
			InputStream is = getInputStream(url);
	        int total = 0;
			
	        byte[] buffer = new byte[1024];
	        try {
	        	while (true) 
	        	{
	        		int n = is.read(buffer);
	        		if ( n == -1 )
	        			break; 
	        		stream.write(buffer, 0, n);
	        		total += n;
	            }
	        } 
	        finally 
	        {
	            is.close();
	        }
	        
			return size == total;
		}
		catch (Exception e) 
		{
			Log.e(TAG, "failed to fetch from server " + e.getMessage());
			return false;
		}
	}
	
	
	/**
	 * fetchArray catches its own exceptions, so a failed fetch reaches futureCallbackSuccess with
	 * a null list. The catch here is reached only when the callback itself throws, and then
	 * futureCallbackError is called with code -1.
	 */
	public static void fetchArrayAsync( final String surl, final int requestCode, final IFutureCallback<List<String>> callback )
	{
		Thread thr = new Thread( new Runnable() {
			@Override
			public void run() 
			{
				try
				{
					List<String> result = fetchArray(surl);
					callback.futureCallbackSuccess(requestCode, result);
				}
				catch( Exception e )
				{
					Log.e(TAG, "fetchArrayAsync", e);
					callback.futureCallbackError(requestCode, -1,  e);
				}
			} 
			}, "ServerAccess Thread" );
		thr.start();		
	}

	/**
	 * Holds the context of the latest fetchSSLArrayAsync call on this instance; each worker thread
	 * reads it when it starts running.
	 */
	Context _sslcontext; 
	/**
	 * With doPost it sends nameValuePairs as a UTF-8 form body; otherwise it sends a GET to surl
	 * and ignores nameValuePairs. The body is parsed with xmlToList whatever the status code.
	 * Every failure, including a parse error, is reported through futureCallbackError with code
	 * -1.
	 */
	public void fetchSSLArrayAsync(Context context, final List<NameValuePair> nameValuePairs, final boolean doPost, final String surl, final int requestCode, final IFutureCallback<List<String>> callback )
	{
		_sslcontext = context;
		Thread thr = new Thread( new Runnable() {
			@Override
			public void run() 
			{
				DefaultHttpClient httpclient = new ExHttpClient(_sslcontext);

				try
				{
					HttpEntity entity = null;
					if( doPost )
					{
					    HttpPost httppost = new HttpPost(surl);
					    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
					    HttpResponse response = httpclient.execute(httppost);
						entity = response.getEntity();
					}
					else
					{
						HttpGet httpget = new HttpGet(surl);
					    HttpResponse response = httpclient.execute(httpget);
					    entity = response.getEntity();
					    
					}
					// If the response carries no entity, the resulting exception lands in the
					// generic catch below and is reported as an error.
					List<String> result = xmlToList( entity.getContent() );
					callback.futureCallbackSuccess(requestCode, result);
								
				} catch (ClientProtocolException e) {
					callback.futureCallbackError(requestCode, -1,  e);
					e.printStackTrace();
				} catch (IOException e) {
					callback.futureCallbackError(requestCode, -1,  e);
					e.printStackTrace();
				} catch (IllegalStateException e) {
					callback.futureCallbackError(requestCode, -1,  e);
					e.printStackTrace();
				} catch (Exception e) {
					callback.futureCallbackError(requestCode, -1,  e);
					e.printStackTrace();
				} finally {
					// Closes the connection, with any body that was not read.
					httpclient.getConnectionManager().shutdown();
				}
			} 
		}, "ServerAccess Thread" );
		thr.start();		
	}

	/**
	 * As with fetchArrayAsync, a failed fetch arrives as a success with a null string, because
	 * fetchString does not throw.
	 */
	public static void fetchStringAsync( final String surl, final int requestCode, final IFutureCallback<String> callback )
	{
		Thread thr = new Thread( new Runnable() {
			@Override
			public void run() 
			{
				try
				{
					String result = fetchString(surl);
					callback.futureCallbackSuccess(requestCode, result);
				}
				catch( Exception e )
				{
					Log.e(TAG, "fetchStringAsync", e);
					callback.futureCallbackError(requestCode, -1,  e);
				}
			} 
			}, "ServerAccess Thread" );
		thr.start();		
	}
	
	/**
	 * A length mismatch or a failed fetch is reported as an error with the message "num format
	 * error". A match reports success with a null result. The output stream stays open for the
	 * caller.
	 */
	public static void fetchStreamAsync( final String surl, final int size, final OutputStream outputStream, final int requestCode, final IFutureCallback<Object> callback )
	{
		Thread thr = new Thread( new Runnable() {
			@Override
			public void run() 
			{
				try
				{
					if( fetchStream(surl, size, outputStream) )
						callback.futureCallbackSuccess(requestCode, null);
					else
						callback.futureCallbackError(requestCode, -1,  new Exception("num format error"));
				}
				catch( Exception e )
				{
					Log.e(TAG, "fetchStringAsync", e);
					callback.futureCallbackError(requestCode, -1, e);
				}
			} 
			}, "ServerAccess Thread" );
		thr.start();		
	}
	
	/**
	 * Uses form encoding, so a space becomes '+' rather than %20: "a b&c" becomes "a+b%26c". A
	 * null input returns null.
	 */
	public static String encodeURIComponent( String input )
	{
		if( input == null )
			return null;
		
		try
		{
			return URLEncoder.encode( input , "UTF-8");
		}
		catch( Exception e )
		{
			Log.e(TAG, "failed to encode sting" + e.getMessage());
			throw new RuntimeException(e);
		}			
	}

	/**
	 * Checks only that the device has an active network that is connected or connecting; the
	 * server itself is not contacted.
	 */
	public static boolean isServerReachable( Context context )
	{
		ConnectivityManager connectivityManager 
		      = (ConnectivityManager)context.getSystemService( Context.CONNECTIVITY_SERVICE );
		if( connectivityManager == null )
			return false;
		
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		if( activeNetworkInfo == null )
			return false;
		
		return activeNetworkInfo.isConnectedOrConnecting();
		
		
	}

	public static int lookupHost(String hostname) 
	{
	    InetAddress inetAddress;
	    try {
	        inetAddress = InetAddress.getByName(hostname);
	    } catch (UnknownHostException e) {
	        return -1;
	    }
	    byte[] addrBytes;
	    int addr;
	    addrBytes = inetAddress.getAddress();
	    
	    // Masking with 0xff stops bytes above 127, such as 192, from sign-extending into the upper
	    // bits.
	    addr = ((addrBytes[3] & 0xff) << 24)
	            | ((addrBytes[2] & 0xff) << 16)
	            | ((addrBytes[1] & 0xff) << 8)
	            |  (addrBytes[0] & 0xff);
	    return addr;
	}

	/**
	 * Both the connect and read timeouts are 20000 ms; the caller must close the returned stream.
	 */
	public static InputStream getInputStream( URL url ) throws IOException
	{
		URLConnection conn = url.openConnection();
		conn.setConnectTimeout(20000);
		conn.setReadTimeout(20000);
    	return conn.getInputStream();
	}

}
