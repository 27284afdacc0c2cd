/*
 * Drives whole calls on Robolectric: placing a call from the launcher, effects, voice pitch,
 * speaker, network warning, proximity darkening, refusing Back, recording, test calls, holding for
 * a phone call and the balance fetched after a call. Most tests start with
 * TestSupport.answeredCall, whose second and third arguments are the record and test_call flags
 * that MainActivity puts in the intent, and finish with endCall so the next test starts without a
 * call. Asynchronous outcomes are awaited with waitFor, and the static Sip fields give access to
 * the live call's audio.
 */
package com.lanbedex.vcnew;

import static com.lanbedex.vcnew.TestSupport.answeredCall;
import static com.lanbedex.vcnew.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;


import com.lanbedex.sip.Sip;
import com.lanbedex.utils.DB;
import com.lanbedex.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.AudioMediaPlayer;
import org.pjsip.pjsua2.Call;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

/**
 * The application here is TestSupport.RegisteredApp; the tests cast it to SipClientApplication.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestSupport.RegisteredApp.class)
public class CallTest {

	private static AudioMedia callAudio() {
		// The call's first media seen as audio, whose transmitters and levels the tests inspect.
		return AudioMedia.typecastFromMedia(Sip._currentCall.getMedia(0));
	}

	private static void endCall(IncallActivity screen) {
		screen.findViewById(R.id.btnEndCall).performClick();
		// The screen closes asynchronously after the end button, so the test waits for
		// isFinishing.
		waitFor("the call screen to close", screen::isFinishing);
	}

	@Test
	public void callFromLauncherRingsIsAnsweredAndEnds() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((EditText) main.findViewById(R.id.edtNumber)).setText("555 0199");
		((EditText) main.findViewById(R.id.edtName)).setText("Bob");
		main.findViewById(R.id.btnCall).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		// The space typed in the number is gone after cleanNumber.
		assertEquals("5550199", intent.getStringExtra("number"));

		TestSupport.anyMediaPlays();
		IncallActivity screen = Robolectric.buildActivity(IncallActivity.class, intent).setup().get();
		assertEquals("Bob", ((TextView) screen.findViewById(R.id.txtNumber)).getText().toString());
		// Effect buttons stay disabled until the call is answered; once the timer runs, showing
		// "00:0" and a digit, they are enabled.
		assertFalse("effects wait for the answer", screen.findViewById(R.id.btnEffect18).isEnabled());

		waitFor("the timer", () -> ((TextView) screen.findViewById(R.id.lblTime)).getText().toString().startsWith("00:0"));
		assertTrue(screen.findViewById(R.id.btnEffect18).isEnabled());
		endCall(screen);
	}

	@Test
	public void emptyNumberPlacesNoCall() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btnCall).performClick();
		// A blank number field starts no activity.
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void effectButtonPlaysItsSoundIntoTheCall() {
		IncallActivity screen = answeredCall("5550100", 0, 0).get();
		// Effect button 2 is the second name in _effectNames, "bomb".
		screen.findViewById(R.id.btnEffect2).performClick();

		File copied = new File(screen.getFilesDir(), "bomb.wav");
		// The sound is copied to a WAV file in the app's files folder; more than 44 bytes means
		// more than a bare header.
		assertTrue(copied.length() > 44);
		// The newest transmitter into the call's audio is the player the click started.
		AudioMediaPlayer player = (AudioMediaPlayer) callAudio().getTransmitters().get(callAudio().getTransmitters().size() - 1);
		assertEquals(copied.getPath(), player.getFileName());
		endCall(screen);
	}

	@Test
	public void initialVoiceAndSeekBarSetThePitch() {
		IncallActivity screen = answeredCall("5550102", 0, 0).get();
		// The call starts at normal voice, pitch 0.
		assertEquals("normal voice", 0, Sip._mediaPort.getPitch());
		SeekBar seek = (SeekBar) screen.findViewById(R.id.progressVoice);
		// Progress 0 raises the pitch to 5 and progress 2 lowers it to -5.
		seek.setProgress(0);
		assertEquals(5, Sip._mediaPort.getPitch());
		seek.setProgress(2);
		assertEquals(-5, Sip._mediaPort.getPitch());
		endCall(screen);
	}

	@Test
	public void speakerButtonToggles() {
		IncallActivity screen = answeredCall("5550103", 0, 0).get();
		AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
		screen.findViewById(R.id.btnSpeaker).performClick();
		assertTrue(audio.isSpeakerphoneOn());
		screen.findViewById(R.id.btnSpeaker).performClick();
		assertFalse(audio.isSpeakerphoneOn());
		endCall(screen);
	}

	@Test
	public void badNetworkShowsTheWarningAndItsDialog() {
		// The call reports network loss from the start; finally resets it to 0, 0 so later tests
		// are not affected.
		Call.setNetworkLoss(25, 0);
		try {
			IncallActivity screen = answeredCall("5550104", 0, 0).get();
			View warning = screen.findViewById(R.id.btnWarning);
			waitFor("the network check after 3 s", () -> warning.getVisibility() == View.VISIBLE);
			// The loss sets _lastIncallError to 1 and shows the warning button, whose click opens
			// a dialog.
			assertEquals(1, ((SipClientApplication) screen.getApplication())._lastIncallError);
			warning.performClick();
			assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
			endCall(screen);
		} finally {
			Call.setNetworkLoss(0, 0);
		}
	}

	@Test
	public void nearReadingDarkensTheScreenUntilTheMenuTurnsItOff() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		// A maximum range of 5 makes 0 a near reading and 5 a far one.
		shadowOf(proximity).setMaximumRange(5f);
		shadowOf(sensors).addSensor(proximity);
		IncallActivity screen = answeredCall("5550105", 0, 0).get();
		View dark = screen.findViewById(R.id.imgBgProximity);

		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 0f }).build());
		assertEquals(View.VISIBLE, dark.getVisibility());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 5f }).build());
		assertEquals(View.GONE, dark.getVisibility());

		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 0f }).build());
		// The menu item turns darkening off, so the screen stays lit even for the next near
		// reading.
		shadowOf(screen).clickMenuItem(R.id.mnuIncallDarkScreen);
		assertEquals(View.GONE, dark.getVisibility());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 0f }).build());
		assertEquals(View.GONE, dark.getVisibility());
		endCall(screen);
	}

	private static void pressBack(IncallActivity screen) {
		// A full Back press needs both the down and the up event.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backIsRefusedDuringTheCall() {
		ActivityController<IncallActivity> call = answeredCall("5550106", 0, 0);
		IncallActivity screen = call.get();
		pressBack(screen);
		assertFalse(screen.isFinishing());
		// Pausing and resuming the screen must not bring Back handling back.
		call.pause().resume();
		pressBack(screen);
		assertFalse("after leaving the screen and coming back", screen.isFinishing());
		endCall(screen);
	}

	@Test
	public void recordedCallLeavesAWavFileAndALogRow() throws Exception {
		IncallActivity screen = answeredCall("5550107", 1, 0).get();
		// A short wait so the recording holds some audio before the call ends.
		Thread.sleep(200);
		endCall(screen);

		DB db = new DB(screen);
		Cursor log = db.calllogGetLog();
		assertTrue(log.moveToFirst());
		assertEquals("5550107", log.getString(log.getColumnIndex("withnumber")));
		File wav = new File(log.getString(log.getColumnIndex("filename")));
		log.close();
		db.close();
		// The file lands in the default record folder from the settings.
		assertEquals("FunRecordings", wav.getParentFile().getName());
		byte[] header = new byte[44];
		FileInputStream in = new FileInputStream(wav);
		in.read(header);
		in.close();
		assertEquals("RIFF", new String(header, 0, 4, "US-ASCII"));
		// In a 44-byte WAV header, bytes 40 to 43 hold the data size in little-endian order; the
		// three low bytes cover sizes below 16 MB. Header plus data must equal the file length, so
		// the header was completed when recording stopped.
		int dataBytes = (header[40] & 0xff) | (header[41] & 0xff) << 8 | (header[42] & 0xff) << 16;
		assertTrue("the recording holds the call", dataBytes > 0);
		assertEquals(44 + dataBytes, wav.length());
	}

	@Test
	public void testCallIsRecordedOnTheSpeakerAndListedAsTestCall() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btnTestCall).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(1, intent.getIntExtra("test_call", 0));
		// The record flag is taken from the launcher's intent, and test_call is 1.
		IncallActivity screen = answeredCall(intent.getStringExtra("number"), intent.getIntExtra("record", 0), 1).get();
		// A test call turns the speaker on.
		assertTrue(((AudioManager) screen.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
		endCall(screen);

		ListView list = Robolectric.buildActivity(RecordingsActivity.class).setup().get().getListView();
		shadowOf(list).populateItems();
		// The recordings list names the test call "Test call" instead of a contact.
		assertEquals("Test call", ((TextView) list.getChildAt(0).findViewById(R.id.txtContactName)).getText().toString());
	}

	@Test
	public void phoneCallHoldsTheSipCallUntilIdle() {
		IncallActivity screen = answeredCall("5550108", 0, 0).get();
		// Creating the service lets phone-state broadcasts reach the app as its own actions.
		Robolectric.buildService(IncomingCallsService.class).create();
		screen.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
		shadowOf(Looper.getMainLooper()).idle();
		// Ringing holds the call, so both audio levels drop to 0.
		assertEquals(0f, callAudio().getTxLevel(), 0f);
		assertEquals(0f, callAudio().getRxLevel(), 0f);

		screen.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
		// After idle, 200 ms of main-looper time brings the transmit level back to 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(1f, callAudio().getTxLevel(), 0f);
		endCall(screen);
	}

	@Test
	public void balanceFromTheServerAfterTheCallShowsOnTheBuyScreen() {
		TestSupport.SERVER.setBalance(TestSupport.USER, "12.50");
		IncallActivity screen = answeredCall("5550109", 0, 0).get();
		endCall(screen);
		SipClientApplication app = (SipClientApplication) screen.getApplication();
		// The balance is set from a background request, so the test polls for it.
		waitFor("the balance", () -> app._lastBalance == 12.5f);
		PayActivity pay = Robolectric.buildActivity(PayActivity.class).setup().get();
		// The buy screen shows the balance with two decimals, 12.5 as "12.50", above "minutes
		// left".
		assertEquals("12.50\nminutes left", ((TextView) pay.findViewById(R.id.txtTitle)).getText().toString());
	}

	@Test
	public void balanceStaysForAUserThatTheServerDoesNotKnow() throws Exception {
		IncallActivity screen = answeredCall("5550110", 0, 0).get();
		SipClientApplication app = (SipClientApplication) screen.getApplication();
		app._lastBalance = 3.5f;
		DB db = new DB(screen);
		// The user is changed after the call started; the balance request reads it only then, so
		// the server gets a user it does not know.
		db.putString("Timeout", "4712");
		db.close();
		endCall(screen);
		File trace = new File(FileUtils.getLogFileName());
		waitFor("the server's answer", () -> TestSupport.read(trace).contains("balance error"));
		// The unknown user's answer is traced as "balance error" and the earlier balance stays.
		assertEquals(3.5f, app._lastBalance, 0f);
	}
}
