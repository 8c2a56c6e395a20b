/*
 * Shows a time picker that starts at the current time and writes the chosen time as zero-padded
 * "HH:mm" into the TextView whose id arrives in the "id" argument.
 */
package com.lanlenix.epctrackerapp.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment
                      implements TimePickerDialog.OnTimeSetListener{
	
	private TextView mHour;
	
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current time as the default values for the picker
        final Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        
        // The target view is looked up once here and kept for onTimeSet.
        mHour = (TextView) getActivity().findViewById(getArguments().getInt("id"));
        
     // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), this, hour, minute,DateFormat.is24HourFormat(getActivity()));
    }
	
	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		
		// Pads to two digits, so 9:05 becomes "09:05". hourOfDay runs 0 to 23 whatever the
		// picker's display mode, so the text is always 24-hour.
		String textoHora = hourOfDay < 10 ? "0" + String.valueOf(hourOfDay) : String.valueOf(hourOfDay);
		String textoMinuto = minute < 10 ? "0" + String.valueOf(minute) : String.valueOf(minute);
		
		mHour.setText(textoHora + ":" + textoMinuto);
        
	  }

	

}
