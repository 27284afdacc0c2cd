/*
 * Robolectric tests that drive the app's screens from outside and check what they show and start:
 * the recordings list, the about screen's support mail, the PayPal page, the buy screen with and
 * without a billing service, and filling the call fields from a picked contact. Each test runs in
 * TestSupport.RegisteredApp, so an account is stored before the app starts. Contacts come from
 * ContactsProvider, registered under the contacts authority. Billing comes from
 * BillingServiceStandIn, whose binder the shadow application hands out on bind. The played and
 * attached files are checked as content URIs of the app's provider.
 */
package com.lanbedex.vcnew;

import static com.lanbedex.vcnew.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.android.vending.billing.IInAppBillingService;
import com.lanbedex.utils.DB;
import com.lanbedex.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestSupport.RegisteredApp.class)
public class ScreensTest {

	@Before
	public void storageOfThisTest() throws Exception {
		// Runs before each test, so the play and mail URIs asserted below are built from this
		// test's storage folder and not from one cached by an earlier test.
		TestSupport.forgetFileProviderRoots();
	}

	/**
	 * Makes an empty file in the FunRecordings storage folder, the folder whose content URI the
	 * play test expects; if the file already exists it is left as it is.
	 */
	private static File recording(String name) throws Exception {
		File file = new File(FileUtils.getStorageSubFolder("FunRecordings"), name);
		file.createNewFile();
		return file;
	}

	@Test
	public void recordingsListNewestFirstPlaysAndDeletes() throws Exception {
		ActivityController<RecordingsActivity> controller = Robolectric.buildActivity(RecordingsActivity.class).setup();
		RecordingsActivity screen = controller.get();
		// With no call logs yet, the empty-list label shows.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.txtNoRecordings).getVisibility());

		File older = recording("older.wav");
		File newer = recording("newer.wav");
		DB db = new DB(screen);
		db.calllogAddLog("Ann", "5550001", older.getPath(), 65, "Ann");
		// The pause keeps the two logs apart, so newer.wav, added second, is expected as the first
		// row.
		Thread.sleep(5);
		// An empty name makes the row show the number: the first row is asserted as "5550002".
		db.calllogAddLog("", "5550002", newer.getPath(), 7, null);
		db.close();
		// The rows were added after setup, so the screen is paused and resumed before its list is
		// read.
		controller.pause().resume();

		ListView list = screen.getListView();
		// Makes the shadow build the list's child views so that getChildAt returns rows.
		shadowOf(list).populateItems();
		assertEquals(View.GONE, screen.findViewById(R.id.txtNoRecordings).getVisibility());
		View first = list.getChildAt(0);
		assertEquals("5550002", ((TextView) first.findViewById(R.id.txtContactName)).getText().toString());
		// Lengths are in seconds: 7 gives "07 sec", and 65 = 1 min 5 s gives "01:05 min".
		assertEquals("07 sec", ((TextView) first.findViewById(R.id.txtLength)).getText().toString());
		assertEquals("01:05 min", ((TextView) list.getChildAt(1).findViewById(R.id.txtLength)).getText().toString());

		first.findViewById(R.id.imgPlay).performClick();
		Intent play = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		// The URI is the provider's authority, then the "external" root, then the file's path
		// under storage.
		assertEquals("content://com.lanbedex.vcnew.provider/external/FunRecordings/newer.wav", play.getData().toString());

		first.findViewById(R.id.imgDelete).performClick();
		// The file is removed only after the confirmation dialog's positive button.
		assertTrue(newer.exists());
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work queued on the main looper, so the deletion and the list refresh are done
		// before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(newer.exists());
		// Only older.wav's row is left.
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void aboutShowsUserIdAndMailsSupportWithTheTraceLog() {
		ResolveInfo mailApp = new ResolveInfo();
		mailApp.activityInfo = new ActivityInfo();
		mailApp.activityInfo.packageName = "com.example.mail";
		mailApp.activityInfo.name = "com.example.mail.Compose";

		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals(TestSupport.USER, ((TextView) about.findViewById(R.id.txtUserID)).getText().toString());
		about.findViewById(R.id.btnSupport).performClick();
		// With no mail app installed, the support button still starts an activity, and the SENDTO
		// intent travels inside it as EXTRA_INTENT.
		Intent noMailApp = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, noMailApp.getAction());

		// From here on the mailto intent resolves to mailApp, so the second click's wrapped intent
		// names its component.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@mail.example", null)), mailApp);
		about.findViewById(R.id.btnSupport).performClick();

		Intent mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(new ComponentName("com.example.mail", "com.example.mail.Compose"), mail.getComponent());
		ArrayList<Uri> attached = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// The trace log is attached as a content URI under the funlog folder.
		assertEquals("content://com.lanbedex.vcnew.provider/external/funlog/log.txt", attached.get(0).toString());
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains(TestSupport.USER));
	}

	@Test
	@Config(shadows = TestSupport.PostingWebView.class)
	public void payPalPagePostsTheButtonAndReturnsOkAfterTheReturnUrl() {
		((SipClientApplication) RuntimeEnvironment.getApplication())._pricePlan = 2;
		Intent intent = new Intent().putExtra("user", TestSupport.USER).putExtra("price", "5");
		WebPayActivity page = Robolectric.buildActivity(WebPayActivity.class, intent).setup().get();
		WebView web = (WebView) page.findViewById(R.id.webview);
		TestSupport.PostingWebView shadow = Shadow.extract(web);
		assertEquals("https://www.paypal.com/cgi-bin/webscr", shadow.postedUrl);
		// The body carries the button id for price "5" and the user in custom.
		assertEquals("hosted_button_id=PAYPAL_BUTTON_ID_5&cmd=_s-xclick&custom=" + TestSupport.USER, new String(shadow.postedData));

		// This acts as PayPal redirecting to the return URL. Only after that does the back key
		// finish the page with RESULT_OK.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://pay.example/pp_return_form_complete_android.php");
		page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(page.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
	}

	@Test
	public void buyScreenWithoutBillingServiceBuysThroughPayPal() {
		SipClientApplication app = (SipClientApplication) RuntimeEnvironment.getApplication();
		app._pricePlan = 2;
		PayActivity pay = Robolectric.buildActivity(PayActivity.class).setup().get();
		// No billing service is registered in this test, so billing is not supported and the buy
		// buttons fall back to the PayPal page.
		assertFalse(pay._inAppBillingSupported);
		assertEquals("You are out of minutes", ((TextView) pay.findViewById(R.id.txtTitle)).getText().toString());
		// Under plan 2, the second plan shows 15 minutes, and buying it sends price "5" to the
		// PayPal page.
		assertEquals("15\nMinutes", ((TextView) pay.findViewById(R.id.lblPlan2)).getText().toString());

		pay.findViewById(R.id.btnBuy2).performClick();
		Intent web = shadowOf(pay).getNextStartedActivity();
		assertEquals(WebPayActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(TestSupport.USER, web.getStringExtra("user"));
		assertEquals("5", web.getStringExtra("price"));
	}

	@Test
	public void buyScreenWithBillingServiceConsumesWhatWasBought() throws Exception {
		// The action and package must match what the app binds to, or neither registration below
		// applies.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo play = new ResolveInfo();
		play.serviceInfo = new ServiceInfo();
		play.serviceInfo.packageName = "com.android.vending";
		play.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(bind, play);
		BillingServiceStandIn service = Robolectric.buildService(BillingServiceStandIn.class).create().get();
		IBinder binder = service.onBind(bind);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", play.serviceInfo.name), binder);
		// The purchase exists before PayActivity starts, so the screen finds it among the owned
		// items and consumes it.
		service.givePurchase("com.lanbedex.vcnew.0515", "order-1", "token-1", "");

		PayActivity pay = Robolectric.buildActivity(PayActivity.class).setup().get();
		assertTrue(pay._inAppBillingSupported);
		IInAppBillingService billing = IInAppBillingService.Stub.asInterface(binder);
		// Consumption may finish off the main thread, so the owned items are polled until the list
		// is empty.
		waitFor("the purchase to be consumed",
				() -> TestSupport.ownedItems(billing, pay.getPackageName()).isEmpty());
	}

	private static ContactsProvider contacts() {
		// The app's contact queries under ContactsContract.AUTHORITY reach this provider.
		return Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
	}

	/** The phone's contacts, which Robolectric lacks: Ann has one number, Bob two. */
	public static class ContactsProvider extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// A contacts/<id> URI gives one display name: id "1" is Ann, and any other id is Bob.
			if (uri.getPathSegments().get(0).equals("contacts")) {
				MatrixCursor contact = new MatrixCursor(new String[] { PhoneLookup.DISPLAY_NAME });
				contact.addRow(new Object[] { uri.getLastPathSegment().equals("1") ? "Ann" : "Bob" });
				return contact;
			}
			// Any other URI is read as the phone query, keyed by the first selection argument.
			// Every contact has the first number, and contact "2" also has a second one.
			MatrixCursor phones = new MatrixCursor(new String[] { Phone.NUMBER });
			phones.addRow(new Object[] { "+1 (555) 010-0001" });
			if (args[0].equals("2")) {
				phones.addRow(new Object[] { "+44 20 7946 0002" });
			}
			return phones;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static MainActivity pickContact(String id) {
		contacts();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btnContacts).performClick();
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(Contacts.CONTENT_URI, id)));
		return main;
	}

	@Test
	public void pickedContactWithOneNumberFillsBothFields() {
		MainActivity main = pickContact("1");
		// Only the digits of "+1 (555) 010-0001" are kept, giving "15550100001".
		assertEquals("15550100001", ((EditText) main.findViewById(R.id.edtNumber)).getText().toString());
		assertEquals("Ann", ((EditText) main.findViewById(R.id.edtName)).getText().toString());
	}

	@Test
	public void pickedContactWithSeveralNumbersOffersThem() {
		MainActivity main = pickContact("2");
		ShadowAlertDialog choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Bob has two numbers, so a list dialog offers them instead of filling the fields.
		assertEquals(2, choice.getItems().length);
		choice.clickOnItem(1);
		// Item 1 is "+44 20 7946 0002", which fills the field as "442079460002".
		assertEquals("442079460002", ((EditText) main.findViewById(R.id.edtNumber)).getText().toString());
	}
}
