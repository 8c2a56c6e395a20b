/*
 * Shows a slider dialog for editing an activity's progress percentage and passes the chosen value
 * to the detail page of ActivityPagerActivity. newInstance strips "%" from text such as "40%" and
 * stores 40. onCreateDialog starts from that argument, or from saved state after recreation, and
 * each slider move updates elprogress and the label. The OK listener is replaced in onShow so the
 * value reaches ActivityDetailFragment.createChangeStatusDialog. Cancel only closes the dialog.
 */
package com.lanlenix.epctrackerapp.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.lanlenix.epctrackerapp.ActivityDetailFragment;
import com.lanlenix.epctrackerapp.ActivityPagerActivity;
import com.lanlenix.epctrackerapp.R;

public class DialogProgressActivityFragment extends DialogFragment implements
	SeekBar.OnSeekBarChangeListener{
	
	private final static String TAG = "DialogProgActFrag";
	
	private TextView labelProgreso;
	private int elprogress;
	private AlertDialog mDialog;
	
	public static DialogProgressActivityFragment newInstance(String progress) {
		DialogProgressActivityFragment frag = new DialogProgressActivityFragment();
	    Bundle args = new Bundle();
	    // Integer.valueOf throws NumberFormatException if anything but an integer remains, for
	    // example "40 %" leaves "40 ".
	    args.putInt("progresoactual", Integer.valueOf(progress.replace("%", "")));
	    frag.setArguments(args);
	    return frag;
	}
	
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		
		Log.v(TAG,"onCreateDialog");

		if (savedInstanceState == null){
			elprogress = getArguments().getInt("progresoactual");
		} else {
			// Restores the value written in onSaveInstanceState, so recreation keeps the slider
			// where the user left it rather than at the starting argument.
			elprogress = savedInstanceState.getInt("activity_progress");
		}

		final View dialogProgresoActivity = getActivity().getLayoutInflater()
				.inflate(R.layout.dialog_progres_activity, null);
		
		labelProgreso = (TextView)dialogProgresoActivity.findViewById(R.id.LabelProgress);
		
		// The label is set here because setProgress below fires onProgressChanged only when the
		// value differs from the slider's current one.
		labelProgreso.setText(getString(R.string.label_update_progress, elprogress));
		
		SeekBar sbProgreso = (SeekBar) dialogProgresoActivity.findViewById(R.id.dialogProgressSlider);
		// The listener is attached before setProgress, so a non-zero starting value also passes
		// through onProgressChanged.
		sbProgreso.setOnSeekBarChangeListener(this);
		
		sbProgreso.setProgress(elprogress);
	
		return createDialog(dialogProgresoActivity);
	}
	
	@Override
	public void onResume(){
		super.onResume();
	
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
	
		// Keeps the latest value for the OK button and for onSaveInstanceState.
		this.elprogress = progress;
		seekBar.setProgress(this.elprogress);
		labelProgreso.setText(getString(R.string.label_update_progress, elprogress));
	}
	
	@Override
	public void onSaveInstanceState(@NonNull Bundle savedInstanceState){
		Log.v(TAG,"onSaveInstanceState elprogress " + elprogress);
		savedInstanceState.putInt("activity_progress", this.elprogress);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}
	
	
	public Dialog createDialog(View dialogProgresoActivity){

		 // The builder's button listeners do nothing; the real OK handling is installed in onShow.
		 mDialog = new AlertDialog.Builder(getActivity())
				.setView(dialogProgresoActivity)
				.setTitle(R.string.update_progress)
				.setPositiveButton(getActivity().getString(android.R.string.ok), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface pedido, int idButtonPressed){}
				})
				.setNegativeButton(getActivity().getString(android.R.string.cancel), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface pedido, int idButtonPressed){}
				})
				.create();
		 	mDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {

                    // getButton returns the button only once the dialog is shown. A
                    // View.OnClickListener set on it replaces the default close-on-click, which is
                    // why dismiss is called explicitly.
                    Button positive = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    positive.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                           mDialog.dismiss();
                           
                           //Para lanzar el dialog al fragment para que vuelva a la vista detalle 
                           ActivityPagerActivity.PagerAdapter adapter = ((ActivityPagerActivity) getActivity()).getAdapter();
				    			
				    		int activityFragment = ActivityPagerActivity.SelectFragment.DETAIL.ordinal();
                           
				    		((ActivityDetailFragment)adapter.getItem(activityFragment)).createChangeStatusDialog(elprogress);       
                        }
                    });
                }
            });

		 
		mDialog.setCanceledOnTouchOutside(true);
		return mDialog; 	
	}
	
	@Override
	public void onDestroyView() {
    	super.onDestroyView();
    	// Closes the dialog when its view is torn down and drops the reference.
    	if (mDialog != null){
    		mDialog.dismiss();
    		mDialog = null;
    	}
    }
}
