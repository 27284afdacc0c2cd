/*
 * Runs the About screen. clickHandler sends each button's view id to an action: open the tutorial
 * page, the store listing or a web page, share a text, email support with the log file, or close.
 * _db is opened in onCreate and read in onResume to show the stored "Timeout" value.
 */
package com.lanbedex.vcnew;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import com.lanbedex.utils.DB;
import com.lanbedex.utils.FileUtils;
import com.lanbedex.utils.ServerApi;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AboutActivity extends Activity {
	
	private static final String TAG = "tagvc";
	protected DB _db;
	protected ServerApi _serverApi = new ServerApi();
    protected ProgressDialog _progressDlg;

	@Override 
	public void onCreate(Bundle savedInstanceState)
	{ 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vcnew_about);
		_db = new DB(getApplicationContext());
	} 

	@Override
	protected void onResume() {

		super.onResume();
		
		SipClientApplication.logTrace("About screen");
				
		TextView txtUserID = (TextView) findViewById(R.id.txtUserID);
		
		// Reads the value again on each resume, so it is current after returning from other
		// screens; if the key is absent, the field shows an empty string.
		String sTimeout = _db.getString("Timeout", "");

		txtUserID.setText(sTimeout);
		
	}
	
	/**
	 * Ids not listed in the switch are ignored.
	 */
	public void clickHandler(View view)
	{ 
		switch (view.getId())
		{ 
			case R.id.btnLanbedex: lanbedexClicked();
				break;
			case R.id.btnRateUs: rateusClicked();
				break;
			case R.id.btnShare: smsFriend();
				break;
			case R.id.btnSupport: emailSupport();
				break;
			case R.id.btnHelp: helpClicked();
				break;
			case R.id.btnBack:  finish();
				break;
		}
	}
	
	protected void helpClicked()
	{
		SipClientApplication.logTrace("help clicked");
		Intent ie = new Intent(Intent.ACTION_VIEW, 
                Uri.parse(ServerApi.TUTORIAL_URL));
		startActivity(ie);

	}

	protected void rateusClicked() 
	{		
		SipClientApplication.logTrace("rate us clicked");
		// Tries the store app's market scheme first and falls back to the web listing when no
		// activity handles it.
		Uri uri = Uri.parse("market://details?id=" + getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try 
		{
		   startActivity(goToMarket);
		   
		} catch (ActivityNotFoundException e) 
		{
		   startActivity(new Intent(Intent.ACTION_VIEW,
		   Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
		}		
		
	}

	protected void lanbedexClicked()
	{
		SipClientApplication.logTrace("more by lanbedex");
		Intent ie = new Intent(Intent.ACTION_VIEW, 
                Uri.parse("http://www.apps.example/vcnew/morevc"));
		
		startActivity(ie);
		
	}

	protected void facebookClicked()
	{
		SipClientApplication.logTrace("facebook lanbedex");
		String url = "https://www.facebook.com/example";
		Intent ie = new Intent(Intent.ACTION_VIEW, 
                Uri.parse(url));
		
		startActivity(ie);
						
	}
	
	protected void smsFriend()
	{
		SipClientApplication.logTrace("send sms");
		String sms_letter = getString(R.string.share_text);
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("text/*");
		share.putExtra(Intent.EXTRA_TEXT, sms_letter);
		startActivity(Intent.createChooser(share, "Sharing..."));
		
	}

	/**
	 * Builds the subject from the app name, version, support text, stored Timeout and SelPrefix.
	 * Version "2.1", Timeout "12345" and prefix "44" give "<app name> 2.1 <support text> 12345
	 * (+44)".
	 */
	protected void emailSupport()
	{
		SipClientApplication.logTrace("email support");
		
		// Uses its own DB instance, closed right after the two reads, rather than _db.
		DB sipdb = new DB( getApplicationContext() );
		String timeout = sipdb.getString("Timeout", "");
		String selPrefix = sipdb.getString("SelPrefix", "");
		sipdb.close();
		
		String versionName = "";
		
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = pi.versionName;
			
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		String subject = "" +
							getString(R.string.app_name) + 
							" " + 
							versionName +
							" " + 
							getString(R.string.about_support_text) + 
							" " +
							timeout +
							" (+" + selPrefix + ")";

		// The authority must match a FileProvider declared in the app manifest, or getUriForFile
		// throws. The URI is computed on every version but is used only in the API 23+ branch.
		Uri uri = FileProvider.getUriForFile(AboutActivity.this, "com.lanbedex.vcnew.provider", new File(FileUtils.getLogFileName()));
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
		{
		// offer every mail app as a SEND_MULTIPLE target so the log file is attached
		List<Uri> attachments = new ArrayList<Uri>(); 
		attachments.add(uri);
		String uriEmail = "support@mail.example";
		
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", uriEmail, null));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		
		// Asking which activities handle a mailto SENDTO gives the list of mail apps; each then
		// gets an explicit SEND_MULTIPLE intent that can carry the attachment.
		List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(emailIntent, 0);

		List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
		for (ResolveInfo resInfo : resInfoList) {
			String packageName = resInfo.activityInfo.packageName;
			Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			ComponentName componentName = new ComponentName(resInfo.activityInfo.packageName, resInfo.activityInfo.name);
			intent.setComponent(componentName);
			intent.putExtra(Intent.EXTRA_EMAIL, new String[]{uriEmail});
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			// The cast holds because attachments was created as an ArrayList.
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<? extends Parcelable>) attachments);
			intentList.add(new LabeledIntent(intent, packageName, resInfo.loadLabel(getPackageManager()), resInfo.icon));
		}
		
		// The last target becomes the chooser's main intent and the rest are offered beside it.
		// With no app that handles mailto, the chooser gets the plain mail intent and tells the
		// user that no app can send it.
		Intent chooser = Intent.createChooser(intentList.isEmpty() ? emailIntent : intentList.remove(intentList.size() -1 ), "Send email with attachments...");
		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new LabeledIntent[intentList.size()]));
		startActivity(chooser);
		}
		else
		{
			Intent i = new Intent(Intent.ACTION_SEND);
			
			i.putExtra(Intent.EXTRA_EMAIL  , new String[]{"support@mail.example"});
		    i.putExtra(Intent.EXTRA_SUBJECT, subject);
		    i.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + FileUtils.getLogFileName()));
		    // The "plain/text" type decides which apps the system offers for this send.
		    i.setType("plain/text");
	
			startActivity(i);		
		}
		
	}
	
}
