/*
 * Shows a date picker dialog for a text view in the hosting activity, whose view id arrives in the
 * "text_id" argument. onCreateDialog seeds the picker from that view's current text when it
 * parses, otherwise from today, and onDateSet writes the chosen date back into the same view. mId
 * carries the view id from the first call to the second.
 */
package com.lanlenix.epctrackerapp.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.TextView;

import com.lanlenix.epctrackerapp.utils.DateFormat;

import java.text.ParseException;
import java.util.Calendar;

public class DatePickerFragment extends DialogFragment
                      implements DatePickerDialog.OnDateSetListener{

      private final static String TAG = "DatePickerFragment";
      /**
       * Set in onCreateDialog and read again in onDateSet, so the date is written to the view the
       * dialog was opened for.
       */
      private int mId;
            
      @Override
      public Dialog onCreateDialog(Bundle savedInstantState){
    	  
    	  Log.v(TAG, "onCreateDialog");
    	  
    	  mId = getArguments().getInt("text_id");
    	  
    	  TextView mText = (TextView) getActivity().findViewById(mId);
          
    	  final Calendar c = Calendar.getInstance();
    	  // Empty text, or text that fails to parse (the exception is only logged), leaves c at
    	  // the current date and time.
    	  if (!TextUtils.isEmpty(mText.getText())){
    		  try {
    			  c.setTime(DateFormat.getDateNoHours(getActivity(), mText.getText().toString()));
    					  
			} catch (ParseException e) {
				Log.w(TAG, e.getMessage());
			}
    	  }
          final int year = c.get(Calendar.YEAR);
          // Calendar months are zero-based, as DatePickerDialog expects, so the value is passed on
          // unchanged.
          final int month = c.get(Calendar.MONTH);
          final int day = c.get(Calendar.DAY_OF_MONTH);
          
    	  DatePickerDialog dpd = new DatePickerDialog(getActivity(),this, year, month,day);
    	  dpd.setCanceledOnTouchOutside(true);
    	  return dpd;
      }
      
      @Override
       public void onDateSet(DatePicker view, int year, int month, int day) {
    	  
    	  Log.v(TAG, "onDateSet");
    	  
    	  final Calendar c = Calendar.getInstance();
    	  
    	  // set changes only the date fields and keeps the current time of day, which does not
    	  // show because the date is formatted without hours.
    	  c.set(year, month, day);
          
          // Show the date chosen by the user in the target text view
          TextView mText = (TextView) getActivity().findViewById(mId);
          mText.setText(DateFormat.getStringDateNoHours(getActivity(),c.getTime()));
      }
}
