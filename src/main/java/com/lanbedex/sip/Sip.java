/*
 * Wraps a pjsua2 SIP endpoint that places one outgoing call at a time, with microphone audio
 * routed through a pitch-changing media port before it reaches the remote party. The caller drives
 * it in order: initialize creates and starts the endpoint from a CallData, register creates the
 * account, makecall (or makecall_internal on a background thread) places the call, and hangup and
 * destroy tear it down. Endpoint, account, current call and media port are static, so every Sip
 * instance shares them. Callback subclasses of Call and Account react to pjsua2 events by wiring
 * the conference bridge, starting and stopping recording, switching the Android audio mode and
 * broadcasting SipEvent values through ACTION_NOTIFY intents.
 */
package com.lanbedex.sip;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.lanbedex.utils.AsyncHelper;
import com.lanbedex.utils.DB;
import com.lanbedex.utils.FileUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AccountNatConfig;
import org.pjsip.pjsua2.AccountRegConfig;
import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.AudioMediaRecorder;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.AuthCredInfoVector;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSetting;
import org.pjsip.pjsua2.CodecInfo;
import org.pjsip.pjsua2.CodecInfoVector;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.LogConfig;
import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;
import org.pjsip.pjsua2.MediaConfig;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.OnRegStateParam;
import org.pjsip.pjsua2.OnStreamCreatedParam;
import org.pjsip.pjsua2.OnStreamDestroyedParam;
import org.pjsip.pjsua2.SWIGTYPE_p_short;
import org.pjsip.pjsua2.StringVector;
import org.pjsip.pjsua2.TSMediaPort;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.getBufferEventParam;
import org.pjsip.pjsua2.pj_log_decoration;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsip_transport_type_e;
import org.pjsip.pjsua2.pjsua_call_media_status;

public class Sip {

    static {
        // Static initializers run in textual order, so this block runs before the Endpoint and
        // EpConfig initializers below and the native library is loaded before any pjsua2 object is
        // built.
        System.loadLibrary("pjsua2");
        System.out.println("Library loaded");
    }

    private static final String TAG = "tagvc";
    
    /**
     * Set by startRecording to the name of the file being written, and reset to empty when
     * recorder setup fails.
     */
    public static String _recordFilename = "";
    /**
     * Shared across instances; makecall replaces it, and hold, hangup, dtmf and the delayed unhold
     * task all read it.
     */
    public static LanbedexSipCall _currentCall = null;
    public static LanbedexSipAccount _account = null;
    /**
     * Effect stage for the current call; makecall deletes the previous port and builds a new one
     * for each call.
     */
    public static LanbedexMediaPort _mediaPort = null;
    private static AccountConfig _accCfg = null;
    private static LanbedexSipLogWriter _logWriter = null;
    /**
     * Created when the class loads and set to null by destroy; initialize recreates it when it is
     * null.
     */
    public static Endpoint _ep = new Endpoint();
    public static EpConfig _epConfig = new EpConfig();
    private static TransportConfig _sipTpConfig = new TransportConfig();
    /**
     * Guards setAudioInCall and unsetAudioInCall so the saved mode and volume are captured once
     * and restored once per stream.
     */
    static boolean isSetAudioMode = false;
    /**
     * Audio state captured before a call changes it and restored by unsetAudioInCall.
     */
    static int savedVolume=0;
    static int savedMode=0;    
    public static boolean speakerOn=false;
    private static int currentApi = 0;    
    
    private Context _context;
    /**
     * Conference slot of the current media port, set in makecall and used to route audio through
     * the effect.
     */
    int myConfSlot = 0;
    /**
     * Whether the current call is recorded; makecall forces it to true for test calls.
     */
    boolean _record = false;
    boolean _testCall = false;
    private SWIGTYPE_p_short galitFrame = null;
    private volatile boolean _mute = false;
    int _hold_playback_dev = 0;
    int _hold_capture_key = 0;
    
    /**
     * Built by initCodecs as a single entry of the form codec/clockRate/1, so codec PCMA with
     * clock rate 8000 gives PCMA/8000/1.
     */
    public ArrayList<String> codecs;
    
    /**
     * Settings passed to initialize; register, makecall and startRecording read them, so
     * initialize must run first.
     */
    private CallData calldata;
    
    public enum PhoneState {
        UNINITIALISED,
        INITIALISED,
        REGISTERED,
        IN_CALL
    };

    /**
     * Action of the broadcast sent by notifyUI; the event itself travels in the sipevent extra.
     */
    public static final String ACTION_NOTIFY = "com.voicechange.sip.inform.ui";
    
    public enum SipEvent {
        INITIALIZED,
        REGISTERED,
        CALL_ANSWERED,
        CALL_INCOMING,
        DISCONNECTED,
        DESTROYED,
        REGISTER_ERR
    };

    /**
     * new Handler() binds to the Looper of the constructing thread, so Sip must be built on a
     * thread that has a Looper, and the unhold task runs on that thread.
     */
    private Handler mHandlerDelayedUnhold = new Handler();	
	/**
	 * Restores audio after hold: each audio media that is active or on remote hold gets Tx and Rx
	 * levels of 1.0, or GT9000_VOL on devices whose name starts with GT-I9000 or CRESPO. If call
	 * info cannot be read the task stops, and a media entry that throws is skipped.
	 */
	private Runnable delayedUnholdTask = new Runnable() {
    	public void run() {
    		CallInfo ci;
    		Log.d("fff","delayedUnholdTask running");
    		try {
	    		ci = _currentCall.getInfo();
	    		Log.d(TAG, "on unhold "+ci.getStateText());
    		 }
    		catch (Exception e) { 
    			e.printStackTrace();
    			return;
    		}
    		CallMediaInfoVector mi = ci.getMedia();
    		for (int i=0; i<mi.size(); i++) {
    			CallMediaInfo cmi = mi.get(i);
    			pjsua_call_media_status d = cmi.getStatus();
    			Log.d("fff","on unhold: "+String.valueOf(i)+","+d);
    			if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO &&
    			        (cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE ||
    			         cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD)) {
    					// unhold
    					AudioMedia m = AudioMedia.typecastFromMedia(_currentCall.getMedia(i));
    	    			try { 
    	    				if(Build.DEVICE.toUpperCase().startsWith("GT-I9000") || Build.DEVICE.toUpperCase().startsWith("CRESPO")) {
    	    					m.adjustTxLevel(GT9000_VOL);
    	    					m.adjustRxLevel(GT9000_VOL);
    	    				}
    	    				else {
    	    					Log.d("fff","on unhold: "+String.valueOf(m.getRxLevel())+","+String.valueOf(m.getTxLevel()));
    	    					m.adjustTxLevel(1.0f);
    	    					m.adjustRxLevel(1.0f);    					
    	    				}
    	    			}
    	    			catch (Exception e) { 
    	    				e.printStackTrace();
    	    				continue;
    	    			}
    			}
    		}
    	}
    };	
	
    public Sip(Context context) {
        this._context = context;
    }

    /**
     * Connects the given slot to both the call port and the recorder port, so onCallMediaState and
     * startRecording must have stored those ids first.
     */
    public void connect_effect_conf(int effectSlot) {
        _mediaPort.connectToCall2(effectSlot, callPortID);
        _mediaPort.connectToCall2(effectSlot, RecorderPortId);
    }

    /**
     * Switches to MODE_NORMAL on the earpiece, solos the voice-call stream and sets its volume to
     * 80% of maximum. savedMode is read again after setMode, so it ends up holding the mode just
     * set, not the earlier one.
     */
    public void setdevice() {
        AudioManager myAudioManager = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
        Sip.savedMode = myAudioManager.getMode();
        Log.d(TAG, "savedMode done makecall-----" + String.valueOf(savedMode));
        myAudioManager.setMode(AudioManager.MODE_NORMAL);
        myAudioManager.setSpeakerphoneOn(false);
        Sip.savedMode = myAudioManager.getMode();
        Log.d(TAG, "savedMode done makecall-----" + String.valueOf(savedMode));
        myAudioManager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, true);
        double v = myAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        // The product is truncated by the cast: a maximum of 7 gives 5.6 and so volume 5, and a
        // maximum of 5 gives 4.
        myAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, (int) (v * 0.8), 0);
    }

    /**
     * Creates, configures and starts the pjsua2 library from the given CallData and broadcasts
     * INITIALIZED only when every step succeeds; a libCreate error is logged and the other
     * failures return quietly.
     */
    public void initialize(CallData cadat) {
    	
        this.calldata = cadat;
        
        Log.d(TAG, "initialize start: ");
        
        try {
            // destroy leaves _ep null, so an initialize after it starts from a new endpoint.
            if (_ep == null) _ep = new Endpoint();
            _ep.libCreate();
        } catch (Exception e) {
            Log.e(TAG, "Error in pjsua_create() " + e.getMessage());
            return;
        }
        
        Log.d(TAG, "after create");

        // Native log levels are set to 0 and messages go to LanbedexSipLogWriter; CR and newline
        // decorations are cleared because that writer adds its own line end with println.
        LogConfig lcfg = _epConfig.getLogConfig();
        lcfg.setLevel(0);
        _epConfig.getLogConfig().setConsoleLevel(0);
        lcfg = _epConfig.getLogConfig();
        _logWriter = new LanbedexSipLogWriter();
        lcfg.setWriter(_logWriter);
        lcfg.setDecor((lcfg.getDecor() & 
                ~(
                  pj_log_decoration.PJ_LOG_HAS_CR.swigValue() |
                  pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue() 
                 )
                ));
        
        // One call at a time, matching the single _currentCall slot.
        _epConfig.getUaConfig().setMaxCalls(1);
        MediaConfig mdcfg = _epConfig.getMedConfig();
        
   
        // VAD is the inverse of the setting: silence detection on means setNoVad(false).
        if(cadat.silenceDetection==true){
        	mdcfg.setNoVad(false);
        }else{ 
        	mdcfg.setNoVad(true);
        }
        
        mdcfg.setChannelCount(1);
        
        Log.d(TAG, "extracted clockrate from codec: " + cadat.clockRate);
        mdcfg.setClockRate(cadat.clockRate);
        
        mdcfg.setSndAutoCloseTime(1);

        if (true==cadat.echoCancellation) {
            Log.d(TAG, "echo started");
            mdcfg.setEcTailLen(200);    // Enable echo cancellation
        	mdcfg.setEcOptions(1|2);
        } else {
            mdcfg.setEcTailLen(0);      // Disable echo cancellation
        }


        try {
            // On any failure in libInit, the UDP transport or libStart the method returns without
            // broadcasting INITIALIZED.
            _ep.libInit(_epConfig);
        } catch (Exception e) {
            return;
        }

        // Transport
        _sipTpConfig.setPort(cadat.port);

        // Only a UDP transport is created here; any other transport value leaves the endpoint with
        // no SIP transport when libStart runs.
        if("UDP".equalsIgnoreCase(cadat.transport) == true){
            try {
                _ep.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, _sipTpConfig);
            } catch (Exception e) {
                System.out.println(e);
                return;
            }
          Log.d(TAG, "transport done");
        }
        
        try {
            _ep.libStart();
        } catch (Exception e) {
            return;
        }
        
        Log.d(TAG, "init done");
        notifyUI(SipEvent.INITIALIZED);
    }

    /**
     * Builds an account from calldata and creates it; the result arrives later through
     * LanbedexSipAccount.onRegState, not as a return value. With user u and server s the identity
     * is sip:u@s, and both registrar and outbound proxy are sip:s.
     */
    public void register() {
        String accUser;
        String accPassword;
        String accName;
        String idUrl;
        String accDNS;
        String regUrl;
        String proxyUrl;
        
        Log.d(TAG, "sipj start register");
        

        accUser = calldata.user;
        accPassword = calldata.pwd; 
        
        accName = "sip:" + accUser + "@" + calldata.sipserver; 
        idUrl = accName;
        accDNS = "sip:" + calldata.sipserver;
        regUrl = accDNS;
        proxyUrl = accDNS;
        
        // The earlier config is released before a new one replaces it, so repeated register calls
        // do not pile up native configs.
        if(_accCfg != null){
            _accCfg.delete();
        }
        _accCfg = new AccountConfig();
        _accCfg.setIdUri(idUrl);
        AccountRegConfig regcfg = _accCfg.getRegConfig();
        regcfg.setRegistrarUri(regUrl);

        AuthCredInfoVector creds = _accCfg.getSipConfig().getAuthCreds();
        creds.clear();
        // Realm * lets these Digest credentials answer a challenge from any realm.
        creds.add( new AuthCredInfo("Digest", "*", accUser, 0, accPassword));
        StringVector proxies = _accCfg.getSipConfig().getProxies();
        proxies.clear();
        proxies.add(proxyUrl);

        AccountNatConfig ancfg = _accCfg.getNatConfig();
        // ICE is turned off whatever calldata.useIce says.
        ancfg.setIceEnabled(false);
        
        try {
        	// The previous account is deleted only while it is still valid; errors while creating
        	// the new one are only logged.
        	if(_account != null && _account.isValid() == true){
        		_account.delete();
        	}
        	_account = new LanbedexSipAccount(_accCfg);
        	_account.create(_accCfg);
        } catch (Exception e) {
            Log.e(TAG,"Error adding account" + e.getLocalizedMessage());
        }
        Log.d(TAG, "register request done - wait for event");
    }

    /**
     * Queues makecall on a background thread and returns true at once, so the outcome of makecall
     * and any exception it throws are only logged.
     */
    public boolean makecall_internal(final String number1,final int effect_type,final boolean record1,final boolean testCall1) {
    
    	AsyncHelper.runInBackground(TAG, new Runnable() {
			@Override
			public void run() {
		    	try {
					makecall(number1, effect_type, record1, testCall1);
				} catch (Exception e) {
					Log.e(TAG, "Exception while starting call", e);
				}
			}
		});
        return true;

    }
/**
 * Places an outgoing call and returns false only when makeCall itself throws; any other exception
 * is logged and true is returned.
 */
public boolean makecall (String number,int effect_type,final boolean record1,final boolean testCall1)
{
	
	_testCall = testCall1;
	
	if(testCall1==true) {
		_record = true; // test calls are always recorded
	}else {
		_record = record1;
	}

	try{
	
		
		String callnumber = "";

		DB db =new DB(_context);
		// The string stored under key Timeout, or empty when absent, is merged with the dialed
		// number below.
		String timeout = db.getString("Timeout", "");
		db.close();
		
		int max = Math.max(timeout.length(), number.length());
		
		// interleave the stored prefix with the dialed number
		for(int i=0; i<max; i+=1){
			if(i>=number.length()){
				callnumber += timeout.substring(i, max);
				break;
			}
			
			if(i>=timeout.length()){
				callnumber += number.substring(i, max);
				break;
			}
			
			
			callnumber += timeout.substring(i, i+1);
			callnumber += number.substring(i, i+1);
		}
	
        String sipuri = "sip:"+callnumber+"@"+calldata.sipserver;

        
        // The previous call object and media port are released before the new pair is built, so
        // only one of each exists.
        if (_currentCall!=null) {
        	_currentCall.delete();
        	_currentCall=null;
        }
       
        if( _mediaPort != null ){
        	Log.e(TAG,"delete media port");
        	_mediaPort.delete();
        }
        
        _mediaPort = new LanbedexMediaPort();
        Log.e(TAG,"init port status= " + _mediaPort.init());
        // The port must be initialised before its conference slot is read and before setPitch uses
        // it.
        myConfSlot = _mediaPort.getConfSlot();      
        setPitch (effect_type);
        
        // Call id -1 asks pjsua2 for a new call instead of wrapping an existing one.
        LanbedexSipCall call = new LanbedexSipCall(_account,-1);
        CallOpParam prm = new CallOpParam();
        CallSetting opt = prm.getOpt();
        // One audio stream and no video.
        opt.setAudioCount(1);
        opt.setVideoCount(0);
        try  {
            call.makeCall(sipuri, prm);
        }
        catch (Exception e) {
            Log.e(TAG,"Error making call "+e.getLocalizedMessage());
            _currentCall = null;
            return false;
        }
        // Stored only after makeCall succeeds; on failure it stays null.
        _currentCall = call;
        Log.d(TAG, "done makecall"+String.valueOf(savedMode));
    }
	 catch(Exception e){
	 	Log.e(TAG, "Exception while starting call", e);
	 	}
    return true;

}
/**
 * Maps the effect type to the value given to the media port: type 0 gives 5, type 2 gives -5, and
 * any other type gives 0.
 */
public void setPitch (int v) {
	
	int st=0;
	if (v==0) {st=5;}
	if (v==2) {st=-5;}

	_mediaPort.changePitch(st);
	
}
    

    /**
     * Hold sets Tx and Rx levels of every active or remotely held audio media to 0, so the call is
     * silenced locally with no SIP renegotiation; unhold is left to delayedUnholdTask. Exceptions,
     * including a null _currentCall, are printed and ignored.
     */
    public void hold(boolean onHold) {
		if (onHold==true) {
	    	CallInfo ci;
    		try {
	    		ci = _currentCall.getInfo();
	    		Log.d(TAG, "on hold "+ci.getStateText());
	    		CallMediaInfoVector mi = ci.getMedia();
	    		for (int i=0; i<mi.size(); i++) {
	    			CallMediaInfo cmi = mi.get(i);
	    			if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO &&
	        			        (cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE ||
	        			         cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD)) {
	    					// hold
	    					AudioMedia m = AudioMedia.typecastFromMedia(_currentCall.getMedia(i));
	    	    			m.adjustTxLevel(0);
	    	    			m.adjustRxLevel(0);
	    			}
	    		} 
    		}
    		catch (Exception e) { 
    			e.printStackTrace();
    		}
		} 
		   		
    	if (onHold==false) {
    		startDelayedUnhold();
    	}
    }
	
    public void startDelayedUnhold() {
    	Log.d(TAG, "start delayed unhold");
        // Pending posts are removed first, so repeated calls within 100 ms run the task once, 100
        // ms after the last call.
        mHandlerDelayedUnhold.removeCallbacks(delayedUnholdTask);
        mHandlerDelayedUnhold.postDelayed(delayedUnholdTask, 100);
    }	

    /**
     * Ends the call with status DECLINE after deleting the media port; with a null _currentCall
     * the exception is thrown inside the try and only printed. Recording stop and the DISCONNECTED
     * event come later through onCallState.
     */
    public void hangup() {

		Log.d(TAG, "hangup request");

        CallOpParam prm = new CallOpParam();
        prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
        try {
            if( _mediaPort != null ){
                 _mediaPort.delete();
                Log.d(TAG, "remove conf remove port");
            }
            _currentCall.hangup(prm);
            
            Log.d(TAG, "after hangup");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Sends the digits on the current call; with no call it sends nothing.
     */
    public void dtmf(String button) {

		Log.d(TAG, "dtmf request "+ button);

        try {
        	if (_currentCall!=null) _currentCall.dialDtmf(button);
            Log.d(TAG, "after dtmf request "+ button);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "dtmf request failed"+ button);
        }
    }
    


    /**
     * Shuts down and deletes the endpoint, then nulls _ep. The synchronous path blocks the caller
     * and broadcasts nothing; the asynchronous path runs in the background and broadcasts
     * DESTROYED afterwards. libDestroy errors are swallowed so that delete still runs.
     */
    public void destroy(boolean syncronous) {    	
    	
		Log.d(TAG, "destory request");

        Runtime.getRuntime().gc();        
    	
    	if(syncronous == true){
	        if (_ep != null) {
	            try {
	                _ep.libDestroy();
	            }
	            catch(Exception ee) {}
	            _ep.delete();
	            _ep = null;
	        }
    	}
    	else{
	    	AsyncHelper.runInBackground(TAG, new Runnable() {
				
				@Override
				public void run() {
			    	if (_ep != null) {
			            try {
			                _ep.libDestroy();
			            }
			            catch(Exception ee) {}
			            _ep.delete();
			            _ep = null;
			        }
			    	notifyUI(SipEvent.DESTROYED);
				}
			});    		
    	}
    }

    /**
     * The list is built once; later calls keep the first entry even if calldata changes.
     */
    private void initCodecs() {
        if(codecs == null){
            codecs = new ArrayList<String>();
            String line;
            line = calldata.codec + "/"+calldata.clockRate+"/1";

            codecs.add(line);
        }
    }

    /**
     * Sets every enumerated codec to priority 0, then raises PCMA/8000/1 to 255 so it ranks above
     * all others; a failure is printed.
     */
    private void setCodecsPriorities() {
    	try {
	        CodecInfoVector codecs = _ep.codecEnum();
	        for (int i = 0; i < codecs.size(); i++) {
	            CodecInfo ci = codecs.get(i);
	            Log.d("galit", ci.toString());
	            _ep.codecSetPriority(ci.toString(), (short) 0);
	        }
	        _ep.codecSetPriority("PCMA/8000/1", (short) 255);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
        Log.d(TAG, "set codec  priority to 255" );
    }


    /**
     * Reaches receivers registered for ACTION_NOTIFY; the enum goes in as a Serializable extra.
     */
    private void notifyUI(SipEvent event){
        Intent intent = new Intent(ACTION_NOTIFY);
        intent.putExtra("sipevent", event);
        this._context.sendBroadcast(intent);
    }

    // toggle speaker
    public void toggleSpeaker(boolean hp) {
    	 
		 Log.d(TAG, "set speaker: "+hp);
			    // The static flag keeps the last choice readable elsewhere; the same value is then
			    // applied to AudioManager.
			    Sip.speakerOn=hp;
			    if (Sip.speakerOn)  ((AudioManager) _context.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(true);
			    else  ((AudioManager) _context.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(false);

    }    
    /**
     * Runs when a media stream is created: saves mode and voice-call volume, switches to
     * MODE_IN_COMMUNICATION on the earpiece with the microphone unmuted, and sets volume to 80% of
     * maximum. The isSetAudioMode guard stops a second stream from overwriting the saved values.
     */
    public void setAudioInCall() {
		Log.e(TAG, "Audio driver ask to set in call"+this.isSetAudioMode);

		if (this.isSetAudioMode == true) return;
		if (this._context == null) return;
	
		double v;
	
		AudioManager myAudioManager = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
	
		/* Save the current audio mode */
		Sip.savedMode = myAudioManager.getMode();
		
		myAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		
		
		/* by default earpiece */
		myAudioManager.setSpeakerphoneOn(false);
		
		myAudioManager.setMicrophoneMute(false);
		
		v = myAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
		
		Sip.savedVolume = myAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		
		myAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, (int) (v * 0.8), 0);
		
		this.isSetAudioMode = true;
	}
    
	/**
	 * Undoes setAudioInCall by restoring the saved volume and mode; it does nothing unless
	 * setAudioInCall has run and not yet been undone.
	 */
	public void unsetAudioInCall() {
		Log.e(TAG, "Audio driver ask to unset in call");

		if (this.isSetAudioMode == false)
			return;
		if (this._context == null)
			return;
	
		AudioManager myAudioManager = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
		
		myAudioManager.setMicrophoneMute(false);
		myAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, this.savedVolume, 0);
		myAudioManager.setMode(this.savedMode);
		
		this.isSetAudioMode = false;
	}

	public void ringing() {
    
	}
	

	
    /* Recorder */    
    private static final int INVALID_RECORD = -1;
    /**
     * recordedCall is INVALID_RECORD while idle and STARTED_RECORD while a recorder runs;
     * startRecording acts only when idle.
     */
    private static final int STARTED_RECORD = 1;
    
    private int recordedCall = INVALID_RECORD;
    
     AudioMediaRecorder _recorder = null;
    /**
     * Recorder and call conference ports, kept for connect_effect_conf.
     */
    int RecorderPortId;
    int callPortID;
    

      
/**
 * Opens a recorder on a file that FileUtils names from the record folder and remote number. It
 * feeds the recorder the given call port and, unless this is a test call, the effect port. With no
 * file available the state stays idle and nothing is recorded.
 */
public void startRecording(AudioMedia am) {
	
		int portid_call;
		int portid_rec;
		
		if (this.recordedCall == INVALID_RECORD) {
			/* start record */

			_recorder = new AudioMediaRecorder();
			String recordFileName = FileUtils.getRecordFileName(calldata.recordFolder,calldata.remotePhonenumber);
			File file = null;
			
			if(recordFileName!= ""){
				file = FileUtils.getRecordFile(recordFileName);
			}
			
			/* Open the output record file */
			if (file != null) {
				_recordFilename = recordFileName;
				this.calldata.recordFilename = recordFileName;
				String path = file.getAbsolutePath();
				try{        

					AudioMedia dev= _ep.audDevManager().getCaptureDevMedia();

					_recorder.createRecorder(path);
					
					portid_call = dev.getPortId();
					// portid_call ends up as the call's port; the capture-device port read just
					// above is overwritten.
					portid_call = am.getPortId();
					portid_rec = _recorder.getPortId();
					RecorderPortId = portid_rec;
					// Audio from the call port goes to the recorder, and for normal calls the
					// effect port's output is added, so the file also gets the processed local
					// voice.
					_mediaPort.connectToCall2(portid_call, portid_rec);
					
					if(_testCall == false){
						_mediaPort.connectToCall2(myConfSlot, portid_rec);
					}
				}catch(Exception e){
					// Nothing is recorded: the recorder is released and no file name is reported.
					Log.d(TAG,String.valueOf(e));
					_recorder.delete();
					_recordFilename = "";
					this.calldata.recordFilename = "";
					return;
				}
                  
				
	    	// Marked as started only after the recorder and its connections are set up.
	    	this.recordedCall = STARTED_RECORD;
			} else {
	    		this.recordedCall = INVALID_RECORD;
	    		Log.w(TAG, "Impossible to write file");
			}
		}
	}

	/**
	 * Releases the recorder if one is running, and always returns the state to idle.
	 */
	public void stopRecording() {

		Log.d(TAG,"Stop recording "+recordedCall);
		if (this.recordedCall == STARTED_RECORD) {
			
			_recorder.delete();
			_recorder=null;

		}
		
		this.recordedCall = INVALID_RECORD;
	}
	

    /* Call */
    public class LanbedexSipCall extends Call {
        LanbedexSipCall(Account acc, int callId){
            super(acc, callId);
        }
        
        /**
         * For each active or remotely held audio media, sends call audio to the sound device at
         * slot 0, sends the sound device through the effect slot into the call, starts recording
         * if requested, and sets Tx and Rx levels. Levels are GT9000_VOL on GT-I9000 or CRESPO
         * devices and 1.0 elsewhere.
         */
        @Override
        public void onCallMediaState(OnCallMediaStateParam prm) {
            Log.d(TAG, "call media state changed");
            CallInfo ci;
            try {
                ci = this.getInfo();
                Log.d(TAG, "on call media state: "+ci.getStateText());
            }
            catch (Exception e) { 
                Log.d(TAG, "on call media state: no state");
                return;
            }
            CallMediaInfoVector mi = ci.getMedia();
            for (int i=0; i<mi.size(); i++) {
            	CallMediaInfo cmi = mi.get(i);
            	pjsua_call_media_status d = cmi.getStatus();
            	
            	Log.d(TAG,"on call media state: "+String.valueOf(i)+","+d);

            	if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO &&
            	        (cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE ||
            	         cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD)) 
            	{
        			AudioMedia m = AudioMedia.typecastFromMedia(this.getMedia(i));
            		// Stored for connect_effect_conf.
            		callPortID = m.getPortId();

        		        // Connect the call to the sound device
        		        _mediaPort.connectToCall2(callPortID, 0);
        	        	Log.d(TAG,"---on call media state: connect callPortID "+String.valueOf(callPortID)+" to "+String.valueOf(0));
        	        	
        		        // Route the sound device through the effect port into the call
        				_mediaPort.connectToCall2(0,myConfSlot);
        				_mediaPort.connectToCall2(myConfSlot, callPortID);
        	        	
        	        	Log.d(TAG,"---on call media state: connect 0 to myConfSlot "+String.valueOf(myConfSlot));
        	        	Log.d(TAG,"---on call media state: connect myConfSlot "+String.valueOf(myConfSlot)+" to callPortID "+String.valueOf(callPortID));
   			        	// startRecording ignores repeats while a recording is running, so a later
   			        	// media-state event does not open a second file.
   			        	if(_record == true){
  				        	startRecording(m);
  			        	}        				
        			
        	    	DB db = new DB(_context);	
        	    	((AudioManager) _context.getSystemService(Context.AUDIO_SERVICE)).getMode();
        	    	db.close();
        			
        			try 
        			{ 
        				if(Build.DEVICE.toUpperCase().startsWith("GT-I9000") || Build.DEVICE.toUpperCase().startsWith("CRESPO")) 
        				{
        					m.adjustTxLevel(GT9000_VOL);
        					m.adjustRxLevel(GT9000_VOL);
        				}
        				else 
        				{
        					m.adjustTxLevel(1.0f);
        					m.adjustRxLevel(1.0f);    					
        				}
        			}
        			catch (Exception e) { 
        			}
            	
            	}
        	}
        }
        
        /**
         * Stream creation and destruction bracket the in-call audio mode set by setAudioInCall and
         * unsetAudioInCall.
         */
        @Override
        public void onStreamCreated(OnStreamCreatedParam prm) {
        	setAudioInCall();
        	lockCpu();						
    	
            Log.d(TAG, "Stream created");
            
        }
        
        @Override
        public void onStreamDestroyed(OnStreamDestroyedParam prm){
            Log.d(TAG, "Stream destroyed");
            unlockCpu();
			unsetAudioInCall();
            
        }
        private  void lockCpu() {
        }

        private  void unlockCpu() {
        }


        
        /**
         * Maps invite states to UI events: CONFIRMED sends CALL_ANSWERED, DISCONNECTED or NULL
         * stops any recording and sends DISCONNECTED, and other states are only logged.
         */
        @Override
        public void onCallState(OnCallStateParam prm) {
            Log.d(TAG, "on call state");
                	Log.d(TAG, "on call state in thread");
                     CallInfo ci;
                     try {
                         ci = getInfo();
                         Log.d(TAG, "on call state: "+ci.getStateText());
                     }
                     catch (Exception e) { 
                         Log.d(TAG, "on call state: no state");
                         return;
                     }

                     if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_EARLY){
                    	 Log.d(TAG, "---------------- early");
                     }
                     else if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED){
                    	 Log.d(TAG, "---------------- confirmed");
                         notifyUI(SipEvent.CALL_ANSWERED);
                     }else if(ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED ||
                    		 ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_NULL){
                    	 Log.d(TAG, "---------------- disconnected");
			              
				           	if(_record == true){
				      			stopRecording();
				           	}
                    	 notifyUI(SipEvent.DISCONNECTED);                 	 
			           	 
                     } else {
                    	 Log.d(TAG, "---------------- default: "+ci.getState());
                     }
         }
    }   


    /**
     * TSMediaPort subclass used as the effect stage; makecall builds one per call, calls init and
     * reads its conference slot.
     */
    public class LanbedexMediaPort extends TSMediaPort
    {
        SWIGTYPE_p_short arrayTemp=null;

		@Override
		public void getBuffer(getBufferEventParam e) {
		}

		@Override
		public void putBuffer(getBufferEventParam e) {
		}
    }


    
    /* Account */
    
    class LanbedexSipAccount extends Account {
    	
    	public AccountConfig cfg;
        LanbedexSipAccount(AccountConfig config) { cfg = config; }

        /**
         * Status 200 broadcasts REGISTERED; any other code broadcasts REGISTER_ERR after choosing
         * a log message. FORBIDDEN reuses the UNAUTHORIZED text, and an unlisted code keeps the
         * generic message.
         */
        @Override
        public void onRegState(OnRegStateParam prm) {
        	Log.d(TAG, "register state");
            int code = prm.getCode().swigValue();
            if (code == pjsip_status_code.PJSIP_SC_OK.swigValue()) 
            {
            	Log.d(TAG, "registration ok");
                notifyUI(SipEvent.REGISTERED);
            } else 
            {
            	String err = "registration error"; 
            	if (code == pjsip_status_code.PJSIP_SC_UNAUTHORIZED.swigValue() )
            		err = "registration error UNAUTHORIZED";
            	if (code == pjsip_status_code.PJSIP_SC_FORBIDDEN.swigValue() )
            		err = "registration error UNAUTHORIZED";
            	if (code == pjsip_status_code.PJSIP_SC_NOT_FOUND.swigValue() )
            		err = "registration error User does not exist";
            	if (code == pjsip_status_code.PJSIP_SC_SERVICE_UNAVAILABLE.swigValue())
            		err = "no internet";
            	                	
                if (code == pjsip_status_code.PJSIP_SC_REQUEST_TIMEOUT.swigValue())
                	err = "registration timeout";

            	Log.d(TAG, err);
            	notifyUI(SipEvent.REGISTER_ERR);
            }
        }
    }


    /**
     * Sends each native log message to standard output; println supplies the line end that
     * initialize strips from the decoration.
     */
    class LanbedexSipLogWriter extends LogWriter {
        @Override
        public void write(LogEntry entry) {
        	System.out.println(entry.getMsg());
        }
    }
    
    // Tx/Rx level used on GT-I9000 / CRESPO devices
    static final float GT9000_VOL = 0.2f;
    
	/**
	 * Connection, media and recording settings handed to initialize. toString lists the server,
	 * transport, port, ICE flag, codec and remote number, but leaves out user and password.
	 */
	public static class CallData implements Serializable {
		private static final long serialVersionUID = 1L;
		public boolean echoCancellation;
		public boolean silenceDetection;
		/**
		 * Used both as the media clock rate and inside the codec string built by initCodecs.
		 */
		public long clockRate;
		public String sipserver;
		public String stunserver;
		public String turnserver;
		public String transport;
		public boolean useIce;
		/**
		 * Local SIP port given to the transport config.
		 */
		public long port;
		public String recordFolder;
		public boolean autoRecord;
		
		public String remotePhonenumber;
		public String recordFilename;
		public String codec;
		public int confSlot;
		public String pwd;
		public String user;
		public boolean useStun;
		
		@Override
		public String toString() {
			return "CallData [sipserver=" + sipserver + ", stunserver="
					+ stunserver + ", turnserver=" + turnserver
					+ ", transport=" + transport + ", useIce=" + useIce
					+ ", port=" + port + ", remotePhonenumber="
					+ remotePhonenumber + ", codec=" + codec + "]";
		}
	}
}
