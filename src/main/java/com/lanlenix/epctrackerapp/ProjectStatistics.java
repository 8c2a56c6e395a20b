/*
 * Shows six counts for one project, each limited to records where the current user is a
 * participant: plain activities, resolution activities and incidences, each split into on-course
 * and closed. onCreate reads the project id from the intent extras, binds the six TextViews and
 * sets reloadValues. The first onResume then runs one content-provider query and clears the flag.
 * That query selects the project row plus six aliased count subqueries, and the counts are read
 * back by alias.
 */
package com.lanlenix.epctrackerapp;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.utils.UtilUsuario;

public class ProjectStatistics extends Activity {

	/**
	 * Source id of the project taken from the intent extras, or -1 when the activity starts
	 * without extras; it is written directly into the selection and into every subquery.
	 */
	private int mIdproject;
	
	private static final String TAG = "ProjectStatistics";
	
	private TextView mActOncourse;
	private TextView mActClosed;
	private TextView mActResOncourse;
	private TextView mActResClosed;
	private TextView mIncOncourse;
	private TextView mIncClosed;

	/**
	 * True only from onCreate until the first onResume, so the counts load once per activity
	 * instance; a recreated activity runs onCreate again and reloads them.
	 */
	private boolean reloadValues;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.project_detail_graph_layout);
		if (getActionBar() != null)
			getActionBar().setDisplayHomeAsUpEnabled(true);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Bundle.getInt returns 0 when the key is absent but other extras exist, so the id is
			// 0 rather than -1 in that case.
			mIdproject = extras.getInt("el_id_source_del_proyecto");

		} else {
			mIdproject = -1;
		}

		mActOncourse = (TextView) findViewById(R.id.id_act_enCurso);
		mActClosed = (TextView) findViewById(R.id.id_act_cerradas);

		mActResOncourse = (TextView) findViewById(R.id.id_act_res_enCurso);
		mActResClosed = (TextView) findViewById(R.id.id_act_res_cerradas);
		mIncOncourse = (TextView) findViewById(R.id.id_inc_enCurso);
		mIncClosed = (TextView) findViewById(R.id.id_inc_cerradas);

		reloadValues = true;

	}

	
	
	@Override
	public void onResume() {

		super.onResume();
		if (reloadValues) {
			loadValuesActivityCount();
			reloadValues = false;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.v(TAG, "onOptionsItemSelected");

		switch (item.getItemId()) {

		// The Up arrow enabled in onCreate arrives with this id, and finishing the activity
		// returns to the previous screen.
		case android.R.id.home:
			finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}

	}

	private void loadValuesActivityCount() {

		Log.d(TAG, "loadValues");
		Log.d(TAG, "loadValues idProject = " + mIdproject);

		// Turned into a string so it can be appended to the SQL text of each subquery.
		String userId = String.valueOf(UtilUsuario.getIDUsuario(ProjectStatistics.this));

		String[] projection;
		String selection;
		// Left empty because every value is concatenated into the SQL, so the selection has no ?
		// placeholders.
		String[] selectionArgs = {};

		// ON COURSE ACTIVITIES COUNT 
		String onCourseActivCountString = "(SELECT COUNT(*)"
				+ " FROM ACTIVIDAD"
				+ " LEFT JOIN PARTICIPANTES_ACTIVITY AS PART_ACT ON (PART_ACT.ACTIVIDAD__LOCAL = ACTIVIDAD._id) "
				+ " WHERE ACTIVIDAD.ESTADO <> 6 AND ACTIVIDAD.ESTADO <> 7 AND"
				+ " ACTIVIDAD.CODINCIDENCIAASOCIADA IS NULL AND"
				+ " ACTIVIDAD.FLAGBORRADO = 0 "
				+ " AND ACTIVIDAD.PROYECTO = " + mIdproject + " AND"
				+ " PART_ACT.CODUSUARIO = " + userId
				+ ") AS ONCOURSE_ACT_COUNT";

		// CLOSE ACTIVITIES COUNT
		String closedActivCountString = "(SELECT COUNT(*)"
				+ " FROM ACTIVIDAD"
				+ " LEFT JOIN PARTICIPANTES_ACTIVITY AS PART_ACT ON (PART_ACT.ACTIVIDAD__LOCAL = ACTIVIDAD._id) "
				+ " WHERE (ACTIVIDAD.ESTADO = 6 OR ACTIVIDAD.ESTADO = 7) AND"
				+ " ACTIVIDAD.CODINCIDENCIAASOCIADA IS NULL AND"
				+ " ACTIVIDAD.FLAGBORRADO = 0 "
				+ " AND ACTIVIDAD.PROYECTO = " + mIdproject + " AND"
				+ "  PART_ACT.CODUSUARIO = " + userId
				+ ") AS CLOSE_ACT_COUNT ";

		// ON COURSE RESOLUTION ACTIVITIES COUNT
		String onCourseResActivCountString = "(SELECT COUNT(*)"
				+ " FROM ACTIVIDAD"
				+ " LEFT JOIN PARTICIPANTES_ACTIVITY AS PART_ACT ON (PART_ACT.ACTIVIDAD__LOCAL = ACTIVIDAD._id) "
				+ " WHERE ACTIVIDAD.CODINCIDENCIAASOCIADA IS NOT NULL"
				+ " AND ACTIVIDAD.ESTADO <> 6 AND ACTIVIDAD.ESTADO <> 7 AND"
				+ " ACTIVIDAD.FLAGBORRADO = 0 "
				+ " AND ACTIVIDAD.PROYECTO = " + mIdproject
				+ " AND PART_ACT.CODUSUARIO = " + userId
				+ ") AS ONCOURSE_ACT_RES_COUNT";

		// CLOSE RESOLUTION ACTIVITIES COUNT
		String closedActivResCountString = "(SELECT COUNT(*)"
				+ " FROM ACTIVIDAD"
				+ " LEFT JOIN PARTICIPANTES_ACTIVITY AS PART_ACT ON (PART_ACT.ACTIVIDAD__LOCAL = ACTIVIDAD._id) "
				+ " WHERE (ACTIVIDAD.ESTADO = 6 OR ACTIVIDAD.ESTADO = 7) AND"
				+ " ACTIVIDAD.CODINCIDENCIAASOCIADA IS NOT NULL"
				+ " AND ACTIVIDAD.FLAGBORRADO = 0 "
				+ " AND ACTIVIDAD.PROYECTO = " + mIdproject
				+ " AND  PART_ACT.CODUSUARIO = " + userId
				+ ")  AS CLOSE_ACT_RES_COUNT";

		// ON COURSE INCIDENCES COUNT
		String onCourseIncidenceCountString = "(SELECT COUNT(*)"
				+ " FROM INCIDENCIA"
				+ " LEFT JOIN PARTICIPANTESINCIDENCIA AS PART_INC ON (PART_INC.INCIDENCIAASOCIADALOCAL = INCIDENCIA._id) "
				+ " WHERE INCIDENCIA.ESTADOINCIDENCIA <> 4 AND"
				+ " INCIDENCIA.FLAGBORRADO = 0 "
				+ " AND INCIDENCIA.PROYECTO =" + mIdproject
				+ " AND  PART_INC.CODUSUARIO = " + userId
				+ ") AS ONCOURSE_INC_COUNT";

		// CLOSE INCIDENCES COUNT
		String closedIncidenceCountString = "(SELECT COUNT(*)"
				+ " FROM INCIDENCIA"
				+ " LEFT JOIN PARTICIPANTESINCIDENCIA AS PART_INC ON (PART_INC.INCIDENCIAASOCIADALOCAL = INCIDENCIA._id) "
				+ " WHERE INCIDENCIA.ESTADOINCIDENCIA = 4 AND"
				+ " INCIDENCIA.FLAGBORRADO = 0"
				+ " AND INCIDENCIA.PROYECTO =" + mIdproject
				+ " AND  PART_INC.CODUSUARIO = " + userId
				+ ") AS CLOSE_INC_COUNT";

		// The first column is the project id and the other six are scalar subqueries named by
		// their AS aliases. Every subquery keeps only rows with FLAGBORRADO 0, the given PROYECTO
		// and a participant row for the user. Activities are split by whether
		// CODINCIDENCIAASOCIADA is null (plain) or not null (resolution), and by ESTADO 6 or 7
		// versus any other value. Incidences are split by ESTADOINCIDENCIA 4 versus any other
		// value.
		projection = new String[] {
				"PROYECTOS._id",
				onCourseActivCountString, closedActivCountString,
				onCourseResActivCountString, closedActivResCountString,
				onCourseIncidenceCountString, closedIncidenceCountString };

		// Restricts the outer query to the project row whose SOURCEID matches, which is the same
		// id the subqueries compare against PROYECTO.
		selection = "PROYECTOS.SOURCEID = " + mIdproject;

		//QUERY TO THE PROJECTS TABLE
		Cursor c = getContentResolver().query(
				EPCTrackerContentProvider.CONTENT_URI_PROJECT, projection, selection,
				selectionArgs, null);

		if (c != null) {
			// When no project row matches, the TextViews keep whatever text the layout gives them.
			if (c.moveToFirst()) {
				// getColumnIndexOrThrow throws IllegalArgumentException if an alias here no longer
				// matches the AS name in its subquery, so both must be renamed together.
				int id_col_ON_COURSE_ACT_COUNT = c
						.getColumnIndexOrThrow("ONCOURSE_ACT_COUNT");
				int id_col_ACT_CLOSED_COUNT = c
						.getColumnIndexOrThrow("CLOSE_ACT_COUNT");
				int id_col_ON_COURSE_ACT_RES_COUNT = c
						.getColumnIndexOrThrow("ONCOURSE_ACT_RES_COUNT");
				int id_col_ACT_RES_CLOSED_COUNT = c
						.getColumnIndexOrThrow("CLOSE_ACT_RES_COUNT");
				int id_col_ON_COURSE_INC_COUNT = c
						.getColumnIndexOrThrow("ONCOURSE_INC_COUNT");
				int id_col_INC_CLOSED_COUNT = c
						.getColumnIndexOrThrow("CLOSE_INC_COUNT");

				mActOncourse.setText(String.valueOf(c
						.getInt(id_col_ON_COURSE_ACT_COUNT)));
				mActClosed.setText(String.valueOf(c
						.getInt(id_col_ACT_CLOSED_COUNT)));

				mActResOncourse.setText(String.valueOf(c
						.getInt(id_col_ON_COURSE_ACT_RES_COUNT)));
				mActResClosed.setText(String.valueOf(c
						.getInt(id_col_ACT_RES_CLOSED_COUNT)));
				mIncOncourse.setText(String.valueOf(c
						.getInt(id_col_ON_COURSE_INC_COUNT)));
				mIncClosed.setText(String.valueOf(c
						.getInt(id_col_INC_CLOSED_COUNT)));

			}
			// Closed whether or not a row was found.
			c.close();
		}

	}

	/**
	 * Only logs the lifecycle step; the counts load in onResume.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Log.v(TAG, "onStart");

	}

	@Override
	public void onStop() {
		super.onStop();
		Log.v(TAG, "onStop");

	}

}
