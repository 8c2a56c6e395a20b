package com.lanlenix.epctrackerapp.utils;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.lanlenix.epctrackerapp.ActivitiesFromIncidenceFragment;
import com.lanlenix.epctrackerapp.ActivityDetailFragment;
import com.lanlenix.epctrackerapp.ChatFragment;
import com.lanlenix.epctrackerapp.ChildrenActivityFragment;
import com.lanlenix.epctrackerapp.CommentFragment;
import com.lanlenix.epctrackerapp.DocumentsFragment;
import com.lanlenix.epctrackerapp.DocumentsGalleryFragment;
import com.lanlenix.epctrackerapp.IncidenceDetailFragment;
import com.lanlenix.epctrackerapp.IncidencesFromActivityFragment;
import com.lanlenix.epctrackerapp.LocationFragment;
import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;

import java.util.ArrayList;

/**
 * Builds the page lists for the activity and incidence detail pagers, and answers two lookups
 * about an activity row.
 */
public class FragmentUtils {

	public static String TAG = "utils.FragmentUtils";

	/**
	 * Bundle keys for the fragment class names and the tab titles; whoever reads the bundle must
	 * look up these exact strings.
	 */
	private static final String PAGER_NAMES = "com.lanlenix.epctrackerapp.pagernames";
	private static final String PAGER_TITLES = "com.lanlenix.epctrackerapp.pagertitles";

	/**
	 * Obtiene un bundle con los fragments que se usaran en el viewpager de las actividades
	 * @param context contexto de la aplicación
	 * @return bundle con nombre de fragments y titulos
	 */
	public static Bundle getActivityPages(Context context)
	{
		Log.v(TAG, "getActivityPages");

		Bundle fragments = new Bundle();
		// Holds fully qualified class names, not fragment instances.
		ArrayList<String> fragmentList = new ArrayList<>();
		fragmentList.add(ActivityDetailFragment.class.getName());
		fragmentList.add(ChatFragment.class.getName());
		fragmentList.add(DocumentsGalleryFragment.class.getName());
		fragmentList.add(DocumentsFragment.class.getName());
		fragmentList.add(CommentFragment.class.getName());
		fragmentList.add(LocationFragment.class.getName());
		fragmentList.add(IncidencesFromActivityFragment.class.getName());
		fragmentList.add(ChildrenActivityFragment.class.getName());

		// Titles are matched to fragments by position: title i labels fragment i. Both lists must
		// keep the same length and order, so adding or moving a page means editing both lists
		// together.
		ArrayList<String> fragmentTitles = new ArrayList<>();
		fragmentTitles.add(context.getString(R.string.detail_activity_fragment_name));
		fragmentTitles.add(context.getString(R.string.chat_activity_fragment_name));
		fragmentTitles.add(context.getString(R.string.documents_fragment_gallery_name));
		fragmentTitles.add(context.getString(R.string.documents_fragment_name));
		fragmentTitles.add(context.getString(R.string.comments_fragment_name));
		fragmentTitles.add(context.getString(R.string.map_fragment_name));
		fragmentTitles.add(context.getString(R.string.incidences_from_activity_fragment_name));
		fragmentTitles.add(context.getString(R.string.children_activities_from_activity_fragment_name));

		fragments.putStringArrayList(PAGER_NAMES, fragmentList);
		fragments.putStringArrayList(PAGER_TITLES, fragmentTitles);

		return fragments;
	}

	/**
	 * Obtiene un bundle con los fragments que se usaran en el viewpager de las actividades que necesitan ser resueltas
	 * Se diferencia con las actividades "normales" en que no tiene asociadas incidencias ni actividades hijas
	 * @param context contexto de la aplicación
	 * @return bundle con nombre de fragments y titulos
	 */
	public static Bundle getSolvingActivityPages(Context context)
	{
		Log.v(TAG, "getSolvingActivityPages");

		Bundle fragments = new Bundle();
		// Same first six pages as getActivityPages, in the same order, without the incidences and
		// child activity pages.
		ArrayList<String> fragmentList = new ArrayList<>();
		fragmentList.add(ActivityDetailFragment.class.getName());
		fragmentList.add(ChatFragment.class.getName());
		fragmentList.add(DocumentsGalleryFragment.class.getName());
		fragmentList.add(DocumentsFragment.class.getName());
		fragmentList.add(CommentFragment.class.getName());
		fragmentList.add(LocationFragment.class.getName());

		ArrayList<String> fragmentTitles = new ArrayList<>();
		fragmentTitles.add(context.getString(R.string.detail_activity_fragment_name));
		fragmentTitles.add(context.getString(R.string.chat_activity_fragment_name));
		fragmentTitles.add(context.getString(R.string.documents_fragment_gallery_name));
		fragmentTitles.add(context.getString(R.string.documents_fragment_name));
		fragmentTitles.add(context.getString(R.string.comments_fragment_name));
		fragmentTitles.add(context.getString(R.string.map_fragment_name));

		fragments.putStringArrayList(PAGER_NAMES, fragmentList);
		fragments.putStringArrayList(PAGER_TITLES, fragmentTitles);

		return fragments;
	}

	/**
	 * Obtiene un bundle con los fragments que se usaran en el viewpager de las actividades hijas
	 * Se diferencia con las actividades "normales" en que no tiene actividades hijas
	 * @param context contexto de la aplicación
	 * @return bundle con nombre de fragments y titulos
	 */
	public static Bundle getChildActivityPages(Context context)
	{
		Log.v(TAG, "getSolvingActivityPages");

		Bundle fragments = new Bundle();
		// Same pages as getActivityPages minus the last one, so this pager has no child activities
		// page.
		ArrayList<String> fragmentList = new ArrayList<>();
		fragmentList.add(ActivityDetailFragment.class.getName());
		fragmentList.add(ChatFragment.class.getName());
		fragmentList.add(DocumentsGalleryFragment.class.getName());
		fragmentList.add(DocumentsFragment.class.getName());
		fragmentList.add(CommentFragment.class.getName());
		fragmentList.add(LocationFragment.class.getName());
		fragmentList.add(IncidencesFromActivityFragment.class.getName());

		ArrayList<String> fragmentTitles = new ArrayList<>();
		fragmentTitles.add(context.getString(R.string.detail_activity_fragment_name));
		fragmentTitles.add(context.getString(R.string.chat_activity_fragment_name));
		fragmentTitles.add(context.getString(R.string.documents_fragment_gallery_name));
		fragmentTitles.add(context.getString(R.string.documents_fragment_name));
		fragmentTitles.add(context.getString(R.string.comments_fragment_name));
		fragmentTitles.add(context.getString(R.string.map_fragment_name));
		fragmentTitles.add(context.getString(R.string.incidences_from_activity_fragment_name));

		fragments.putStringArrayList(PAGER_NAMES, fragmentList);
		fragments.putStringArrayList(PAGER_TITLES, fragmentTitles);

		return fragments;
	}

	/**
	 * Obtiene un bundle con los fragments que se usaran en el viewpager de las incidencias
	 * @param context contexto de la aplicación
	 * @return bundle con nombre de fragments y titulos
	 */

	public static Bundle getPagesIncidence(Context context)
	{
		Log.v(TAG, "getPagesIncidence");

		Bundle fragments = new Bundle();
		// Starts with the incidence detail page instead of the activity one, has no map, incidences
		// or child activity pages, and ends with the activities related to the incidence.
		ArrayList<String> fragmentList = new ArrayList<>();
		fragmentList.add(IncidenceDetailFragment.class.getName());
		fragmentList.add(ChatFragment.class.getName());
		fragmentList.add((DocumentsGalleryFragment.class.getName()));
		fragmentList.add(DocumentsFragment.class.getName());
		fragmentList.add(CommentFragment.class.getName());
		fragmentList.add(ActivitiesFromIncidenceFragment.class.getName());

		ArrayList<String> fragmentTitles = new ArrayList<>();
		// The detail and chat titles use incidence strings; the other three are shared with the
		// activity pagers.
		fragmentTitles.add(context.getString(R.string.detail_incidence_fragment_name));
		fragmentTitles.add(context.getString(R.string.chat_incidence_fragment_name));
		fragmentTitles.add(context.getString(R.string.documents_fragment_gallery_name));
		fragmentTitles.add(context.getString(R.string.documents_fragment_name));
		fragmentTitles.add(context.getString(R.string.comments_fragment_name));
		fragmentTitles.add(context.getString(R.string.Activities_from_incidence));

		fragments.putStringArrayList(PAGER_NAMES, fragmentList);
		fragments.putStringArrayList(PAGER_TITLES, fragmentTitles);

		return fragments;
	}

	/**
	 * Comprueba si una actividad es una actividad para resolver una incidencia
	 * @param context contexto de la aplicación
	 * @param rowId identificador de la actividad
	 *
	 * @return si es de resolución o no
	 */
	public static boolean isSolvingActivity(Context context, long rowId)
	{
		Log.v(TAG, "isSolvingActivity");

		boolean res = false;

		// Reads only the associated incidence code. Rows whose FLAGBORRADO is not 0 are excluded
		// by the filter.
		Cursor cActivities = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, new String[]{"CODINCIDENCIAASOCIADA"}, "_id = " + rowId + " AND FLAGBORRADO = 0", null, null);

		if(cActivities != null)
		{
			if(cActivities.moveToFirst())
			{
				long foreingKey = cActivities.getLong(cActivities.getColumnIndexOrThrow("CODINCIDENCIAASOCIADA"));

				// A nonzero incidence code marks a solving activity; 0 means no incidence is
				// linked.
				res = foreingKey != 0;

				// Closed on both branches so the cursor is released whether or not a row matched.
				cActivities.close();
			}
			else
			{
				cActivities.close();
			}
		}

		// Stays false when the provider returns no cursor, or the row is missing or flagged as
		// deleted.
		return res;
	}

	/**
	 * Comprueba si una actividad tiene una actividad padre
	 * @param context contexto de la aplicación
	 * @param rowId identificador de la actividad
	 *
	 * @return si tiene una actividad padre
	 */
	public static boolean isChildActivity(Context context, long rowId)
	{
		Log.v(TAG, "isChildActivity");

		boolean res = false;

		// Same lookup as isSolvingActivity, but on the parent activity code, with rowId and the
		// deleted flag passed as bound arguments.
		Cursor cActivities = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, new String[]{"CODACTIVIDADPADRE"}, "_id = ? AND FLAGBORRADO = ?", new String[]{String.valueOf(rowId), "0"}, null);

		if(cActivities != null)
		{
			if(cActivities.moveToFirst())
			{
				long foreingKey = cActivities.getLong(cActivities.getColumnIndexOrThrow("CODACTIVIDADPADRE"));

				// A nonzero parent code means the activity has a parent; 0 means it is top level.
				res = foreingKey != 0;

				cActivities.close();
			}
			else
			{
				cActivities.close();
			}
		}

		return res;
	}
}
