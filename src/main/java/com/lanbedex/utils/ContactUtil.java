/*
 * Lets an activity fill a number field and a name field from a contact the user picks.
 * selectContact stores the activity, the fields and the request code, then launches the picker.
 * The activity must pass its onActivityResult through to this object's method, which reads the
 * contact's name and phone numbers. One number goes straight into the field; several open a choice
 * dialog, and a click on it writes the chosen number.
 */
package com.lanbedex.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;

public class ContactUtil {
	
	/**
	 * Request code sent with the pick intent; replies that carry any other code are ignored.
	 */
	protected int											_resultID		= 0;
	
	protected Activity									_activity		= null;
	protected EditText									_edt			= null;
	protected EditText									_edtName		= null;
	/**
	 * Numbers of the last picked contact, shared with the dialog's click handler, which indexes
	 * into this list.
	 */
	protected ArrayList<CharSequence>	phones			= new ArrayList<CharSequence>();
	
	public void selectContact(View view, int resultID, Activity activity, EditText edt, EditText edtName) {
		_resultID = resultID;
		_activity = activity;
		_edt = edt;
		_edtName = edtName;
		Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		activity.startActivityForResult(i, resultID);
	}
	
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && reqCode == _resultID) {
			Cursor c = null;
			try {
				Uri uri = data.getData();
				String oldName = "" + _edtName.getText();
				
				// managed by the activity, so it is not closed here
				Cursor contactCursor = _activity.managedQuery(uri, null, null, null, null);
				if (contactCursor.moveToFirst()) {
					String name = contactCursor
					    .getString(contactCursor.getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME));
					_edtName.setText(name);
				}
				
				// The picked URI ends with the contact's ID, which is used to filter the phone
				// rows by CONTACT_ID.
				String id = uri.getLastPathSegment();
				c = _activity.getContentResolver().query(Phone.CONTENT_URI, null,
				    Phone.CONTACT_ID + " = ?", new String[] {
					id
				}, null);
				int phoneNrCol = c.getColumnIndex(Phone.NUMBER);
				
				phones = new ArrayList<CharSequence>();
				while (c.moveToNext()) {
					String phoneNr = c.getString(phoneNrCol);
					phones.add(phoneNr);
				}
				// With no numbers the number field is left unchanged, though the name may already
				// have been set above.
				if (phones.size() == 1) {
					String coreNumber = cleanNumber("" + phones.get(0));
					
					_edt.setText(coreNumber);
					// Places the text cursor after the last digit.
					_edt.setSelection(coreNumber.length(), coreNumber.length());
				} else if (phones.size() > 1) {
					showSelectPhoneDialog();
				}
			} catch (Exception e) {
				Log.e("ContactUtil", "reading the picked contact failed", e);
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
	}
	
	protected void showSelectPhoneDialog() {
		CharSequence[] items = new CharSequence[phones.size()];
		for (int i = 0; i < phones.size(); i++) {
			items[i] = phones.get(i);
		}
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(_activity)
		    .setTitle("Select a phone");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String coreNumber = cleanNumber("" + phones.get(which));
				
				_edt.setText(coreNumber);
				_edt.setSelection(coreNumber.length(), coreNumber.length());
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Keeps only digits, e.g. "+1 (555) 010-2030" gives "15550102030"; the leading plus is dropped
	 * too.
	 */
	public static String cleanNumber(String orignumber) {
		return orignumber.replaceAll("[^\\d]", "");
		
	}
}
