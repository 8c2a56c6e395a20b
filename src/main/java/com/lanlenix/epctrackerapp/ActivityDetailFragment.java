/*
 * Shows the full detail of one work activity, whose local row id is the last segment of a content
 * URI taken from the host intent. It lets the responsible user change progress and status, delete
 * the activity, and invite or remove participants. The lifecycle drives the flow: onCreate parses
 * the URI and rebuilds any dialog that was open. onResume runs fillData, which reads the row and
 * its joined status, department and project data into the views. It then registers an observer
 * that reloads the participant badges on a background thread. Edits are written to the content
 * provider with a dirty flag, and then the service helper is asked to sync. Status changes that
 * reopen an activity first pass through a mandatory comment screen. mProgress and mNewStatus are
 * shared between steps and use -1 to mean "leave unchanged".
 */
package com.lanlenix.epctrackerapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.text.Html;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.QuickContactBadge;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanlenix.epctrackerapp.adapter.InviteDialogArrayAdapter;
import com.lanlenix.epctrackerapp.dialogs.DialogDetailActivityFragment;
import com.lanlenix.epctrackerapp.dialogs.DialogProgressActivityFragment;
import com.lanlenix.epctrackerapp.entities.Usuario;
import com.lanlenix.epctrackerapp.fragment.IPagerFragment;
import com.lanlenix.epctrackerapp.interfaces.IEditableActivity;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.services.EPCTrackerServiceHelper;
import com.lanlenix.epctrackerapp.sqlite.DBActivity;
import com.lanlenix.epctrackerapp.sqlite.DBIncidence;
import com.lanlenix.epctrackerapp.sqlite.DBProjectParticipants;
import com.lanlenix.epctrackerapp.utils.Activities;
import com.lanlenix.epctrackerapp.utils.ApplyViewPermission;
import com.lanlenix.epctrackerapp.utils.ContactUtils;
import com.lanlenix.epctrackerapp.utils.DateFormat;
import com.lanlenix.epctrackerapp.utils.EPCTrackerUtils;
import com.lanlenix.epctrackerapp.utils.FragmentUtils;
import com.lanlenix.epctrackerapp.utils.QueuedMessage;
import com.lanlenix.epctrackerapp.utils.UtilUsuario;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

/**
 * A pager page that also serves as the click listener for the two origin buttons, the source
 * incidence and the parent activity; fillData registers it on each button only once that button
 * has a title.
 */
public class ActivityDetailFragment extends Fragment implements IPagerFragment, View.OnClickListener{

	private static final String TAG = "ActivityDetailFragment";
	// UI Fields
	private TextView mFieldEstadoActividad;
	private TextView mFieldInicioActividad;
	private TextView mFieldTituloActividad;
	private ImageView mResponsibleImage;
	private TextView mFieldResponsableActividad;
	private TextView mFieldPrioridadActivity;
	private TextView mFieldFinActividad;
	private TextView mFieldProject;
	private TextView mFieldTipoActividad;
	private TextView mFieldDescripcionActividad;
	private TextView mEmplacement;
	private TextView mFieldProgressActivity;
	private TextView mFieldStatus;
	private ImageButton mFabProgress = null;
	private Dialog mStatusChangeDialog = null;
    private Dialog mStatusDialog = null;
    private Dialog mDeleteDialog = null;
	private ProgressBar mPbParticipants;
	private LinearLayout mLinearParticipants;
	private View mStatus;
	private Button mFieldIncidenceOrigen;
	private Button mFieldParentActivityOrigen;
	// Source id of the incidence the activity comes from (to open the incidence detail)
	private long mIncidenceFromSourceId;
	// Source id of the parent activity (to open the parent activity detail)
	private long mParentActivityFromSourceId;
	/**
	 * Local row id of the source incidence. getIncidenceTitle sets it only when that incidence is
	 * found, and onClick builds the incidence detail URI from it.
	 */
	private long mIncidenceLocalId;
	/**
	 * Local row id of the parent activity. getParentActivityTitle sets it, and onClick uses it
	 * both for the detail URI and to pick which set of pages to open.
	 */
	private long mParentActivityLocalId;
	// Data fields
	private String mMsgDialog;
	private String mActivityName;
	/**
	 * Responsible user id read from RESPONSABLE, or -1 when that column is null; the -1 hides the
	 * responsible block and makes the contact lookup match nothing by that id.
	 */
	private Long mCreator_id;
	/**
	 * Item URI from the intent extras. Every query here parses its last path segment as the local
	 * activity id.
	 */
	private Uri mActivityId_uri;
	/**
	 * Progress value waiting to be written. -1 means saveChanges leaves PROGRESO untouched, and
	 * only values other than -1 are saved in the instance state.
	 */
	private int mProgress;
	/**
	 * Status value waiting to be written. -1 means saveChanges leaves ESTADO untouched. It is set
	 * before the mandatory comment screen opens, so onActivityResult can write it afterwards.
	 */
	private int mNewStatus;
	/**
	 * True while the "progress reached 100" confirmation is open; onSaveInstanceState records it
	 * so onCreate can show the dialog again.
	 */
	private boolean mShowStatusChangeDialog;
	private boolean mShowStatusDialog;
    private boolean mShowDeleteDialog;
	private Usuario mUser;
	private ParticipantChangeObserver mParticipantObserver;
	/**
	 * Set once participant badges are on screen, so fillData does not reload them on every resume.
	 * It is cleared in onDestroyView and after invites or removals, which forces a reload.
	 */
	private boolean mParticipantsAdded;
	/**
	 * Guard against two loader threads running at once. Both the loader thread and the UI thread
	 * write it, and every exit path of setParticipants resets it to false.
	 */
	boolean mSettingParticipants = false;
	/**
	 * Chat room type from the intent extras. Its name is upper-cased with Locale.ROOT so it
	 * matches the enum constant names whatever the device locale.
	 */
	private QueuedMessage.RoomType mItemType;
	/**
	 * End date already formatted for display. It is kept so setCuadroStatusColor can parse it back
	 * into a time.
	 */
	private String mfecFinAct;
	private AlertDialog mInviteDialog = null;
	private boolean mShowingInviteDialog = false;
	private AlertDialog mUninviteDialog = null;
	private boolean mShowingUninviteDialog = false;
	/**
	 * Parallel working state shared by the invite and uninvite dialogs. The id list and the name,
	 * initial, dialog and deletable arrays all use the same index for the same user. They are
	 * rebuilt each time a dialog opens and cleared when it closes.
	 */
	private List<Long> mInitialParticipantsId;
	private int mProjectId;
	private String[] mInitialParticipantsName;
	private boolean[] mInitialIsParticipanting;
	private boolean[] mDialogParticipants;
	private boolean[] mDeletableParticipants;
	/**
	 * Users checked in the invite dialog who were not participants yet; the OK button passes this
	 * list to inviteUsers.
	 */
	private List<Long> mInvitedUsers;
	/**
	 * Current participants unchecked in the uninvite dialog; the OK button passes this list to
	 * removeUsers.
	 */
	private List<Long> mRemovedUsers;



	/**
	 * Binds the views and wires the progress button. onCreate has already run by this point, so
	 * mUser and mActivityId_uri are set, and iAmActivityResponsible can query them to decide
	 * whether the button is shown.
	 */
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v(TAG, "onCreateView");
		View viewRoot = inflater.inflate(R.layout.activity_detail_fragment,
				container, false);

		mResponsibleImage = (ImageView) viewRoot.findViewById(R.id.responsibleImage);
		mFieldTituloActividad = (TextView) viewRoot
				.findViewById(R.id.FieldTituloActividad);
		mFieldTipoActividad = (TextView) viewRoot.findViewById(R.id.FieldTipoActividad);
		mFieldPrioridadActivity = (TextView) viewRoot.findViewById(R.id.FieldPrioridadActividad);
		mFieldResponsableActividad = (TextView) viewRoot.findViewById(R.id.FieldResponsibleActividad);
		mFieldInicioActividad = (TextView) viewRoot
				.findViewById(R.id.FieldInicioActividad);
		mFieldFinActividad = (TextView) viewRoot
				.findViewById(R.id.FieldFinActividad);
		mFieldDescripcionActividad = (TextView) viewRoot
				.findViewById(R.id.FieldDescripcionActividad);
		mFieldEstadoActividad = (TextView) viewRoot
				.findViewById(R.id.FieldEstadoActividad);
		mFieldProgressActivity = (TextView) viewRoot.findViewById(R.id.FieldProgressActividad);
		mFieldStatus = (TextView) viewRoot.findViewById(R.id.FieldStatus);
		mFieldProject = (TextView) viewRoot.findViewById(R.id.FieldProjectName);
		mLinearParticipants = (LinearLayout) viewRoot.findViewById(R.id.layoutParticipants); 
		mPbParticipants = (ProgressBar) viewRoot.findViewById(R.id.pbParticipants);
		mStatus = viewRoot.findViewById(R.id.cuadroStatus);
		mFieldIncidenceOrigen = (Button) viewRoot
				.findViewById(R.id.FieldIncidence_ORIGEN);
		mFieldParentActivityOrigen = (Button) viewRoot
				.findViewById(R.id.FieldActivity_ORIGEN);
		mEmplacement = (TextView) viewRoot
				.findViewById(R.id.FieldEmplacement);
		mFabProgress = (ImageButton) viewRoot.findViewById(R.id.progress_fab_image_button);
		mFabProgress.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Status 5 or 7 does not open the progress dialog directly. It first shows the
				// status dialog with the status_open message and -1, and that dialog's OK button
				// then opens the progress dialog.
				if(getIdStatus() == 5 || getIdStatus() == 7){
					createStatusDialog(getString(R.string.status_open), -1);

				}else{
					// The progress dialog is seeded with the displayed text, for example "40%",
					// exactly as fillData and updateProgress format it.
					DialogProgressActivityFragment.newInstance(mFieldProgressActivity.getText().toString()).
					show(getFragmentManager(), "dialog_progreso");
				}
				
			}
			
		});
		if (iAmActivityResponsible()) 
			mFabProgress.setVisibility(View.VISIBLE);
		else
			mFabProgress.setVisibility(View.GONE);

		return viewRoot;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate");

		mUser = UtilUsuario.getUsuario(getActivity());
		
		mActivityName = getString(R.string.detail_activity_fragment_name);

		Bundle extras = getActivity().getIntent().getExtras();
		// The extras must hold the item URI as a string under this key. A missing key makes
		// Uri.parse fail, and every later query depends on this URI.
		mActivityId_uri = Uri.parse((String) extras.get("vnd.android.cursor.item"));

		mParticipantsAdded = false;
		// A null handler makes the observer's callbacks arrive off the main thread, which is why
		// its onChange hops to the UI thread before touching views.
		mParticipantObserver = new ParticipantChangeObserver(null);
		
		// Rebuilds any dialog that was open when the state was saved. The -1 defaults match
		// onSaveInstanceState, which writes progress and status only when they are not -1, so a
		// missing key restores the "unchanged" value.
		if(savedInstanceState != null){
			mProgress = savedInstanceState.getInt(getString(R.string.progress), -1);
			mNewStatus = savedInstanceState.getInt(getString(R.string.activity_new_status), -1);
			mMsgDialog = savedInstanceState.getString(getString(R.string.activity_msg_status));
			
			// createChangeStatusDialog queries the current status again, so with a restored
			// progress of 100 it shows the confirmation only if the status is still neither 5 nor
			// 7.
			if(savedInstanceState.getBoolean(getString(R.string.show_change_progress_dialog)))
				createChangeStatusDialog(mProgress);
			
			if(savedInstanceState.getBoolean(getString(R.string.show_update_status_dialog)))
				createStatusDialog(mMsgDialog, mNewStatus);

			if(savedInstanceState.getBoolean(getString(R.string.show_delete_activity_dialog)))
				createDeleteDialog();

		}else{
			mProgress = -1;
			mNewStatus = -1;
			mMsgDialog = null;
		}
		
		// The item type is optional; without it mItemType stays null. An unknown name makes
		// valueOf throw IllegalArgumentException.
		String itemType = (String) extras.get(getString(R.string.itemType));
		if (itemType != null)
			mItemType = QueuedMessage.RoomType.valueOf(itemType.toUpperCase(Locale.ROOT));

		// These lists are created empty here and only cleared afterwards, so the dialog code can
		// call clear and add on them without null checks.
		mInitialParticipantsId = new ArrayList<>();
		mInvitedUsers = new ArrayList<>();
		mRemovedUsers = new ArrayList<>();

	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.activity_detail_menu, menu);
	}

	/**
	 * Runs after onResume calls invalidateOptionsMenu. The origin views it inspects therefore
	 * already have the visibility fillData gave them from the loaded row.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		// Cambiamos la visibilidad de los botones de crear Incidencias y Actividad
		// para que si la actividad ya dependen de una incidencia, o si ya es una actividad ( hija )
		// no se puedan crear mas de estas, ni incidencias origen ni actividades hijas
		if(getActivity().findViewById(R.id.FieldIncidence_ORIGEN).getVisibility() != View.GONE)
			menu.findItem(R.id.create_new_incidence).setVisible(false);

		// A visible parent activity button means this is already a child activity, so the menu
		// does not offer creating another child from here.
		if(getActivity().findViewById(R.id.FieldActivity_ORIGEN).getVisibility() != View.GONE)
			menu.findItem(R.id.create_new_activity).setVisible(false);

		// Hides the status change item unless the user is responsible or a manager of the
		// activity's department or one above it.
		filterActivityStatusMenuItem(menu);
		
		// Only the responsible user sees the progress item. This is the same check that controls
		// the floating progress button.
		menu.findItem(R.id.update_progress).setVisible(iAmActivityResponsible());

		// The manager flag and the project id feed the project permission rules. Those rules get
		// this class's simple name as a key, so renaming the class changes which rules apply.
		// mProjectId is 0 until fillData has read a row.
		boolean manager = EPCTrackerUtils.managerInThisProjectFromActivityId(getActivity(), mActivityId_uri.getLastPathSegment());

		ApplyViewPermission sPerms = ApplyViewPermission.getApplyViewPermission(getActivity(), Integer.valueOf(mProjectId).toString());
		if(sPerms != null)
			sPerms.applyMenu(menu, this.getClass().getSimpleName(), manager);

	}

	/**
	 * Dispatches the menu actions. Ids not listed fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.v(TAG, "onOptionsItemSelected");

		switch (item.getItemId()) {
		case R.id.change_activity_status:

			// The status dialog gets the status value resource and whether the current user is
			// responsible. Its result comes back through code outside this file.
			DialogDetailActivityFragment dialog = DialogDetailActivityFragment.newInstance(R.string.activity_status_values, iAmActivityResponsible());
			dialog.show(getFragmentManager(), "dialog");


			return true;
		case R.id.update_progress:
			// Same rule as the floating button: status 5 or 7 goes through the reopen prompt, and
			// any other status opens the progress dialog directly.
			if(getIdStatus() != 5 && getIdStatus() != 7){
				DialogProgressActivityFragment.newInstance(mFieldProgressActivity.getText().toString()).
				show(getFragmentManager(), "dialog_progreso");
			}else
				createStatusDialog(getString(R.string.status_open), -1);


				return true;	
			case R.id.create_new_activity:
				// A child activity form gets this activity's local id and the displayed title as
				// its parent.
				Intent intent = new Intent(getActivity(), ActivityFormulario.class );
				intent.putExtra(ActivityFormulario.ID_PARENT_ACT_ORIGEN, mActivityId_uri.getLastPathSegment());
				intent.putExtra(ActivityFormulario.NAME_PARENT_ACT_ORIGEN, mFieldTituloActividad.getText());
				startActivity(intent);

				return true;

			case R.id.create_new_incidence:
				// The incidence form gets the full item URI string, not just the id.
				Intent intent1 = new Intent(getActivity(), IncidenceFormularioActivity.class );
				intent1.putExtra(IncidenceFormularioActivity.ID_ACTIVITY, mActivityId_uri.toString());
				startActivity(intent1);

				return true;

			case R.id.menu_invite_activity:
				createInviteDialog();
				return true;

			case R.id.menu_uninvite_activity:
				createUninviteDialog();
				return true;

			default:
				break;
		}

		return super.onOptionsItemSelected(item);

	}

	/**
	 * Shows a confirmation whose OK action depends on msg. The status_open text opens the progress
	 * dialog, the status_change text sends status through the mandatory comment flow, and any
	 * other text only closes the dialog. msg and status are stored first so onSaveInstanceState
	 * can rebuild the same dialog.
	 */
	public void createStatusDialog(final String msg, final int status){
		mShowStatusDialog = true;
		mMsgDialog = msg;
		mNewStatus = status;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setMessage(msg);
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				mShowStatusDialog = false;
				// The comparison ignores case but needs the exact localized resource text. Callers
				// must therefore pass getString of one of these two resources for OK to do
				// anything beyond clearing the flag.
				if(msg.equalsIgnoreCase(getString(R.string.status_open))){
					dialog.dismiss();
					DialogProgressActivityFragment.newInstance(mFieldProgressActivity.getText().toString()).
						show(getActivity().getSupportFragmentManager(), "dialog_progreso");

				}else if(msg.equalsIgnoreCase(getString(R.string.status_change))){
					dialog.dismiss();
                    notifyReopenActivity(status);
				}
			}
		});

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, int id) {
				mShowStatusDialog = false;
				dialog.cancel();
			}
		});
		mStatusDialog = builder.create();
		// Although setCancelable(false) blocks the back key, a touch outside can still cancel the
		// dialog. The flag is then left true, but onSaveInstanceState also checks isShowing.
		mStatusDialog.setCanceledOnTouchOutside(true);		
		mStatusDialog.show();

	}

    /**
     * Asks before a soft delete. Nothing is removed locally: rows are only flagged deleted and
     * dirty, so the sync step can send the deletion.
     */
    public void createDeleteDialog(){
        mShowDeleteDialog = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(getString(R.string.delete_activity_dialog_message));
        builder.setTitle(getString(R.string.delete_activity_dialog_title));
        builder.setCancelable(false);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mShowDeleteDialog = false;

                ContentValues values = new ContentValues();

                values.put("FLAGBORRADO", 1);
                values.put("FLAGDIRTY", 1);

                // Both selection arguments are this activity's local id. The update therefore
                // flags the activity itself and every row whose CODACTIVIDADPADRE points at it,
                // meaning its direct children.
                getActivity().getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY,
                        values,"_id = ? OR CODACTIVIDADPADRE = ?",
                        new String[]{mActivityId_uri.getLastPathSegment(), mActivityId_uri.getLastPathSegment()});

                EPCTrackerServiceHelper.getInstance(getActivity()).getActivitySync();

                Toast.makeText(getActivity(), R.string.deleting_activity_toast, Toast.LENGTH_LONG).show();
                // Finishing the host closes the detail screen, so the user is not left looking at
                // a deleted record.
                getActivity().finish();

            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mShowDeleteDialog = false;
                dialog.cancel();
            }
        });

        mDeleteDialog = builder.create();
        mDeleteDialog.setCanceledOnTouchOutside(true);
        mDeleteDialog.show();

    }
	/**
	 * Reads the current ESTADO for this activity straight from the provider. Each call is a new
	 * query, and conditions such as "5 or 7" call it twice. It returns -1 only when the query
	 * gives no cursor.
	 */
	public int getIdStatus(){
		int status = -1;
		Uri u = ContentUris.withAppendedId( EPCTrackerContentProvider.CONTENT_URI_DETAIL_ACTIVITY, 
				Long.parseLong(mActivityId_uri.getLastPathSegment()));
		Cursor cProjection = getActivity().getContentResolver().
				query(u , new String [] {"ACTIVIDAD.ESTADO"},
						null, null, null);
		if (cProjection != null){

			cProjection.moveToFirst();

			status = cProjection.getInt(cProjection.getColumnIndexOrThrow("ESTADO"));
			cProjection.close();
		}
		return status;
	}

	/**
	 * Decides what a new progress value means for the status. For example, with 100 while the
	 * status is 3, it asks for confirmation and OK writes status 5 with progress 100. With 40
	 * while the status is 5 or 7, it routes status 8 through the mandatory comment. With 40 while
	 * the status is 3, or 100 while it is already 5, it writes the progress alone.
	 */
	public void createChangeStatusDialog(int progress){

		// Stored before branching, so whichever path saves later writes this progress. It is also
		// why a recreated fragment can show the dialog again with the same value.
		mProgress = progress;

		if(progress == 100 && (getIdStatus() != 5 && getIdStatus() != 7)){
			mShowStatusChangeDialog = true;

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setMessage(getString(R.string.status_complete));
			builder.setCancelable(false);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					mShowStatusChangeDialog = false;
					mNewStatus = 5;
					// mProgress already holds 100 here, so one provider update writes both the new
					// status and the progress.
					saveChanges();
					Toast.makeText(getActivity(), R.string.activity_progress_100_status_compeleted, Toast.LENGTH_LONG).show();
					dialog.dismiss();
				}
			});

			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, int id) {
					mShowStatusChangeDialog = false;
					dialog.cancel();
				}
			});

			mStatusChangeDialog = builder.create();
			mStatusChangeDialog.setCanceledOnTouchOutside(true);
			mStatusChangeDialog.show();
		}else{
			// progress is not 100 here, because the first branch already took 100 with any status
			// other than 5 or 7; a value of 100 with status 5 or 7 falls to the else below.
			if((progress != 100) && (getIdStatus() == 5 || getIdStatus() == 7)) {
				mNewStatus = 8;
                notifyReopenActivity(mNewStatus);
			}else{
				// Resetting to -1 makes saveChanges leave ESTADO alone. Otherwise a status left
				// pending from an earlier step could be written with this progress.
				mNewStatus = -1;
				saveChanges();
			}
		}
	}

    // Abre la pantalla de comentario obligatorio asociado al cambio de estado.
    // El cambio solo se guarda si vuelve con RESULT_OK
    private void notifyReopenActivity(int status){
        // Kept in the field because the save happens later, in onActivityResult, after the comment
        // screen returns; mProgress keeps whatever value was pending.
        mNewStatus = status;

        Intent commentIntent = new Intent(getActivity(),NewCommentActivity.class);
        commentIntent.putExtra("vnd.android.cursor.item", mActivityId_uri.getLastPathSegment());
        commentIntent.putExtra(getString(R.string.itemType), QueuedMessage.RoomType.ACTIVITY.name());
        commentIntent.putExtra(getString(R.string.mandatory_comment), "true");
        // The comment screen gets the local id and the ACTIVITY room type. The "true" extra marks
        // the comment as mandatory, and the request code is the one onActivityResult checks.
        startActivityForResult(commentIntent,NewCommentActivity.RC_MANDATORY_COMMENT);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG,"entraaaa onActivityResult");
        // Saves only on RESULT_OK. A cancelled comment screen writes neither the pending status
        // nor the pending progress.
        if (requestCode == NewCommentActivity.RC_MANDATORY_COMMENT) {
            if (resultCode == Activity.RESULT_OK)
                saveChanges();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.v(TAG, "onActivityCreated");

		super.onActivityCreated(savedInstanceState);

	}

	/**
	 * Records which dialogs to rebuild. A dialog counts only when its flag is set and it is still
	 * on screen, so a dialog cancelled by touching outside is not rebuilt.
	 */
	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		Log.v(TAG, "onSaveInstanceState");

		super.onSaveInstanceState(outState);

		outState.putBoolean(getString(R.string.show_change_progress_dialog), mShowStatusChangeDialog && mStatusChangeDialog != null && mStatusChangeDialog.isShowing());
		outState.putBoolean(getString(R.string.show_invite_activity_dialog), mShowingInviteDialog && mInviteDialog != null && mInviteDialog.isShowing());
		outState.putBoolean(getString(R.string.show_uninvite_activity_dialog), mShowingUninviteDialog && mUninviteDialog != null && mUninviteDialog.isShowing());
        outState.putBoolean(getString(R.string.show_delete_activity_dialog), mShowDeleteDialog && mDeleteDialog != null && mDeleteDialog.isShowing());

		// Values are written only when not -1, which pairs with the -1 defaults onCreate uses when
		// reading them back.
		if(mProgress != -1)
			outState.putInt(getString(R.string.progress), mProgress);
		if(mNewStatus != -1)
			outState.putInt(getString(R.string.activity_new_status), mNewStatus);
		if(mMsgDialog != null)
			outState.putString(getString(R.string.activity_msg_status), mMsgDialog);

		outState.putBoolean(getString(R.string.show_update_status_dialog), mShowStatusDialog && mStatusDialog != null && mStatusDialog.isShowing());
	}

	/**
	 * Dismisses every dialog still attached, so none outlives the fragment and its host window;
	 * the references are nulled so isShowing checks no longer see them.
	 */
	@Override
	public void onDestroy() {

		super.onDestroy();

		if(mStatusChangeDialog != null){
			mStatusChangeDialog.dismiss();
			mStatusChangeDialog = null;
		}

		if (mStatusDialog != null){
			mStatusDialog.dismiss();
			mStatusDialog = null;
		}

		if(mInviteDialog != null){
			mInviteDialog.dismiss();
			mInviteDialog = null;
		}

		if(mUninviteDialog != null){
			mUninviteDialog.dismiss();
			mUninviteDialog = null;
		}

        if(mDeleteDialog != null){
            mDeleteDialog.dismiss();
            mDeleteDialog = null;
        }
	}

	/**
	 * Entry point for other code to save a status and progress together. A progress of -1 keeps
	 * the pending mProgress; for example, (3, -1) after an earlier progress of 60 writes status 3
	 * and progress 60.
	 */
	public void saveProgressAndStatus(int newStatus, int progress){
		mNewStatus = newStatus;
		if(progress != -1)
			mProgress = progress;
		saveChanges();
	}

	/**
	 * Writes the pending status and progress, refreshes their views from the provider, then
	 * requests an activity sync. Rows are marked dirty and stamped with the current user as
	 * modifier, so the sync can upload them.
	 */
	private void saveChanges(){

		ContentValues values = new ContentValues();

		if(mNewStatus != -1)
			values.put("ESTADO", mNewStatus);
		if(mProgress != -1)
			values.put("PROGRESO", mProgress);

		values.put("FLAGDIRTY", 1);
		values.put("IDUSUARIOMODIFICADOR", mUser.getIdUsuario());

		long idValue = Long.parseLong(mActivityId_uri.getLastPathSegment());
		Uri u = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, idValue);
		// The update targets the activity row by its appended local id, so the selection and its
		// arguments are null.
		getActivity().getContentResolver().update(u, values, null, null);
		
		// When called on the UI thread, as from the dialog and result callbacks here,
		// runOnUiThread runs this at once. The views are then re-read from the provider before the
		// sync starts.
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(mProgress != -1){
					if(!updateProgress())
						Log.w(TAG, "Error al cambiar el progreso de la actividad");
				}
				if(mNewStatus != -1){
					if(!updateStatus())
						Log.w(TAG, "Error al cambiar el estado de la actividad");
				}
					
					
			}
		});

		// The sync starts after the local write, so it picks up the row just flagged dirty.
		EPCTrackerServiceHelper.getInstance(getActivity()).getActivitySync();
	}
	/**
	 * Reloads the data on every resume. A missing row finishes the host screen, while a detached
	 * fragment just returns.
	 */
	@Override
	public void onResume() {

		super.onResume();

		Log.v(TAG, "onResume");

		if (!fillData() && getActivity()!=null){
			getActivity().finish();
			return;

		}

		// The menu is invalidated only after fillData, so onPrepareOptionsMenu sees the origin
		// views and project id from this load.
		setHasOptionsMenu(true);
		getActivity().invalidateOptionsMenu();

		long activityId = Long.parseLong(mActivityId_uri.getLastPathSegment());

		// The observer watches the participants URI of this activity id only, because the
		// registration below does not include descendants.
		Uri uri = ContentUris.withAppendedId(
				EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_ACTIVITY_ID, activityId);

		//Al entrar en el detalle de actividad, actualizo el 'ultimo mensaje leido'
		Activities.markAsRead(getActivity(), Long.valueOf(mActivityId_uri.getLastPathSegment()), EnumSet.of(Activities.Module.PENDING_MENTIONS, Activities.Module.ITSELF));

		// Registered here and unregistered in onPause, so badge reloads happen only while the
		// fragment is resumed.
		getActivity().getContentResolver().registerContentObserver(
				uri, false, mParticipantObserver);
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().getContentResolver().unregisterContentObserver(mParticipantObserver);
	}

	/**
	 * Falls back to an empty string so the pager never gets a null title.
	 */
	@Override
	public String getTitle() {
		if (mActivityName == null)
			return "";
		return mActivityName;
	}

	@Override
	public void setTitle(String title) {
		mActivityName = title;
	}

	// Rellena la informacion de la actividad
	public synchronized boolean fillData(){

		// synchronized because the method can be entered from several callers; the fragment
		// instance is the lock. It returns false, without touching views, when the fragment is
		// detached.
		FragmentActivity activity = getActivity();

		if (activity == null){
			return false;
		}
		Log.v(TAG, "fillData");


		boolean finished = false;
		// Columns come from a join of the activity with its status, department and project. The
		// language filter keeps the status description in the app's locale. Without it the join
		// could give one row per language.
		String [] projection = new String [] { "ACTIVIDAD.NOMBREACTIVIDAD" ,
				"ACTIVIDAD.DEPARTAMENTO", "ACTIVIDAD.PRIORIDAD" ,  "ACTIVIDAD.COMENTARIO" ,
				"ACTIVIDAD.FECHAINICIO", "ACTIVIDAD.FECHAFIN" , 
				"ACTIVIDAD.ESTADO", "ACTIVIDAD.RESPONSABLE",
				"ACTIVIDAD.PROGRESO", "ACTIVIDAD." + BaseColumns._ID,
				"ACTIVIDAD.CODINCIDENCIAASOCIADALOCAL", "ACTIVIDAD.EMPLAZAMIENTO", 
				"ACTIVIDAD.CODACTIVIDADPADRE", "ESTADOACTIVIDAD._idstatus", 
				"ESTADOACTIVIDAD.DESCESTADOACTIVIDAD", "DEPARTAMENTO.NOMBREDEPARTAMENTO" , 
				"PROYECTOS.SOURCEID", "PROYECTOS.NOMBREPROYECTO", "PROYECTOS.IDENTIFICADOR"};

		Uri u = ContentUris.withAppendedId( EPCTrackerContentProvider.CONTENT_URI_DETAIL_ACTIVITY, 
				Long.parseLong(mActivityId_uri.getLastPathSegment()));

		Cursor cProjection = getActivity().getContentResolver().
				query(u, projection, "ESTADOACTIVIDAD.language =  ?", 
						new String[] { activity.getString(R.string.locale)},
						null);



		if (cProjection != null){
			if(cProjection.getCount() > 0){

				cProjection.moveToFirst();

				// An origin incidence id of 0 means the activity did not come from an incidence,
				// and its button, label and container are hidden.
				long codeIncidenceOrigin = cProjection.getLong( cProjection.getColumnIndexOrThrow("CODINCIDENCIAASOCIADALOCAL"));
				// Leo el titulo de la incidencia de la que surge la actividad
				if ( codeIncidenceOrigin == 0 )
				{
					// layout1_4 is also set by the parent-activity block below. That block runs
					// second, so its setting is the one that remains.
					getActivity().findViewById(R.id.FieldIncidence_ORIGEN).setVisibility(View.GONE);
					getActivity().findViewById(R.id.LabelIncidence_ORIGEN).setVisibility(View.GONE);
					getActivity().findViewById(R.id.layout1_4).setVisibility(View.GONE);
				}
				else{
				
					getActivity().findViewById(R.id.FieldIncidence_ORIGEN).setVisibility(View.VISIBLE);
					getActivity().findViewById(R.id.LabelIncidence_ORIGEN).setVisibility(View.VISIBLE);
					getActivity().findViewById(R.id.layout1_4).setVisibility(View.VISIBLE);
					
					// The title and click listener are set only for a non-empty title. A deleted
					// or missing incidence leaves the button visible with neither, and
					// getIncidenceTitle then leaves the origin ids unchanged.
					String incidenceName = getIncidenceTitle ( codeIncidenceOrigin ); 
					if (incidenceName != null && !incidenceName.equals(""))
					{
						mFieldIncidenceOrigen.setText( incidenceName );
						mFieldIncidenceOrigen.setOnClickListener(this);
					}

				}
				// Leo el titulo de la actividad padre
				if ( cProjection.isNull(cProjection.getColumnIndexOrThrow( "CODACTIVIDADPADRE"))){

					getActivity().findViewById(R.id.FieldActivity_ORIGEN).setVisibility(View.GONE);
					getActivity().findViewById(R.id.LabelActivity_ORIGEN).setVisibility(View.GONE);
					getActivity().findViewById(R.id.layout1_4).setVisibility(View.GONE);

				}else{

					getActivity().findViewById(R.id.FieldActivity_ORIGEN).setVisibility(View.VISIBLE);
					getActivity().findViewById(R.id.LabelActivity_ORIGEN).setVisibility(View.VISIBLE);
					getActivity().findViewById(R.id.layout1_4).setVisibility(View.VISIBLE);

					// Read only after the null check above. A null parent would read as 0 and
					// could not be told apart from a real id.
					long codeParentActivity= cProjection.getLong(
							cProjection.getColumnIndexOrThrow("CODACTIVIDADPADRE"));

					String activityName = getParentActivityTitle ( codeParentActivity ); 
					if (activityName != null && !activityName.equals(""))
					{
						mFieldParentActivityOrigen.setText( activityName );				
						mFieldParentActivityOrigen.setOnClickListener(this);
					}

				}

				// Leo el progreso de la actividad
				int progress= cProjection.getInt(cProjection.getColumnIndexOrThrow("PROGRESO"));
				// Shown with a percent sign, for example 40 becomes "40%". The progress dialog
				// receives this text.
				mFieldProgressActivity.setText(progress+"%");

				//Leo el proyecto al que pertenece
				String nameProject = cProjection.getString(cProjection.getColumnIndexOrThrow("NOMBREPROYECTO"));
				String projectId = cProjection.getString(cProjection.getColumnIndexOrThrow("IDENTIFICADOR"));
				// Shown as name followed by the project identifier in parentheses, for example
				// "Plant (P-01)".
				mFieldProject.setText(nameProject + " ("+ projectId+")");

				// Leo la prioridad de la actividad
				String priority= cProjection.getString(cProjection.getColumnIndexOrThrow("PRIORIDAD"));
				// An empty or null priority hides the label, the value and both surrounding layout
				// pieces.
				if (priority != null && !priority.equals("")){
					mFieldPrioridadActivity.setText(priority);
				}
				else{
					getActivity().findViewById(R.id.LabelPrioridadActividad).setVisibility(View.GONE);
					getActivity().findViewById(R.id.FieldPrioridadActividad).setVisibility(View.GONE);
					getActivity().findViewById(R.id.layout_infoPrior).setVisibility(View.GONE);
					getActivity().findViewById(R.id.SplitLine_ver2).setVisibility(View.GONE);
				}
				mFieldTituloActividad.setText(cProjection.getString(
						cProjection.getColumnIndexOrThrow("NOMBREACTIVIDAD")));
				mFieldEstadoActividad.setText(cProjection.getString(
						cProjection.getColumnIndexOrThrow("DESCESTADOACTIVIDAD")));
				mFieldInicioActividad.setText(
						DateFormat.getStringDate(getActivity(), cProjection.getString(cProjection.getColumnIndexOrThrow("FECHAINICIO")),false));
				// The formatted end date drives the colour and text of the on-time status box.
				mfecFinAct = DateFormat.getStringDate(getActivity(), cProjection.getString(cProjection.getColumnIndexOrThrow("FECHAFIN")),false);
				mFieldFinActividad.setText(mfecFinAct);
				setCuadroStatusColor(mfecFinAct);
				mFieldTipoActividad.setText(cProjection.getString(
						cProjection.getColumnIndexOrThrow("NOMBREDEPARTAMENTO")));
				int columnResponsible = cProjection.getColumnIndexOrThrow("RESPONSABLE");

				if(!cProjection.isNull(columnResponsible)){

					mCreator_id = cProjection.getLong(columnResponsible);

				}else{
					mCreator_id = -1L;
				}

				ContentResolver contentResolver = getActivity().getContentResolver();

				// Emplacement
				String emplacement = cProjection.getString(
						cProjection.getColumnIndexOrThrow("EMPLAZAMIENTO"));
				// The emplacement is matched on SOURCEIDEMP. When several rows match, the loop
				// leaves the last description shown; with no match, the view keeps its previous
				// text.
				Cursor emplacementsCursor= contentResolver.
						query(EPCTrackerContentProvider.CONTENT_URI_EMPLACEMENT, null, "SOURCEIDEMP = "+
								emplacement , null, null);

				if(emplacementsCursor != null ){
					if(emplacementsCursor.getCount() > 0){
						while (emplacementsCursor.moveToNext()) {
							mEmplacement.setText(emplacementsCursor.
									getString(emplacementsCursor.
											getColumnIndex("DESCEMPLAZAMIENTO")));
						}
					}
					emplacementsCursor.close();
				}

				// Looks up the responsible user among the device contacts added under this app's
				// account type, with the user id stored in SOURCE_ID.
				Cursor cursorPerson = contentResolver.query(RawContacts.CONTENT_URI,
						new String[] { RawContacts.DISPLAY_NAME_PRIMARY,
						RawContacts.CONTACT_ID }, RawContacts.SOURCE_ID + " = '"
						+ mCreator_id+"' and "+ RawContacts.ACCOUNT_TYPE +" = 'com.lanlenix.epctrackerapp'", null, null);

				if (cursorPerson !=null) {

					while (cursorPerson.moveToNext()) {

						mFieldResponsableActividad.setText( cursorPerson.getString(cursorPerson.getColumnIndexOrThrow(
								RawContacts.DISPLAY_NAME_PRIMARY)));
						String id_contact =	cursorPerson.getString(cursorPerson.getColumnIndexOrThrow(
								RawContacts.CONTACT_ID));
						Drawable d = null;
						// A bad contact id, a missing photo or a null result falls back to the
						// default profile drawable.
						try {
							d = ContactUtils.readPhoto(getActivity(),
									ContactUtils.getPhotoUri( getActivity() , Integer.parseInt(id_contact)));
							mResponsibleImage.setImageDrawable(d);
						} catch (FileNotFoundException | NumberFormatException | NullPointerException e) {
							Drawable a = ContextCompat.getDrawable(getActivity(), R.drawable.default_profile);
							mResponsibleImage.setImageDrawable(a);
						}


					}
					cursorPerson.close();
				}

				// -1 marks an activity with no responsible user, and the whole responsible block
				// is hidden.
				getActivity().findViewById(R.id.layout_responsible).setVisibility(
						mCreator_id == -1L ? View.GONE : View.VISIBLE);

				// The description column is stored as HTML and rendered as styled text.
				mFieldDescripcionActividad.setText(
						Html.fromHtml(cProjection.getString(
								cProjection.getColumnIndexOrThrow("COMENTARIO"))));


				// The project's SOURCEID, not its local row id, is what permissions and the invite
				// queries use as mProjectId.
				mProjectId = cProjection.getInt(cProjection.getColumnIndexOrThrow("SOURCEID"));

				finished = true;

			}
			else{

				Log.w(TAG, "Se esta intentando rellenar una actividad sin datos");
			}
			cProjection.close();
		}

		// Participants load only on the first successful fill for this view. Later resumes rely on
		// the observer or on an explicit reset.
		if (finished && !mParticipantsAdded){
			resetParticipants();
		}
		return finished;
	}

	/**
	 * Clears the badges, shows the spinner and starts the loader. If a loader is already running,
	 * setParticipants returns at once and the running one fills the emptied layout.
	 */
	public void resetParticipants()
	{
		mLinearParticipants.removeAllViews();
		mLinearParticipants.setVisibility(View.GONE);
		mPbParticipants.setVisibility(View.VISIBLE);

		setParticipants();
	}

	/**
	 * Picks the colour and text of the status box from the days left until endDate. For example, 6
	 * days gives in time, 2.5 days gives near the limit, and 0 or fewer gives out of time.
	 */
	private void setCuadroStatusColor(String endDate){

		// The end date is turned back into epoch milliseconds and passed as a string to the
		// day-difference helper.
		double diff_in_days = DateFormat.restarDias(String.valueOf(DateFormat.getDate(getActivity(), endDate).getTime()));
		if (diff_in_days > 4){
			mStatus.setBackgroundColor(0xaa6ec538);
			mFieldStatus.setText(getString(R.string.activity_in_time));
		}
		else{
			if (diff_in_days > 0){
				mStatus.setBackgroundColor(0xaaff6600);
				mFieldStatus.setText(getString(R.string.activity_limit));
			}else{
				mStatus.setBackgroundColor(0xaaff0000);
				mFieldStatus.setText(getString(R.string.activity_out_time));
			}
		}
	}

	private void setParticipants()
	{
		Log.v(TAG, "setParticipants");
		if(getActivity() == null){
			return;
		}
		// This flag stops a second loader thread from starting while one is still running. It is
		// cleared on the UI thread once the badges are added, or when the loader stops early.
		if (mSettingParticipants){
			return;
		}
		mSettingParticipants = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
                if (getActivity()!=null) {
                    // Check if activity was deleted
                    ContentResolver cr = getActivity().getContentResolver();
                    // Reading PROYECTO checks that the activity row still exists. projectId stays
                    // -1 when no row is found, and the loader then stops after releasing the
                    // guard.
                    Cursor c = cr.query(ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, Long.parseLong(mActivityId_uri.getLastPathSegment())), new String[]{"PROYECTO"}, null, null, null);
                    long projectId = -1;
                    if (c != null) {
                        if (c.moveToFirst()) {
                            projectId = c.getLong(c.getColumnIndexOrThrow("PROYECTO"));
                        }
                        c.close();
                    }
                    if (projectId == -1) {
                        mSettingParticipants = false;
                        return; // Activity not found
                    }

                    final List<Uri> contactUris = new ArrayList<>();

                    final List<String> IDs = new ArrayList<>();
                    List<Long> userIDs = new ArrayList<>();

                    // if activity has participants, get them
                    Cursor c1 = getActivity().getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_ACTIVITY,
                            new String[]{"CODUSUARIO"}, "ACTIVIDAD__LOCAL = ? AND PART_ACT_DELETED = ?",
                            new String[]{mActivityId_uri.getLastPathSegment(), "0"}, null);
                    if (c1 != null) {
                        if (c1.moveToFirst()) {
                            do {
                                userIDs.add(c1.getLong(c1.getColumnIndexOrThrow("CODUSUARIO")));
                            } while (c1.moveToNext());
                        }
                        c1.close();
                    }

                    if (userIDs.size() > 0) {
                        // Turns the id list into an SQL IN list. For example, [12, 40] becomes
                        // "(12, 40)". This branch runs only with at least one id, so the list is
                        // never empty.
                        String userIDString = Arrays.toString(userIDs.toArray());
                        userIDString = userIDString.replace('[', '(');
                        userIDString = userIDString.replace(']', ')');
                        // Contacts are matched by SOURCE_ID under the app's account type, leaving
                        // out deleted raw contacts. Participants without such a contact get no
                        // badge.
                        Cursor cursorPerson = getActivity().getContentResolver().query(RawContacts.CONTENT_URI,
                                new String[]{RawContacts.DISPLAY_NAME_PRIMARY,
                                        RawContacts.CONTACT_ID},
                                RawContacts.ACCOUNT_TYPE + " = 'com.lanlenix.epctrackerapp' and "
                                        + RawContacts.DELETED + " <> 1 and " + RawContacts.SOURCE_ID + " IN " + userIDString, null, null);

                        if (cursorPerson != null) {
                            if (cursorPerson.moveToFirst()) {
                                do {

                                    String id_contact = cursorPerson.
                                            getString(cursorPerson.getColumnIndex(RawContacts.CONTACT_ID));
                                    IDs.add(id_contact);
                                    // IDs and contactUris grow together, so index i in both lists
                                    // refers to the same contact when the badges are built.
                                    contactUris.add(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, IDs.get(IDs.size() - 1)));

                                } while (cursorPerson.moveToNext());
                            }
                            cursorPerson.close();
                        }
                    }
                    if (getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                for (int i = 0; i < contactUris.size(); i++) {
                                    QuickContactBadge contactBadgeContact = getContactBadge(contactUris.get(i), IDs.get(i));
                                    mLinearParticipants.addView(contactBadgeContact);
                                }
                                mLinearParticipants.setVisibility(View.VISIBLE);
                                mPbParticipants.setVisibility(View.GONE);
                                mParticipantsAdded = true;
                                mSettingParticipants = false;
                            }
                        }
                    );
                    else
                        mSettingParticipants = false;
                }
                else
                    mSettingParticipants = false;
			}
		}).start();
	}

	/**
	 * Returns the name of a non-deleted incidence, or "" when it is missing, deleted or unnamed.
	 * As a side effect it sets mIncidenceFromSourceId and mIncidenceLocalId, which onClick needs,
	 * but only when a name is found.
	 */
	private String getIncidenceTitle( Long codeIncidenceOrigin)
	{
		String result = "";
		String [] projection = new String []{"NOMBREINCIDENCIA"};

		Cursor cursor = getActivity().getContentResolver().query(
				EPCTrackerContentProvider.CONTENT_URI_INCIDENCE , 
				projection,
				BaseColumns._ID+" = ? AND FLAGBORRADO = ? "
				, new String[] {  Long.toString(codeIncidenceOrigin),"0" }
				, null);

		if (cursor != null){
			if (cursor.moveToFirst()){

				if (!cursor.isNull(cursor.getColumnIndexOrThrow("NOMBREINCIDENCIA")))
				{
					result = cursor.getString(cursor.getColumnIndexOrThrow("NOMBREINCIDENCIA"));
					mIncidenceFromSourceId = DBIncidence.lookupSourceIncident(
							getActivity().getContentResolver(), 
							codeIncidenceOrigin);
					mIncidenceLocalId = codeIncidenceOrigin;
				}

			}
			cursor.close();
		}

		return result;		
	}


	/**
	 * Same lookup for the parent activity. It returns "" when nothing usable is found and sets the
	 * parent's source and local ids only on success.
	 */
	private String getParentActivityTitle( Long idActivityOrigin)
	{
		String result = "";
		String [] projection = new String []{"NOMBREACTIVIDAD"};

		Cursor cursor = getActivity().getContentResolver().query(
				EPCTrackerContentProvider.CONTENT_URI_ACTIVITY , 
				projection,
				BaseColumns._ID+" = ? AND FLAGBORRADO = ? "
				, new String[] {  idActivityOrigin.toString(),"0" }
				, null);

		if (cursor != null){
			if (cursor.moveToFirst()){

				if (!cursor.isNull(cursor.getColumnIndexOrThrow("NOMBREACTIVIDAD")))
				{
					result = cursor.getString(cursor.getColumnIndexOrThrow("NOMBREACTIVIDAD"));
					mParentActivityFromSourceId = DBActivity.lookupSourceActivity(
							getActivity().getContentResolver(), 
							idActivityOrigin);
					mParentActivityLocalId = idActivityOrigin;

				}

			}
			cursor.close();
		}

		return result;		
	}

	/**
	 * Builds a square contact badge. The 70 dp size is converted to pixels for the screen density;
	 * for example, at density 2.0 it becomes 140 px. The contact photo is used when one exists,
	 * otherwise the default profile image.
	 */
	private QuickContactBadge getContactBadge(Uri contactURI, String id){
		QuickContactBadge contactBadge = new QuickContactBadge(this.getActivity());
		contactBadge.assignContactUri(contactURI);
		Resources r = getResources();
		int px = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				70, 
				r.getDisplayMetrics()
				);
		contactBadge.setMinimumHeight(px);
		contactBadge.setMinimumWidth(px);
		contactBadge.setMaxHeight(px);
		contactBadge.setMaxWidth(px);
		contactBadge.setScaleType(ImageView.ScaleType.FIT_XY);

		// These layout params are in raw pixels, so the badge asks for 100 by 100 px whatever the
		// density.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(100,100);
		contactBadge.setLayoutParams(params);
		contactBadge.setMode(3);
		contactBadge.setPadding(2,2,2,2);

		contactBadge.setBackgroundColor(Color.parseColor("#009ee0"));


		try {
			// A non-numeric id throws NumberFormatException, which is caught below, so the badge
			// is returned without any image.
			if(ContactUtils.getPhotoUri(getActivity(), 
					Long.parseLong(id)) != null){

				Uri photo = ContactUtils.getPhotoUri(getActivity(), 
						Long.parseLong(id));

				if (photo != null) {
					Drawable d = ContactUtils.readPhoto(getActivity(), photo);
					contactBadge.setImageDrawable(d);
				}else {
					contactBadge.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.default_profile));
				}
			}else{
				contactBadge.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.default_profile));
				}
		} catch (NumberFormatException | FileNotFoundException e) {
			e.printStackTrace();
		}

		return contactBadge;
	}

	/**
	 * Opens the detail page of the source incidence or the parent activity in a new pager screen.
	 * Each uses the local id for the URI and the source id as an extra, set earlier by the
	 * matching title lookup.
	 */
	@Override
	public void onClick(View v) {
		Log.v(TAG, "onClick");
		if ( v == mFieldIncidenceOrigen)
		{

			Intent intent = new Intent(v.getContext(), ActivityPagerActivity.class);
			Uri uri = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_MESSAGE_PER_INCIDENCE , mIncidenceLocalId);
			QueuedMessage.RoomType roomType = QueuedMessage.RoomType.INCIDENCE;
			intent.putExtra("vnd.android.cursor.item", uri.toString());
			intent.putExtra(getString(R.string.itemType), "INCIDENCE");
			intent.putExtra("tipo.de.chat.a.poner", roomType.name());
			intent.putExtra(getString(R.string.activity_pager_fragment), ActivityPagerActivity.SelectFragment.DETAIL.ordinal());
			intent.putExtra(getString(R.string.notification), 1);
			intent.putExtra(getString(R.string.sourceId), mIncidenceFromSourceId);
			intent.putExtra(getString(R.string.bundle_pages),FragmentUtils.getPagesIncidence(getActivity()));
			startActivity(intent);
		} else if (v == mFieldParentActivityOrigen)
		{

			Log.v(TAG, "onClick");

			Intent intent = new Intent(v.getContext(), ActivityPagerActivity.class);
			Uri uri = Uri.parse(EPCTrackerContentProvider.CONTENT_URI_MESSAGE_PER_ACTIVITY+"/"+mParentActivityLocalId);
			QueuedMessage.RoomType roomType = QueuedMessage.RoomType.ACTIVITY;
			intent.putExtra("vnd.android.cursor.item", uri.toString());
			intent.putExtra("tipo.de.chat.a.poner", roomType.name());
			intent.putExtra(getString(R.string.itemType), "ACTIVITY");
			intent.putExtra(getString(R.string.activity_pager_fragment), ActivityPagerActivity.SelectFragment.DETAIL.ordinal());
			intent.putExtra(getString(R.string.notification), 1);
			intent.putExtra(getString(R.string.sourceId), mParentActivityFromSourceId);
			// A parent that is a solving activity gets its own set of pages; any other parent gets
			// the normal activity pages.
			if (FragmentUtils.isSolvingActivity(getActivity(), mParentActivityLocalId)){
				intent.putExtra(getString(R.string.bundle_pages),FragmentUtils.getSolvingActivityPages(getActivity()));
			}
			else{
				intent.putExtra(getString(R.string.bundle_pages),FragmentUtils.getActivityPages(getActivity()));
			}
			startActivity(intent);

		}

	}

	/**
	 * Re-reads PROGRESO and shows it as "N%". It returns true whenever the query gives a cursor,
	 * even if the row is missing and nothing changes, and false only when there is no cursor or
	 * the fragment is detached.
	 */
	public boolean updateProgress(){
		if(getActivity() == null){
			return false;
		}
		// The view is looked up again through the host activity, so the field points at the view
		// currently in the layout.
		mFieldProgressActivity = (TextView) getActivity().findViewById(R.id.FieldProgressActividad);
		String [] projection = new String [] { "ACTIVIDAD.PROGRESO"};
		Uri u = ContentUris.withAppendedId( EPCTrackerContentProvider.CONTENT_URI_DETAIL_ACTIVITY, 
				Long.parseLong(mActivityId_uri.getLastPathSegment()));
		Cursor cProjection = getActivity().getContentResolver().query(u, projection
				, null, null, null);
		if (cProjection != null){

			if (cProjection.moveToFirst()){
				int progress= cProjection.getInt(cProjection.getColumnIndexOrThrow("PROGRESO"));
				mFieldProgressActivity.setText(progress+"%");
			}

			cProjection.close();
			return true;
		}
		else
			return false;
	}

	/**
	 * Re-reads the status description and shows it. Like updateProgress, it returns true when a
	 * cursor comes back and false when detached or given no cursor.
	 */
	public boolean updateStatus(){

		if(getActivity() == null){
			return false;
		}
		mFieldEstadoActividad = (TextView) getActivity().findViewById(R.id.FieldEstadoActividad);
		String [] projection = new String [] {"ESTADOACTIVIDAD.DESCESTADOACTIVIDAD"};
		Uri u = ContentUris.withAppendedId( EPCTrackerContentProvider.CONTENT_URI_DETAIL_ACTIVITY, 
				Long.parseLong(mActivityId_uri.getLastPathSegment()));
		Cursor cProjection = getActivity().getContentResolver().query(u, projection
				, null, null, null);
		if (cProjection != null){
			if(cProjection.moveToFirst()){
				mFieldEstadoActividad.setText(cProjection.getString(
						cProjection.getColumnIndexOrThrow("DESCESTADOACTIVIDAD")));
			}
			cProjection.close();
			return true;
		}
		else
			return false;
	}

	@Override
	public void onDestroyView() {
		// A new view hierarchy starts without badges, so the flag is cleared and the next fillData
		// loads them again.
		mParticipantsAdded = false;
		super.onDestroyView();
	}

	/**
	 * Reloads the participant badges whenever the participant rows of this activity change.
	 */
	private class ParticipantChangeObserver extends ContentObserver {

		ParticipantChangeObserver(Handler h) {
			super(h);
		}

		@Override
		public boolean deliverSelfNotifications() {
			// false means changes the app sends for its own observers are not delivered to this
			// observer.
			return false;
		}

		@Override
		public void onChange(boolean selfChange,final Uri uri) {

			Log.d(TAG, "onChange: ParticipantChangeObserver detalles actividad "+selfChange +" uri = "+ uri);

			// Callbacks come off the main thread because the handler is null, so the rebuild,
			// which touches views, is posted to the UI thread.
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					resetParticipants();

				}
			});

			super.onChange(selfChange);
		}

	}


	@Override
	public void setEditableListener(IEditableActivity editableListener) {

	}


	@Override
	public void updateEditable(boolean editable) {

	}

	/**
	 * Adds each chosen user as a participant. For someone not yet taking part whose project role
	 * is not "Cliente", it also adds the managers of every department above that user's
	 * department. Existing rows flagged deleted are restored and new ones are inserted. It must
	 * run while the invite dialog's lists are filled, because it reads mInitialParticipantsId and
	 * mInitialIsParticipanting.
	 */
	public void inviteUsers(List <Long>usersToInvite, Long sId) {
		long idParticipanteAInvitar;
		Long sourceIdActivity = sId;
		boolean insert = false;

		for(Long invitado:usersToInvite){

			try{
				idParticipanteAInvitar =invitado.longValue();

				ContentValues values = new ContentValues();
				boolean esParticipante = false;
				// Once the activity has a server source id, membership is checked against it.
				// Before that, it is checked against the local id.
				if (sourceIdActivity != null && !sourceIdActivity.equals(DBActivity.ACTIVITY_NOT_FOUND))
				{
					Cursor c = getActivity().getContentResolver().query(
							EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_ACTIVITY, null, "ACTIVIDADASOCIADA = ? AND CODUSUARIO = ? AND  PART_ACT_DELETED = ?", 
									new String[] {sourceIdActivity.toString(), String.valueOf(idParticipanteAInvitar), "0" }, null);
					if (c != null){
						esParticipante = c.moveToFirst();
						c.close();
					}
				}
				else
				{
					if (mActivityId_uri.getLastPathSegment()!= null)
					{
						Cursor c = getActivity().getContentResolver().query(
								EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_ACTIVITY, null, "ACTIVIDAD__LOCAL = ? AND CODUSUARIO = ? AND PART_ACT_DELETED = ?", 
										new String[] {mActivityId_uri.getLastPathSegment(), String.valueOf(idParticipanteAInvitar), "0" }, null);
						if (c!= null){
							esParticipante = c.moveToFirst();
							c.close();
						}
					}
				}

				if (!esParticipante) {
					Log.v(TAG, "INV - No es participante, a\u00f1adimos");

					// Si es cliente, no se añade a nadie más
					Cursor cProjectParticipants = getActivity().getContentResolver().query(
							EPCTrackerContentProvider.CONTENT_URI_PROJECT_PARTICIPANTS, 
							new String[] {"ROL"}, 
							"PROYECTO = ? AND USUARIO = ?", new String[]{String.valueOf(mProjectId), 
									String.valueOf(idParticipanteAInvitar)}, null);
					// The invited user always goes first; the managers above are appended after.
					List<Long> invitados = new ArrayList<>();
					invitados.add(invitado);

					if (cProjectParticipants != null)
					{

						if (cProjectParticipants.moveToFirst())
						{


							String rolParticipante = cProjectParticipants.getString(cProjectParticipants.getColumnIndexOrThrow(
									"ROL"));

							// Si no es cliente, se rellena la lista de los invitados con las persnoas a las que ha de invitar el manager
							if(!rolParticipante.equalsIgnoreCase("Cliente")){
								// Obtengo los limites del departamento del usuario en el proyecto
								Cursor c1 =  getActivity().getContentResolver().query(
										EPCTrackerContentProvider.CONTENT_URI_DEPARTMENT, new String [] {
												"DEPARTAMETOIZDA" , 
												"DEPARTAMENTODCHA"},
												"SOURCEIDDEPARTAMENTO = ( SELECT DEPARTAMENTO FROM PARTICIPANTESPROYECTO WHERE USUARIO = ? AND PROYECTO = ? )", 
												new String [] {String.valueOf(idParticipanteAInvitar), String.valueOf(mProjectId)}, null);
								long limiteIzquierdaDepartamentoResponsable = -1;
								long limiteDerechaDepartamentoResponsable = -1;
								if (c1 != null)
								{

									if (c1.moveToFirst()){
										limiteIzquierdaDepartamentoResponsable = c1.getLong(c1.getColumnIndexOrThrow("DEPARTAMETOIZDA"));
										limiteDerechaDepartamentoResponsable = c1.getLong(c1.getColumnIndexOrThrow("DEPARTAMENTODCHA"));
									}

									c1.close();
								}
								// Error en la obtención de los departamentos del usuario, no se inserta el participante
								if ( limiteIzquierdaDepartamentoResponsable == -1 || limiteDerechaDepartamentoResponsable == -1 )
								{
									Log.e(TAG, "INV - Error obteniendo dpto del usuario, abortamos");
									return;
								}
								// Users who already take part, according to the dialog's starting
								// state, are left out of the manager search, so they are not
								// invited again.
								List<Long> listaAAgregar = new ArrayList<>();
								for(int i = 0; i < mInitialParticipantsId.size(); i++){
									if(mInitialIsParticipanting[i])
										listaAAgregar.add(mInitialParticipantsId.get(i));
								}
								String stringListaAnadir = Arrays.toString(listaAAgregar.toArray());
								stringListaAnadir = stringListaAnadir.replace('[', '(');
								stringListaAnadir = stringListaAnadir.replace(']', ')');
								// Obtenemos qué usuarios son Manager de alguno de los departamentos superiores
								Cursor cManagers =  getActivity().getContentResolver().query(
										EPCTrackerContentProvider.CONTENT_URI_PROJECT_PARTICIPANTS, 
										new String [] {"USUARIO"},
										"BORRADO = ? AND PROYECTO = ? AND ESMANAGER = ? " +
												" AND DEPARTAMENTO IN (SELECT SOURCEIDDEPARTAMENTO FROM DEPARTAMENTO WHERE " +
												"DEPARTAMETOIZDA < ? AND DEPARTAMENTODCHA >  ?) AND USUARIO NOT IN " + stringListaAnadir + 
												" AND BORRADO = ?",
												new String [] {"0", String.valueOf(mProjectId), "1", String.valueOf(limiteIzquierdaDepartamentoResponsable), String.valueOf(limiteDerechaDepartamentoResponsable), "0" }, null);
								if (cManagers != null)
								{
									if (cManagers.moveToFirst())
									{
										do{
											Log.d(TAG, "INV - A\u00f1adiendo ID = "+ cManagers.getLong(cManagers.
													getColumnIndexOrThrow("USUARIO")));
											invitados.add(cManagers.getLong(cManagers.
													getColumnIndexOrThrow("USUARIO")));
										}while(cManagers.moveToNext());
									}
									cManagers.close();
								}
							}
						}
						cProjectParticipants.close();	
					}
					for (Long i:invitados) {
						Log.d(TAG, " participant id to invite = " + i.longValue()+ "activity mLocalId = "+mActivityId_uri.getLastPathSegment() 
								+ " activity  source id = "+ sourceIdActivity);
						// Si ya existe como no participante, activamos el flag
						Cursor c1 = getActivity().getContentResolver().query(
								EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_ACTIVITY, new String []{"PART_ACT_DELETED"}, 
								"ACTIVIDAD__LOCAL = ? AND CODUSUARIO = ?", 
								new String[] {mActivityId_uri.getLastPathSegment(), i.toString()}, null );

						boolean borrado = false;
						boolean existe = false;
						if (c1 != null){
							if (c1.moveToFirst()){
								existe = true;
								borrado = c1.getInt(c1.getColumnIndexOrThrow("PART_ACT_DELETED"))== 1 ? true:false;
							}
							c1.close();
						}
						// A row that exists but is flagged deleted gets reactivated instead of
						// inserted, so each (ACTIVIDAD__LOCAL, CODUSUARIO) pair keeps a single
						// row. A row that exists and is not deleted is left as it is.
						if (!existe){
							//Insertamos al participante en la base de datos local
							if(mActivityId_uri.getLastPathSegment() != null )
								values.put("ACTIVIDAD__LOCAL",mActivityId_uri.getLastPathSegment() );

							if (sourceIdActivity != null && !sourceIdActivity.equals(DBActivity.ACTIVITY_NOT_FOUND))
								values.put("ACTIVIDADASOCIADA", sourceIdActivity );

							values.put("DIRTY", 1);
							// A new row is marked dirty and invited, with its server link filled
							// only when the activity already has a source id.
							values.put("PART_ACT_NEW", 0); 
							values.put("CODUSUARIO", i.longValue());
							values.put("PART_ACT_INVITADO", 1);
							getActivity().getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_ACTIVITY, values);
							values.clear();
						}else if (borrado){
							values.put("PART_ACT_DELETED", 0);
							values.put("DIRTY", 1);
							getActivity().getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_ACTIVITY, values, 
									"ACTIVIDAD__LOCAL = ? AND CODUSUARIO = ?", 
									new String [] {mActivityId_uri.getLastPathSegment(), i.toString()});
							values.clear();
						}


					}	

					// Set for any user who was not a participant yet, so the badges are rebuilt
					// once after the loop rather than once per user.
					insert = true;

				}
			}catch (NumberFormatException e) {
				e.printStackTrace();

				Log.i(TAG, "inviteUsers: Imposible parsear el id de la actividad " + mActivityId_uri.getLastPathSegment());
			}

		}
		if(insert){
			mParticipantsAdded = false;
			resetParticipants();
		}
		// Si es una actividad hija, los invitados se añaden también a la actividad padre
		if(DBActivity.isChildActivity(getActivity().getContentResolver(), Long.valueOf(mActivityId_uri.getLastPathSegment())))
			updateParentParticipants(usersToInvite);

		// Participant sync is requested only for an activity the server already knows. A
		// local-only activity keeps its dirty rows for a later upload.
		if(sourceIdActivity != null && !sourceIdActivity.equals(DBActivity.ACTIVITY_NOT_FOUND)){
			// Se sincronizan los participantes con el servidor
			EPCTrackerServiceHelper.getInstance(getActivity()).getActivityParticipantsSync();
		}
	}

	/**
	 * Makes sure every user invited to this child activity also takes part in its parent: new
	 * users are inserted and rows flagged deleted are restored. Users who already take part are
	 * left as they are. One ContentValues is reused and cleared after each user.
	 */
	private void updateParentParticipants(List<Long> usersToInvite)
	{

		ContentResolver cr = getActivity().getContentResolver();
		// The child's own non-deleted row gives the parent's local id. The loop handles the cursor
		// generally, but the _id filter gives at most one parent.
		Cursor c = cr.query(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, new String [] {"CODACTIVIDADPADRE"},
				"_id= ? AND FLAGBORRADO = ?", new String[] { mActivityId_uri.getLastPathSegment(), "0" }, null);
		List <Long> listaPadres = new ArrayList<>();
		if (c != null){
			if (c.moveToFirst()){
				do{
					listaPadres.add(c.getLong(c.getColumnIndexOrThrow("CODACTIVIDADPADRE")));
				}while (c.moveToNext());
			}
			c.close();
		}

		for (Long padre:listaPadres)
		{
			ContentValues values = new ContentValues();

			//Para cada uno de los usuarios invitados, se les invita a la actividad padre
			for (Long id : usersToInvite)
			{
				//Se comprueba si ya existia como participante en la actividad padre
				c = getActivity().getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_ACTIVITY, 
						new String [] {"PART_ACT_DELETED"}, "ACTIVIDAD__LOCAL = ? AND CODUSUARIO= ?",
						new String[] {padre.toString(), id.toString()}, null);

				if (c != null){
					if (c.moveToFirst()){//Si existe, ya esta invitado y se actualiza si esta borrado
						if (c.getInt(c.getColumnIndexOrThrow("PART_ACT_DELETED")) == 1)
						{
							values.put("DIRTY", 1);
							values.put("PART_ACT_DELETED", 0);
							getActivity().getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_ACTIVITY
									,values, "ACTIVIDAD__LOCAL = ? AND CODUSUARIO = ?", new String [] { padre.toString(), id.toString()});
						}
					}else{//Si no existe, se invita a la actividad padre
						values.put("ACTIVIDAD__LOCAL", padre);
						values.put("CODUSUARIO", id);
						// New parent rows carry the parent's server id, looked up from its local
						// id, so they can be synced.
						values.put("ACTIVIDADASOCIADA", DBActivity.lookupSourceActivity(getActivity().getContentResolver(), padre));
						values.put("PART_ACT_INVITADO", 1);
						values.put("DIRTY", 1);
						getActivity().getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_ACTIVITY, values);
					}
					c.close();
				}else{
					values.put("ACTIVIDAD__LOCAL", padre);
					values.put("CODUSUARIO", id);
					values.put("ACTIVIDADASOCIADA", DBActivity.lookupSourceActivity(getActivity().getContentResolver(), padre));
					values.put("PART_ACT_INVITADO", 1);
					values.put("DIRTY", 1);
					getActivity().getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_ACTIVITY, values);
				}
				values.clear();
			}
		}

	}


	/**
	 * Flags the chosen users as removed, and with any chosen manager also the participants of
	 * departments below that manager's department. For example, removing a manager whose
	 * department is (2, 9) also removes current participants in departments such as (3, 5).
	 * allUsers limits that cascade to people who take part now.
	 */
	private void removeUsers(List <Long> allUsers, List <Long> usersToDelete, Long sId)
	{
		// Starts as a copy of the selection and grows with the cascaded users. The original list
		// is what gets iterated, so adding here during the loop is allowed.
		List<Long> uidsAEliminar = new ArrayList<>(usersToDelete);

		for(Long toRemove:usersToDelete){
			Cursor cProjectParticipants = getActivity().getContentResolver().query(
					EPCTrackerContentProvider.CONTENT_URI_PROJECT_PARTICIPANTS, 
					new String[] {"ROL","ESMANAGER", "DEPARTAMENTO"}, 
					"PROYECTO = ? AND USUARIO = ?", new String[]{String.valueOf(mProjectId), 
							String.valueOf(toRemove)}, null);
			long idDepartamento = -1;
			if (cProjectParticipants != null){
				if (cProjectParticipants.moveToFirst()){
					// Only managers cascade; other users are removed alone.
					if (cProjectParticipants.getInt(cProjectParticipants.getColumnIndexOrThrow("ESMANAGER")) == 1){
						idDepartamento = cProjectParticipants.getLong(cProjectParticipants.getColumnIndexOrThrow("DEPARTAMENTO"));
					}
				}
				cProjectParticipants.close();
			}
			if(idDepartamento != -1){

				Cursor cursorDepartments = getActivity().getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_DEPARTMENT,
						new String [] { "DEPARTAMETOIZDA", "DEPARTAMENTODCHA"},
						"SOURCEIDDEPARTAMENTO = ?", new String[] {Long.toString(idDepartamento)}, null);

				int limiteIzquierdaDepartamentoPadre = -1;
				int limiteDerechaDepartamentoPadre = -1;
				if(cursorDepartments != null){
					if(cursorDepartments.moveToFirst()){
						limiteIzquierdaDepartamentoPadre = cursorDepartments.getInt(cursorDepartments.getColumnIndexOrThrow("DEPARTAMETOIZDA"));
						limiteDerechaDepartamentoPadre = cursorDepartments.getInt(cursorDepartments.getColumnIndexOrThrow("DEPARTAMENTODCHA"));
					}
					cursorDepartments.close();
				}

				//Busco los participantes en subdepartamentos
				String cadenaExclusion = Arrays.toString(uidsAEliminar.toArray());
				cadenaExclusion = cadenaExclusion.replace('[', '(');
				cadenaExclusion = cadenaExclusion.replace(']', ')');
				cProjectParticipants = getActivity().getContentResolver().query(
						EPCTrackerContentProvider.CONTENT_URI_PROJECT_PARTICIPANTS, 
						new String[] {"USUARIO"}, 
						"BORRADO = ? AND PROYECTO = ? AND " +
								"DEPARTAMENTO IN (SELECT SOURCEIDDEPARTAMENTO FROM DEPARTAMENTO WHERE " + 
								"DEPARTAMETOIZDA > ? AND DEPARTAMENTODCHA <  ?) AND " +
								"USUARIO NOT IN " +cadenaExclusion ,
								new String[] {"0", String.valueOf(mProjectId), String.valueOf(limiteIzquierdaDepartamentoPadre), String.valueOf(limiteDerechaDepartamentoPadre) }, null);
				if(cProjectParticipants != null){
					if(cProjectParticipants.moveToFirst()){
						do{
							Long userid = cProjectParticipants.getLong(cProjectParticipants.getColumnIndexOrThrow("USUARIO"));
							if(allUsers.contains(userid)){
								uidsAEliminar.add(userid);
							}
						}while(cProjectParticipants.moveToNext());
					}
					cProjectParticipants.close();
				}
			}
		}	


		for(Long u:uidsAEliminar)
		{
			Log.v(TAG, "DELETED ID = "+ u);
			ContentValues values = new ContentValues();
			values.put("DIRTY", 1);
			values.put("PART_ACT_DELETED", 1);
			// Rows are matched by the activity's server id. When the activity has no source id
			// yet, no participant row is changed, but the badges are still reloaded below.
			if (sId != null && !sId.equals(DBActivity.ACTIVITY_NOT_FOUND)){	

				getActivity().getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_ACTIVITY, values,
						"ACTIVIDADASOCIADA = ? AND CODUSUARIO = ?", 
						new String [] {sId.toString(), u.toString()} );

			}
		}
		mParticipantsAdded = false;
		resetParticipants();
		if(sId != null && !sId.equals(DBActivity.ACTIVITY_NOT_FOUND)){
			EPCTrackerServiceHelper.getInstance(getActivity()).getActivityParticipantsSync();
		}
	}

	/**
	 * Builds a checklist of every user who may be invited to this project. Current participants
	 * start checked and cannot be unchecked. Checking anyone else adds them to mInvitedUsers, and
	 * OK passes that list to inviteUsers. Both buttons clear the shared arrays and lists
	 * afterwards.
	 */
	private void createInviteDialog(){
		if(mProjectId <= 0 || getActivity() == null){
			Log.w(TAG, "ERROR OBTENIENDO PROYECTO DE LA ACTIVIDAD");
			return;
		}
		mShowingInviteDialog = true;
		ApplyViewPermission sPerms = ApplyViewPermission.getApplyViewPermission(getActivity(), String.valueOf(mProjectId));
		if(sPerms == null)
			return;

		List<Pair<Long, String>> participants = sPerms.getInvitableUsers(getActivity(), mProjectId, QueuedMessage.RoomType.ACTIVITY);

		if (participants == null)
			return;
		mInvitedUsers.clear();
		mInitialParticipantsId.clear();

		mInitialParticipantsName = new String [participants.size()];
		mInitialIsParticipanting = new boolean [participants.size()];
		// Everyone starts as deletable, meaning uncheckable. The participant scan below locks the
		// rows of people who already take part.
		mDeletableParticipants =  new boolean [participants.size()];
		// Es borrable para todos los participantes
		for (int i = 0; i < mDeletableParticipants.length; i++){

			mDeletableParticipants[i] = true;
		}


		for(Pair<Long, String> participant : participants)
		{
			mInitialParticipantsId.add(participant.first);
			// Ids and names are filled in the same order, so the last id's position is also that
			// user's name index.
			mInitialParticipantsName [mInitialParticipantsId.size() - 1] =  participant.second;

		}

		// The server id is looked up once here and captured by the OK button's handler.
		Long sourceIdActivity = DBActivity.lookupSourceActivity(getActivity().getContentResolver(),
				Long.valueOf(mActivityId_uri.getLastPathSegment()));

		Cursor cursorParticipants = getActivity().getContentResolver().query(
				EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_ACTIVITY, null, "ACTIVIDAD__LOCAL = ? AND PART_ACT_DELETED = ?", 
						new String[] { mActivityId_uri.getLastPathSegment(), "0" }, null);

		if (cursorParticipants != null)
		{

			if (cursorParticipants.moveToFirst())
			{
				long idInvitado ;
				do{
					idInvitado = cursorParticipants.getLong(cursorParticipants.getColumnIndexOrThrow(
							"CODUSUARIO"));

					// Participants outside the invitable list are ignored, since they have no row
					// in this dialog.
					if(mInitialParticipantsId.contains(idInvitado))
					{
						mInitialIsParticipanting [mInitialParticipantsId.indexOf(idInvitado)] = true; 
						mDeletableParticipants[mInitialParticipantsId.indexOf(idInvitado)] = false;

					}
				}while(cursorParticipants.moveToNext());
			}
			cursorParticipants.close();

			// The adapter toggles this copy, while mInitialIsParticipanting keeps the starting
			// state the click handler compares against.
			mDialogParticipants = Arrays.copyOf(mInitialIsParticipanting,mInitialIsParticipanting.length);
			ListView m_list = new ListView(getActivity());
			final InviteDialogArrayAdapter adapter = new InviteDialogArrayAdapter(getActivity(), mDialogParticipants, mInitialParticipantsName, mDeletableParticipants );
			m_list.setAdapter(adapter);
			m_list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

			AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
						int i, long l) {
					CheckBox m_cb = (CheckBox)view.findViewById(R.id.check_invite_user);
					// The adapter flips its own state and returns it, and the checkbox is made to
					// match.
					boolean isChecked  = adapter.changeItemChecked(i);
					m_cb.setChecked(isChecked);
					if(isChecked){
						if(!mInitialIsParticipanting[i]){


							mInvitedUsers.add(mInitialParticipantsId.get(i));

						}
					}else{
						if(mDeletableParticipants[i]){

							if(!mInitialIsParticipanting[i]){

								// The id is a Long, so this is remove(Object) and drops the
								// matching user id, not an index. For example, checking and then
								// unchecking the same non-participant leaves the list as it was.
								mInvitedUsers.remove(mInitialParticipantsId.get(i));

							}
						}else{
							// A locked row is flipped back at once, so a current participant
							// cannot be unchecked from this dialog.
							m_cb.setChecked(adapter.changeItemChecked(i));

						}
					}

				}
			};
			m_list.setOnItemClickListener(listener);

			mInviteDialog = new AlertDialog.Builder(getActivity())
			.setTitle(getString(R.string.invite_users))
			.setView(m_list)

			.setPositiveButton(getActivity().getString(android.R.string.ok), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					inviteUsers(mInvitedUsers, sourceIdActivity);

					mInitialParticipantsName = null;
					mInitialIsParticipanting = null;
					mDialogParticipants = null;
					mInitialParticipantsId.clear();
					mRemovedUsers.clear();
					mShowingInviteDialog = false;


				}
			}).setNegativeButton(getActivity().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					mInitialParticipantsName = null;
					mInitialIsParticipanting = null;
					mDialogParticipants = null;
					mInitialParticipantsId.clear();
					mRemovedUsers.clear();
					mShowingInviteDialog = false;
				}
			}).create();

			mInviteDialog.setCanceledOnTouchOutside(true);
			mInviteDialog.show();		
		}
		else
		{
			Toast.makeText(getActivity(), "No hay usuarios para invitar", Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Builds a checklist of the current participants, all checked at first. Unchecking a removable
	 * one adds them to mRemovedUsers and checking them again takes them out; locked rows snap
	 * back. OK passes the full participant list and the removals to removeUsers.
	 */
	private void createUninviteDialog(){
		if(mProjectId <= 0 || getActivity() == null){
			Log.w(TAG, "ERROR OBTENIENDO PROYECTO DE LA ACTIVIDAD");
			return;
		}
		mShowingUninviteDialog = true;
		mRemovedUsers.clear();

		mInitialParticipantsId.clear();

		ApplyViewPermission sPerms = ApplyViewPermission.getApplyViewPermission(getActivity(), String.valueOf(mProjectId));
		if(sPerms == null)
			return;

		List<Pair<Long, String>> users = sPerms.getInvitableUsers(getActivity(), mProjectId, QueuedMessage.RoomType.ACTIVITY);

		Long sourceIdActivity = DBActivity.lookupSourceActivity(getActivity().getContentResolver(),
				Long.valueOf(mActivityId_uri.getLastPathSegment()));

		Cursor cursorParticipants = getActivity().getContentResolver().query(
				EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_ACTIVITY, null, "ACTIVIDAD__LOCAL = ? AND PART_ACT_DELETED = ?", 
				new String[] { mActivityId_uri.getLastPathSegment(), "0" }, null);

		if (cursorParticipants != null)
		{
			// The arrays are sized by the participant count, and each row fills index size minus
			// one of the growing id list.
			mInitialParticipantsName = new String [cursorParticipants.getCount()];
			mInitialIsParticipanting = new boolean [cursorParticipants.getCount()];
			mDeletableParticipants=  new boolean [cursorParticipants.getCount()];

			if (cursorParticipants.moveToFirst())
			{
				long idInvitado ;
				do{
					idInvitado = cursorParticipants.getLong(cursorParticipants.getColumnIndexOrThrow("CODUSUARIO"));
					mInitialParticipantsId.add(idInvitado);
					mInitialIsParticipanting[mInitialParticipantsId.indexOf(idInvitado)] = true;
					// Whether a participant may be removed is decided per user by the project
					// participants helper.
					mDeletableParticipants[mInitialParticipantsId.size()-1] = DBProjectParticipants.isDeletableParticipant(getActivity(), 
							Long.valueOf(mActivityId_uri.getLastPathSegment()),idInvitado,QueuedMessage.RoomType.ACTIVITY);
					for(Pair<Long, String> p:users){
						// Long and long are compared here, so the Long is unboxed and the ids are
						// compared as numbers.
						if(p.first == idInvitado){
							mInitialParticipantsName[mInitialParticipantsId.size() -1] = p.second;
							break;	
						}
					}
				}while(cursorParticipants.moveToNext());

			}
			cursorParticipants.close();



			// Completo los nombres de los participantes que no estaban en la lista de invitables
			for(int i = 0; i < mInitialParticipantsName.length;i++){
				if(mInitialParticipantsName[i] == null || mInitialParticipantsName[i].equals("")){
					long userid = mInitialParticipantsId.get(i);

					Cursor cursorPerson = getActivity().getContentResolver().query(RawContacts.CONTENT_URI,
							new String[] { RawContacts.DISPLAY_NAME_PRIMARY,
									RawContacts.SOURCE_ID },
									RawContacts.ACCOUNT_TYPE + " = 'com.lanlenix.epctrackerapp' AND "
											+ RawContacts.DELETED + " <> 1 AND " + RawContacts.SOURCE_ID + " = ? "
									, new String[]{String.valueOf(userid)}, null);

					if (cursorPerson !=null) {
						if (cursorPerson.moveToFirst()) {
							mInitialParticipantsName[i] = cursorPerson.getString(cursorPerson.getColumnIndexOrThrow(RawContacts.DISPLAY_NAME_PRIMARY)) + " \n";

						}
						cursorPerson.close();
					}

					cursorPerson = getActivity().getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_PROJECT_PARTICIPANTS, 
							new String[] {"ROL"},
							"USUARIO = ? AND PROYECTO = ?",
							new String[] {String.valueOf(userid), String.valueOf(mProjectId)}, null);

					if(cursorPerson != null){
						if (cursorPerson.moveToFirst()){
							mInitialParticipantsName[i] += EPCTrackerUtils.getTranslatedPosition(getActivity() , cursorPerson.getString(cursorPerson.getColumnIndexOrThrow("ROL")));
						}
						cursorPerson.close();
					}

				}

			}

			// The copy is what the adapter toggles, leaving the starting state intact for the
			// click handler.
			mDialogParticipants = Arrays.copyOf(mInitialIsParticipanting, mInitialIsParticipanting.length);
			ListView m_list = new ListView(getActivity());
			final InviteDialogArrayAdapter adapter = new InviteDialogArrayAdapter(getActivity(), mDialogParticipants, mInitialParticipantsName, mDeletableParticipants);
			m_list.setAdapter(adapter);
			m_list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
						int i, long l) {
					CheckBox m = (CheckBox)view.findViewById(R.id.check_invite_user);

					boolean isChecked  = adapter.changeItemChecked(i);
					m.setChecked(isChecked);
					if(isChecked){
						if(mInitialIsParticipanting[i]){
							mRemovedUsers.remove(mInitialParticipantsId.get(i));

						}
					}else{
						if(mDeletableParticipants[i]){

							if(mInitialIsParticipanting[i]){
								// Only users who took part at the start and are removable are
								// recorded. Unchecking a locked row is undone in the else branch.
								mRemovedUsers.add(mInitialParticipantsId.get(i));
							}
						}else{
							m.setChecked(adapter.changeItemChecked(i));
						}
					}



				}
			};
			m_list.setOnItemClickListener(listener);

			mUninviteDialog = new AlertDialog.Builder(getActivity())
			.setTitle(getString(R.string.uninvite_users))
			.setView(m_list)
			.setPositiveButton(getActivity().getString(android.R.string.ok),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The full participant list lets removeUsers limit the manager cascade to
					// people who take part now.
					removeUsers(mInitialParticipantsId, mRemovedUsers, sourceIdActivity);

					mInitialParticipantsName = null;
					mInitialIsParticipanting = null;
					mDialogParticipants = null;
					mInitialParticipantsId.clear();
					mInvitedUsers.clear();
					mShowingInviteDialog = false;
					mRemovedUsers.clear();

				}
			}).setNegativeButton(getActivity().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					mInitialParticipantsName = null;
					mInitialIsParticipanting = null;
					mDialogParticipants = null;

					mInitialParticipantsId.clear();
					mShowingInviteDialog = false;
					mRemovedUsers.clear();

				}
			}).create();

			mUninviteDialog.setCanceledOnTouchOutside(true);
			mUninviteDialog.show();	
		}
		else
		{
			Toast.makeText(getActivity(), "No hay usuarios para invitar", Toast.LENGTH_LONG).show();
		}
	}


	//Me devuelve true si soy el responsable de la actividad
	private boolean iAmActivityResponsible(){
		boolean responsable = false;
		Uri uri = EPCTrackerContentProvider.CONTENT_URI_ACTIVITY;
		String []  projection = { "RESPONSABLE"};
		String selectionClause =  BaseColumns._ID + " = ?";
		String [] selectionArgs = {mActivityId_uri.getLastPathSegment() };

		Cursor c = getActivity().getContentResolver().query(uri, projection, selectionClause, selectionArgs, null);

		if(c != null){
			try{
				if (c.moveToFirst())
				{
					if (!c.isNull(c.getColumnIndexOrThrow("RESPONSABLE")))
						if(c.getLong(c.getColumnIndexOrThrow("RESPONSABLE")) == mUser.getIdUsuario().longValue())
							responsable = true;
				}
			}finally{
				c.close();
			}
		}
		return responsable;
	}
	/**
	 * Hides the status change item unless the user is the responsible person or a non-deleted
	 * manager in this project. That manager must belong to the activity's department or to any
	 * department enclosing it.
	 */
	private void filterActivityStatusMenuItem(Menu menu){

		if(iAmActivityResponsible())
			return;

		// The zeros stay when the activity row is missing, and the department search then looks up
		// department 0.
		long idProyecto =0;
		int idDepartamento =0;
		// Obtengo el proyecto y el departamento de la actividad
		Cursor cursor = getActivity().getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, 
				new String[] {"PROYECTO", "DEPARTAMENTO"}, 
				BaseColumns._ID+ " = ?", new String[] {mActivityId_uri.getLastPathSegment()}, null);

		if (cursor != null){

			if (cursor.moveToFirst())
			{
				idProyecto = cursor.getLong(cursor.getColumnIndexOrThrow("PROYECTO"));
				idDepartamento = cursor.getInt(cursor.getColumnIndexOrThrow("DEPARTAMENTO"));
				
			}
			cursor.close();
		}

		List <Integer> idsDepartamentos = new ArrayList<>();

		// With nested bounds, the departments at or around the activity's department are its
		// ancestors and itself. For example, with the activity's department at (4, 7), both (1,
		// 10) and (4, 7) qualify.
		cursor = getActivity().getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_DEPARTMENT, 
				new String[] {"SOURCEIDDEPARTAMENTO"}, 
				"DEPARTAMETOIZDA <= (SELECT DEPARTAMETOIZDA FROM DEPARTAMENTO WHERE SOURCEIDDEPARTAMENTO = ?) AND " +
						"DEPARTAMENTODCHA >= (SELECT DEPARTAMENTODCHA FROM DEPARTAMENTO WHERE SOURCEIDDEPARTAMENTO = ?)",
				new String [] {String.valueOf(idDepartamento), String.valueOf(idDepartamento)}, null);
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				do{
					idsDepartamentos.add(cursor.getInt(cursor.getColumnIndexOrThrow("SOURCEIDDEPARTAMENTO")));
				}while (cursor.moveToNext());

			}

			cursor.close();
		}

		// The collected ids become an SQL IN list, for example [3, 8] becomes "(3, 8)".
		String listaIdsDepartamento= Arrays.toString(idsDepartamentos.toArray());
		listaIdsDepartamento = listaIdsDepartamento.replace('[', '(');
		listaIdsDepartamento = listaIdsDepartamento.replace(']', ')');

		Cursor cProjectParticipants = getActivity().getContentResolver().query(
				EPCTrackerContentProvider.CONTENT_URI_PROJECT_PARTICIPANTS, 
				new String[] {"USUARIO"}, 
				"BORRADO = ? AND PROYECTO = ? AND USUARIO = ? AND ESMANAGER = ? AND DEPARTAMENTO IN "+ listaIdsDepartamento, 
				new String[] {"0", 
						String.valueOf(idProyecto), String.valueOf(UtilUsuario.getIDUsuario(getActivity())),
						"1"}, null);
		// Finding one matching row is enough to count the user as a manager.
		boolean esManager = false;
		if(cProjectParticipants != null){
			esManager = cProjectParticipants.moveToFirst();
			cProjectParticipants.close();
		}
		if(!esManager)
			menu.findItem(R.id.change_activity_status).setVisible(false);
	}


}
