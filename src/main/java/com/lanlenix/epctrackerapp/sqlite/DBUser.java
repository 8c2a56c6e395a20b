/*
 * Defines the local user table: the column names other code uses to read and write it, the SQL
 * that creates it, and its upgrade step. Both static methods run raw SQL on an already open
 * SQLiteDatabase, so they are meant to be called from a SQLiteOpenHelper callback or with a
 * writable database.
 */
package com.lanlenix.epctrackerapp.sqlite;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

public class DBUser implements BaseColumns {
    public static final String TABLE_USER = "USUARIO";
    public static final String COLUMN_USER_ID = _ID;
    public static final String COLUMN_USER_CODE = "LOGINUSUARIO";
    public static final String COLUMN_USER_NAME = "NOMBREUSUARIO";
    public static final String COLUMN_USER_SURNAME = "APELLIDOSUSUARIO";
    public static final String COLUMN_USER_SEX = "SEXOUSUARIO";
    public static final String COLUMN_USER_EMAIL = "EMAILUSUARIO";
    public static final String COLUMN_USER_PHONE = "TELEFONOUSUARIO";
    public static final String COLUMN_USER_IMG_PROFILE = "IMAGENPERFILUSUARIO";
    public static final String COLUMN_USER_HIERARCHY = "PUESTOUSUARIO";
    public static final String COLUMN_USER_ADMIN = "USUARIOADMIN";
    public static final String COLUMN_USER_COD_MANAGER = "CODUSUARIOJEFE";

    private static final String TAG = "sqlite.DBUser";

    /**
     * COLUMN_USER_ID is BaseColumns._ID, so the key column is _id, and INTEGER PRIMARY KEY makes
     * it the rowid; phone, profile image, admin flag and manager code are the only columns that
     * accept null.
     */
    private static final String TABLE_USER_CREATE = "CREATE TABLE "
            + TABLE_USER + "("
            + COLUMN_USER_ID + " INTEGER PRIMARY KEY, "
            + COLUMN_USER_CODE + " TEXT NOT NULL, "
            + COLUMN_USER_NAME + " TEXT NOT NULL, "
            + COLUMN_USER_SURNAME + " TEXT NOT NULL, "
            + COLUMN_USER_SEX + " TEXT NOT NULL, "
            + COLUMN_USER_EMAIL + " TEXT NOT NULL, "
            + COLUMN_USER_PHONE + " TEXT, "
            + COLUMN_USER_IMG_PROFILE + " TEXT, "
            + COLUMN_USER_HIERARCHY + " TEXT NOT NULL, "
            + COLUMN_USER_ADMIN + " INTEGER DEFAULT 0," //0 = false, 1 = true
            + COLUMN_USER_COD_MANAGER + " INTEGER "
            + ");";


    public static void onCreate(SQLiteDatabase database) {
        Log.v(TAG, "onCreate");
        database.execSQL(TABLE_USER_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.v(TAG, "onUpgrade");
        // Only an upgrade that starts at version 127 drops the table; every other old version
        // leaves it as it is.
        if (oldVersion == 127){
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
        }
    }
}
