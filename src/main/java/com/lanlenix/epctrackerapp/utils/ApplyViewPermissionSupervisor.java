/*
 * Applies supervisor limits to screens and builds the supervisor's invite list, extending
 * ApplyViewPermission. The incidence form loses both its creator and responsible fields. The
 * activity detail menu loses its invite and uninvite items, and the new-activity button is hidden
 * in ActivitiesFromIncidenceFragment. getInvitableUsers queries project participants, departments
 * and the app's raw contacts to list department managers, then own-department members and, for
 * activity rooms, clients. It uses mUser from the base class, which must be set beforehand.
 */
package com.lanlenix.epctrackerapp.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class ApplyViewPermissionSupervisor extends ApplyViewPermission {

	ApplyViewPermissionSupervisor() {
	}

	/**
	 * Only IncidenceFormularioActivity, matched by simple class name ignoring case, is changed. It
	 * loses four views: the creator label and field, and the responsible label and field.
	 */
	@Override
	public void applyView(Activity activity) {
		Log.v(TAG, "applyView_supervisor");

		String activityName = activity.getClass().getSimpleName();

		if (activityName.equalsIgnoreCase("IncidenceFormularioActivity")) {
			(activity.findViewById(R.id.LabelCreadorIncidence)).setVisibility(View.GONE);
			(activity.findViewById(R.id.FieldCreadorIncidence)).setVisibility(View.GONE);
			(activity.findViewById(R.id.LabelResponsableIncidence)).setVisibility(View.GONE);
			(activity.findViewById(R.id.FieldResponsibleIncidence)).setVisibility(View.GONE);
		}
	}

	/**
	 * The base class menu rules run first, and the supervisor limits are applied on top, so they
	 * win over anything the base class made visible.
	 */
	@Override
	public void applyMenu(Menu menu, String activityName, boolean blockIncidence) {
		Log.v(TAG, "applyMenu_supervisor");

		super.applyMenu(menu, activityName, blockIncidence);

		// The menu here belongs to ActivityDetailFragment and is identified by the name passed in,
		// not by a class check.
		if (activityName.equalsIgnoreCase("ActivityDetailFragment")){
			applyChatMenu(menu);
		}
	}

	/**
	 * Hides both chat membership actions, so a supervisor can neither invite nor remove people
	 * from the activity chat through this menu.
	 */
	private void applyChatMenu(Menu menu){
		menu.findItem(R.id.menu_uninvite_activity).setVisible(false);
		menu.findItem(R.id.menu_invite_activity).setVisible(false);
	}

	/**
	 * Chooses the fragment by simple class name. Only ActivitiesFromIncidenceFragment is changed,
	 * losing its new-activity button; any other fragment is left as is.
	 */
	@Override
	public void applyViewFragment(Fragment fragment, View view) {
		String fragmentName = fragment.getClass().getSimpleName();

		switch (fragmentName) {
			case "ActivitiesFromIncidenceFragment": // Actividades desde una incidencia
				View buttomNewActivity = view.findViewById(R.id.act_fab_image_button);
				buttomNewActivity.setVisibility(View.GONE);
				break;
		}
	}

	/**
	 * Platform fragments follow the base class rules only.
	 */
	@Override
	public void applyNonSupportViewFragment(android.app.Fragment fragment, View view, boolean blockIncidence) {
		super.applyNonSupportViewFragment(fragment, view, blockIncidence);
	}

	/**
	 * Builds (user id, label) pairs, where the label is the display name, " \n", then the
	 * department name for managers or the translated role for members. The user's department must
	 * be found first, because the early exit and the member query both need it.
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
															new String[]{String.valueOf(idProject), mUser.getIdUsuario().toString()},
															null);
		// Null when the cursor is missing or empty; when several rows match, the first row's
		// department is used.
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
						"( SELECT DISTINCT DEPARTAMENTO FROM PARTICIPANTESPROYECTO)", new String[]{"0"},
				"SOURCEIDDEPARTAMENTO");

		// Department ids and names are stored in two lists in id order, so an id's position gives
		// its name.
		if(cur != null){
			if(cur.moveToFirst()){
				do{
					projectDepartmentList.add(cur.getLong(cur.getColumnIndexOrThrow("SOURCEIDDEPARTAMENTO")));
					projectDepartmentNameList.add(cur.getString(cur.getColumnIndexOrThrow("NOMBREDEPARTAMENTO")));
				}while(cur.moveToNext());
			}
			cur.close();
		}
		// Example: [4, 8] is rewritten to (4, 8) so it can follow IN in the selection.
		String departmentListString = Arrays.toString(projectDepartmentList.toArray());
		departmentListString = departmentListString.replace('[', '(');
		departmentListString = departmentListString.replace(']', ')');

		// Buscamos a los managers de cada departamento, de momento SIEMPRE los añadimos
		cur = context.getContentResolver().query(	EPCTrackerContentProvider.CONTENT_URI_PROJECT_PARTICIPANTS,
				new String[]{"USUARIO","DEPARTAMENTO"},
				"DEPARTAMENTO IN " + departmentListString + " AND ESMANAGER = ? AND PROYECTO = ? AND BORRADO = ?",
				new String[]{"1", (Long.valueOf(idProject).toString()), "0"}, "DEPARTAMENTO");
		// Non-deleted project managers are read in department order, with one contacts query per
		// manager for the name.
		if(cur != null){
			if(cur.moveToFirst()){
				do{
					// Rows lacking a user id are ignored.
					if(!cur.isNull(cur.getColumnIndexOrThrow("USUARIO"))){
						long currentID = cur.getLong(cur.getColumnIndexOrThrow("USUARIO"));
						long departmentIDAux = cur.getLong(cur.getColumnIndexOrThrow("DEPARTAMENTO"));

						Cursor auxCur = context.getContentResolver().query(	ContactsContract.RawContacts.CONTENT_URI,
								new String[]{ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY},
								ContactsContract.RawContacts.ACCOUNT_TYPE + " = 'com.lanlenix.epctrackerapp' AND "
										+ ContactsContract.RawContacts.DELETED + " <> 1 AND " +
										ContactsContract.RawContacts.SOURCE_ID + " = ? ",
								new String[]{String.valueOf(currentID)}, null);
						// Set only when a non-deleted raw contact of the app's account has this
						// user id as its source id; the first match is taken.
						String currentPossibleTeamMember = null;

						// get display name of user
						if(auxCur != null){
							if(auxCur.moveToFirst()){
								currentPossibleTeamMember = auxCur.getString(auxCur.getColumnIndexOrThrow(ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY));
							}
							auxCur.close();
						}

						// Without a contact name the manager is not added.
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

		// Placeholders and args must stay in the same order. For ACTIVITY the clause is
		// ((DEPARTAMENTO = ?  AND ESMANAGER = ?) OR( ROL = ?)) AND BORRADO = ? AND PROYECTO = ?
		// with args department, 0, Cliente, 0, project. Other room types drop the OR part and
		// Cliente, leaving four args.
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
		// Ids and roles are added in pairs, so index k of usersRole belongs to index k of usersID.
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
			// Managers gathered earlier remain in the returned list.
			return usersName;
		}

		// Member ids are inlined as (id, id, ...) using the same bracket replacement.
		String userListString = Arrays.toString(usersID.toArray());
		userListString = userListString.replace('[', '(');
		userListString = userListString.replace(']', ')');

		cur = context.getContentResolver().query(	ContactsContract.RawContacts.CONTENT_URI,
				new String[]{ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY, ContactsContract.RawContacts.SOURCE_ID},
				ContactsContract.RawContacts.ACCOUNT_TYPE + " = 'com.lanlenix.epctrackerapp' AND "
						+ ContactsContract.RawContacts.DELETED + " <> 1 AND " +
						ContactsContract.RawContacts.SOURCE_ID + " IN " + userListString,
				null, null);

		// Contacts arrive in the provider's order, so members follow the managers in that order.
		if(cur != null){
			if(cur.moveToFirst()){
				do {
					long sourceID = cur.getLong(cur.getColumnIndexOrThrow(ContactsContract.RawContacts.SOURCE_ID));
					// The contacts come in their own order, so the role is looked up by user id
					usersName.add(Pair.create(	sourceID,
							cur.getString(cur.getColumnIndexOrThrow(ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY)) + " \n" +
									EPCTrackerUtils.getTranslatedPosition(context, usersRole.get(usersID.indexOf(sourceID)))));
				} while (cur.moveToNext());
			}
			cur.close();
		}

		// The list holds managers first, then own-department members and, in activity rooms,
		// clients.
		return usersName;
	}

}
