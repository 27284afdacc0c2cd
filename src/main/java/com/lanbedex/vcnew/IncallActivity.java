/*
 * Runs the screen for one outgoing voice-changer call. onCreate reads the number, voice and
 * recording options from the launching intent and wires up the views. onResume dials through Sip
 * unless the application already marks a call in progress, and a broadcast receiver moves the call
 * to the talking or hung-up state as Sip events arrive. While talking, a one-second timer shows
 * the elapsed time and checks the network, a seek bar changes the pitch, and effect buttons mix
 * sound files into the call. The state field and the application's incall flag keep dialing and
 * teardown from running twice, and doHangup tears down media, writes the call log and closes the
 * screen.
 */
package com.lanbedex.vcnew;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbedex.sip.Sip;
import com.lanbedex.utils.AsyncHelper;
import com.lanbedex.utils.DB;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.AudioMediaPlayer;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.RtcpStat;
import org.pjsip.pjsua2.pjmedia_file_player_option;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsua_call_media_status;

public class IncallActivity extends Activity implements SensorEventListener, SeekBar.OnSeekBarChangeListener {

	private static final String TAG = "tagvc";

    /**
     * Progress of the call as tracked here: onCreate starts at UNINITALIZE, onResume sets
     * INITALIZED, sendOutgoingCall moves to CALLING, CALL_ANSWERED or CALL_INCOMING moves to
     * DURING_CALL, and doHangup moves to HANGUP. onPause also counts REGISTERED as a call in
     * progress.
     */
    enum State {
    	UNINITALIZE,
    	INITALIZED,
    	REGISTERED,
    	CALLING,
    	DURING_CALL,
    	HANGUP
    }

    private TextView txtContactNumber;
	private TextView txtCallState;
	private ImageButton tglSpeaker;
	/**
	 * Ringback tone played while dialing. It is released once the call is answered, the screen
	 * pauses or the call is hung up, so null means nothing is playing.
	 */
	private MediaPlayer mp = null;

	private Sip sip;

	private State state = State.UNINITALIZE;

	private Timer timer = null;
	/**
	 * Wall-clock start of the talking phase, set when the call timer starts. Both the timer
	 * display and doHangup measure elapsed time from it.
	 */
	private long callStartTime = 0;

    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    private int proximityWakeLockLevel = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;
    private SensorManager mSensorManager;
    private Sensor mProximity;

	/**
	 * Set from the options menu. Once true, the proximity overlay stays hidden for the rest of
	 * this activity.
	 */
	private boolean _hideDarkScreen = false;
    /**
     * Set when the call is answered so that the timer runs the firewall check once, three seconds
     * in. The check clears it when it runs.
     */
    boolean _checkFirewall =false;

	String _number = "";
    String _displayName = "";

	/**
	 * Pitch index from the intent. It sets the seek bar position and is passed to makecall; the
	 * seek bar allows 0 to 2.
	 */
	int _initialVoice = 0;
    boolean _record = false;

    int timetic = 0;

   	/**
   	 * pjsua2 file player used for effects. playEffect replaces it once it holds a port, and
   	 * doHangup deletes it.
   	 */
   	AudioMediaPlayer  player;
   	
    boolean created = false;

    @Override
    public void onSensorChanged(SensorEvent event) {
    	final View bgProximity = findViewById(R.id.imgBgProximity);
    	final TextView proximityWarning = (TextView)findViewById(R.id.lblProximityWarning);

    	// With the dark screen switched off from the menu, every reading just hides the overlay
    	// and leaves the window flags alone.
    	if (_hideDarkScreen) {
    		bgProximity.setVisibility(View.GONE);
    		proximityWarning.setVisibility(View.GONE);
    		return;
    	}

    	final Window window = getWindow();
    	final WindowManager.LayoutParams params = getWindow().getAttributes();
    	final ViewGroup decorViewGroup = (ViewGroup)window.getDecorView().findViewById(android.R.id.content);
    	final View decorView = decorViewGroup.getChildAt(0);

    	float maxRange = mProximity.getMaximumRange();
    	Log.d("IncallActivity", "onSensorChanged: "+event.values[0]+" "+maxRange);
    	// A reading above 4 or equal to the sensor's maximum range counts as far from the face.
    	// For example, a sensor with range 5 reporting 5 turns the screen back on, while a reading
    	// of 0 shows the dark overlay.
    	if (event.values[0] > 4.0f || event.values[0] == maxRange) {
    		SipClientApplication.logTrace("Turn screen on");
    		// leave fullscreen mode again
    		params.flags &= ~ WindowManager.LayoutParams.FLAG_FULLSCREEN;
    		bgProximity.setVisibility(View.GONE);
        	proximityWarning.setVisibility(View.GONE);
    	} else {
    		SipClientApplication.logTrace("Turn screen off");
    		// go fullscreen while the dark overlay is shown
    	    params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        	bgProximity.setVisibility(View.VISIBLE);
        	proximityWarning.setVisibility(View.VISIBLE);
    	}
    	// The flag changes on params only take effect once they are written back to the window.
    	window.setAttributes(params);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

  	@Override
    protected void onNewIntent(Intent intent){
	   // Only logs. The new intent's extras are not read, and getIntent keeps returning the intent
	   // that created the activity.
	   super.onNewIntent(intent);
	   
	   Log.d(TAG, "+++++++ on new intent");
	}

  	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
    	mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    	// The listener registered here is removed in onDestroy.
    	mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
    	
    	state = State.UNINITALIZE;
    	
        // flag for turning the lock screen off while in call
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        // flag for showing the call out of lock screen layer
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // flag for turning the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // flag for keeping the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Must come before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.vcnew_incall);

        txtContactNumber = (TextView) findViewById(R.id.txtNumber);
        txtCallState = (TextView) findViewById(R.id.lblTime);
        tglSpeaker = (ImageButton) findViewById(R.id.btnSpeaker);

        // disableButtons(false) leaves the 18 effect buttons unusable, with the overlay shown,
        // until changeCallStatus with status 1 enables them when the call is answered.
        updateEffectImages();
        disableButtons(false);

        // If the field cannot be read, the catch keeps the default wake lock level.
        try {
            Class<?> proxClass = android.os.PowerManager.class.getClass();
            java.lang.reflect.Field f = proxClass.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
            proximityWakeLockLevel = f.getInt(null);
        } catch (Throwable ignored) {
        }

        player = new AudioMediaPlayer();
        
        final Intent intent = getIntent();
	    _number = intent.getStringExtra("number");
	    _displayName = intent.getStringExtra("name");

	    _initialVoice = intent.getIntExtra("initial_voice", 0);
		// An int extra of 1 means true. A test call always records.
		_testCall = (intent.getIntExtra("test_call", 0) == 1);

	    _record = (intent.getIntExtra("record", 0) == 1);
        if (_testCall) {
            _record = true;
        }

	    final SipClientApplication app = (SipClientApplication)getApplication();
	    sip = app.getSip();

        // Clears the previous call's error code and loss percentages. The timer later sets code 1,
        // with loss figures, for a bad network, or code 2 for a firewall problem.
        app._lastIncallError = 0;
        app._lastIncallTxLost = 0;
        app._lastIncallRxLost = 0;

        _db = new DB(getApplicationContext());
        app.getCallData().remotePhonenumber = _number;
        // Recording folder from the DB settings, defaulting to FunRecordings when unset.
        app.getCallData().recordFolder = _db.getString("RecordFolder", "FunRecordings");

        txtContactNumber.setText(_displayName);
        changeCallStatus("initializing", 0);

        changeToInCallView();

	    // update initial voice button selection
	    setInitialVoiceButtonSelection(_initialVoice);

        final SeekBar seek = (SeekBar)findViewById(R.id.progressVoice);
        seek.setOnSeekBarChangeListener(this);


	    registerSipBroadcastReceiver();
    	
    	Log.d(TAG, "------- activity created");             	   
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        SipClientApplication.logTrace("Incall screen");
        
        // onPause sets incall while a call is in progress, so coming back to this screen does not
        // dial again and the call's state stays. doHangup clears it.
        if (!((SipClientApplication)getApplication()).incall) {
        	state = State.INITALIZED;
        	sendOutgoingCall();
        }

    }

    
    /**
     * Receives Sip.ACTION_NOTIFY broadcasts carrying a Sip.SipEvent in the "sipevent" extra.
     * Intents without that extra are ignored.
     */
    private BroadcastReceiver sipServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "message in from receiver");

            final SipClientApplication app = (SipClientApplication)getApplicationContext();

            Sip.SipEvent event = (Sip.SipEvent) intent.getSerializableExtra("sipevent");
            if (event == null) {
                return;
            }

            switch (event) {
        	case CALL_ANSWERED:
        		Log.d(TAG, "------------- call answered");
        		state = State.DURING_CALL;
                changeCallStatus("call_status_oncall", 1);

                // Arms the one-time firewall check that the call timer runs three seconds into the
                // call.
                _checkFirewall = true;

                // A test call always forces the speaker on and shows it. Otherwise the speaker
                // choice held in Sip.speakerOn is applied again now that audio flows.
                if (_testCall) {
                	sip.toggleSpeaker(true);
            		tglSpeaker.setBackgroundResource(R.drawable.incall_button_speaker_on);
                }
                else
                if (Sip.speakerOn) {
            		sip.toggleSpeaker(true);
                }

                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                
                long savedMode = audioManager.getMode();
                
                Log.d(TAG, "savedMode=" + savedMode);
                
        		// Answering ends the ringback started in sendOutgoingCall.
        		if (mp != null) {
        			mp.stop();
        			mp.release();
        			mp = null;
        		}

				break;
        	case DISCONNECTED:
        		Log.d(TAG, "------------- disconnected, " + state);

        		// Hangup touches views and finishes the activity, so it is posted to the UI
        		// thread. doHangup itself returns at once if the state is already HANGUP.
        		runOnUiThread(new Runnable() {
        			@Override
        			public void run() {
        				doHangup();
        			}
        		});

				break;
        	case CALL_INCOMING:
        		
        		Log.d(TAG, "------------ call incoming");

        		// Only sets the state. The timer and the effect buttons start solely through
        		// changeCallStatus with status 1, which CALL_ANSWERED triggers.
        		state = State.DURING_CALL;

        		break;
			default:
				break;
        	}
        }
    };
    
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "on pause");

        // Leaving the screen stops the ringback for good; it is not restarted on resume.
        if (mp != null) {
        	mp.stop();
        	mp.release();
        	mp = null; 
        }

    	// Every state before HANGUP except UNINITALIZE marks the call as in progress, so onResume
    	// does not dial again when the screen comes back.
    	if (state == State.INITALIZED ||
    			state == State.CALLING ||
    			state == State.DURING_CALL ||
    			state == State.REGISTERED) {
    		// note incall state in application
    		SipClientApplication app = (SipClientApplication)getApplication();
    		app.incall = true;
    	}
    }

    @Override
    protected void onDestroy() {
        // doHangup runs before the DB is closed because it may write the call log through _db.
        if (state != State.HANGUP) {
        	Log.e(TAG, "hangup on destroy");
			doHangup();
        }
        _db.close();
        mSensorManager.unregisterListener(this);
        unregisterSipBroadcastReceiver();
        
       
        super.onDestroy();
    }
    

    private void unregisterSipBroadcastReceiver() {
        unregisterReceiver(sipServiceReceiver);
    }

    private void registerSipBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Sip.ACTION_NOTIFY);
        // On Android 13 and later the receiver is registered as not exported, so only broadcasts
        // from this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(sipServiceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(sipServiceReceiver, filter);
        }
    }

    // enables (true) or disables (false) the effect buttons; the overlay is shown while disabled
    public void disableButtons(boolean b) {
    	disableButton(R.id.btnEffect1, b);
    	disableButton(R.id.btnEffect2, b);
    	disableButton(R.id.btnEffect3, b);
    	disableButton(R.id.btnEffect4, b);
    	disableButton(R.id.btnEffect5, b);
    	disableButton(R.id.btnEffect6, b);
    	disableButton(R.id.btnEffect7, b);
    	disableButton(R.id.btnEffect8, b);
    	disableButton(R.id.btnEffect9, b);
    	disableButton(R.id.btnEffect10, b);
    	disableButton(R.id.btnEffect11, b);
    	disableButton(R.id.btnEffect12, b);
    	disableButton(R.id.btnEffect13, b);
    	disableButton(R.id.btnEffect14, b);
    	disableButton(R.id.btnEffect15, b);
    	disableButton(R.id.btnEffect16, b);
    	disableButton(R.id.btnEffect17, b);
    	disableButton(R.id.btnEffect18, b);
    	
    	findViewById(R.id.imgBgDisabled).setVisibility((b ? View.GONE : View.VISIBLE));
    }

    public void disableButton(int id, boolean b) {
    	findViewById(id).setEnabled(b);
    }
    
    public void setInitialVoiceButtonSelection(int selected) {
		SeekBar seek = (SeekBar)findViewById(R.id.progressVoice);
		// The increment acts on the default maximum and is overwritten by setProgress. setMax(2)
		// limits positions to 0, 1 and 2, and a larger selected value is clamped to 2.
		seek.incrementProgressBy(1);
		seek.setMax(2);
		seek.setProgress(selected);
    }
    
    /**
     * Set from the test_call intent extra. It forces recording and turns the speaker on when the
     * call is answered.
     */
    private boolean _testCall = false;
    
    /**
     * Dispatches taps by view id. Effect buttons carry their 1-based effect number as a tag: tag
     * "3" plays effect 3, which playEffect maps to index 2.
     */
    public void clickHandler(View v){
    	 switch(v.getId()) {
    	 	case R.id.btnEndCall:
    	 		doHangup();

                break;
    	 	case R.id.btnEffect1:
    	 	case R.id.btnEffect2:
    	 	case R.id.btnEffect3:
    	 	case R.id.btnEffect4:
    	 	case R.id.btnEffect5:
    	 	case R.id.btnEffect6:
    	 	case R.id.btnEffect7:
    	 	case R.id.btnEffect8:
    	 	case R.id.btnEffect9:
    	 	case R.id.btnEffect10:
    	 	case R.id.btnEffect11:
    	 	case R.id.btnEffect12:
    	 	case R.id.btnEffect13:
    	 	case R.id.btnEffect14:
    	 	case R.id.btnEffect15:
    	 	case R.id.btnEffect16:
    	 	case R.id.btnEffect17:
    	 	case R.id.btnEffect18:
    	 		ImageButton btn = (ImageButton)v;
    	 		final String effectNumber = btn.getTag().toString();
    	 		playEffect(Integer.parseInt(effectNumber));
    	 		
    	 		break;
    	 	case R.id.btnWarning:
    	 		showBadNetworkWarning();
    	 		
    	 		break;
    	 	case R.id.btnSpeaker:
                if (sip != null) {
					SipClientApplication.logTrace("Speaker clicked");
                	sip.toggleSpeaker(!Sip.speakerOn);
                	// The icon is picked from Sip.speakerOn as read after toggleSpeaker returns.
                	tglSpeaker.setBackgroundResource(Sip.speakerOn ? R.drawable.incall_button_speaker_on
                		                                                     : R.drawable.incall_button_speaker_off);
                }
         }    	 
    }    
    
    protected void playDTMF(String digit) {
    	sip.dtmf(digit);	
    }

    /**
     * Maps a 0-based effect index to its raw sound resource and logs the effect's name. Any index
     * outside 0 to 17 returns 0.
     */
    int getEffectResIDFromIndex(int index) {
    	switch (index) {
    		case 0:
				SipClientApplication.logTrace("airhorn");
    			return R.raw.airhorn;
    		case 1:
				SipClientApplication.logTrace("bomb");
    			return R.raw.bomb;
    		case 2:
				SipClientApplication.logTrace("crash");
    			return R.raw.crash;
    		case 3:
				SipClientApplication.logTrace("cuckoo");
    			return R.raw.cuckoo;
    		case 4:
				SipClientApplication.logTrace("dog");
    			return R.raw.dog;
    		case 5:
				SipClientApplication.logTrace("elephant");
    			return R.raw.elephant;
    		case 6:
				SipClientApplication.logTrace("fart");
    			return R.raw.fart;
    		case 7:
				SipClientApplication.logTrace("gong");
    			return R.raw.gong;
    		case 8:
				SipClientApplication.logTrace("hello");
    			return R.raw.hello;
    		case 9:
				SipClientApplication.logTrace("horse");
    			return R.raw.horse;
    		case 10:
				SipClientApplication.logTrace("kiss");
    			return R.raw.kiss;
    		case 11:
				SipClientApplication.logTrace("kuku");
    			return R.raw.kuku;
    		case 12:
				SipClientApplication.logTrace("missile");
    			return R.raw.missile;
    		case 13:
				SipClientApplication.logTrace("sexy_hi");
    			return R.raw.sexy_hi;
    		case 14:
				SipClientApplication.logTrace("sheep");
    			return R.raw.sheep;
    		case 15:
				SipClientApplication.logTrace("siren");
    			return R.raw.siren;
    		case 16:
				SipClientApplication.logTrace("toilet");
    			return R.raw.toilet;
    		case 17:
				SipClientApplication.logTrace("whistle");
    			return R.raw.whistle;
    	}
    	return 0;
    }
    
    /**
     * Copies the effect's raw resource into the app files directory as <name>.wav, because
     * createPlayer takes a file path. It then plays the file once into the call and the local
     * playback device. Effect 1 uses _effectNames.get(0) and R.raw.airhorn.
     */
    protected void playEffect(int effectNumber) {

		ArrayList<String>_effectNames = ((SipClientApplication)getApplication())._effectNames;
		
    	String fn = _effectNames.get(effectNumber - 1) + ".wav";
    	
    	int playPortID = 0; 
        
        try {
			
            InputStream inputStream = getResources().openRawResource(getEffectResIDFromIndex(effectNumber - 1));
             
            File cacheFile = new File(getFilesDir(), fn);
             
            OutputStream outputStream = new FileOutputStream(cacheFile);

            byte buffer[] = new byte[1024];
            int length = 0;
             
            // Copies in 1 KB chunks until read returns 0 or -1 at the end of the stream.
            while((length = inputStream.read(buffer)) > 0){
           	 outputStream.write(buffer,0,length);
            }
                        
            outputStream.close();
            inputStream.close();
        } catch (Exception e) {
            // A failed copy is only logged, and the playback step below still runs with that path.
            Log.d("IncallActivity", e.getLocalizedMessage());
        }
        
        try {
       	 
         	// A player that already owns a conference port from an earlier effect is deleted and
         	// replaced, so each effect starts on a fresh player.
         	if (this.player.getPortId() > 0) {
              player.delete();
              player = new AudioMediaPlayer();
         	}
             
         	player.createPlayer(getFilesDir() + "/" + fn, pjmedia_file_player_option.PJMEDIA_FILE_NO_LOOP.swigValue());

        	AudioMedia pdm = Sip._ep.audDevManager().getPlaybackDevMedia();
             
			CallMediaInfoVector cmiv = Sip._currentCall.getInfo().getMedia();

			// send the effect to every active audio stream of the call and to the local playback
			for (int i = 0; i < cmiv.size(); i++) {
				CallMediaInfo cmi = cmiv.get(i);
				if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO) {
					// Streams on remote hold count as well, so the effect is still sent to a
					// stream the other side has put on hold.
					if ((cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE)
							|| (cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD)) {

						AudioMedia am = AudioMedia.typecastFromMedia(Sip._currentCall.getMedia(i));
						player.onEof();
						player.startTransmit(am);
						player.startTransmit(pdm);
						int callPortID = am.getPortId();
						int dstPortID = pdm.getPortId();
						playPortID = player.getPortId();

						// The player's port is also handed to Sip.connect_effect_conf. With
						// several qualifying audio streams, this runs once per stream.
						sip.connect_effect_conf(playPortID);

						Log.d("fff", "player: playPortID=" + playPortID + ",callPortID=" + callPortID);
					}
				}
			}
        } catch (Exception e) {
            Log.d("IncallActivity", e.getLocalizedMessage());
        }  
    }
     
    class StopTimerTask extends TimerTask {
    	@Override
    	public void run() {
    	}
    	
    }

	/**
	 * Runs in the background through AsyncHelper. It asks the application to start its delayed
	 * credit step, then finishes the activity, which leads to onDestroy.
	 */
	public void closeOnDelay() {
		Log.d(TAG, "close on delay");

		AsyncHelper.runInBackground(TAG, new Runnable() {
			@Override
			public void run() {
				SipClientApplication app = (SipClientApplication)getApplication();
				app.startDelayedCredit();
				finish();
			}
		});
	}

    /**
     * Dials _number after checking SIP registration. If not registered, or if makecall fails, it
     * shows a toast and finishes; onDestroy then runs doHangup because the state is not HANGUP.
     */
    private void sendOutgoingCall() {
    	Log.d(TAG, "sendoutgoingcall");

        changeCallStatus("call_status_connecting", 0);

		SipClientApplication app = (SipClientApplication)getApplicationContext();
		if (!app.getSipRegistered()) {
			SipClientApplication.logTrace("sip not registered - trying to reconnect");
			Toast.makeText(getApplicationContext(), "sip not registered - trying to reconnect", Toast.LENGTH_LONG).show();
			finish();
			return;
		}

    	state = State.INITALIZED;

    	// The looping ringback plays until CALL_ANSWERED, onPause or doHangup stops it.
    	mp = MediaPlayer.create(getApplicationContext(), R.raw.ringback);
        mp.setLooping(true);
        mp.start();

        Log.d(TAG, "---------- trying to call");

		changeCallStatus("calling", 0);
    	state = State.CALLING;

		// makecall receives the pitch index, the record flag and the test-call flag.
		if (sip.makecall(_number, _initialVoice, _record, _testCall) == false) {
			SipClientApplication.logTrace("error making the call - please try again or contact support");
			Toast.makeText(getApplicationContext(), "error making call - please try again or contact support", Toast.LENGTH_LONG).show();
			finish();
		}
    }

    private DB _db;

    /**
     * Teardown that may be called repeatedly: the state check makes every call after the first
     * return at once. This matters because the end button, DISCONNECTED, the firewall check and
     * onDestroy can all reach it.
     */
    private void doHangup() {
    	if (state == State.HANGUP)
    		return;

    	state = State.HANGUP;

		SipClientApplication.logTrace("Hangup");
		
		// For example, 125000 ms gives seconds 125, minutes 2, secondsOdd 5, and iSeconds 2*60+5 =
		// 125.
		long seconds = (System.currentTimeMillis() - callStartTime) / 1000;
		long minutes = seconds / 60;
        int secondsOdd = (int)(seconds % 60);
        int iSeconds = ((int)(minutes * 60)) + secondsOdd;
		
		// timer is set only once the call was answered, so an unanswered call leaves no log entry.
		// This check has to run before changeCallStatus with status 2, which nulls the timer.
		if (_record && timer != null) {
			_db.calllogAddLog(_displayName, _number, Sip._recordFilename, iSeconds, _displayName);
		}
		
        changeCallStatus("call_status_disconnected", 2);

		Log.i(TAG, "hangup");
		
        if (sip != null) {
        	// The speaker is switched off before the call is hung up.
        	if (Sip.speakerOn) {
        		sip.toggleSpeaker(!Sip.speakerOn);
        	}

        	sip.hangup();
        }
		
        if (mp != null) {
        	mp.stop();
        	mp.release();
        	mp = null; 
        }
        
        if (player != null) {
       	 	player.delete();
      		player = null;
        }

        // Ends with closeOnDelay, which finishes the activity.
        closeOnDelay();

        SipClientApplication app = (SipClientApplication)getApplication();
        app.incall = false;
    }

    /**
     * Posts to the UI thread; runOnUiThread runs the work at once when already on it. Status 1
     * (answered) starts the call timer and enables the end and effect buttons, status 2 stops the
     * timer, and 0 does nothing further.
     */
    private void changeCallStatus(String strId, final int status) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (status) {
                	case 1:
                		startTimerCallTimer();
                		changeToInCallView();
                		disableButtons(true);

                		break;
                	case 2:
                		stopTimerCallTimer();

                		break;
                }
            }
        });
    }

    public void changeToInCallView() {
		findViewById(R.id.btnEndCall).setEnabled(true);
	}

    /**
     * Ticks every 1000 ms from the moment the call is answered, the first tick at once. Each tick
     * computes the elapsed time and hands the display update and network checks to the UI thread.
     */
    private void startTimerCallTimer() {
        callStartTime = System.currentTimeMillis();

        timer = new Timer("call counter");
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
        		final long callLength = System.currentTimeMillis() - callStartTime;
            	
        		final long seconds = callLength / 1000;
        		final long minutes = seconds / 60;
                final int secondsOdd = (int)(seconds % 60);
                // For example, 125 s gives minutes 2 and secondsOdd 5, shown as "02:05".
                final String callLengthString = String.format("%02d:%02d", minutes, secondsOdd);
                final int calllengthseconds = (int)seconds;
                
                runOnUiThread(new Runnable() {
                	@Override
                	public void run() {
                		txtCallState.setText(callLengthString);
                		
                        // The first condition fires once 3 s have passed while the firewall test
                        // is pending. The second repeats the network check every 15 seconds.
                        boolean doCheck = (calllengthseconds >= 3 && _checkFirewall) ||
                                	    (calllengthseconds % 15 == 0 && calllengthseconds > 0);

                		if (!doCheck) {
                			return;
                		}

                    	SipClientApplication app = (SipClientApplication)getApplicationContext();

                    	try {
                        	if (_checkFirewall) {
                        		_checkFirewall = false;

	                    		String info = Sip._currentCall.dump(true, " ");
	                    		// Splits the call dump on whitespace and inspects only the first
	                    		// token starting with "peer". A dash in that token sets error 2
	                    		// and ends the call, and the return skips the loss check on that
	                    		// tick.
	                    		String[] s = info.split("\\s+");

	                    		for (int i = 0; i < s.length; i++) {
	                        		String item = s[i];
	                        		if (item.startsWith("peer")) {
										Log.d(TAG, "firewall Check");

										if (item.contains("-")) {
	                            			// firewall issue detected
	                            			app._lastIncallError = 2;

											Log.d(TAG, "firewall detected");
											SipClientApplication.logTrace("Incall: firewall detected");

	                            			doHangup();
	                            			return;
	                            		}	                        			
	                        			break;
	                        		}
	                        	}
                        	}

                        	ImageButton btnWarning = (ImageButton)findViewById(R.id.btnWarning);
                        	TextView lblWarning = (TextView)findViewById(R.id.lblWarning);
                        	// Packets lost so far in the call, in percent of those sent to each side.
                        	RtcpStat rtcp = Sip._currentCall.getStreamStat(0).getRtcp();
                        	// For example, 30 lost and 120 received gives 30*100/150 = 20, with
                        	// integer division truncating. Math.max keeps the divisor at least 1
                        	// before any packet is counted.
                        	long RxAvgDrop = rtcp.getRxStat().getLoss() * 100 / Math.max(1, rtcp.getRxStat().getPkt() + rtcp.getRxStat().getLoss());
                        	long TxAvgDrop = rtcp.getTxStat().getLoss() * 100 / Math.max(1, rtcp.getTxStat().getPkt() + rtcp.getTxStat().getLoss());

							// Both directions must stay under 20 percent, so the example above
							// already counts as a bad network.
							boolean ok = (RxAvgDrop < 20 && TxAvgDrop < 20);

							// A bad check records error 1 with both loss figures and shows the
							// warning. A later good check hides the warning but keeps the recorded
							// error.
							if (!ok) {
								// bad network
								app._lastIncallError = 1;
								app._lastIncallTxLost = TxAvgDrop;
								app._lastIncallRxLost = RxAvgDrop;
                                btnWarning.setVisibility(View.VISIBLE);
                                lblWarning.setVisibility(View.VISIBLE);

								SipClientApplication.logTrace("incall bad network sec=" + String.valueOf(seconds) + " rxdrop=" + RxAvgDrop + " txdrop=" + TxAvgDrop);
							} else {
								btnWarning.setVisibility(View.GONE);
								lblWarning.setVisibility(View.GONE);
							}

                    	}
                    	catch(Exception ex) {
							// Failures in either check are only logged, and the timer keeps
							// ticking.
							Log.d(TAG, ex.getMessage());
                    	}

                	}
                });
            }
        }, 0, 1000);
    }

    /**
     * Shows a cancelable dialog whose OK button only dismisses it.
     */
    private void showBadNetworkWarning() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alertTitleError);
        builder.setMessage("We have detected that you have a poor internet connection.\n\n" +
        		"To improve call quality try to connect to a network with a better connection (wifi/3g).");
        builder.setCancelable(true);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
 
            }
        });
        
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * Cancelling stops further ticks, and the null timer tells doHangup and later calls that no
     * timer is running.
     */
    private void stopTimerCallTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of Back is consumed while talking. In other states, or for repeats,
        // Back goes to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
        	if (state == State.DURING_CALL) {
	        	Toast.makeText(getApplicationContext(), "Back is disabled during the call", Toast.LENGTH_LONG).show();    		
	        	return true;
        	}	 
        }
        
        return super.onKeyDown(keyCode, event);    	
    }      

    protected void updateEffectImages() {
		updateEffectImage((ImageButton)findViewById(R.id.btnEffect1), 0);
		updateEffectImage((ImageButton)findViewById(R.id.btnEffect2), 1);
		updateEffectImage((ImageButton)findViewById(R.id.btnEffect3), 2);
		updateEffectImage((ImageButton)findViewById(R.id.btnEffect4), 3);
		updateEffectImage((ImageButton)findViewById(R.id.btnEffect5), 4);
		updateEffectImage((ImageButton)findViewById(R.id.btnEffect6), 5);
		updateEffectImage((ImageButton)findViewById(R.id.btnEffect7), 6);
		updateEffectImage((ImageButton)findViewById(R.id.btnEffect8), 7);
		updateEffectImage((ImageButton)findViewById(R.id.btnEffect9), 8);
		updateEffectImage((ImageButton)findViewById(R.id.btnEffect10), 9);
		updateEffectImage((ImageButton)findViewById(R.id.btnEffect11), 10);
		updateEffectImage((ImageButton)findViewById(R.id.btnEffect12), 11);
		updateEffectImage((ImageButton)findViewById(R.id.btnEffect13), 12);
		updateEffectImage((ImageButton)findViewById(R.id.btnEffect14), 13);
		updateEffectImage((ImageButton)findViewById(R.id.btnEffect15), 14);
		updateEffectImage((ImageButton)findViewById(R.id.btnEffect16), 15);
		updateEffectImage((ImageButton)findViewById(R.id.btnEffect17), 16);
		updateEffectImage((ImageButton)findViewById(R.id.btnEffect18), 17);
    }

    protected void updateEffectImage(ImageButton btn, int index) {
    	String emoticon = String.format("Effects/%s", ((SipClientApplication)getApplication()).getEffectImageFilename(index));
    	InputStream stream = null;

    	try { stream = getResources().getAssets().open(emoticon); }
    	catch (IOException e1) {}
    		
    	Bitmap bm = BitmapFactory.decodeStream(stream);
    	try { if (stream != null) stream.close(); }
    	catch (IOException e1) {}
    	BitmapDrawable btnDrawable = new BitmapDrawable(getResources(), bm);
    	btn.setBackgroundDrawable(btnDrawable);
    }

    /**
     * Plays a sound already loaded into the application's SoundPool, scaled to the music stream
     * volume. For example, level 6 of a maximum of 15 gives 0.4 on both channels, with priority 1,
     * no loop and normal rate.
     */
    protected void effectClicked(int id) {
    	SipClientApplication app = (SipClientApplication)getApplication();
    	
    	AudioManager volumeManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
    	
        float current = volumeManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxvol = volumeManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        float volume = current/maxvol;
        
		app._soundPool.play(id, volume, volume, 1, 0, 1f); 

		Log.e("Test", "Played sound" );
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.incall_menu, menu);
        return true;
    }
    
    /**
     * The dark screen item hides the proximity overlay now and, through _hideDarkScreen, on every
     * later sensor reading.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    		case R.id.mnuIncallDarkScreen:
    			final View bgProximity = findViewById(R.id.imgBgProximity);
    	    	final TextView proximityWarning = (TextView)findViewById(R.id.lblProximityWarning);
    	    	
    	    	bgProximity.setVisibility(View.GONE);
    	    	proximityWarning.setVisibility(View.GONE);
    	    	_hideDarkScreen = true;
    			
    	    	return true;
    	}
    	
        return super.onOptionsItemSelected(item);
    }

	/**
	 * Each change made after the listener is attached, by the user or by code, passes the 0 to 2
	 * position to sip.setPitch.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		sip.setPitch(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}

}
