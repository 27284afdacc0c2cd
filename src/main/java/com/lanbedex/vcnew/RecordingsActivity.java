/*
 * Shows call recordings as a list from the cursor returned by db.calllogGetLog(), and lets the
 * user play, share or delete each one. Each onResume rebuilds the list through populateList. That
 * method reloads the cursor, fills the parallel _files, _titles and _ids arrays in cursor order,
 * and binds rows with a custom ViewBinder. Row buttons and row taps look up the file path in
 * _files by cursor position, so those arrays must stay aligned with the cursor rows. Play and
 * share pass the file to other apps through a FileProvider content URI, and a confirmed delete
 * refreshes the list afterwards.
 */
package com.lanbedex.vcnew;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbedex.utils.DB;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RecordingsActivity extends ListActivity {
    /**
     * Parallel lists filled in cursor order by populateList, so index i of each refers to the same
     * recording as cursor row i.
     */
    protected ArrayList<CharSequence> _files = new ArrayList<CharSequence>();
    protected ArrayList<CharSequence> _titles = new ArrayList<CharSequence>();
    protected ArrayList<Integer> _ids = new ArrayList<Integer>();
    private DB db;
    private Cursor cursor;
    private SimpleCursorAdapter adapter;
    private ListView list;
    private static final String TAG = "RecordingActivity";
    /**
     * Both formats are set in onCreate and used by the row binder to render the call time.
     */
    private static DateFormat TIME_FORMAT;
    private static DateFormat DATE_FORMAT;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The formats follow the device locale and the user's 12/24-hour setting, which is why
        // they are read from the context here rather than fixed.
        DATE_FORMAT = android.text.format.DateFormat
                .getMediumDateFormat(getApplicationContext());
        TIME_FORMAT = android.text.format.DateFormat
                .getTimeFormat(getApplicationContext());
        setContentView(R.layout.recordings);        
        list = getListView();
        // The db object lives for the whole activity and is closed in onDestroy.
        db = new DB(getApplicationContext());
    }
    @Override
    protected void onResume() {
        // Rebuilding on every resume picks up recordings added or removed while the screen was
        // hidden.
        super.onResume();
        populateList();
    }
    /**
     * Can be called repeatedly, for example after a delete, because it first clears the arrays and
     * replaces the cursor.
     */
    private void populateList() {
        // Clearing first keeps repeated calls from appending duplicate entries.
        _files.clear();
        _titles.clear();
        _ids.clear();

        // The previous list's cursor is released before the new one takes its place.
        if (cursor != null) {
            stopManagingCursor(cursor);
            cursor.close();
        }
        cursor = db.calllogGetLog();
        Log.d(TAG,"cursor length: "+cursor.getCount());
        // A managed cursor follows the activity lifecycle, which is why the old one is unmanaged
        // above before it is closed.
        startManagingCursor(cursor);
        
        String[] from = new String[] { "withnumber","evnt","evnt","time","filename","length","title","_id","_id","_id"};
        int[] to = new int[] { R.id.txtContactName, R.id.txtTitle, R.id.txtTime, R.id.txtLength, R.id.imgDelete, R.id.imgShare, R.id.imgPlay};
        // Rows are walked once from the start to copy paths and ids; the cursor is then rewound
        // for the adapter.
        cursor.moveToFirst();

        // Hide label if cursor is empty
        TextView txtNoRecordings = (TextView)findViewById(R.id.txtNoRecordings);
        if (cursor.getCount() > 0) {
            txtNoRecordings.setVisibility(View.GONE);
        }
        else {
            txtNoRecordings.setVisibility(View.VISIBLE);
        }

        for (int i = 0; i < cursor.getCount(); i++) {
            String withnumber = cursor.getString(cursor.getColumnIndex("withnumber"));
            // Prefixing with "" turns a null column into the text "null", so these values are
            // never null.
            String displayname = "" + cursor.getString(cursor.getColumnIndex("displayname"));
            String title = "" + cursor.getString(cursor.getColumnIndex("title"));

            if (displayname.isEmpty() == false) withnumber = displayname;
                        
            withnumber.contentEquals("900000000");
            
            _titles.add(title);
            String filename = cursor.getString(cursor.getColumnIndex("filename"));
            _files.add(filename);
            Integer id = new Integer(cursor.getInt(cursor.getColumnIndex("_id")));
            _ids.add(id);
            
            cursor.moveToNext();
        }
        // Rewinds so the adapter starts binding from the first row.
        cursor.moveToFirst();

        // The adapter pairs from[i] with to[i]; the binder below takes over every listed view, so
        // it decides what each one shows.
        adapter = new SimpleCursorAdapter(this, R.layout.recordings_list_item, cursor, from, to);

        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            // Returning true tells the adapter the view is filled; false leaves default binding
            // for any view not handled here.
            public boolean setViewValue(View aView, final Cursor aCursor, int aColumnIndex) {
                if (aView.getId() == R.id.txtContactName) {
                    String withnumber = aCursor.getString(aCursor.getColumnIndex("withnumber"));
                    String displayname = aCursor.getString(aCursor.getColumnIndex("displayname"));
                    String txt;
                    // Prefers the contact name stored with the call and falls back to the dialed
                    // number.
                    if (displayname != null && !displayname.isEmpty()) txt = displayname;
                    else txt = withnumber;

                    // One fixed number is shown as the label "Test call" instead of its digits.
                    if (txt.contentEquals("500000000"))
                        txt = "Test call";
                    TextView tv = ((TextView)aView);
                    tv.setText(txt);
                    return true;
                } 
                else if (aView.getId() == R.id.txtTitle) {
                    TextView tv = ((TextView)aView);
                    String title = aCursor.getString(aCursor.getColumnIndex("title"));
                    // A recycled row may come from one with another title, so both cases are set.
                    tv.setVisibility(title == null || title.isEmpty() ? View.GONE : View.VISIBLE);
                    tv.setText(title);
                    
                    return true;
                }
                else if (aView.getId() == R.id.txtLength) {
                    TextView tv = ((TextView)aView);
                    // Length is in seconds and is split into minutes and remainder: 125 gives
                    // minute 2 and second 5, shown as "02:05 min", while 42 gives minute 0 and is
                    // shown as "42 sec".
                    long length = aCursor.getLong(aCursor.getColumnIndex("length"));
                    String strLen;
                    long minute = length / 60;
                    long second = length - minute * 60;
                    strLen = String.format("%02d:%02d min", minute, second);
                    if (minute == 0) {
                        strLen = String.format("%02d sec", second);
                    }
                    tv.setText(strLen);
                    
                    return true;
                }
                else if (aView.getId() == R.id.txtTime) {
                    TextView tv = ((TextView)aView);
                    // The column is read as milliseconds since the epoch, as Date expects, and
                    // shown as the localized date followed by the time.
                    Date date = new Date(aCursor.getLong(aCursor.getColumnIndex("time")));
                    tv.setText(DATE_FORMAT.format(date) + " " + TIME_FORMAT.format(date));
                    return true;
                }
                else if (aView.getId() == R.id.imgDelete) {
                    // The position is captured when the row is bound, and recycled row views get a
                    // fresh listener on each bind. It indexes _files, which was filled in the same
                    // cursor order.
                    final int aPos = aCursor.getPosition();
                    ImageButton imageButton = ((ImageButton)aView);
                    imageButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showDeleteDlg(aPos);
                            }
                        });
                    return true;
                }
                else if (aView.getId() == R.id.imgShare) {
                    final int aPos = aCursor.getPosition();
                    ImageButton imageButton = ((ImageButton)aView);
                    imageButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                doShare(aPos);
                            }
                        });
                    return true;
                }
                else if (aView.getId() == R.id.imgPlay) {
                    final int aPos = aCursor.getPosition();
                    ImageButton imageButton = ((ImageButton)aView);
                    imageButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String filename  = "" + _files.get(aPos);
                                playFile(filename);
                            }
                        });
                    return true;
                }
                return false;
            }
        });

        // A tap anywhere on a row plays it, like the play button. The position equals the index in
        // _files because both follow cursor order.
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                String filename  = "" + _files.get(position);
                playFile(filename);
            }
        });
    }
    /**
         Clean up
    */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the db object opened in onCreate.
        db.close();
    }
    /**
     * Only the back button is handled, and it ends the activity; any exception is shown as a short
     * toast.
     */
    public void clickHandler(View target) {
        try {
            /**
               Return to main
            */
            if (target.getId() == R.id.btnBack) {
                finish();
            }
        }
        catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Offers the recording to any app that accepts a shared audio stream. The authority must match
     * a FileProvider declared for the app, or getUriForFile throws.
     */
    protected void doShare(int i) {
        String filename  = "" + _files.get(i);
        // A content URI lets the receiving app read the file without being given the file path.
        Uri uri = FileProvider.getUriForFile(this, "com.lanbedex.vcnew.provider", new File(filename));
        Intent Email = new Intent(Intent.ACTION_SEND);
        Email.setType("audio/wav");
        Email.putExtra(Intent.EXTRA_STREAM, uri);
        Email.putExtra(Intent.EXTRA_SUBJECT, "Fun phone call recording");
        Email.putExtra(Intent.EXTRA_TEXT, "This recording was created by the app Fun Phone Call - Vocaline\n" + "http://www.vocaline.example/vcnew/vcdl/");
        startActivity(Intent.createChooser(Email, "Sending..."));
    }
    /**
     * Asks before deleting, and shows only the part after the last slash, so "/x/rec1.wav" appears
     * as "rec1.wav".
     */
    protected void showDeleteDlg(final int i) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        String filename  = "" + _files.get(i);
        int idx = filename.lastIndexOf("/");
        if(idx != -1 && idx < filename.length())
            filename = filename.substring(idx+1);

        alert.setTitle("Delete item");
        alert.setMessage("Delete file " + filename + "?");
        alert.setCancelable(true);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The full path is looked up again when OK is pressed, using the position
                    // captured at bind time.
                    String filename  = "" + _files.get(i);
                    deleteRecordFile(filename);
                    // Reloading removes the row and rebuilds the arrays together, so positions
                    // stay aligned.
                    populateList();
                }
            });
        alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) { }
            });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }
    protected void deleteRecordFile(String filename) {
        try {
            // The db call is made with the full path before the file itself is removed.
            db.logDeleteItem(filename);
            File file = new File(filename);
            // File.delete returns false instead of throwing when the file is missing, and that
            // result is only logged.
            boolean del = file.delete();
            Log.d(TAG, "delete file: " + filename + " deleted:"+ String.valueOf(del));            
        }
        catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Opens the recording in an app that handles audio, and the read flag lets that app open the
     * content URI. Failures such as no matching app, or a path outside the provider's roots, end
     * in a toast.
     */
    protected void playFile(String filename) {
        try {
            Log.d(TAG, filename);

            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            Uri uri = FileProvider.getUriForFile(this, "com.lanbedex.vcnew.provider", new File(filename));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "audio/*");
            startActivity(intent);
        }
        catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
