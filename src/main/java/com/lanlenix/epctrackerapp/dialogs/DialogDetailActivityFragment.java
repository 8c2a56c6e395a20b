/*
 * Lets the user pick a new activity status from a single-choice list backed by a content-provider
 * cursor, then applies it to the detail page of the hosting ActivityPagerActivity. newInstance
 * stores a title resource and a "responsible" flag. createStatusDialog uses that flag, or the
 * custom status definitions when any exist, to build the IN list of allowed status ids. A list
 * click records both the row position and its _idstatus, and both survive recreation through
 * onSaveInstanceState. The cursor is closed either when OK succeeds or in onDestroy.
 */
package com.lanlenix.epctrackerapp.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.lanlenix.epctrackerapp.ActivityDetailFragment;
import com.lanlenix.epctrackerapp.ActivityPagerActivity;
import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.sqlite.DBActivityStatus;

public class DialogDetailActivityFragment extends DialogFragment{
	
	private final static String TAG = "DialogDetailActFragment";
	/**
	 * Cursor position of the chosen row, or -1 while nothing is chosen; it is also passed as the
	 * checked item when the list is rebuilt.
	 */
	private int mSelectedValue = -1;
	/**
	 * The _idstatus value of the chosen row, or -1 while nothing is chosen.
	 */
	private int mStatus = -1;
	private Cursor mCursor;
	private AlertDialog mDialog = null;
	
	public static DialogDetailActivityFragment newInstance(int titulo, boolean client) {
	    DialogDetailActivityFragment frag = new DialogDetailActivityFragment();
	    Bundle args = new Bundle();
	    args.putInt("title", titulo);
	    args.putBoolean("responsible", client);
	    frag.setArguments(args);
	    return frag;
	}
	
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		
		Log.v(TAG,"onCreateDialog");

		// A fresh dialog starts with no choice. After recreation the earlier choice is restored,
		// so the same row shows as checked.
		if (savedInstanceState == null){
			mSelectedValue = -1;
			mStatus = -1;
		} else {
			mSelectedValue = savedInstanceState.getInt("dialog_detail_selected");
			mStatus = savedInstanceState.getInt("dialog_detail_selected_status", mStatus);
		}
		
		return createStatusDialog();
	}
	
	// Create Status diaog
	private Dialog createStatusDialog(){
		
		int title = 0;
		boolean responsible = false;
		
		if (getArguments()!=null){
		    title = getArguments().getInt("title");
		    responsible = getArguments().getBoolean("responsible");
		}
		
		// Returns a parenthesised id list such as "(7,8)", which is appended directly to the
		// selection string below.
		String status = getStatusValues(responsible);
		
		// On an empty list the user sees a toast, and "(0)" keeps the IN clause valid SQL.
		if (status.equals("")){
			Toast.makeText(getActivity(), getActivity().getString(R.string.error_intent_message), Toast.LENGTH_SHORT).show();
			status = "(0)";
		}

		// Rows are limited to the app's locale string and the allowed ids and sorted by id, so
		// list positions match cursor positions.
		mCursor = getActivity().getContentResolver().query(
    			Uri.parse(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_STATUS.toString()),  	  
    			new String[] {"_idstatus", 
    						  "language",
    						  "DESCESTADOACTIVIDAD",
    						  "_id"}, 
    			"language= ? AND _idstatus IN " + status, 
    			new String[] {getString(R.string.locale)}, 
    			"_idstatus ASC" );
		
		mDialog = new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setSingleChoiceItems(mCursor, mSelectedValue,"DESCESTADOACTIVIDAD", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which){
						// The cursor must sit on the clicked row before getInt reads its
						// _idstatus.
						mCursor.moveToPosition(which);
						mSelectedValue = which;
						mStatus = mCursor.getInt(mCursor.getColumnIndexOrThrow("_idstatus"));

					}
					})
				.setPositiveButton(getActivity().getString(android.R.string.ok), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface pedido, int idButtonPressed){
						// Nothing is saved unless a row was chosen and the cursor is still open.
						if (mSelectedValue != -1 && mCursor != null) {
							Log.d(TAG, "onClick button positive");
							mDialog.dismiss();
							mCursor.close();
							mCursor = null;
							
			    			// Para el PagerAdapter
							ActivityPagerActivity.PagerAdapter adapter = ((ActivityPagerActivity) getActivity())
							    		.getAdapter();
							
			    			// The detail page is fetched from the pager adapter by the ordinal of
			    			// DETAIL.
			    			int activityFragment = ActivityPagerActivity.SelectFragment.DETAIL.ordinal();
							
			    			// Si el estado lleva a porcentaje de progreso 100
			    			if (mStatus == 7 || mStatus == 5){
			    				if (((ActivityDetailFragment)adapter.getItem(activityFragment)).getIdStatus() == 5 || ((ActivityDetailFragment)adapter.getItem(activityFragment)).getIdStatus() == 7){
			    					((ActivityDetailFragment)adapter.getItem(activityFragment)).saveProgressAndStatus(mStatus,-1);
			    				} else {
			    					((ActivityDetailFragment)adapter.getItem(activityFragment)).saveProgressAndStatus(mStatus,100);
			    				}
							} else {
									// Si no es acabada o cancelada pude llevar a completado o cancleado
									if (((ActivityDetailFragment)adapter.getItem(activityFragment)).getIdStatus() != 5 && ((ActivityDetailFragment)adapter.getItem(activityFragment)).getIdStatus() != 7){
										((ActivityDetailFragment)adapter.getItem(activityFragment)).saveProgressAndStatus(mStatus,-1);
									} else {
										//Solo puede llevar a cancelado o completado
										if (mStatus != 5 && mStatus != 7){
											((ActivityDetailFragment)adapter.getItem(activityFragment))
												.createStatusDialog(getString(R.string.status_change), mStatus);
										}
									}
							}		
						}			
					}
				})
				.setNegativeButton(getActivity().getString(android.R.string.cancel), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface pedido, int idButtonPressed){}
				})
				.create();
		
		mDialog.setCanceledOnTouchOutside(true);
		return mDialog;
	}
	
	@Override
	public void onSaveInstanceState(@NonNull Bundle savedInstanceState){
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("dialog_detail_selected", mSelectedValue);
		savedInstanceState.putInt("dialog_detail_selected_status", mStatus);
	}
	
	//Get the status values for the query
			private String getStatusValues(boolean responsible){
			if (!DBActivityStatus.existCustomActivityStatus(getActivity().getContentResolver())){
				if (responsible){
					return "(1,2,3,4,5,6)";
				} else {
					return "(7,8)"; 
				}
			} else {
				return DBActivityStatus.customStatusValues(getActivity().getContentResolver());
			}  
		}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// The cursor is closed only inside this branch, that is, when a dialog was built.
		if (mDialog != null){
			mDialog.dismiss();
			mDialog = null;
			if (mCursor != null){
				mCursor.close();
				mCursor = null;
			}
		}
	}

}
