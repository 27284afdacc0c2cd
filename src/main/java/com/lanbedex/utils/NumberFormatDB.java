package com.lanbedex.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Read-only rules database shipped as an asset and copied into the app database folder on first
 * use. The schema comes wholly from the asset, so onCreate and onUpgrade do nothing.
 */
public class NumberFormatDB extends SQLiteOpenHelper {
    // The Android's default system path of your application database.
    private static String                      DB_PATH        = "/data/data/com.lanbedex.vcnew/databases/";

    private static String                      DB_NAME        = "format_rules";

    private SQLiteDatabase                     myDataBase;

    private final Context                      myContext;

    private static final String                TABLE_FORMAT_RULES = DB_NAME; // same
                                                                             // as
                                                                             // file
                                                                             // (without
                                                                             // .db)

    /**
     * Constructor Takes and keeps a reference of the passed context in order to
     * access to the application assets and resources.
     */
    public NumberFormatDB(Context context) {
        super(context, DB_NAME, null, 1);
        this.myContext = context;
    }

    /**
     * Creates a empty database on the system and rewrites it with your own
     * database.
     * */
    public void createDataBase() throws IOException {
        // Presence is tested by opening the file read-only; any open failure counts as absent and
        // leads to a fresh copy.
        boolean dbExist = checkDataBase();

        if (!dbExist) {
            // By calling this method an empty database will be created into the
            // default system path of your application so we are gonna be able to
            // overwrite that database with our database.
            this.getReadableDatabase();

            try {
                copyDataBase();
            }
            catch (IOException e) {
                // Turns the failure into an unchecked Error, which callers catching IOException
                // will not catch.
                throw new Error("Error copying database");
            }
        }
    }

    /**
     * Check if the database already exist to avoid re-copying the file each
     * time you open the application.
     * 
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDataBase() {
        boolean res = true;
        SQLiteDatabase checkDB = null;

        try {
            String myPath = DB_PATH + DB_NAME;
            checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);

        }
        catch (SQLiteException e) {
            // database does't exist yet.
        }

        if (checkDB != null) {
            checkDB.close();
        }

        return checkDB == null ? false : res;
    }

    /**
     * Copies your database from your local assets-folder to the just created
     * empty database in the system folder, from where it can be accessed and
     * handled. This is done by transferring bytestream.
     * */
    private void copyDataBase() throws IOException {

        // Open your local db as the input stream
        InputStream myInput = myContext.getAssets().open(DB_NAME);

        // Path to the just created empty db
        String outFileName = DB_PATH + DB_NAME;

        // Open the empty db as the output stream
        OutputStream myOutput = new FileOutputStream(outFileName);

        // transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;
        try {
            // Copies in 1 KB chunks until read returns 0 or -1.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            myOutput.flush();
        } finally {
            // Close the streams, also when the copy fails
            myOutput.close();
            myInput.close();
        }

    }

    public void openDataBase() throws SQLiteException {

        // Open the database
        String myPath = DB_PATH + DB_NAME;
        // Must run before getFormatRule, which uses this handle and not one from the helper.
        myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);

    }

    @Override
    public synchronized void close() {

        // Closes the handle opened by openDataBase, then any the helper itself opened.
        if (myDataBase != null) {
            myDataBase.close();
        }

        super.close();

    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public static class FormatRuleColumn {
        public static final String COUNTRY = "country";
        public static final String PREFIX = "prefix";
        public static final String INTL_CODE = "intl_code";
        public static final String NATIONAL_CODE = "national_code";
        public static final String ALLOW_ZERO = "allow_zero";
        public static final String MIN_LEN = "min_len";
        public static final String MAX_LEN = "max_len";

    }

    /**
     * Returns the first row whose prefix equals iprefix, or null when none matches or any step
     * throws.
     */
    public NumberFormatRule getFormatRule(long iprefix) {
        Cursor cursor = null;

        try {
            SQLiteDatabase db = myDataBase;
            // The filter is built from a long, so only digits and an optional minus sign go into
            // the SQL.
            cursor = db.query(TABLE_FORMAT_RULES, new String[] { "_ROWID_ AS _id", FormatRuleColumn.COUNTRY, FormatRuleColumn.INTL_CODE, FormatRuleColumn.NATIONAL_CODE, FormatRuleColumn.ALLOW_ZERO,
                    FormatRuleColumn.MIN_LEN, FormatRuleColumn.MAX_LEN }, FormatRuleColumn.PREFIX + "=" + String.valueOf(iprefix), null, null, null, null);
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(FormatRuleColumn.COUNTRY);
                String country = cursor.getString(index);
                index = cursor.getColumnIndex(FormatRuleColumn.INTL_CODE);
                String intlprefix =  cursor.getString(index);
                // INTL_CODE holds comma-separated prefixes, e.g. "00,011" gives "00" and "011". A
                // null value throws here and yields null.
                String[] prefixes = intlprefix.split(",");
                index = cursor.getColumnIndex(FormatRuleColumn.NATIONAL_CODE);
                String nationcode = cursor.getString(index);
                index = cursor.getColumnIndex(FormatRuleColumn.ALLOW_ZERO);
                // Only a stored 1 counts as allowing zero.
                boolean allowzero = cursor.getInt(index) == 1;
                index = cursor.getColumnIndex(FormatRuleColumn.MIN_LEN);
                int minlen = cursor.getInt(index);
                index = cursor.getColumnIndex(FormatRuleColumn.MAX_LEN);
                int maxlen = cursor.getInt(index);

                NumberFormatRule rule = new NumberFormatRule(country, iprefix, minlen, maxlen, allowzero, nationcode);

                for (int i=0; i < prefixes.length; i++) {
                    String prefix = prefixes[i];
                    rule.getIntlPrefixes().add(prefix);
                }

                cursor.close();

                return rule;
            }

            cursor.close();
        }
        catch (Exception e) {
            Log.d("tagvc", e.getMessage());
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

}
