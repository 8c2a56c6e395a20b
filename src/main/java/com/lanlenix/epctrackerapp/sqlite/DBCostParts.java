package com.lanlenix.epctrackerapp.sqlite;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;

/**
 * Correspondiente a la tabla COSTE PARTES TRABAJO 
 * 
 *
 */
public class DBCostParts implements BaseColumns 
{
	private static final String TAG = "sqlite.DBCostParts";
	
	public static final String TABLE_COST_PARTS = "COSTE_PARTES_TRABAJO";

	public static final String COLUMN_COST_PARTS_ID = "_id";
	public static final String COLUMN_COST_PARTS_SOURCE_ID = "SOURCE_ID";
	public static final String COLUMN_COST_PARTS_RESPONSIBLE_ID = "RESPONSABLE";
	public static final String COLUMN_COST_PARTS_PROJECT_SOURCE_ID = "ID_PROYECTO";
	public static final String COLUMN_COST_PARTS_DELETED = "BORRADO";
	public static final String COLUMN_COST_PARTS_END_DATE = "FECHA_FIN";
	public static final String COLUMN_COST_PARTS_DEPARTMENT_SOURCE_ID = "DEPARTAMENTO";
	public static final String COLUMN_COST_PARTS_SIGNED = "FIRMADO";
	public static final String COLUMN_COST_PARTS_DIRTY = "FLAG_DIRTY";
	public static final String COLUMN_COST_PARTS_GENERAL_TIMESTAMP = "TIMESTAMP_GENERAL";
	public static final String COLUMN_COST_PARTS_ENDED = "FINALIZADO";
	
	public static Integer WORK_ORDER_NOT_FOUND = -1;
	
	/**
	 * ID_PROYECTO is NOT NULL with no default, so inserts must supply it. FIRMADO, FINALIZADO,
	 * FLAG_DIRTY and TIMESTAMP_GENERAL default to 0.
	 */
	private static final String TABLE_COST_PARTS_CREATE =
        "CREATE TABLE " + TABLE_COST_PARTS + " (" +
        COLUMN_COST_PARTS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
        COLUMN_COST_PARTS_SOURCE_ID + " INTEGER DEFAULT NULL, " +
        COLUMN_COST_PARTS_RESPONSIBLE_ID + " INTEGER DEFAULT NULL, " +
        COLUMN_COST_PARTS_PROJECT_SOURCE_ID + " INTEGER NOT NULL, " +
        COLUMN_COST_PARTS_DELETED + " INTEGER DEFAULT 0, " +
        COLUMN_COST_PARTS_END_DATE + " INTEGER DEFAULT NULL, " +
        COLUMN_COST_PARTS_DEPARTMENT_SOURCE_ID + " INTEGER DEFAULT NULL, " +
        COLUMN_COST_PARTS_SIGNED + " INTEGER DEFAULT 0, " +
        COLUMN_COST_PARTS_DIRTY + " INTEGER DEFAULT 0, " +
        COLUMN_COST_PARTS_GENERAL_TIMESTAMP + " INTEGER DEFAULT 0, " + 
        COLUMN_COST_PARTS_ENDED + " INTEGER DEFAULT 0" +
        ")";
	
	public static void onCreate(SQLiteDatabase db) {
		Log.v(TAG, "onCreate");
		db.execSQL(TABLE_COST_PARTS_CREATE);
	}
	
	/**
	 * Runs CREATE TABLE only when the upgrade crosses version 145. The statement fails if the
	 * table already exists.
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.v(TAG, "onUpgrade from " + oldVersion + " to " + newVersion);
		if ((oldVersion<145) && (newVersion>=145)) {
			onCreate(db);
		}
	}	

	/**
	 * workOrderEditableState returns these numbers, not the enum, so callers compare ints.
	 * Changing a value changes what that method reports.
	 */
	public enum WorkOrderAccess {
		CLOSED(0), EDITABLE(1), OPEN(2);

		private int value;
		
		WorkOrderAccess(int value) {
			this.value = value;
		}
		
		public int getWorkOrderAccessValue() {
			return this.value;
		}
	}
	
	/**
	 * Busca el parte de trabajo identificado por "sourceid" en la tabla COSTE_PARTES_TRABAJO de la base de datos interna,
	 * y devuelve el identificador interno del parte de trabajo
	 * @param resolver ContentResolver
	 * @param workOrderSourceID Remoto del parte de trabajo
	 * @return Local del parte de trabajo
	 */
	public static int lookupRawWorkOrder(ContentResolver resolver, int workOrderSourceID) {
		// -1 when the cursor is null or no row matches. _id is the primary key, so a matched row
		// always yields a value. Only the first matching row is read.
		int rawValue = WORK_ORDER_NOT_FOUND;
	    Cursor c = resolver.query(
	    		EPCTrackerContentProvider.CONTENT_URI_WORK_ORDERS,
	            new String[] {COLUMN_COST_PARTS_ID}, 
	            COLUMN_COST_PARTS_SOURCE_ID + " = ?", 
	            new String[] { Long.valueOf(workOrderSourceID).toString() }, 
	            null);
	    try {
	        if ((c != null) && c.moveToFirst()) {
	            rawValue = c.getInt(c.getColumnIndexOrThrow(DBCostParts.COLUMN_COST_PARTS_ID));
	        }
	    } finally {
	        if (c != null) {
	            c.close();
	        }
	    }
	    return rawValue;
	}


	/**
	 * Busca el parte de trabajo identificado por "rawid" en la tabla COSTE_PARTES_TRABAJO de la base de datos interna,
	 * y devuelve el identificador remoto del parte de trabajo
	 * @param resolver ContentResolver
	 * @param workOrderRawID Local del parte de trabajo
	 * @return Remoto del parte de trabajo
	 */
	public static int lookupSourceWorkOrder(ContentResolver resolver, long workOrderRawID) {
	    // Returns -1 both when no row has this _id and when its SOURCE_ID is NULL, so callers
	    // cannot tell the two apart.
	    int sourceIDValue = WORK_ORDER_NOT_FOUND;
	    Cursor c = resolver.query(
	    		EPCTrackerContentProvider.CONTENT_URI_WORK_ORDERS, 
	    		new String[] { COLUMN_COST_PARTS_SOURCE_ID }, 
	    		COLUMN_COST_PARTS_ID + " = ?", 
	    		new String[] { String.valueOf(workOrderRawID) }, 
	    		null);
	    try {
	        if ((c != null) && c.moveToFirst() && 
	        		!c.isNull(c.getColumnIndexOrThrow(COLUMN_COST_PARTS_SOURCE_ID))) {
	        	sourceIDValue = c.getInt(c.getColumnIndexOrThrow(DBCostParts.COLUMN_COST_PARTS_SOURCE_ID));
	        }
	    } finally {
	        if (c != null) {
	            c.close();
	        }
	    }
	    return sourceIDValue;
	}


	/**
	 * Si el timestamp recibido "partWorkOrderTimestamp" es mayor al almacenado en la base de datos,
	 * actualiza el valor del campo "TIMESTAMP_GENERAL" del parte con el timestamp recibido
	 * @param resolver ContentResolver
	 * @param idWorkOrder Remoto del parte de trabajo
	 * @param partWorkOrderTimestamp Nuevo timestamp recibido
	 */
	public static void updateGeneralTimestampIfNewer(ContentResolver resolver, int idWorkOrder, long partWorkOrderTimestamp) {
		// Obtenemos el timestamp_general de la base de datos interna
		Cursor c =
				resolver.query(
						EPCTrackerContentProvider.CONTENT_URI_WORK_ORDERS,
						new String[] {COLUMN_COST_PARTS_GENERAL_TIMESTAMP},
						COLUMN_COST_PARTS_SOURCE_ID + "= ?",
						new String[] {String.valueOf(idWorkOrder)}, null);
		
		// Preparamos la actualización de forma opcional
		ContentValues values = new ContentValues();
		
		// -1 makes any non-negative received timestamp count as newer. If no row matches, the
		// update below still runs but changes zero rows.
		long time_stamp_general=-1;
		if (c!=null){
			if (c.moveToFirst()) {
				time_stamp_general = c.getLong(c.getColumnIndexOrThrow(COLUMN_COST_PARTS_GENERAL_TIMESTAMP));
			}
			c.close();
		}
		
		// Si el timestamp recibido es mayor al
		// de la base de datos interna, actualizamos en base de datos
		if (time_stamp_general < partWorkOrderTimestamp) {
			values.put(COLUMN_COST_PARTS_GENERAL_TIMESTAMP, partWorkOrderTimestamp);
	
			resolver.update(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDERS, values, 
					COLUMN_COST_PARTS_SOURCE_ID + " = ?", new String[] {String.valueOf(idWorkOrder)});
		}
	}

	/** Same, with the timestamp as the millisecond string DateFormat.getMilisegundos returns. */
	public static void updateGeneralTimestampIfNewer(ContentResolver resolver, int idWorkOrder, String partWorkOrderTimestamp) {
		updateGeneralTimestampIfNewer(resolver, idWorkOrder, Long.parseLong(partWorkOrderTimestamp));
	}


	/**
	 * Actualiza el timestamp_general a la fecha y hora actual
	 * @param resolver ContentResolver
	 * @param idWorkOrder Remoto del parte de trabajo
	 */
    public static void updateGeneralTimestamp(ContentResolver resolver, int idWorkOrder) {
        // Preparamos la actualización
        ContentValues values = new ContentValues();
        // Unconditional: the device clock in milliseconds overwrites the stored value even if that
        // value is later.
        values.put(COLUMN_COST_PARTS_GENERAL_TIMESTAMP, System.currentTimeMillis());
 
        // Actualizamos en la base de datos
        resolver.update(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDERS,values, 
        		COLUMN_COST_PARTS_SOURCE_ID + " = ?", new String[] { String.valueOf(idWorkOrder) });
    }	
	
    /**
     * Devuelve el estado de edición del parte de trabajo: CLOSED si está firmado,
     * EDITABLE si está finalizado y OPEN en otro caso
     * @param ctx Context
     * @param pwoRawID Local del parte de trabajo
     * @return Valor de WorkOrderAccess
     */
    public static int workOrderEditableState(Context ctx, long pwoRawID) {
        // OPEN is the default, including when no row has this _id.
        int retVal = WorkOrderAccess.OPEN.getWorkOrderAccessValue();
    	Cursor c =
        		ctx.getContentResolver().query(
        				EPCTrackerContentProvider.CONTENT_URI_WORK_ORDERS,
                        new String[] {
                                COLUMN_COST_PARTS_RESPONSIBLE_ID,
                                COLUMN_COST_PARTS_ENDED,
                                COLUMN_COST_PARTS_SIGNED }, COLUMN_COST_PARTS_ID + " = ?",
                        new String[] { String.valueOf(pwoRawID) }, null);
        try {
        	if ((c != null) && c.moveToFirst()) {
				// FIRMADO is checked first, so a part that is both signed and ended is CLOSED.
				// Only the value 1 counts; any other value falls through.
				if (c.getInt(c.getColumnIndexOrThrow(COLUMN_COST_PARTS_SIGNED)) == 1) {
					retVal = WorkOrderAccess.CLOSED.getWorkOrderAccessValue();
				} else if (c.getInt(c.getColumnIndexOrThrow(COLUMN_COST_PARTS_ENDED)) == 1) {
					retVal = WorkOrderAccess.EDITABLE.getWorkOrderAccessValue();
				}
			}
		} finally {
            if (c != null) c.close();
        }
        return retVal;
    }   
}
