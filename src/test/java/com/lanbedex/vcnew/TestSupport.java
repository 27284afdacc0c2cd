package com.lanbedex.vcnew;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.content.FileProvider;
import android.webkit.WebView;

import appserver.AppServerStandIn;

import com.android.vending.billing.IInAppBillingService;

import com.lanbedex.utils.DB;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

/** What the tests share: an app with an account, waiting for the SIP engine's thread, a call. */
public class TestSupport {
	public static final String USER = "4711";
	/** The app server's stand-in, which the apps of the tests ask for the balance. */
	public static final AppServerStandIn SERVER = startServer();

	private static AppServerStandIn startServer() {
		try {
			return new AppServerStandIn(0);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The app on a device where the user has signed up: the account is in the DB at start. */
	public static class RegisteredApp extends SipClientApplication {
		@Override
		public void onCreate() {
			DB db = new DB(this);
			db.putString("Timeout", USER);
			db.putString("Password", "secret");
			db.putString("BalanceUrl", SERVER.getCreditUrl());
			db.close();
			super.onCreate();
		}
	}

	/** Runs the main looper until cond holds; the SIP engine reports from its own thread. */
	public static void waitFor(String what, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 8000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The host's media player knows no media under Robolectric: let it play any. */
	public static void anyMediaPlays() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** Opens the call screen as the launcher does, and waits until the call is answered. */
	public static ActivityController<IncallActivity> answeredCall(String number, int record, int testCall) {
		anyMediaPlays();
		SipClientApplication app = (SipClientApplication) RuntimeEnvironment.getApplication();
		waitFor("the account to register", app::getSipRegistered);
		Intent intent = new Intent().putExtra("number", number).putExtra("name", "").putExtra("initial_voice", 1)
				.putExtra("record", record).putExtra("test_call", testCall);
		ActivityController<IncallActivity> call = Robolectric.buildActivity(IncallActivity.class, intent).setup();
		waitFor("the call to be answered", () -> call.get().findViewById(R.id.btnEffect1).isEnabled());
		return call;
	}

	public static String read(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), "UTF-8");
		} catch (IOException e) {
			return "";
		}
	}

	/** FileProvider keeps the storage root of the first test; each test has a storage of its own. */
	public static void forgetFileProviderRoots() throws Exception {
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	/** Robolectric's WebView loads nothing and keeps no post: this one keeps the last post. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		public String postedUrl;
		public byte[] postedData;

		@Implementation
		protected void postUrl(String url, byte[] postData) {
			postedUrl = url;
			postedData = postData;
		}
	}

	public static List<String> ownedItems(IInAppBillingService billing, String packageName) {
		try {
			return billing.getPurchases(3, packageName, "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
		} catch (RemoteException e) {
			throw new RuntimeException(e);
		}
	}
}
