package com.lanlenix.epctrackerapp.sqlite;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.utils.QueuedMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Schema and lookups for project participants. A participant is either a user or a department, and
 * is matched to the server through PARTPROJECTSOURCEID.
 */
public class DBProjectParticipants {

	private static final String TAG = "DBProjectParticipants";

	public static final String TABLE_PROJECT_PARTICIPANTS = "PARTICIPANTESPROYECTO";

	public static final String COLUMN_PROJECT_PARTICIPANTS_ID = "_id";
	//Identificador en el servidor
	public static final String COLUMN_PROJECT_PARTICIPANTS_SOURCE_ID  = "PARTPROJECTSOURCEID";
	//Identificador del proyecto
	public static final String COLUMN_PROJECT_PARTICIPANTS_PROJECT_ID  = "PROYECTO";
	//Identificador del usuario (Opcional, si el participante es un usuario)
	public static final String COLUMN_PROJECT_PARTICIPANTS_USER  = "USUARIO";
	//Identificador del departamento (Opcional, si el participante no es un usuario)
	public static final String COLUMN_PROJECT_PARTICIPANTS_DEPARTMENT_SOURCE = "DEPARTAMENTO";
	//Bit para saber si el participante (instancia) es el manager del proyecto
	public static final String COLUMN_PROJECT_PARTICIPANTS_MANAGER = "ESMANAGER";
	//Rol desempeñado por el participante en el proyecto
	public static final String COLUMN_PROJECT_PARTICIPANTS_ROLE = "ROL";
	//Bit para saber si se ha realizado el borrado logico del registro con el participante
	public static final String COLUMN_PROJECT_PARTICIPANTS_DELETED = "BORRADO";
	//fecha de el registro local
	public static final String COLUMN_PROJECT_PARTICIPANTS_FECHA_REGISTRO = "FECHAREGISTRO";
	
	public static final String COLUMN_PROJECT_PARTICIPANTS_UPDATED_DATE = "FECHAACTUALIZACION";
	
	public static final String COLUMN_PROJECT_PARTICIPANTS_DIRTY = "DIRTY";

	/**
	 * Sentinel returned by lookupRawPartProject when no participant matches.
	 */
	public static final Long RAW_PART_PROJECT_NOT_FOUND = -234156l;

	private static final String TABLE_PROJECT_PARTICIPANTS_CREATE =
			"CREATE TABLE " + TABLE_PROJECT_PARTICIPANTS + "( " +
					COLUMN_PROJECT_PARTICIPANTS_ID + " INTEGER PRIMARY KEY, " +
					COLUMN_PROJECT_PARTICIPANTS_SOURCE_ID + " INTEGER DEFAULT NULL, " +
					COLUMN_PROJECT_PARTICIPANTS_PROJECT_ID + " INTEGER NOT NULL DEFAULT 0, " +
					COLUMN_PROJECT_PARTICIPANTS_USER + " INTEGER DEFAULT NULL, " +
					COLUMN_PROJECT_PARTICIPANTS_DEPARTMENT_SOURCE  + " INTEGER DEFAULT NULL, " +
					COLUMN_PROJECT_PARTICIPANTS_MANAGER  + " INTEGER DEFAULT 0, " +
					COLUMN_PROJECT_PARTICIPANTS_ROLE + " TEXT  DEFAULT NULL, " +
					COLUMN_PROJECT_PARTICIPANTS_DELETED +  " INTEGER DEFAULT 0, " +
					COLUMN_PROJECT_PARTICIPANTS_FECHA_REGISTRO + " INTEGER NOT NULL, " +
                    COLUMN_PROJECT_PARTICIPANTS_UPDATED_DATE + " INTEGER NOT NULL," +
					COLUMN_PROJECT_PARTICIPANTS_DIRTY + " INTEGER DEFAULT 0, " +
                    "FOREIGN KEY (" + COLUMN_PROJECT_PARTICIPANTS_PROJECT_ID + ") REFERENCES PROYECTOS (_id), " +
                    "FOREIGN KEY (" + COLUMN_PROJECT_PARTICIPANTS_DEPARTMENT_SOURCE + ") REFERENCES DEPARTAMENTO (SOURCEIDDEPARTAMENTO)); ";

	public static void onCreate(SQLiteDatabase db) {
		Log.v(TAG, "onCreate");
		db.execSQL(TABLE_PROJECT_PARTICIPANTS_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.v(TAG, "onUpgrade");
		// The DIRTY column is added when upgrading from version 99 or earlier.
		if (oldVersion <= 99) {
            db.execSQL("ALTER TABLE "+ TABLE_PROJECT_PARTICIPANTS +" ADD COLUMN " + COLUMN_PROJECT_PARTICIPANTS_DIRTY + " INTEGER DEFAULT 0");
        }

	}
	
	/**
	 * Obtiene el identificador local del participante sobre un proyecto a partir 
	 * de su identificador en el servidor
	 * @param resolver
	 * @param source_partProject el identificador del participante proyecto en el servidor
	 * @return Long con el valor del identificador local del participante proyecto
	 */
	public static Long lookupRawPartProject(
			ContentResolver resolver, Long source_partProject) {


		Long partProjectId = RAW_PART_PROJECT_NOT_FOUND;

		// The id is concatenated into the selection, not bound. A null id yields "= null", which
		// matches no row, so the sentinel is returned.
		String query =  TABLE_PROJECT_PARTICIPANTS + "." + COLUMN_PROJECT_PARTICIPANTS_SOURCE_ID + " = " + source_partProject;

		String projection[] = {
				COLUMN_PROJECT_PARTICIPANTS_ID
		};

		Uri uri = EPCTrackerContentProvider.CONTENT_URI_PROJECT_PARTICIPANTS;
		Cursor cursor = resolver.query(uri, projection, query, null, null);

		try {
			if (cursor != null && cursor.moveToFirst()) {
				int cursorColumnId = cursor.getColumnIndexOrThrow(COLUMN_PROJECT_PARTICIPANTS_ID);

				if (!cursor.isNull(cursorColumnId))
					partProjectId = cursor.getLong(cursorColumnId);
			}
		} finally {
			if (cursor != null) cursor.close();
		}

		return partProjectId;
	}
	
	/**
	 * Obtiene el estado de borrado del participante
	 * @param userId identificador del usuario
	 * @return true si el participante debe borrarse, false en caso contrario.
	 */
	public static boolean isDeletableParticipant(Context context, 
			Long activityId, 
			Long userId, QueuedMessage.RoomType type){
		// Only ACTIVITY rooms are evaluated; any other type returns false. Returns true only if
		// the user is not the activity's responsible user, is not a live manager in an enclosing
		// department, and is not a live participant of any child activity.
		boolean deleteParticipant = false;
		
		// These -1 defaults are kept when the activity row is not found.
		Long idUserResp = -1l;
		Long idDepartResp = -1l;
		Long idProject = -1l;
		
		
		
		List<Long> idActivityDepartment = new ArrayList<Long>(); 

		if(type == QueuedMessage.RoomType.ACTIVITY){
			//Obtenemos el usuario responsable de la actividad
			Cursor cursor = context.getContentResolver().query(
					EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, 
					new String[] {
							"RESPONSABLE",
							"DEPARTAMENTO",
							"PROYECTO"}, 
							"_id" + " = ? ", 
							new String[] {activityId.toString()}, 
							null);

			if(cursor != null ) {
				if(cursor.moveToFirst()){
					idUserResp = cursor.getLong(cursor.getColumnIndexOrThrow("RESPONSABLE"));
					idDepartResp = cursor.getLong(cursor.getColumnIndexOrThrow("DEPARTAMENTO"));
					idProject = cursor.getLong(cursor.getColumnIndexOrThrow("PROYECTO"));
					
					// Compares primitive values because == on two Long objects compares
					// references. userId must not be null.
					if(idUserResp.longValue() == userId.longValue()){
						cursor.close();
						
						return deleteParticipant;
					}
				}				
				cursor.close();
			}
			
			
			//Vemos si el departamento del usuario es el responsable de la actividad
			//obtenemos los parametros izquierdo y derecho del departamento del responsable de la actividad
			Cursor departmentCursor = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_DEPARTMENT,
					new String[] {"DEPARTAMETOIZDA", "DEPARTAMENTODCHA"},
					"SOURCEIDDEPARTAMENTO" + " = ? AND " +
							"FLAGBORRADO" + " = ?", 
							new String[]{idDepartResp.toString(), "0"}, null);

			Integer parametroIzquierdo = -1;
			Integer parametroDerecho   = -1;
			
			if (departmentCursor != null ) {
				if (departmentCursor.moveToFirst()){
					parametroIzquierdo =  departmentCursor.getInt(departmentCursor.getColumnIndexOrThrow("DEPARTAMETOIZDA"));
					parametroDerecho = departmentCursor.getInt(departmentCursor.getColumnIndexOrThrow("DEPARTAMENTODCHA"));
				}
				departmentCursor.close();
			}

			// Nested-set range. This selects departments whose interval encloses the responsible
			// department's interval, including that department itself. Example: responsible
			// department 4..7 matches 1..10 and 4..7, but not 5..6.
			Cursor departamentResp = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_DEPARTMENT, 
					new String[] {"SOURCEIDDEPARTAMENTO"},
					"DEPARTAMETOIZDA" + " <= ? " + " AND " +
							"DEPARTAMENTODCHA" + " >= ? ",
							new String [] {parametroIzquierdo.toString(), parametroDerecho.toString()}, 
							null);

			if (departamentResp != null){
				if(departamentResp.moveToFirst()){
					do {

						idActivityDepartment.add(departamentResp.getLong(
								departamentResp.getColumnIndexOrThrow("SOURCEIDDEPARTAMENTO")));

					} while (departamentResp.moveToNext());
				}
				departamentResp.close();
			}

			// Turns the list into an SQL IN list. For example, [3, 8, 12] becomes "(3, 8, 12)". An
			// empty list gives "()", which SQLite accepts and which matches no row.
			String idDepars = Arrays.toString(idActivityDepartment.toArray()).replace('[', '(').replace(']', ')');

			Cursor cMangerParticipant = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_PROJECT_PARTICIPANTS,
					new String[]{ COLUMN_PROJECT_PARTICIPANTS_USER},
					COLUMN_PROJECT_PARTICIPANTS_MANAGER + " = ? AND " +
							COLUMN_PROJECT_PARTICIPANTS_DELETED + " = ? AND " +
							COLUMN_PROJECT_PARTICIPANTS_DEPARTMENT_SOURCE + " IN " + idDepars,
							new String[] {"1", "0"}, null);

			if (cMangerParticipant != null) {
				if(cMangerParticipant.moveToFirst()){
					do {
						Long idUser = cMangerParticipant.getLong(cMangerParticipant.getColumnIndexOrThrow(COLUMN_PROJECT_PARTICIPANTS_USER));

						// A live manager of the responsible department or any enclosing department
						// keeps the participant.
						if(idUser.equals(userId)){
							deleteParticipant = false;
							cMangerParticipant.close();

							return deleteParticipant;
						}

					} while (cMangerParticipant.moveToNext());
				}
				cMangerParticipant.close();
			}

			//obtenemos a los HIJOS de la actividad en el caso de que la actividad lo tenga
			List<Long> idActivityHijos = new ArrayList<Long>();

			// Child activities are those whose parent code is this activity and that are not
			// flagged deleted.
			Cursor cActivitiesHijos = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY,
					new String[] {"_id"}, 
					"CODACTIVIDADPADRE" + "= ? AND " + "FLAGBORRADO" + " = ?",
					new String[] { activityId.toString(), "0"}, null);

			if (cActivitiesHijos != null) {
				if(cActivitiesHijos.moveToFirst()){
					do {
						idActivityHijos.add(cActivitiesHijos.getLong(cActivitiesHijos.getColumnIndexOrThrow("_id")));

					} while (cActivitiesHijos.moveToNext());
				}
				cActivitiesHijos.close();
			}

			boolean isHijo = false;

			for (Long activities : idActivityHijos) {
				
				// Once a live membership is found, no more child activities are queried.
				if(!isHijo){
					Cursor cHijos = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_ACTIVITY,
							new String[]{"PART_ACT_DELETED"}, 
							"ACTIVIDAD__LOCAL" + " = ? AND " + "CODUSUARIO" + "= ?", 
							new String[] {activities.toString(), userId.toString()},
							null);
					
					if (cHijos != null) {
						if(cHijos.moveToFirst()){
							int isPartDelete = cHijos.getInt(cHijos.getColumnIndexOrThrow("PART_ACT_DELETED"));
							// Any PART_ACT_DELETED value other than 1 counts as an active
							// membership. Only the first participant row per child is checked.
							if(isPartDelete != 1){
								
								isHijo = true;
								cHijos.close();
								break;
							}
						}
						
						cHijos.close();
					}
				}
			}

			if (!isHijo) {
				deleteParticipant = true;
			}
		}
		return deleteParticipant;
	}
}
