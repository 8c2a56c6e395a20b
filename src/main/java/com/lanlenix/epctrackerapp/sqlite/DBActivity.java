/*
 * Defines the ACTIVIDAD table schema and its migrations, plus static helpers that read and change
 * activity rows through the app's content provider instead of the database handle. onCreate and
 * onUpgrade work on a SQLiteDatabase handed in by the caller. The other methods go through a
 * ContentResolver and key rows either by the local _id or by SOURCEID; several lookups return
 * ACTIVITY_NOT_FOUND (-1) when no row matches. Writes are issued in three ways: asynchronously
 * through EmptyAsyncQueryHandler, synchronously through ContentResolver.update, or as
 * ContentProviderOperation objects for a batch the caller applies. Mention counters are changed by
 * sending only an id to dedicated provider URIs, which decide which column moves.
 */
package com.lanlenix.epctrackerapp.sqlite;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;

/**
 * Implementing BaseColumns brings in the standard _ID and _COUNT names; COLUMN_ACTIVITY_ID uses
 * the same "_id" value.
 */
public class DBActivity implements BaseColumns {

	public static final String TABLE_SUBACTIVITY = "SUBACTIVIDAD";
	public static final String TABLE_ACTIVITY = "ACTIVIDAD";	
	/**
	 * Each row carries two ids, the local primary key here and SOURCEID, which may be NULL. Most
	 * helpers below translate between the two, so pass the kind of id each one expects.
	 */
	public static final String COLUMN_ACTIVITY_ID = "_id";
	public static final String COLUMN_ACTIVITY_SOURCE_ID = "SOURCEID";
	public static final String COLUMN_ACTIVITY_NAME = "NOMBREACTIVIDAD";
	public static final String COLUMN_ACTIVITY_INITIAL_DATE = "FECHAINICIO";
	public static final String COLUMN_ACTIVITY_FINAL_DATE = "FECHAFIN";
	public static String COLUMN_ACTIVITY_CREATION_DATE = "FECHACREACION";
	public static final String COLUMN_ACTIVITY_UPDATE_TIMESTAMP = "FECHAREGISTRO";
	public static final String COLUMN_ACTIVITY_AUTHOR = "CREADOR";
	public static final String COLUMN_ACTIVITY_COMMENT = "COMENTARIO";
	public static final String COLUMN_ACTIVITY_DEPARTMENT = "DEPARTAMENTO";
	public static final String COLUMN_ACTIVITY_RESPONSIBLE = "RESPONSABLE";
	public static final String COLUMN_ACTIVITY_STATUS = "ESTADO";
	public static final String COLUMN_ACTIVITY_PLACE = "EMPLAZAMIENTO";
	public static final String COLUMN_ACTIVITY_PRIORITY = "PRIORIDAD";
	public static final String COLUMN_ACTIVITY_PROGRESS = "PROGRESO";
	public static final String COLUMN_ACTIVITY_DEEP = "NIVELPROFUNDIDAD";
	public static final String COLUMN_ACTIVITY_BASELINE = "LINEABASE";
	public static final String COLUMN_ACTIVITY_ASSOCIATED_INDICENDE = "CODINCIDENCIAASOCIADA";
	public static final String COLUMN_ACTIVITY_REMAINING_CHATS = "MENSAJESPENDIENTES";
	public static final String COLUMN_ACTIVITY_DELETED = "FLAGBORRADO";
	public static final String COLUMN_ACTIVITY_UPDATE_ITSELF = "FLAGACTUALIZACIONPROPIA";
	public static final String COLUMN_ACTIVITY_GENERAL_UPDATE_TIMESTAMP = "GENERALTIMESTAMP";
	/**
	 * FLAGNUEVO defaults to 1 in the schema, so an insert that omits it marks the row as new,
	 * while FLAGACTUALIZADO and FLAGDIRTY default to 0.
	 */
	public static final String COLUMN_ACTIVITY_NEW ="FLAGNUEVO";
	public static final String COLUMN_ACTIVITY_UPDATED ="FLAGACTUALIZADO";
	public static final String COLUMN_ACTIVITY_DIRTY = "FLAGDIRTY";
	public static final String COLUMN_ACTIVITY_PROJECT_ID = "PROYECTO";
	public static final String COLUMN_ACTIVITY_ID_INSIDE_PROJECT = "IDACTIVIDADPROYECTO";
	public static final String COLUMN_ACTIVITY_USER_ID_MODIFIER = "IDUSUARIOMODIFICADOR";
	public static final String COLUMN_ACTIVITY_NUM_MENTIONS = "NUMEROMENCIONES";
	public static final String COLUMN_ACTIVITY_PENDING_MENTION = "MENCIONPENDIENTE";
	public static final String COLUMN_ACTIVITY_HIGHLIGHTED = "ACTIVIDADDESTACADA";
	public static final String COLUMN_ACTIVITY_ASSOCIATED_INDICENDE_LOCAL = "CODINCIDENCIAASOCIADALOCAL";
	/**
	 * The parent link is stored twice, once as a local id and once as a source id. isChildActivity
	 * reads the local column and getParentSourceActivityId reads the source column.
	 */
	public static final String COLUMN_ACTIVITY_PARENT_ID_LOCAL = "CODACTIVIDADPADRE";
	public static final String COLUMN_ACTIVITY_PARENT_ID_SOURCE = "CODACTIVIDADPADRESOURCE";
	/**
	 * Boxed Long that unboxes to -1 when it is assigned to the long results of the lookups.
	 */
	public static Long ACTIVITY_NOT_FOUND = Long.valueOf(-1);

	/**
	 * The column list must stay in step with the constants above. Any column added here also needs
	 * a matching step in onUpgrade, or upgraded databases will lack it while new installs have it.
	 */
	private static final String TABLE_ACTIVITY_CREATE =
			"CREATE TABLE ACTIVIDAD (" +
					"_id INTEGER PRIMARY KEY, " +
					"SOURCEID INTEGER DEFAULT NULL, " +
					"NOMBREACTIVIDAD TEXT NOT NULL, " +
					"FECHAINICIO INTEGER NOT NULL, " +
					"FECHAFIN INTEGER NOT NULL, " +
					"FECHACREACION INTEGER NOT NULL, " +
					"FECHAREGISTRO INTEGER NOT NULL," +
					"CREADOR INTEGER NOT NULL, " +
					"COMENTARIO TEXT, " +
					"DEPARTAMENTO INTEGER, " +
					"ESTADO INTEGER DEFAULT 0, " +
					"RESPONSABLE INTEGER," +
					"PROGRESO INTEGER DEFAULT 0, " +
					"EMPLAZAMIENTO INTEGER NOT NULL, " +
					"PRIORIDAD TEXT, " +
					"NIVELPROFUNDIDAD INTEGER, " +
					"LINEABASE INTEGER, " +
					"CODINCIDENCIAASOCIADA INTEGER, " +
					"CODINCIDENCIAASOCIADALOCAL INTEGER, " +
					"MENSAJESPENDIENTES INTEGER DEFAULT 0, " +
					"FLAGBORRADO INTEGER DEFAULT 0, " +
					"FLAGNUEVO INTEGER DEFAULT 1, " +
					"FLAGACTUALIZADO INTEGER DEFAULT 0, " +
					"FLAGACTUALIZACIONPROPIA INTEGER DEFAULT 0, " +
					"GENERALTIMESTAMP INTEGER DEFAULT 0, " +
					"FLAGDIRTY INTEGER DEFAULT 0, " +
					"PROYECTO INTEGER NOT NULL DEFAULT 0, " +
					"IDACTIVIDADPROYECTO INTEGER NOT NULL DEFAULT 0, " +
			        "IDUSUARIOMODIFICADOR INTEGER DEFAULT NULL, " +
					"NUMEROMENCIONES INTEGER DEFAULT 0, " +
			        "MENCIONPENDIENTE INTEGER DEFAULT 0, " +
					"ACTIVIDADDESTACADA INTEGER DEFAULT 0, " +
					"CODACTIVIDADPADRE INTEGER DEFAULT NULL, " +
					"CODACTIVIDADPADRESOURCE INTEGER DEFAULT NULL, " +
					"FOREIGN KEY (EMPLAZAMIENTO) REFERENCES EMPLAZAMIENTO(_id)," +
					"FOREIGN KEY (CODINCIDENCIAASOCIADA) REFERENCES INCIDENCIA(_id)," +
					"FOREIGN KEY (DEPARTAMENTO) REFERENCES DEPARTAMENTO(_id), " +
					"FOREIGN KEY (ESTADO) REFERENCES ESTADOACTIVIDAD(_idstatus), " +
					"FOREIGN KEY (PROYECTO) REFERENCES PROYECTOS (_id)" +
					");";

	/**
	 * Creates the table with every column at once, including the ones onUpgrade adds piece by
	 * piece to older databases.
	 */
	public static void onCreate(SQLiteDatabase db) {
		Log.v(TAG, "onCreate");
		db.execSQL(TABLE_ACTIVITY_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.v(TAG, "onUpgrade");
		// Each case falls through so that every later migration step is applied too
		switch (oldVersion){
			case 99:
				db.execSQL("ALTER table " + TABLE_ACTIVITY + " ADD COLUMN " + " " + COLUMN_ACTIVITY_ID_INSIDE_PROJECT + " INTEGER NOT NULL DEFAULT 0");
				db.execSQL("ALTER table " + TABLE_ACTIVITY + " ADD COLUMN " + " " + COLUMN_ACTIVITY_PROJECT_ID + " INTEGER NOT NULL DEFAULT 0");
			case 120:
				db.execSQL("ALTER table " + TABLE_ACTIVITY + " ADD COLUMN " + " " + COLUMN_ACTIVITY_SOURCE_ID + " INTEGER DEFAULT NULL");
				db.execSQL("ALTER table " + TABLE_ACTIVITY + " ADD COLUMN " + " " + COLUMN_ACTIVITY_ASSOCIATED_INDICENDE_LOCAL + " INTEGER DEFAULT NULL");
			case 121:
				// WHERE 1 matches every row, so each existing activity gets a SOURCEID equal to
				// its local _id. Likewise the local incident column is seeded from the existing
				// one.
				db.execSQL("UPDATE " + TABLE_ACTIVITY + " SET " + COLUMN_ACTIVITY_SOURCE_ID + " = " + COLUMN_ACTIVITY_ID + " WHERE 1");
				db.execSQL("UPDATE " + TABLE_ACTIVITY + " SET " + COLUMN_ACTIVITY_ASSOCIATED_INDICENDE_LOCAL + " = " + COLUMN_ACTIVITY_ASSOCIATED_INDICENDE + " WHERE 1");
			case 125:
				db.execSQL("ALTER table " + TABLE_ACTIVITY + " ADD COLUMN IDUSUARIOMODIFICADOR INTEGER DEFAULT NULL");
			case 128:
			case 129:
				// Rows still flagged as new are also flagged as updated.
				db.execSQL("UPDATE " + TABLE_ACTIVITY + " SET FLAGACTUALIZADO = 1 WHERE FLAGNUEVO = 1");
			case 130:
				db.execSQL("ALTER TABLE " + TABLE_ACTIVITY + " ADD COLUMN FLAGACTUALIZACIONPROPIA INTEGER DEFAULT 0");
			case 131:
				db.execSQL("ALTER TABLE " + TABLE_ACTIVITY + " ADD COLUMN GENERALTIMESTAMP INTEGER DEFAULT 0");
			case 133:
				//New Columns
				db.execSQL("ALTER TABLE " + TABLE_ACTIVITY + " ADD COLUMN MENCIONPENDIENTE INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + TABLE_ACTIVITY + " ADD COLUMN NUMEROMENCIONES INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + TABLE_ACTIVITY + " ADD COLUMN ACTIVIDADDESTACADA INTEGER DEFAULT 0");
		}

		// Kept outside the switch so it runs for any oldVersion below 144, including versions no
		// case matches. For example, 133 runs the case 133 columns and then this block, while 140
		// runs only this block.
		if(oldVersion < 144 && newVersion >= 144 ){
			db.execSQL("ALTER TABLE " + TABLE_ACTIVITY + " ADD COLUMN CODACTIVIDADPADRE INTEGER DEFAULT NULL");
			db.execSQL("ALTER TABLE " + TABLE_ACTIVITY + " ADD COLUMN CODACTIVIDADPADRESOURCE INTEGER DEFAULT NULL");
		}
	}

	/**
	 * Maps a source id to the local _id and takes the first matching row. It returns -1 when no
	 * row matches or the provider returns a null cursor. The finally block closes the cursor even
	 * if the column is missing.
	 */
	public static long lookupRawActivity(ContentResolver r, long  sourceActivityId) {
		long activityId = ACTIVITY_NOT_FOUND;
		Cursor c =  r.query(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, new String[]{ DBActivity.COLUMN_ACTIVITY_ID}, DBActivity.COLUMN_ACTIVITY_SOURCE_ID + " = ?", new String[] {String.valueOf(sourceActivityId)}, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					activityId = c.getLong(c.getColumnIndexOrThrow(DBActivity.COLUMN_ACTIVITY_ID));
				}
			} finally {
				c.close();
			}
		}
		return activityId;
	}

	/**
	 * Reverse of lookupRawActivity. It also returns -1 when the row exists but its SOURCEID is
	 * NULL, because of the isNull check before getLong.
	 */
	public static long lookupSourceActivity(ContentResolver r, long activityId) {
		long idSource = ACTIVITY_NOT_FOUND;
			Cursor c =  r.query(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, new String[]{ DBActivity.COLUMN_ACTIVITY_SOURCE_ID}, DBActivity.COLUMN_ACTIVITY_ID + " = ?", new String[] {String.valueOf(activityId)}, null);

			if (c != null) {
				try {
					if ((c.moveToFirst())) {
						if(!c.isNull(c.getColumnIndexOrThrow(DBActivity.COLUMN_ACTIVITY_SOURCE_ID))){
							idSource = c.getLong(c.getColumnIndexOrThrow(DBActivity.COLUMN_ACTIVITY_SOURCE_ID));
						}
					}
				} finally {
					c.close();
				}
			}
		return idSource;
	}

	/**
	 * Toggles the highlight flag and returns 1 only when the flag goes from 0 to 1, otherwise 0.
	 * For example, a stored 0 writes 1 and returns 1, and a stored 1 writes 0 and returns 0. The
	 * projection is null so both SOURCEID and the highlight column are available. The toggle is
	 * computed only for rows that have a source id.
	 */
	public static int changeHighlightedActivity(ContentResolver r, long activityId) {
		int actDest = 0;
		ContentValues value = new ContentValues();
		Cursor c = r.query(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, null, COLUMN_ACTIVITY_ID + " = ?", new String[]{String.valueOf(activityId)}, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					if(!c.isNull(c.getColumnIndexOrThrow(DBActivity.COLUMN_ACTIVITY_SOURCE_ID))) {
						if (c.getInt(c.getColumnIndexOrThrow(DBActivity.COLUMN_ACTIVITY_HIGHLIGHTED)) == 0) {
							actDest = 1;
							value.put(COLUMN_ACTIVITY_HIGHLIGHTED, 1);
						} else {
							value.put(COLUMN_ACTIVITY_HIGHLIGHTED, 0);
						}
					}
					// The write is queued asynchronously, so the returned value reflects the
					// intended state and the row may not show it yet when this method returns.
					new EmptyAsyncQueryHandler(r)
							.startUpdate(0, null, EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, value, COLUMN_ACTIVITY_ID + " = ?", new String[]{String.valueOf(activityId)});
				}
			} finally {
				c.close();
			}
		}
		return actDest;
	}

	/**
	 * Writes the flag directly without reading the row first, and the write is asynchronous like
	 * the toggle.
	 */
	public static void setHighlightedActivity(ContentResolver r, long activityId, boolean destacada) {
		ContentValues value = new ContentValues();
		value.put(COLUMN_ACTIVITY_HIGHLIGHTED, destacada ? 1 : 0);
		new EmptyAsyncQueryHandler(r).startUpdate(0, null, EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, value, COLUMN_ACTIVITY_ID + " = ?", new String[]{String.valueOf(activityId)});
	}

	/**
	 * The id travels in the values with no selection. The mention URI's handler in the provider
	 * decides which row and column to increment.
	 */
	public static void increaseMention(ContentResolver r, long  sourceActivityId) {
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_ACTIVITY_SOURCE_ID, sourceActivityId);
		new EmptyAsyncQueryHandler(r).startUpdate(0, null, EPCTrackerContentProvider.CONTENT_URI_UPDATE_MENTION_ACTIVITY, cv, null, null);
	}

	/**
	 * Batch form of increaseMention. withYieldAllowed lets the provider yield its transaction at
	 * this operation during a long batch.
	 */
	public static ContentProviderOperation increaseMentionInBatch(long sourceActivityId){
		return ContentProviderOperation
				.newUpdate(EPCTrackerContentProvider.CONTENT_URI_UPDATE_MENTION_ACTIVITY)
				.withValue(COLUMN_ACTIVITY_SOURCE_ID, sourceActivityId)
								.withYieldAllowed(true)
				.build();
	}

	/**
	 * Same URI as increaseMention, but keyed by the local _id instead of SOURCEID, so the provider
	 * must tell the two apart by which key is present.
	 */
	public static void increaseLocalMention(ContentResolver r, long  activityId) {
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_ACTIVITY_ID, activityId);
		new EmptyAsyncQueryHandler(r).startUpdate(0, null, EPCTrackerContentProvider.CONTENT_URI_UPDATE_MENTION_ACTIVITY, cv, null, null);
	}

	/**
	 * Batch form of increaseLocalMention, keyed by the local _id.
	 */
	public static ContentProviderOperation increaseLocalMentionInBatch(long activityId){
		return ContentProviderOperation
				.newUpdate(EPCTrackerContentProvider.CONTENT_URI_UPDATE_MENTION_ACTIVITY)
				.withValue(COLUMN_ACTIVITY_ID, activityId)
				.withYieldAllowed(true)
				.build();
	}


	/**
	 * Targets the pending-mention URI and is keyed by source id. Unlike the neighbouring helpers
	 * it blocks until the provider has applied the update.
	 */
	public static void increaseNonReadMention(ContentResolver r, long  sourceActivityId) {
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_ACTIVITY_SOURCE_ID, sourceActivityId);
		// Written at once: the sync processors that call this raise the mention notification next, and it reads this count.
		r.update(EPCTrackerContentProvider.CONTENT_URI_UPDATE_PENDING_MENTION_ACTIVITY, cv, null, null);
	}

	/**
	 * Batch form of increaseNonReadMention, applied whenever the caller runs its batch rather than
	 * immediately.
	 */
	public static ContentProviderOperation increaseNonReadMentionInBatch(long sourceActivityId){
		return ContentProviderOperation
				.newUpdate(EPCTrackerContentProvider.CONTENT_URI_UPDATE_PENDING_MENTION_ACTIVITY)
				.withValue(COLUMN_ACTIVITY_SOURCE_ID, sourceActivityId)
				.withYieldAllowed(true)
				.build();
	}

	/**
	 * Decrement counterpart of increaseLocalMention, keyed by the local _id and queued
	 * asynchronously.
	 */
	public static void decreaseLocalMention(ContentResolver r, long activityId) {
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_ACTIVITY_ID, activityId);
		new EmptyAsyncQueryHandler(r).startUpdate(0, null, EPCTrackerContentProvider.CONTENT_URI_DECREASE_MENTION_ACTIVITY, cv, null, null);
	}

	/**
	 * Decrement counterpart of increaseMention, keyed by SOURCEID on the same decrease URI.
	 */
	public static void decreaseSourceMention(ContentResolver r, long sourceActivityId) {
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_ACTIVITY_SOURCE_ID, sourceActivityId);
		new EmptyAsyncQueryHandler(r).startUpdate(0, null, EPCTrackerContentProvider.CONTENT_URI_DECREASE_MENTION_ACTIVITY, cv, null, null);
	}

	/**
	 * Any stored value above 0 counts as highlighted. A missing row or a null cursor gives false.
	 */
	public static boolean isActivityHighlighted(ContentResolver r, long activityId){
		boolean toRet = false;
		Cursor c = r.query(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, new String[]{COLUMN_ACTIVITY_HIGHLIGHTED}, DBActivity.COLUMN_ACTIVITY_ID + " = ?", new String[]{String.valueOf(activityId)}, null);
		if (c != null) {
			if (c.moveToFirst()) {
				int aux = c.getInt(c.getColumnIndexOrThrow(DBActivity.COLUMN_ACTIVITY_HIGHLIGHTED));
				if(aux > 0){
					toRet = true;
				}
			}
			c.close();
		}
		return toRet;
	}

	/**
	 * A row is a child when its local parent column is not NULL. idLocal must be non-null because
	 * toString is called on it.
	 */
	public static boolean isChildActivity(ContentResolver r, Long idLocal){
		boolean isChild = false;
		Cursor c = r.query(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY,new String[]{COLUMN_ACTIVITY_PARENT_ID_LOCAL},DBActivity.COLUMN_ACTIVITY_ID + " = ?", new String[]{ idLocal.toString()}, null);
		if (c != null) {
			if (c.moveToFirst()) {
				if(!c.isNull(c.getColumnIndexOrThrow(DBActivity.COLUMN_ACTIVITY_PARENT_ID_LOCAL))){
					isChild = true;
				}
			}
			c.close();
		}
		return isChild;
	}

	/**
	 * Looks the row up by SOURCEID and returns its parent's source id. It returns -1 when no row
	 * matches, and sourceId must be non-null for toString.
	 */
	public static long getParentSourceActivityId(ContentResolver r, Long sourceId){
		long toRet = ACTIVITY_NOT_FOUND;
		Cursor c = r.query(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY,new String[]{COLUMN_ACTIVITY_PARENT_ID_SOURCE},DBActivity.COLUMN_ACTIVITY_SOURCE_ID + " = ?", new String[]{ sourceId.toString()}, null);
		if (c != null) {
			if (c.moveToFirst()) {
				toRet = c.getLong(c.getColumnIndexOrThrow(DBActivity.COLUMN_ACTIVITY_PARENT_ID_SOURCE));
			}
			c.close();
		}
		return toRet;
	}

	/**
	 * Returns the PROYECTO value, or -1 when no row matches. The schema default of 0 means rows
	 * stored without a project read as 0, not -1.
	 */
	public static int projectByActId(ContentResolver r, long id){
		int idProject = -1;
		Cursor c = r.query(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, new String[]{DBActivity.COLUMN_ACTIVITY_PROJECT_ID}, DBActivity.COLUMN_ACTIVITY_ID + "= ?", new String[]{String.valueOf(id)}, null);

		if(c != null){
			if(c.moveToFirst()){
				idProject = c.getInt(c.getColumnIndexOrThrow(DBActivity.COLUMN_ACTIVITY_PROJECT_ID));
			}
			c.close();
		}
		return idProject;
	}

	/**
	 * A compile-time constant, so onCreate and onUpgrade can use it even though it is declared
	 * after them.
	 */
	private static final String TAG = "sqlite.DBActivity";
}
