/*
 * Ships a prebuilt SQLite database as an app asset and opens it read-only. The constructor picks
 * the databases directory for the running API level and calls openDataBase, which first runs
 * createDataBase. If no file exists yet, getReadableDatabase creates one and copyDataBase
 * overwrites it with the asset. The read-only handle stays in myDataBase until close, and
 * onUpgrade recopies the asset for the listed version steps.
 */
package com.evralia.recipes.other;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DBHelper extends SQLiteOpenHelper {
    /**
     * Static, so each constructor call resets it for every instance; it ends with a slash and is
     * joined directly with DB_NAME.
     */
    private static String DB_PATH;
    private static String DB_NAME = "myDB.db3";
    public static int DB_VERSION = 38;
    private SQLiteDatabase myDataBase;
    private final Context myContext;

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        myContext = context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
        } else {
            DB_PATH = "/data/data/" + context.getPackageName() + "/databases/";
        }
        openDataBase();
    }
    public void createDataBase() {
        boolean dbExist = checkDataBase();
        if (!dbExist) {
            // Called for its side effect of creating the databases directory and file, since
            // FileOutputStream fails when the parent directory is missing.
            this.getReadableDatabase();
            try {
                this.copyDataBase();
            } catch (IOException e) {
                throw new Error("Error copying database");
            }
        }
    }
    private boolean checkDataBase() {
        return new File(DB_PATH + DB_NAME).exists();
    }
    /**
     * Streams the asset in 1024-byte chunks over the file at DB_PATH + DB_NAME, replacing its
     * contents; the loop ends when read returns -1.
     */
    public void copyDataBase() throws IOException {
        InputStream mInput = myContext.getAssets().open(DB_NAME);
        String outFileName = DB_PATH + DB_NAME;
        OutputStream mOutput = new FileOutputStream(outFileName);
        byte[] mBuffer = new byte[1024];
        int mLength;
        while ((mLength = mInput.read(mBuffer)) > 0) {
            mOutput.write(mBuffer, 0, mLength);
        }
        mOutput.flush();
        mOutput.close();
        mInput.close();
    }
    public void openDataBase() throws SQLException {
        createDataBase();
        String mPath = DB_PATH + DB_NAME;
        if (myDataBase != null) {
            myDataBase.close();
        }
        myDataBase = SQLiteDatabase.openDatabase(mPath, null, SQLiteDatabase.OPEN_READONLY);
    }
    @Override
    public synchronized void close() {
        if (myDataBase != null) {
            myDataBase.close();
        }
        super.close();
    }
    @Override
    public void onOpen(SQLiteDatabase db){
        super.onOpen(db);
        // With write-ahead logging off, committed data stays in the single database file that
        // copyDataBase replaces, not in a separate log file.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            db.disableWriteAheadLogging();
        }
    }
    @Override
    public void onCreate(SQLiteDatabase db) {}

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLiteOpenHelper calls this only when the stored version is below DB_VERSION, now 38, so
        // only the newVersion == 38 test applies. Example: stored version 36 gives 36 <= 37 and 38
        // == 38, so the asset is copied over the file.
        if ((oldVersion <= 34 && newVersion == 35) ||
                (oldVersion <= 36 && newVersion == 36) ||
                (oldVersion <= 36 && newVersion == 37) ||
                (oldVersion <= 37 && newVersion == 38) ||
                (oldVersion <= 39 && newVersion == 39) ||
                (oldVersion <= 38 && newVersion == 40)) {
            try {
                copyDataBase();
            } catch (IOException e) {
                throw new Error("Error copying database");
            }
        }
    }
}
