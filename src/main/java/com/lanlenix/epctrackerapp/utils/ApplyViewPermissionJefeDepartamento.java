/*
 * Sets what a department head sees and whom they can invite, on top of the ApplyViewPermission
 * base class. applyView hides the creator fields on the incidence form. Menus and platform
 * fragments follow the base class rules, and androidx fragments are left untouched.
 * getInvitableUsers builds a chat invite list from the project participant and department tables
 * of EPCTrackerContentProvider, with names taken from the app's own raw contacts. It reads mUser
 * from the base class, so that field must be set before the call.
 */
package com.lanlenix.epctrackerapp.utils;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.View;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class ApplyViewPermissionJefeDepartamento extends ApplyViewPermission {

	ApplyViewPermissionJefeDepartamento() {
	}

	/**
	 * Matches the activity by simple class name, ignoring case. Only IncidenceFormularioActivity
	 * changes: its creator label and field are removed from the layout, and every other activity
	 * stays as it is.
	 */
	@Override
	public void applyView(Activity activity) {
		Log.v(TAG, "applyView_JefeDpto");

		String activityName = activity.getClass().getSimpleName();
		if (activityName.equalsIgnoreCase("IncidenceFormularioActivity")) {
			(activity.findViewById(R.id.LabelCreadorIncidence)).setVisibility(View.GONE);
			(activity.findViewById(R.id.FieldCreadorIncidence)).setVisibility(View.GONE);
		}
	}

	/**
	 * Only adds a verbose log line; which items show is decided entirely by the base class.
	 */
	@Override
	public void applyMenu(Menu menu, String activityName, boolean blockIncidence) {
		Log.v(TAG, "applyMenu_JefeDpto");

		super.applyMenu(menu, activityName, blockIncidence);
	}

	/**
	 * Platform fragments get exactly the base class rules; this role adds nothing of its own.
	 */
	@Override
	public void applyNonSupportViewFragment(Fragment fragment, View view, boolean blockIncidence) {

		super.applyNonSupportViewFragment(fragment, view, blockIncidence);
	}

	/**
	 * Returns pairs of user id and a two-line label, name then department or translated role,
	 * joined by " \n". The queries run in a fixed order: own department, department names,
	 * managers with one contact lookup each, then own-department members with one batched contact
	 * lookup. The own department must be read first, because both the early exit and the final
	 * filter depend on it.
	 */
	@Override
	public List<Pair<Long,String>> getInvitableUsers(Context context, long idProject, QueuedMessage.RoomType roomType) {

		List<Pair<Long,String>> usersName			= new ArrayList<>();
		List<Long> usersID							= new ArrayList<>();
		List<String> usersRole						= new ArrayList<>();
		List<Long> projectDepartmentList			= new ArrayList<>();
		List<String> projectDepartmentNameList		= new ArrayList<>();

		// Obtenemos el propio departamento
		Cursor cur = context.getContentResolver().query(	EPCTrackerContentProvider.CONTENT_URI_PROJECT_PARTICIPANTS, new String[]{"DEPARTAMENTO"},
															"PROYECTO = ? AND USUARIO = ?",
															new String[]{String.valueOf(idProject), mUser.getIdUsuario().toString()}, null);
		// Stays null when the provider returns no cursor or no row. If the user has several rows
		// in the project, only the first row's department is used.
		Long departmentID = null;
		if(cur != null){
			if(cur.moveToFirst()){
				departmentID = cur.getLong(cur.getColumnIndexOrThrow("DEPARTAMENTO"));
			}
			cur.close();
		}

		// Si no encontramos departamento no hacemos nada
		if(departmentID == null){
			Log.w(TAG, "ERROR OBTENIENDO DEPARTAMENTO DEL USUARIO EN EL PROYECTO CON ID " + idProject);
			return usersName;
		}

		//Obtenemos todos los departamentos posibles
		cur = context.getContentResolver().query(	EPCTrackerContentProvider.CONTENT_URI_DEPARTMENT, new String[]{"SOURCEIDDEPARTAMENTO", "NOMBREDEPARTAMENTO"},
													"FLAGBORRADO = ? AND SOURCEIDDEPARTAMENTO IN " +
															"( SELECT DISTINCT DEPARTAMENTO FROM PARTICIPANTESPROYECTO)",
													new String[]{"0"}, "SOURCEIDDEPARTAMENTO");

		// Fills two parallel lists ordered by department id, so index i in both lists refers to
		// the same department; the manager labels below depend on that pairing.
		if(cur != null){
			if(cur.moveToFirst()){
				do{
					projectDepartmentList.add(cur.getLong(cur.getColumnIndexOrThrow("SOURCEIDDEPARTAMENTO")));
					projectDepartmentNameList.add(cur.getString(cur.getColumnIndexOrThrow("NOMBREDEPARTAMENTO")));
				}while(cur.moveToNext());
			}
			cur.close();
		}
		// Turns the id list into an SQL IN list; for example [3, 7] becomes (3, 7).
		String departmentListString = Arrays.toString(projectDepartmentList.toArray());
		departmentListString = departmentListString.replace('[', '(');
		departmentListString = departmentListString.replace(']', ')');

		// Buscamos a los managers de cada departamento, de momento SIEMPRE los añadimos
		cur = context.getContentResolver().query(	EPCTrackerContentProvider.CONTENT_URI_PROJECT_PARTICIPANTS,
													new String[]{"USUARIO","DEPARTAMENTO"},
													"DEPARTAMENTO IN " + departmentListString + " AND ESMANAGER = ? AND PROYECTO = ? AND BORRADO = ?",
													new String[]{"1", (Long.valueOf(idProject).toString()), "0"}, "DEPARTAMENTO");
		// Managers come back ordered by department, and each one costs a separate contacts query
		// to get the display name.
		if(cur != null){
			if(cur.moveToFirst()){
				do{
					// Rows with no user id are skipped rather than read as a number.
					if(!cur.isNull(cur.getColumnIndexOrThrow("USUARIO"))){
						long currentID = cur.getLong(cur.getColumnIndexOrThrow("USUARIO"));
						long departmentIDAux = cur.getLong(cur.getColumnIndexOrThrow("DEPARTAMENTO"));

						Cursor auxCur = context.getContentResolver().query(	ContactsContract.RawContacts.CONTENT_URI,
																			new String[]{ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY},
																			ContactsContract.RawContacts.ACCOUNT_TYPE + " = 'com.lanlenix.epctrackerapp' AND "
																					+ ContactsContract.RawContacts.DELETED + " <> 1 AND " +
																					ContactsContract.RawContacts.SOURCE_ID + " = ? ",
																			new String[]{String.valueOf(currentID)}, null);
						// Only the first matching non-deleted raw contact under the app's account
						// type supplies the name.
						String currentPossibleTeamMember = null;

						// get display name of user
						if(auxCur != null){
							if(auxCur.moveToFirst()){
								currentPossibleTeamMember = auxCur.getString(auxCur.getColumnIndexOrThrow(ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY));
							}
							auxCur.close();
						}

						// A manager with no contact name is left out instead of being listed under
						// a bare id.
						if (currentPossibleTeamMember != null){

							// Se pone el nombre del usuario + el nombre de su departamento
							currentPossibleTeamMember += " \n" + projectDepartmentNameList.get(projectDepartmentList.indexOf(departmentIDAux));

							usersName.add(Pair.create(currentID,currentPossibleTeamMember));
						}
					}
				} while(cur.moveToNext());
			}
			cur.close();
		}

		// Selects own-department non-managers, widened for activity rooms to anyone whose role is
		// Cliente; args follow the order of the ? marks. For ACTIVITY the clause reads
		// ((DEPARTAMENTO = ?  AND ESMANAGER = ?) OR( ROL = ?)) AND BORRADO = ? AND PROYECTO = ?
		// with five args. Otherwise both the OR part and the Cliente arg are absent, leaving four.
		String where = "((DEPARTAMENTO = ?  AND ESMANAGER = ?)";
		String[] args;
		if (roomType.equals(QueuedMessage.RoomType.ACTIVITY)){
			where += " OR( ROL = ?)";
			args = new String[]{departmentID.toString(),"0", "Cliente", "0", Long.valueOf(idProject).toString()};
		} else {
			args = new String[]{departmentID.toString(),"0", "0", Long.valueOf(idProject).toString()};
		}
		where += ") AND BORRADO = ? AND PROYECTO = ?";

		// Obtenemos el resto de usuarios de nuestro departamento
		cur = context.getContentResolver().query(	EPCTrackerContentProvider.CONTENT_URI_PROJECT_PARTICIPANTS, new String[]{"USUARIO","ROL"},
													where, args, null);
		// usersID and usersRole are filled side by side, so a user's role sits at the same index
		// as their id.
		if(cur != null){
			if(cur.moveToFirst()){
				do{
					usersID.add(cur.getLong(cur.getColumnIndexOrThrow("USUARIO")));
					usersRole.add(cur.getString(cur.getColumnIndexOrThrow("ROL")));
				}while(cur.moveToNext());
			}
			cur.close();
		}

		// If it is empty we finish doing nothing
		if(usersID.size() == 0){
			// Any managers added above are still returned here.
			return usersName;
		}

		String userListString = Arrays.toString(usersID.toArray());
		userListString = userListString.replace('[', '(');
		userListString = userListString.replace(']', ')');

		// One batched contacts query for all member ids, built with the same bracket swap, so it
		// passes no selection args.
		cur = context.getContentResolver().query(	ContactsContract.RawContacts.CONTENT_URI,
													new String[]{ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY, ContactsContract.RawContacts.SOURCE_ID},
													ContactsContract.RawContacts.ACCOUNT_TYPE + " = 'com.lanlenix.epctrackerapp' AND "
															+ ContactsContract.RawContacts.DELETED + " <> 1 AND " +
															ContactsContract.RawContacts.SOURCE_ID + " IN " + userListString,
													null, null);

		if(cur != null){
			if(cur.moveToFirst()){
				do {
					long sourceID = cur.getLong(cur.getColumnIndexOrThrow(ContactsContract.RawContacts.SOURCE_ID));
					// The contacts come in their own order, so the role is looked up by user id
					usersName.add(Pair.create( sourceID,
							                    cur.getString(cur.getColumnIndexOrThrow(ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY)) + " \n" +
							                            EPCTrackerUtils.getTranslatedPosition(context, usersRole.get(usersID.indexOf(sourceID)))));
				} while (cur.moveToNext());
			}
			cur.close();
		}

		// Managers come first, followed by members in the order the contacts query returned them.
		return usersName;
	}

	/**
	 * Support-library fragments get no changes for this role.
	 */
	@Override
	public void applyViewFragment(androidx.fragment.app.Fragment fragment, View view) {
	}
}
