/*
 * Routes button clicks by view id. The contacts button hands both text fields to ContactUtil,
 * whose picker result comes back through onActivityResult; the call and test-call buttons go
 * through startCall, which packs the number, name, chosen voice and the record and test flags into
 * the extras that IncallActivity reads; the other buttons open their screens.
 */
package com.lanbedex.vcnew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.lanbedex.utils.ContactUtil;

/**
 * Launcher screen: the number to call, the initial voice and the way to the other screens.
 */
public class MainActivity extends Activity {
	/**
	 * Request code for the contact picker, matched again when its result arrives.
	 */
	private static final int RC_PICK_CONTACT = 1;
	private static final String TEST_CALL_NUMBER = "500000000";

	protected ContactUtil _contactUtil = new ContactUtil();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
	}

	public void clickHandler(View view) {
		switch (view.getId()) {
		case R.id.btnContacts:
			_contactUtil.selectContact(view, RC_PICK_CONTACT, this, (EditText) findViewById(R.id.edtNumber),
					(EditText) findViewById(R.id.edtName));
			break;
		case R.id.btnCall:
			// cleanNumber strips the typed number, so "555 0199" goes out as "5550199"; a number
			// that cleans to empty starts no call.
			String number = ContactUtil.cleanNumber("" + ((EditText) findViewById(R.id.edtNumber)).getText());
			if (!number.isEmpty()) {
				startCall(number, "" + ((EditText) findViewById(R.id.edtName)).getText(), false);
			}
			break;
		case R.id.btnTestCall:
			startCall(TEST_CALL_NUMBER, "", true);
			break;
		case R.id.btnRecordings:
			startActivity(new Intent(this, RecordingsActivity.class));
			break;
		case R.id.btnBuy:
			startActivity(new Intent(this, PayActivity.class));
			break;
		case R.id.btnAbout:
			startActivity(new Intent(this, AboutActivity.class));
			break;
		}
	}

	protected void startCall(String number, String name, boolean testCall) {
		RadioGroup voice = (RadioGroup) findViewById(R.id.grpVoice);
		int checked = voice.getCheckedRadioButtonId();
		// Higher maps to 0, lower to 2, and normal or no selection to 1.
		int initialVoice = checked == R.id.radHigher ? 0 : (checked == R.id.radLower ? 2 : 1);

		Intent intent = new Intent(this, IncallActivity.class);
		intent.putExtra("number", number);
		intent.putExtra("name", name);
		intent.putExtra("initial_voice", initialVoice);
		// Record and test flags travel as ints, 1 or 0, not as booleans.
		intent.putExtra("record", ((CheckBox) findViewById(R.id.chkRecord)).isChecked() ? 1 : 0);
		intent.putExtra("test_call", testCall ? 1 : 0);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is passed on without checking requestCode, leaving ContactUtil to match
		// RC_PICK_CONTACT.
		_contactUtil.onActivityResult(requestCode, resultCode, data);
	}
}
