/*
 * Exercises the app on Robolectric with no account set up: start-up without registration,
 * restarting the Sip engine, a database upgrade, the trace log, the ServerApi fetch helpers
 * against a local HTTP server, and the shipped number-format rules. The HTTP test stops its server
 * in finally.
 */
package com.lanbedex.vcnew;

import static com.lanbedex.vcnew.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.lanbedex.sip.Sip;
import com.lanbedex.utils.DB;
import com.lanbedex.utils.FileUtils;
import com.lanbedex.utils.IFutureCallback;
import com.lanbedex.utils.NumberFormatDB;
import com.lanbedex.utils.NumberFormatRule;
import com.lanbedex.utils.ServerApi;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The app as installed, without an account. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Test
	public void withoutAccountTheCallScreenClosesUnregistered() {
		SipClientApplication app = (SipClientApplication) RuntimeEnvironment.getApplication();
		// Idling the main looper delivers the broadcasts queued by Sip start-up; with the default
		// empty user the app stays unregistered.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(app.getSipRegistered());

		Intent intent = new Intent().putExtra("number", "5550111").putExtra("name", "");
		IncallActivity screen = Robolectric.buildActivity(IncallActivity.class, intent).setup().get();
		// The call screen finishes itself at once when Sip is not registered, and a toast says so.
		assertTrue(screen.isFinishing());
		assertEquals("sip not registered - trying to reconnect", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sipStartsAgainAfterItWasDestroyed() {
		SipClientApplication app = (SipClientApplication) RuntimeEnvironment.getApplication();
		app.getSip().destroy(true);
		// Clearing the recorded broadcasts makes the first one after initialize the one to check.
		shadowOf(app).clearBroadcastIntents();
		app.getSip().initialize(app.getCallData());
		assertEquals(Sip.SipEvent.INITIALIZED, shadowOf(app).getBroadcastIntents().get(0).getSerializableExtra("sipevent"));
	}

	@Test
	public void upgradedDatabaseKeepsTheCallLogAndStartsTheSettingsAnew() {
		DB old = new DB(RuntimeEnvironment.getApplication(), "upgrade", null, 1);
		old.putString("SipPort", "5061");
		old.calllogAddLog("Ann", "5550001", "/sdcard/FunRecordings/a.wav", 5, "Ann");
		old.close();

		// Opening the same database at version 2 runs the upgrade: the saved port is gone, so the
		// default comes back, while the call-log row stays.
		DB upgraded = new DB(RuntimeEnvironment.getApplication(), "upgrade", null, 2);
		assertEquals("5060", upgraded.getString("SipPort", "5060"));
		Cursor log = upgraded.calllogGetLog();
		assertEquals(1, log.getCount());
		log.close();
		upgraded.close();
	}

	@Test
	public void traceLinesLandInTheLogThatSupportGets() {
		SipClientApplication.logTrace("first line");
		SipClientApplication.logTrace("second line");
		String log = TestSupport.read(new File(FileUtils.getLogFileName()));
		// The pattern needs both lines in call order, each ended by a newline and the second at
		// the very end, so logTrace appends rather than overwrites.
		assertTrue(log.matches("(?s).*first line\n.*second line\n"));
	}

	private static HttpServer server(String path, String body) throws Exception {
		// Port 0 lets the system choose a free loopback port, read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext(path, exchange -> {
			String form = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			// The posted form replaces FORM in the answer; its ampersands are escaped so that the
			// XML still parses.
			byte[] answer = body.replace("FORM", form.replace("&", "&amp;")).getBytes("UTF-8");
			exchange.sendResponseHeaders(200, answer.length);
			OutputStream out = exchange.getResponseBody();
			out.write(answer);
			out.close();
		});
		server.start();
		return server;
	}

	@Test
	public void serverCallsReadTheStringListsAndReportFailures() throws Exception {
		HttpServer server = server("/list", "<resources><string>0</string><string/><string>FORM</string></resources>");
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			// A plain fetch posts no form, so FORM becomes empty; with the self-closing string
			// that gives three items.
			assertEquals(Arrays.asList("0", "", ""), ServerApi.fetchArray(url + "/list"));
			// An unknown path gets the server's 404 and the helper returns null.
			assertNull("a failed fetch", ServerApi.fetchArray(url + "/missing"));

			int size = ServerApi.fetchString(url + "/list").length();
			// The stream fetch succeeds when the expected size equals the body length; one byte
			// more fails.
			assertTrue(ServerApi.fetchStream(url + "/list", size, new ByteArrayOutputStream()));
			assertFalse(ServerApi.fetchStream(url + "/list", size + 1, new ByteArrayOutputStream()));

			AtomicReference<Object> answer = new AtomicReference<Object>();
			IFutureCallback<List<String>> callback = new IFutureCallback<List<String>>() {
				public void futureCallbackSuccess(int requestCode, List<String> result) {
					answer.set(result);
				}

				public void futureCallbackError(int requestCode, int errorCode, Object data) {
					answer.set(errorCode);
				}
			};
			List<NameValuePair> form = Arrays.<NameValuePair>asList(new BasicNameValuePair("phone", "47 11"), new BasicNameValuePair("tip", "9"));
			new ServerApi().fetchSSLArrayAsync(RuntimeEnvironment.getApplication(), form, true, url + "/list", 0, callback);
			// The callback comes from another thread, so the test polls for it.
			waitFor("the posted form's answer", () -> answer.get() != null);
			// The form arrives URL-encoded, the space in "47 11" as a plus.
			assertEquals(Arrays.asList("0", "", "phone=47+11&tip=9"), answer.get());

			answer.set(null);
			new ServerApi().fetchSSLArrayAsync(RuntimeEnvironment.getApplication(), form, true, url + "/missing", 0, callback);
			waitFor("the failed request's answer", () -> answer.get() != null);
			// A failed async request reports error code -1.
			assertEquals(-1, answer.get());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void numberFormatRulesComeFromTheShippedAsset() throws Exception {
		// the folder that a device has for the app's databases
		new File("/data/data/com.lanbedex.vcnew/databases/").mkdirs();
		// Deleting any earlier copy makes createDataBase write the database anew from the asset.
		new File("/data/data/com.lanbedex.vcnew/databases/format_rules").delete();
		NumberFormatDB rules = new NumberFormatDB(RuntimeEnvironment.getApplication());
		rules.createDataBase();
		rules.openDataBase();
		NumberFormatRule israel = rules.getFormatRule(972);
		assertEquals(Arrays.asList("00", "012", "013", "014"), israel.getIntlPrefixes());
		// A prefix with no rule gives null.
		assertNull(rules.getFormatRule(999));
		rules.close();
	}
}
