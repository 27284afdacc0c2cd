/*
 * Keeps one broadcast receiver registered from onCreate to onDestroy and turns phone-state changes
 * into the app's own broadcasts. RINGING becomes ACTION_RINGING_RECEIVED, OFFHOOK becomes
 * ACTION_INCOMING_CALL_RECEIVED and IDLE becomes ACTION_INCOMING_CALL_CLOSED. New outgoing call
 * broadcasts are also received, but nothing is rebroadcast for them. The service cannot be bound;
 * onBind returns null.
 */
package com.lanbedex.vcnew;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

public class IncomingCallsService extends Service {
	  @Override
	  public void onCreate() {
	      Log.d("IncomingCallsService", "created service");

		  registerPhoneStateReceiver();	      
	  }

	  @Override
	  public void onDestroy() {
		  Log.d("IncomingCallsService", "stop service");
		  // Unregisters the receiver stored by registerPhoneStateReceiver, then drops the
		  // reference.
		  unregisterReceiver(TelStatReceiver);
		  TelStatReceiver = null;
	  }

	  @Override
	  public IBinder onBind(Intent intent) {
	    return null;
	  }
	  
	  public static final String ACTION_RINGING_RECEIVED = "com.intcalls.ringing_received";
	  public static final String ACTION_INCOMING_CALL_CLOSED = "com.intcalls.incomingcall_closed";
	  public static final String ACTION_INCOMING_CALL_RECEIVED = "com.intcalls.incomingcall_received";
	  /**
	   * Static, so onCreate and onDestroy share this one reference.
	   */
	  private static BroadcastReceiver TelStatReceiver;

	  // Listens for phone state changes and rebroadcasts them as the app's own actions
	  private void registerPhoneStateReceiver()
	  {

	      TelStatReceiver = new BroadcastReceiver() 
	      {
	    	  	
				private static final String ACTION_IN 	= TelephonyManager.ACTION_PHONE_STATE_CHANGED;
				private static final String ACTION_OUT 	= Intent.ACTION_NEW_OUTGOING_CALL;
				
				String state;
				Bundle bundle;

				@Override
				public void onReceive(Context context, Intent intent) 
				{		
					if(intent.getAction().equals(ACTION_IN)) 
					{
						// A phone-state broadcast without extras is ignored.
						if ((bundle = intent.getExtras()) == null)
							return;
				
						state = bundle.getString(TelephonyManager.EXTRA_STATE);
						
						// States other than the three checked below send nothing.
						if(state.equals(TelephonyManager.EXTRA_STATE_RINGING)) 
						{
							Log.d("IncomingCallsService", "ringing");
							Intent inCallIntent = new Intent();
							inCallIntent.setAction(ACTION_RINGING_RECEIVED);
							context.sendBroadcast(inCallIntent);

						} 
						else if(state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) 
						{	
							Log.d("IncomingCallsService", "offhook");
						    
						    Intent inCallIntent = new Intent();
							inCallIntent.setAction(ACTION_INCOMING_CALL_RECEIVED);
							context.sendBroadcast(inCallIntent);

							
						}
						else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) 
						{
							Log.d("IncomingCallsService", "idle");
						    
						    Intent inCallIntent = new Intent();
							inCallIntent.setAction(ACTION_INCOMING_CALL_CLOSED);
							context.sendBroadcast(inCallIntent);
						}
					}
					else if(intent.getAction().equals(ACTION_OUT)) 
					{
						// For outgoing calls it only stores the extras in the field; no broadcast
						// follows.
						bundle = intent.getExtras();
					}
				}
	          
	      };
	      // The filter matches both actions that onReceive checks.
	      IntentFilter intentFilter = new IntentFilter();
	      intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
	      intentFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
	      registerReceiver(TelStatReceiver, intentFilter);
	  }
	}
