/*
 * Keeps a local SQLite table of users. Constructing the helper initializes the database when its
 * file is missing. onCreate first copies a bundled asset database to a separate file if that file
 * cannot be opened, then creates the User table. AddUser inserts a row, getAllUsers hands back a
 * cursor over all rows, and getUser scans the table for a matching user ID.
 */
package com.pelmenix;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelmenix.entity.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class DatabaseHelper extends SQLiteOpenHelper {

    static final String dbName="corbel2009";
    static final String viewUsers="ViewUsers";

    private final Context myContext;
    static final String dbPath = "/data/data/com.pelmenix/databases/"+dbName;

    /**
     * Version 33 is passed to SQLiteOpenHelper; changing it makes the next open run onUpgrade,
     * which drops and recreates the User table.
     */
    public DatabaseHelper(Context context) {
        super(context, dbName, null, 33);
        this.myContext = context;
        {
            // When the file is missing, the getWritableDatabase call in Init creates it and runs
            // onCreate once. Init then drops User and runs onCreate again, so the constructor ends
            // with a newly created, empty User table.
            File f = new File(dbPath);
            if (!f.exists())
                 Init();
        }
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        createDB();
        db.execSQL("CREATE TABLE " + "User" + " (uID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "UserID" + " TEXT, " + "UserName" + " TEXT, " + "UPassword" + " TEXT, " +
                "UserType" + " TEXT, " + "Phone" + " TEXT);");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        db.execSQL("DROP TABLE IF EXISTS USER");
        onCreate(db);
    }

    private void createDB()
    {
        if(!DBExists())
        {
            copyDBFromResource();
        }
    }

    /**
     * Tests for existence by trying to open the file read-write: a SQLiteException is swallowed
     * and leaves db null, giving false. The checked path repeats dbName, so it is a different file
     * from the helper's own database at dbPath.
     */
    private boolean DBExists()
    {
        SQLiteDatabase db=null;
        try
        {
            String databasePath = "/data/data/com.pelmenix/databases/"+dbName+dbName;
            db = SQLiteDatabase.openDatabase(databasePath, null,SQLiteDatabase.OPEN_READWRITE);
            db.setLocale(Locale.getDefault());
            db.setLockingEnabled(true);
            db.setVersion(1);
        }
        catch(SQLiteException e)
        {

        }
        if(db!=null)db.close();
        return db != null ? true:false;
    }

    /**
     * Streams the asset named dbName into the doubled-name file in 1024-byte chunks until read
     * returns -1 or 0. An IOException becomes an Error, which a catch of Exception does not
     * intercept.
     */
    private void copyDBFromResource()
    {
        String dbPath="/data/data/com.pelmenix/databases/"+dbName+dbName;
        InputStream inputStream=null;
        OutputStream outStream=null;
        try
        {
            inputStream = myContext.getAssets().open(dbName);
            outStream = new FileOutputStream(dbPath);
            byte[] buffer = new byte[1024];
            int length;
            while ( (length = inputStream.read(buffer)) > 0)
            {
                outStream.write(buffer, 0, length);
            }
            outStream.flush();
            outStream.close();
            inputStream.close();
        }
        catch (IOException e)
        {
            throw new Error("Problem copying database from resource file.");
        }
    }

    public void Init()
    {
        SQLiteDatabase db=this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS USER");
        onCreate(db);
    }

    long AddUser(User user)
    {
        SQLiteDatabase db=this.getWritableDatabase();
        ContentValues cv=new ContentValues();
        cv.put("UserID", user.UserId);
        cv.put("UserName", user.UserName);
        cv.put("UPassword", user.Password);
        cv.put("UserType", user.Type);
        cv.put("Phone", user.Phone);
        // The null-column hack "UserID" lets an otherwise empty row insert. The returned ID is the
        // uID autoincrement key, and insertOrThrow throws on failure instead of returning -1.
        long id= db.insertOrThrow("User", "UserID", cv);
        db.close();
        return id;
    }

    /**
     * The database is left open and the cursor is returned to the caller, who must close it.
     */
    public Cursor getAllUsers()
    {
        SQLiteDatabase db=this.getWritableDatabase();
        return db.rawQuery("SELECT * FROM User",null );
    }

    /**
     * Reads every row and compares the trimmed UserID column to userId with case-sensitive equals;
     * columns 0 to 5 follow the CREATE TABLE order. If several rows match, the last one read wins.
     * With no match, or a null userId, the result is null.
     */
    public User getUser(String userId)
    {
        User user=null;
        SQLiteDatabase db=this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM User",null );
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do
                {
                    String id=cursor.getString(1).trim();
                    if(id.equals(userId))
                    {
                        user=new User();
                        user.uID=cursor.getString(0);
                        user.UserId=cursor.getString(1);
                        user.UserName=cursor.getString(2);
                        user.Password=cursor.getString(3);
                        user.Type=cursor.getString(4);
                        user.Phone=cursor.getString(5);
                    }

                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        db.close();

        return user;
    }
}
