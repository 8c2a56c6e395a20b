package com.lanlenix.epctrackerapp.sqlite;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;

/**
 * Entidad Evento, para gestionar la creación de nueva tabla EVENTO para guardar los datos
 */
public class DBEvent implements BaseColumns {
    private static final String TAG = "sqlite.DBEvent";

    public static final String TABLE_EVENT="EVENTO";
    // Nombre de columnas
    public static final String COLUMN_EVENT_ID="_id";
    public static final String COLUMN_EVENT_TYPE="TIPO_ENTIDAD";
    public static final String COLUMN_EVENT_ID_TYPE="ID_ENTIDAD";
    public static final String COLUMN_EVENT_ID_ACTION="ID_ACCION";
    public static final String COLUMN_EVENT_ACTION="ACCION";
    public static final String COLUMN_EVENT_DEVICE="DISPOSITIVO";
    public static final String COLUMN_EVENT_ID_USER="ID_USUARIO";
    /**
     * Nullable INTEGER. Every other column except _id is NOT NULL, and the two ID_ columns default
     * to 0.
     */
    public static final String COLUMN_EVENT_DATETIME="TIMESTAMP";

    // Comando de creación de la base.
    private static final String TABLE_EVENT_CREATE= "CREATE TABLE "+TABLE_EVENT+"("
            + COLUMN_EVENT_ID+"  INTEGER PRIMARY KEY AUTOINCREMENT , "
            + COLUMN_EVENT_TYPE +" TEXT NOT NULL, "
            + COLUMN_EVENT_ACTION +" TEXT NOT NULL, "
            + COLUMN_EVENT_ID_TYPE +" INTEGER NOT NULL DEFAULT 0, "
            + COLUMN_EVENT_ID_ACTION +" INTEGER NOT NULL DEFAULT 0,"
            + COLUMN_EVENT_DEVICE +" TEXT NOT NULL, "
            + COLUMN_EVENT_DATETIME +" INTEGER DEFAULT NULL,"
            + COLUMN_EVENT_ID_USER+" INTEGER NOT NULL"
            +");";

    // Creación de entidad
    public static void onCreate(SQLiteDatabase database) {
        Log.v(TAG,"onCreate");
        database.execSQL(TABLE_EVENT_CREATE);
    }

    // Actualización de esquema
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.v(TAG,"onUpgrade");
        // Cases fall through, so a database at 132 gets the EVENTO table created and 133 already
        // has it. Any other old version leaves this table untouched.
        switch(oldVersion){
            case 132:
                db.execSQL(TABLE_EVENT_CREATE);
            case 133:
        }
    }

    /**
     * Returns true only when a row with this _id exists. A null cursor counts as not found. id
     * must not be null, because it is turned into the selection argument with toString().
     */
    public static boolean lookUpForEvent(
            final ContentResolver contentResolver,
            Integer id
    ){
        Uri uri = EPCTrackerContentProvider.CONTENT_URI_EVENTS;
        boolean alreadyInserted = false;
        // Solo se extrae el identificador, basta con saber si existe la fila.
        String projection[] = { COLUMN_EVENT_ID };
        String selection = COLUMN_EVENT_ID + " = ?" ;
        // sortOrder -> null porque no necesitamos ordenación
        String sortOrder = null;
        Cursor cursor = contentResolver.query(
                uri,
                projection,
                selection,
                new String[] {id.toString()},
                sortOrder);
        // El evento existe si el cursor tiene alguna fila
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                alreadyInserted = true;
            }
            cursor.close(); //Cerramos cursor
        }
        return alreadyInserted;

    }
}
