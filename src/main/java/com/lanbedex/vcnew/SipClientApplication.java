/*
 * Holds the single Sip engine and the call settings read from DB at start, and follows the engine
 * through its broadcasts. onCreate loads the settings into _callData, loads the effect sounds,
 * registers _receiver, starts IncomingCallsService and only then builds and initializes Sip; the
 * INITIALIZED event that follows makes the receiver call register, and later events update
 * _sipRegistered and _callUp. While a call is up, phone-state actions from IncomingCallsService
 * put the SIP call on hold and take it off again. Screens read and write the public fields
 * directly.
 */
package com.lanbedex.vcnew;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Log;

import com.lanbedex.sip.Sip;
import com.lanbedex.utils.AsyncHelper;
import com.lanbedex.utils.DB;
import com.lanbedex.utils.FileUtils;
import com.lanbedex.utils.IFutureCallback;
import com.lanbedex.utils.ServerApi;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The app's one Sip engine, its call settings and the state that the screens share.
 */
public class SipClientApplication extends Application {

	private static final String TAG = "tagvc";

	/** How long after a call the balance is asked for, so that the server has billed the call. */
	private static final long CREDIT_DELAY_MS = 1000;

	/**
	 * Set in onCreate; getBillingKey reads settings through it, so it works only after the
	 * application has been created.
	 */
	private static SipClientApplication _instance;

	private Sip _sip;
	private Sip.CallData _callData;
	private boolean _sipRegistered = false;
	/**
	 * True between CALL_ANSWERED and DISCONNECTED; phone-state actions are ignored outside that
	 * window.
	 */
	private boolean _callUp = false;
	private ServerApi _serverApi = new ServerApi();

	/** Effect names in the order of IncallActivity.getEffectResIDFromIndex. */
	public ArrayList<String> _effectNames = new ArrayList<String>(Arrays.asList("airhorn", "bomb", "crash", "cuckoo", "dog",
			"elephant", "fart", "gong", "hello", "horse", "kiss", "kuku", "missile", "sexy_hi", "sheep", "siren", "toilet", "whistle"));
	public SoundPool _soundPool;

	public int _pricePlan = 0;
	public float _lastBalance = 0;
	public boolean _hasPaid = false;
	public int _lastError = 0;
	public boolean _showSubscribe = false;
	public int _lastIncallError = 0;
	public long _lastIncallTxLost = 0;
	public long _lastIncallRxLost = 0;
	public boolean incall = false;

	@Override
	public void onCreate() {
		super.onCreate();
		_instance = this;

		DB db = new DB(this);
		_callData = new Sip.CallData();
		// The Timeout setting is the account user; startDelayedCredit sends the same setting as
		// phone.
		_callData.user = db.getString("Timeout", "");
		_callData.pwd = db.getString("Password", "");
		_callData.sipserver = db.getString("SipServer", "127.0.0.1");
		_callData.port = db.getInt("SipPort", 5060);
		_callData.transport = db.getString("Transport", "UDP");
		_callData.codec = db.getString("Codec", "PCMA");
		_callData.clockRate = db.getInt("ClockRate", 8000);
		_callData.echoCancellation = db.getBoolean("EchoCancellation", true);
		_callData.silenceDetection = db.getBoolean("SilenceDetection", false);
		_callData.recordFolder = db.getString("RecordFolder", "FunRecordings");
		db.close();

		// At most two sounds play at once, with the voice-communication usage.
		_soundPool = new SoundPool.Builder().setMaxStreams(2)
				.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).build()).build();
		for (String name : _effectNames) {
			// Each name is looked up as a raw resource at run time, so every entry in _effectNames
			// needs a raw file of that name.
			_soundPool.load(this, getResources().getIdentifier(name, "raw", getPackageName()), 1);
		}

		IntentFilter filter = new IntentFilter(Sip.ACTION_NOTIFY);
		filter.addAction(IncomingCallsService.ACTION_RINGING_RECEIVED);
		filter.addAction(IncomingCallsService.ACTION_INCOMING_CALL_RECEIVED);
		filter.addAction(IncomingCallsService.ACTION_INCOMING_CALL_CLOSED);
		// RECEIVER_NOT_EXPORTED exists from API 33 and keeps other apps from sending these
		// actions; earlier versions have only the two-argument call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(_receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(_receiver, filter);
		}
		startService(new Intent(this, IncomingCallsService.class));

		// Sip makes a Handler, so it is created here on the main thread.
		_sip = new Sip(this);
		// The receiver is registered before this call, so the INITIALIZED broadcast it leads to is
		// caught and answered with register.
		_sip.initialize(_callData);
	}

	private BroadcastReceiver _receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Sip events change the registration and call flags; any other action is one of the
			// three IncomingCallsService actions, where CLOSED takes the call off hold and the
			// other two put it on hold.
			String action = intent.getAction();
			if (Sip.ACTION_NOTIFY.equals(action)) {
				Sip.SipEvent event = (Sip.SipEvent) intent.getSerializableExtra("sipevent");
				// A notify broadcast without a sipevent extra is dropped.
				if (event == null) {
					return;
				}
				switch (event) {
				case INITIALIZED:
					_sip.register();
					break;
				case REGISTERED:
					_sipRegistered = true;
					break;
				case REGISTER_ERR:
					_sipRegistered = false;
					logTrace("sip registration failed");
					break;
				case CALL_ANSWERED:
					_callUp = true;
					break;
				case DISCONNECTED:
					_callUp = false;
					break;
				default:
					break;
				}
			} else if (_callUp) {
				// A phone call rings or is taken: hold the SIP call until the phone is idle again.
				_sip.hold(!IncomingCallsService.ACTION_INCOMING_CALL_CLOSED.equals(action));
			}
		}
	};

	public Sip getSip() {
		return _sip;
	}

	public Sip.CallData getCallData() {
		return _callData;
	}

	public boolean getSipRegistered() {
		return _sipRegistered;
	}

	public String getEffectImageFilename(int index) {
		// Indexes follow _effectNames, so 1 gives "bomb.png"; an index outside 0 to 17 throws.
		return _effectNames.get(index) + ".png";
	}

	/**
	 * Appends a timestamped line to the trace log that the support email attaches.
	 */
	public static synchronized void logTrace(String line) {
		// Static and synchronized so lines from different threads are appended whole and in order;
		// with no log file name the line goes only to logcat, and a failed write is logged, not
		// thrown.
		Log.d(TAG, "trace: " + line);
		String fileName = FileUtils.getLogFileName();
		if (fileName.isEmpty()) {
			return;
		}
		try {
			FileWriter writer = new FileWriter(fileName, true);
			writer.write(DateFormat.format("MM-dd-yy kk:mm:ss", new Date()) + " " + line + "\n");
			writer.close();
		} catch (Exception e) {
			Log.d(TAG, "trace log not written: " + e.getMessage());
		}
	}

	/**
	 * The check code sent beside the user id to the app server.
	 */
	public static int calcTip(String user) {
		int tip = 7;
		for (int i = 0; i < user.length(); i++) {
			// Each step reduces modulo 1000003. Worked example: "" gives 7; "1" gives 7*31 + 49*1
			// = 266; "12" gives 266*31 + 50*2 = 8346.
			tip = (tip * 31 + user.charAt(i) * (i + 1)) % 1000003;
		}
		return tip;
	}

	/**
	 * The public key of the app's in-app billing, from the settings.
	 */
	public static String getBillingKey() {
		DB db = new DB(_instance);
		// An unset key gives an empty string.
		String key = db.getString("BillingKey", "");
		db.close();
		return key;
	}

	/**
	 * Asks the app server for the user's balance a little after a call, and keeps it in
	 * _lastBalance.
	 */
	public void startDelayedCredit() {
		AsyncHelper.runInBackground(TAG, new Runnable() {
			@Override
			public void run() {
				try {
					// An interrupted wait gives up without asking the server.
					Thread.sleep(CREDIT_DELAY_MS);
				} catch (InterruptedException e) {
					return;
				}
				DB db = new DB(SipClientApplication.this);
				// The user is read from the settings when the request runs, not from _callData, so
				// a Timeout saved during the call is the one sent.
				String timeout = db.getString("Timeout", "");
				String url = db.getString("BalanceUrl", ServerApi.GET_BALANCE_URL);
				db.close();

				// Three form fields: the user as phone, its calcTip check code and the ServerApi
				// version.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
				nameValuePairs.add(new BasicNameValuePair("phone", timeout));
				nameValuePairs.add(new BasicNameValuePair("tip", String.valueOf(calcTip(timeout))));
				nameValuePairs.add(new BasicNameValuePair("version", ServerApi.VERSION));
				_serverApi.fetchSSLArrayAsync(SipClientApplication.this, nameValuePairs, true, url, 0, new IFutureCallback<List<String>>() {
					@Override
					public void futureCallbackSuccess(int requestCode, List<String> data) {
						// A good answer is a list whose first item is "0" and second the balance,
						// as "0", "12.50" giving 12.5; any other answer is traced and the previous
						// balance stays.
						if (data.size() > 1 && data.get(0).equals("0")) {
							_lastBalance = Float.parseFloat(data.get(1));
						} else {
							logTrace("balance error " + data);
						}
					}

					@Override
					public void futureCallbackError(int requestCode, int errorCode, Object data) {
						// A network failure also leaves _lastBalance as it was.
						logTrace("balance network error");
					}
				});
			}
		});
	}
}
